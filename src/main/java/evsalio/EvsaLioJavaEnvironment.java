package evsalio;

import java.security.Provider;
import java.security.Security;

//==========================================================
// Title:  EvsaLioJavaEnvironment.java
// Description: A class to figure out the
// secure JAVA environment the JVM is running in.  It finds
// the -- crypto provider (JCE),
// -- secure socket provider (JSSE),
// It then loads the JCE and JSSE into the JVM runtime dynamically so the user does
// not have to install them into their JVM directories.
// This code finds them in the CLASSPATH.
// As the provider implementations are opened, it also sets the internal
// strings to work with the correct API calls for that implementation in order
// to keep compile time dependencies away from the user code.
//==========================================================


public class EvsaLioJavaEnvironment
{

  // static Strings that are used in the complexities of 
  // trying to generically use JCE on the various platforms
  private static final String IBM_JCE_CLASS = "com.ibm.crypto.provider.IBMJCE";
  /**
   * The class names are what canProviderClassBeFound and Class.forName probe for. The matching
   * names below are the Provider names used in Security.getProvider lookups.
   */
  private static final String SUN_JCE_CLASS = "com.sun.crypto.provider.SunJCE";
  private static final String IBM_JSSE2_CLASS = "com.ibm.jsse2.IBMJSSEProvider2";
  private static final String IBM_JSSE_CLASS = "com.ibm.jsse.IBMJSSEProvider";
  private static final String SUN_JSSE_CLASS = "com.sun.net.ssl.internal.ssl.Provider";
  private static final String ENTRUST_JSSE_CLASS = "iaik.security.jsse.provider.IAIKJSSEProvider";

  private static final String IBM_JCE_PROV = "IBMJCE";
  private static final String SUN_JCE_PROV = "SunJCE";
  private static final String IBM_JSSE2_PROV = "IBMJSSE2";
  private static final String IBM_JSSE_PROV = "IBMJSSE";
  private static final String SUN_JSSE_PROV = "SunJSSE";
  private static final String ENTRUST_JSSE_PROV = "IAIK_JSSE";

  private static final String IBM_X509_TRUST_AND_KEY_MANAGER = "IbmX509";
  private static final String SUN_X509_TRUST_AND_KEY_MANAGER = "SunX509";

  private String jceProviderName = null;
  private String jceProviderClass = null;
  private String jsseProviderName = null;
  private String jsseProviderClass = null;
  private String jsseProtocolName = null;
  private boolean shouldParityBeAdjusted = false;
  private String desProviderName = null;
  private String httpsProtocolHandler = null;
  private String trustAndKeyManagerAlgorithm = null;

  /**
   * Call only after gotJSSE has succeeded. Otherwise httpsProtocolHandler is null and
   * System.setProperty throws NullPointerException.
   */
  public void setHttpsProtocolHandler ()
  {
    System.setProperty("java.protocol.handler.pkgs", httpsProtocolHandler);
  }

  public boolean addSecurityProviders ()
  {
    // The order matters: the got methods fill in the names and classes the add methods use.
    // Evaluation stops at the first false, and any provider added before that stays installed.
    if ((gotJCE() == true) &&
        (gotJSSE() == true) &&
        (addJCESecurityProvider() == true) &&
        (addJSSESecurityProvider() == true))
    {
      return true;
    }
    return false;
  }

