// Stand-in for the host's logging framework (indications): plain, it only lets the callers run.
package com.cognos.indications;

public class LogIPFControl
{
  public static void initialize(String configurationFile)
  {
  }

  public static void start()
  {
  }
}
