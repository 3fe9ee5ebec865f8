// Stand-in for the host's configuration API: the members that EvsaLio calls.
package com.cognos.cclcfgapi;

import java.util.List;

import org.dom4j.Element;

public interface ICCLConfiguration
{
  void init() throws CCLConfigurationException;

  String getValue(String name, boolean decrypt) throws CCLConfigurationException;

  Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;

  String getComponentVersion(String component);

  List getParameterNames();

  String resolveEffectivePath(String path);
}
