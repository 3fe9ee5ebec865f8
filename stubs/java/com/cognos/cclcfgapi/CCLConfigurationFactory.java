// Stand-in for the host's configuration API: reads ../configuration/configuration.xml with dom4j
// and finds values and elements by their name attribute.
package com.cognos.cclcfgapi;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CCLConfigurationFactory implements ICCLConfiguration
{
  private static final String CONFIGURATION_FILE = "../configuration/configuration.xml";
  private static final CCLConfigurationFactory instance = new CCLConfigurationFactory();
  private Document document;

  public static ICCLConfiguration getInstance()
  {
    return instance;
  }

  public void init() throws CCLConfigurationException
  {
    try
    {
      document = new SAXReader().read(new File(resolveEffectivePath(CONFIGURATION_FILE)));
    }
    catch (Exception e)
    {
      throw new CCLConfigurationException("cannot read " + CONFIGURATION_FILE + ": " + e);
    }
  }

  public String getValue(String name, boolean decrypt) throws CCLConfigurationException
  {
    return getValueElement(name, decrypt).getStringValue().trim();
  }

  public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
  {
    Element found = document == null ? null : find(document.getRootElement(), name);
    if (found == null)
      throw new CCLConfigurationException("no configuration item named " + name);
    return found;
  }

  private static Element find(Element parent, String name)
  {
    if (name.equals(parent.attributeValue("name")))
      return parent;
    for (Iterator it = parent.elementIterator(); it.hasNext();)
    {
      Element found = find((Element) it.next(), name);
      if (found != null)
        return found;
    }
    return null;
  }

  public String getComponentVersion(String component)
  {
    return document == null ? null : document.getRootElement().attributeValue("version");
  }

  public List getParameterNames()
  {
    List names = new ArrayList();
    if (document != null)
      for (Iterator it = document.getRootElement().elementIterator(); it.hasNext();)
        names.add(((Element) it.next()).attributeValue("name"));
    return names;
  }

  public String resolveEffectivePath(String path)
  {
    return new File(path).getAbsolutePath();
  }
}