  /**
   * Tries IBM JSSE2, then IBM JSSE, then Sun, and keeps the first one found. Each choice sets its
   * own protocol name, key and trust manager algorithm, and https handler package.
   */
  public boolean gotJSSE ()
  {
    boolean gotIt = true;
    if (canProviderClassBeFound (IBM_JSSE2_CLASS) == true)
    {
      jsseProviderName = IBM_JSSE2_PROV;
      jsseProviderClass = IBM_JSSE2_CLASS;
      jsseProtocolName = "SSL_TLS";
      trustAndKeyManagerAlgorithm = IBM_X509_TRUST_AND_KEY_MANAGER;
      httpsProtocolHandler = "com.ibm.net.ssl.www2.protocol";
    }
    else if (canProviderClassBeFound (IBM_JSSE_CLASS) == true)
    {
      jsseProviderName = IBM_JSSE_PROV;
      jsseProviderClass = IBM_JSSE_CLASS;
      jsseProtocolName = "SSL_TLS";
      trustAndKeyManagerAlgorithm = IBM_X509_TRUST_AND_KEY_MANAGER;
      httpsProtocolHandler = "com.ibm.net.ssl.www.protocol";
    }
    else if (canProviderClassBeFound (SUN_JSSE_CLASS) == true)
    {
      jsseProviderName = SUN_JSSE_PROV;
      jsseProviderClass = SUN_JSSE_CLASS;
      jsseProtocolName = "TLS";
      trustAndKeyManagerAlgorithm = SUN_X509_TRUST_AND_KEY_MANAGER;
      httpsProtocolHandler = "com.sun.net.ssl.internal.www.protocol";
    }
    else
    {
      // Loads each class again only to log failures other than ClassNotFoundException, such as
      // linkage errors. canProviderClassBeFound logs those only at level 5.
      Throwable t1, t2, t3;
      t1 = t2 = t3 = null;
      try
      {
         Class.forName(IBM_JSSE2_CLASS);
      }
      catch (Throwable t)
      {
        t1 = t;
      }
      if (t1 != null && !(t1 instanceof ClassNotFoundException))
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t1);
        EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJSSE JVM could not find JSSE class " + IBM_JSSE2_CLASS);
      }
      try
      {
         Class.forName(IBM_JSSE_CLASS);
      }
      catch (Throwable t)
      {
        t2 = t;
      }
      if (t2 != null && !(t2 instanceof ClassNotFoundException))
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t2);
        EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJSSE JVM could not find JSSE class " + IBM_JSSE_CLASS);
      }
      try
      {
         Class.forName(SUN_JSSE_CLASS);
      }
      catch (Throwable t)
      {
        t3 = t;
      }
      if (t3 != null && !(t3 instanceof ClassNotFoundException))
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t3);
        EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJSSE JVM could not find JSSE class " + SUN_JSSE_CLASS);
      }
      EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJSSE " +
                          "JVM could not find any of the following JSSE classes : " +
                          IBM_JSSE2_CLASS +
                          " " +
                          IBM_JSSE_CLASS +
                          " " +
                          SUN_JSSE_CLASS);
      gotIt = false;
    }
    return gotIt;
  }

  /**
   * Prefers IBM over Sun. Only the IBM choice sets shouldParityBeAdjusted.
   */
  public boolean gotJCE ()
  {
    boolean gotIt = true;
    if (canProviderClassBeFound (IBM_JCE_CLASS) == true)
    {
      jceProviderName = IBM_JCE_PROV;
      jceProviderClass = IBM_JCE_CLASS;
      desProviderName = IBM_JCE_PROV;
      shouldParityBeAdjusted = true;
    }
    else if (canProviderClassBeFound (SUN_JCE_CLASS) == true)
    {
      jceProviderName = SUN_JCE_PROV;
      jceProviderClass = SUN_JCE_CLASS;
      desProviderName = SUN_JCE_PROV;
      shouldParityBeAdjusted = false;
    }
    else
    {
      Throwable t1, t2;
      t1 = t2 = null;
      try
      {
         Class.forName(IBM_JCE_CLASS);
      }
      catch (Throwable t)
      {
        t1 = t;
      }
      if (t1 != null && !(t1 instanceof ClassNotFoundException))
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t1);
        EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJCE JVM could not find JCE class " + IBM_JCE_CLASS);
      }
      try
      {
         Class.forName(SUN_JCE_CLASS);
      }
      catch (Throwable t)
      {
        t2 = t;
      }
      if (t2 != null && !(t2 instanceof ClassNotFoundException))
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t2);
        EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJCE JVM could not find JCE class " + SUN_JCE_CLASS);
      }
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.getJCE " +
                         "JVM could not find any of the following JCE classes : " +
                         SUN_JCE_CLASS +
                         " " +
                         IBM_JCE_CLASS);
      gotIt = false;
    }
    return gotIt;
  }

  /**
   * Needs gotJCE to have set jceProviderName and jceProviderClass first. Security.addProvider
   * appends to the end of the preference list, so providers already installed keep their rank.
   */
  public boolean addJCESecurityProvider ()
  {
    boolean doneIt = true;
    // Only install it if it isn't already installed..
    // The SUN provider seems to be needed for the SecurityManager,
    // java.security.Permission to work
    // if you leave it out, you may get these errors...
    //     java.security.PrivilegedActionException:
    //     java.security.SecurityException: putProviderProperty not allowed
    try
    {
      // The SUN provider is added before the JCE provider, so it ranks ahead of it.
      if (isProviderInstalled ("SUN") == false &&
          canProviderClassBeFound ("sun.security.provider.Sun") == true)
      {
        Class sunClass = Class.forName("sun.security.provider.Sun");
        Provider p = (Provider)sunClass.newInstance();
        Security.addProvider(p);
      }

      if (isProviderInstalled (jceProviderName) == false)
      {
        Class jceClass = Class.forName(jceProviderClass);
        Provider p = (Provider)jceClass.newInstance();
        Security.addProvider(p);
      }
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.addJCESecurityProvider  could not add JCE security provider");
      doneIt = false;
    }
    return doneIt;
  }

  /**
   * Needs gotJSSE to have set jsseProviderName and jsseProviderClass first.
   */
  public boolean addJSSESecurityProvider ()
  {
    boolean doneIt = true;
    try
    {
      if (isProviderInstalled (jsseProviderName) == false)
      {
        Class jsseClass = Class.forName(jsseProviderClass);
        Provider p = (Provider)jsseClass.newInstance();
        Security.addProvider(p);
      }
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioJavaEnvironment.addJSSESecurityProvider  could not add JSSE security provider");
      doneIt = false;
    }
    return doneIt;
  }

  // check to see if a security provider is already installed in the JVM
  private static boolean isProviderInstalled(String providerName)
  {
    // Matches by provider name, not by class.
    if (Security.getProvider (providerName) == null)
    {
      return false;
    }
    return true;
  }

  /**
   * Catches Throwable, so a class that exists but fails to link or initialize counts as not found.
   */
  private static boolean canProviderClassBeFound (String className)
  {
    try
    {
      Class.forName(className);
      return true;
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, e);
    }
    catch (Throwable t)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, t);
    }
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioJavaEnvironment.canProviderClassBeFound class not found : " + className);
    return false;
  }

  /**
   * Parses up to the second dot. For example, "1.4.2_05" has its second dot at index 3, giving
   * "1.4", which is 1.4 and so true. "1.3" has no second dot, so the cut falls at the first dot
   * plus 2, which is 3. That gives "1.3", which is false. A version without a dot, such as "17",
   * is parsed whole.
   */
  public static boolean is14XorNewerJVM()
  {
    String versionStr = getJvmVersion();
    int secondDecimalPos = versionStr.indexOf('.', versionStr.indexOf('.')+1);
    // version strings are not consistent, e.g.
    // a version 1.3 may be reported as "1.3" or "1.3.0"
    if (secondDecimalPos == -1)
    {
      secondDecimalPos = versionStr.indexOf('.') == -1 ? versionStr.length() : versionStr.indexOf('.') + 2;
    }
    float version = Float.parseFloat(versionStr.substring(0, secondDecimalPos));

    if (version >= 1.4f)
    {
      return true;
    }
    return false;
  }

  private static String getJvmVendor()
  {
    return System.getProperty("java.vendor");
  }

  private static String getJvmVersion()
  {
    return System.getProperty("java.version");
  }

 }
