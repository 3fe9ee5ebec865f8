// Stand-in for the host's configuration API: a value or element that the configuration lacks.
package com.cognos.cclcfgapi;

public class CCLConfigurationException extends Exception
{
  public CCLConfigurationException(String message)
  {
    super(message);
  }
}
