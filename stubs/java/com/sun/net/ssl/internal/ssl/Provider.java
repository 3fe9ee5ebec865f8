// Stand-in for the JSSE provider class of Java 1.4 to 8, which Java 17 lacks: a Provider named
// SunJSSE, so that the JVM's own SunJSSE does the work.
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider
{
  public Provider()
  {
    super("SunJSSE", 1.0, "stand-in for the JVM's own SunJSSE");
  }
}
