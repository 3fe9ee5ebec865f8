/*
 * Sends process-control requests to a remote SOAP service through Apache Axis. Each public static
 * operation builds a new AxisClient, and its constructor starts the indication logging framework
 * and sets JVM-wide socket-factory and SSL properties. The operation then calls connect to build
 * an Axis Call aimed at /axis/services/EvsaLioProcessControl on the given host and port, sets the
 * operation name and invokes it with the caller's host name, the jaxi string and the operation's
 * own arguments. Connect failures and exceptions are logged and returned to the caller as null.
 * The transport prefix is a static field that every connect call overwrites from the
 * evsalio.transport system property, so all instances share it.
 */
package evsalio;

import com.cognos.cclcfgapi.CCLConfigurationFactory;
import com.cognos.indications.LogIPFControl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.AxisProperties;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.components.net.SocketFactoryFactory;

/* AxisClient is a evsalio client implementation using the Apache Axis SOAP client.  
 * It includes a command line interface for testing the server side.
 * ********************************************************************************************************
 * ******* security keystore and trust store file names/locations hard coded - this needs to change    ******* 
 * ********************************************************************************************************
 */
public class AxisClient {

	/**
	 * Namespace URI of every operation QName invoked on the process-control service.
	 */
	private static final String EVSALIO_PC_SERVICE = "urn:EvsaLioProcessControl";
	private static final QName proxyQName = new QName(EVSALIO_PC_SERVICE, "proxy");
	
    /**
     * Set by connect. Instance operation methods assume connect has already succeeded; before
     * that, call is null and invoking it throws, which the static wrappers catch and turn into
     * null.
     */
    private Service service;
    private Call call;
    private PrintWriter log;
    private static String transport = "http://";
    
    private static final String keyStorePassword = "changeit";
    /**
     * These defaults are replaced by setSecureConnectionProperties with
     * <root><sep><host>_<port>.ks and the matching .ts path.
     */
    private String keyStore = "C:\\Documents and Settings\\Default User\\client.ks";
    /**
     * The store types are also read by the static setCognosSocketFactory, which is why they are
     * static.
     */
    private static String keyStoreType = "JKS";
    private String trustStore = "C:\\Documents and Settings\\Default User\\client.ts";
    private static String trustStoreType = "JKS";
    
    /**
     * Shared by the constructor's socket-factory setup and by connect, which uses it to install
     * the https protocol handler.
     */
    private static final EvsaLioJavaEnvironment javaEnv = new EvsaLioJavaEnvironment();
    
    /**
     * Logs whether the given string passes EvsaLioCrypto.isJaxed against a fixed value and returns
     * the argument unchanged. The check result only reaches the debug log.
     */
    private static String jaxIt(String jax)
    {
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.jaxIt");
    	
    	EvsaLioCrypto jaxer = new EvsaLioCrypto();
    	
    	boolean jaxed = jaxer.isJaxed("DfK459QtAqrJriqN1jsfRw==",jax);
    	
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.jaxIt isJaxed "+jaxed);
    	
    	return jax;
    }

    /**
     * Runs on every static operation, because each one constructs a new client. Any Throwable from
     * logging or socket setup is logged and swallowed, so construction itself never fails.
     */
    public AxisClient()
    {
    	try
    	{
    		//Set up properties for indication framework
    		LogIPFControl.initialize(CCLConfigurationFactory.getInstance().resolveEffectivePath("../configuration/ipfDSclientconfig.xml"));
    		// The framework is initialized from a configuration path resolved relative to the
    		// configured root before start is called. The socket factory is set only after this
    		// step succeeds, because a throw here skips it.
    		LogIPFControl.start();
    		
    		setCognosSocketFactory();
    	}
    	catch(Throwable t)
    	{
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, t);
    	}
    }
    
    /**
     * Only checks that an Axis Call can be configured locally, because connect sends nothing to
     * the server. Returns "1" on success and null when connect fails or throws.
     */
    public static String connect(String host, int port)
    {
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			// log total duration
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.connect "+duration+" millis");
			return "1";
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    /**
     * Finds the host name under which a keystore for this port is registered. The DS_ROOT_DIR (or
     * DS_BIN) directory is listed for files ending in "_<port>.ks", and the text before the first
     * underscore is taken as a candidate host. Example: with port 9443, the file "srv01_9443.ks"
     * yields "srv01". The first candidate that matches wins, and the order comes from File.list.
     * Any exception gives null.
     */
    private static String findSecureFileHostName(String host, int port)
    {
    	String secureFileHostName = null;
    	
    	try
    	{
			final String endFileName = "_"+port+".ks";
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.findSecureFileHostName endFileName "+endFileName);
			
			String dirName = EvsaLioServer.getRegVariable("DS_ROOT_DIR");
			// An empty DS_ROOT_DIR value falls back to DS_BIN.
			if(dirName.length() < 1)
				dirName = EvsaLioServer.getRegVariable("DS_BIN");
			if(dirName == null)
				return null;

			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.findSecureFileHostName dirName "+dirName);
			
			File dir = new File(dirName);
			if(dir == null)
				return null;
			
			// The filter captures endFileName, which must be final for use inside the anonymous
			// class.
			String[] fileNames = dir.list(
					new FilenameFilter()
					{
					    public boolean accept(File dir, String name) 
					    {
					    	if(name.endsWith(endFileName))
							    return true;
					    	else
					    		return false;
					    }
					}
			);
			// File.list returns null when the path is not a directory or cannot be read. Both that
			// case and an empty match list give null.
			if(fileNames == null)
				return null;
			if(fileNames.length < 1)
				return null;
	
			boolean localHost = EvsaLioUtil.isHostLocal(host);
			for(int i=0;i<fileNames.length;i++)
			{
				// The cut is at the first underscore, so a file named "a_b_9443.ks" gives the
				// candidate "a".
				String candidateHostName = fileNames[i].substring(0,fileNames[i].indexOf("_"));
				EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.findSecureFileHostName got "+candidateHostName);
				
				// A local target also matches a keystore registered as "localhost". Otherwise
				// EvsaLioUtil.isSameHost decides whether the candidate and the requested host name
				// the same machine.
				if((localHost && candidateHostName.equals("localhost"))
						|| EvsaLioUtil.isSameHost(host, candidateHostName)
				)
				{
					secureFileHostName = candidateHostName;
					EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.findSecureFileHostName MATCH "+candidateHostName);
					break;
				}
			}
    	}
    	catch(Exception e)
    	{
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
    	}
    	
    	return secureFileHostName;
    }
    
    private boolean setSecureConnectionProperties(String host, int port)
    {
    	EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setSecureConnectionProperties transport "+transport);
    	// A fresh environment object is created here, and a provider failure ends the method with
    	// false before any path is built.
    	if(!new EvsaLioJavaEnvironment().addSecurityProviders())
    		return false;

    	String rootDir = EvsaLioServer.getRegVariable("DS_ROOT_DIR");
    	
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.setSecureConnectionProperties DS_ROOT_DIR ["+rootDir+"]");
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.setSecureConnectionProperties DS_ROOT_DIR length ["+rootDir.length()+"]");
    	
    	if(rootDir.length() < 1)
    	{
			rootDir = EvsaLioServer.getRegVariable("DS_BIN");
	    	
	    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.setSecureConnectionProperties DS_BIN ["+rootDir+"]");
    	}
    	// Example: rootDir "D:\ds", host "srv01" and port 9443 give "D:\ds\srv01_9443.ks" on
    	// Windows.
    	keyStore = rootDir+System.getProperty("file.separator")+host+"_"+port+".ks";
    	File keyStoreFile = new File(keyStore);
		// When no file exists under the given host name, a keystore for the same port under
		// another name of this host is looked for. If none is found, the connection is treated as
		// plain http and false is returned.
		if(!keyStoreFile.exists())
		{
			// look for a keystore registered under another name for the same host
        	String alternateHostName = findSecureFileHostName(host, port);

			if(alternateHostName == null)
			{
		    	EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "AxisClient.setSecureConnectionProperties keyStore "
		    			+keyStore+" file not found - assume non secure connection");
				return false;
			}
			else
			{
		    	// The host parameter is reassigned so that the truststore path built later uses
		    	// the same alternate name as the keystore.
		    	host = alternateHostName;
		    	keyStore = rootDir+System.getProperty("file.separator")+alternateHostName+"_"+port+".ks";
		    	keyStoreFile = new File(keyStore);
			}
		}
    	// got here so HTTPS connection assumed
    	transport = "https://";
		
    	EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setSecureConnectionProperties keystore "+keyStore);
		// These system properties are process-wide, so they affect every SSL connection in the
		// JVM, not only this client.
		if(keyStoreFile.exists() && keyStoreFile.canRead() && keyStoreFile.isFile())
		{
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
			System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
		}
		else
		{	EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setSecureConnectionProperties problem with keystore file "+keyStore
					+" - check file exists and is readable");
			return false;
    	}
    	
		// The truststore name mirrors the keystore name with a .ts suffix and uses the possibly
		// substituted host.
		trustStore = rootDir+System.getProperty("file.separator")+host+"_"+port+".ts";
		EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setSecureConnectionProperties trustStore "+trustStore);
		File trustStoreFile = new File(trustStore);
		if(trustStoreFile.exists() && trustStoreFile.canRead() && trustStoreFile.isFile())
		{
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
		}
		else
		{
	    	EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setSecureConnectionProperties problem with trustStore file "+trustStore
	    			+" - check file exists and is readable");
			return false;
		}
		return true;
    }
    public boolean connect(String host, int port, String[] args)
    {
		try
		{
			String endpointURL;

			transport = System.getProperty("evsalio.transport");
			if(transport == null || (!transport.equals("http://") && !transport.equals("https://")))
			{
				EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "AxisClient.connect system property evsalio.transport invalid "
					+(transport==null ? "null" : transport)+" setting to http:// ");
				transport = "http://";
			}
			else
				EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.connect system property evsalio.transport "+transport);
			
			// The handler is installed before the URL is constructed at the endpoint step, because
			// java.net.URL resolves the protocol handler in its constructor.
			if(transport.equals("https://"))
				javaEnv.setHttpsProtocolHandler();
			
			endpointURL = transport+host+":"+port+"/axis/services/EvsaLioProcessControl";
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.connect endpointURL "+endpointURL);
			this.service = new org.apache.axis.client.Service();
			this.call = (org.apache.axis.client.Call) this.service.createCall();
			this.call.setTargetEndpointAddress( new java.net.URL(endpointURL));
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.connect OK to "+endpointURL);
			// Every call starts with the default timeout. execOutput raises it for each attempt
			// and restores it afterwards.
			call.setTimeout(EvsaLioProtocol.DFLT_CLIENT_TIMEOUT_MSEC);
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.connect setting evsalio client-to-server timeout to "
				+EvsaLioProtocol.DFLT_CLIENT_TIMEOUT_MSEC+" milliseconds");
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return false;
		}
		return true;
	}


    /**
     * Needs service to be set by connect first. It replaces this.call with a Call on the Version
     * service, so the process-control call is lost, and connect must run again before any other
     * operation. The server's getVersion reply is logged, and errors are only logged.
     */
    private void logAxisVersion(String host, int port)
    {
		try
		{
			String endpointVersion = transport+host+":"+port+"/axis/services/Version";
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisVerion endpointVersion "+endpointVersion);
			this.call = (org.apache.axis.client.Call) this.service.createCall();
			URL myURL = new URL(endpointVersion);
			this.call.setTargetEndpointAddress( myURL );
			this.call.setOperationName(new javax.xml.namespace.QName("urn:Version", "getVersion"));    
			String retVal = (java.lang.String) this.call.invoke( new java.lang.Object[] {  } );
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisVerion server version "+retVal);
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
    }
    /**
     * The host and port select the server, while thisHost is sent as data in the request. The
     * arguments go in the order thisHost, jaxi, processId, startTime, and the server's reply
     * string is returned as is. Returns null on a connect failure or any exception.
     */
    public static String isProcessRunning(String thisHost, String jaxi, String host, int port, String processId, String startTime)
    {
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			axisClient.call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "isProcessRunning"));    
			String retVal = (java.lang.String) axisClient.call.invoke( new java.lang.Object[] {thisHost, jaxi, processId, startTime} );

			// log total duration
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.isProcessRunning returning ["+retVal+"] duration "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    /**
     * Same request pattern and argument order as isProcessRunning, sent to the killProcess
     * operation.
     */
    public static String killProcess(String thisHost, String jaxi, String host, int port, String processId, String startTime)
    {
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			
			axisClient.call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "killProcess"));    
			String retVal = (java.lang.String) axisClient.call.invoke( new java.lang.Object[] {thisHost, jaxi, processId, startTime} );

			// log total duration
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.killProcess returning ["+retVal+"] duration "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
	/**
	 * Delegates to the instance getExecLog. Any exception from it becomes null here, for example
	 * an empty or null reply, a reply without a space, or an unsupported encoding name.
	 */
	public static String getExecLog(String thisHost, String jaxi, String host, int port, int runId, String componentType, String componentName, int maxSize, String encoding)
	{
		long start = System.currentTimeMillis();
		EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.getExecLog "
				+" host "+host
				+" port "+port
				+" runId "+runId
				+" componentType "+componentType
				+" componentName "+componentName
				+" maxSize "+maxSize
				+" encoding "+encoding
				);
		try
		{
			AxisClient axisClient = new AxisClient();
			if(!axisClient.connect(host,port,null)) 
				return null;
			
			
			// log total duration
			String retVal = axisClient.getExecLog(thisHost, jaxi, runId, componentType, componentName, maxSize, encoding);
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog "+duration+" millis");
			
			if(retVal == null)
			{
				EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog retVal null");
			}
			else
			{
				EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog retVal length  "+retVal.length());
			}
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
	}
	// the log comes back as a string: "1<total length> <log data>" on success
    private String getExecLog(String thisHost, String jaxi, int runId, String componentType, String componentName, int maxSize, String encoding) throws Exception
    {
		// The operation name must be set on the shared Call before each invoke.
		call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "getExecLog"));   

		// runId and maxSize are boxed into Integer objects. The order of the seven arguments must
		// match the server's operation.
		String retVal = (java.lang.String) call.invoke(new java.lang.Object[] {thisHost, jaxi, new Integer(runId), componentType, componentName, new Integer(maxSize), encoding} );
		
		// An empty reply throws here and a null reply throws NullPointerException; both reach the
		// static wrapper. A reply starting with any character other than '1' is returned
		// untouched.
		if(retVal.charAt(0) == '1')
    	{
			// Example: for "1120 abc", the space is at index 4, so startOfLogData is 5, the header
			// length is "120" and logData is "abc". A reply without a space makes the substring on
			// the next line throw.
			int startOfLogData = retVal.indexOf(" ")+1;
			
			String lenFromServer = retVal.substring(1,startOfLogData-1);
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog total log size in bytes ["
					+lenFromServer+"] for encoding "+encoding);
			
			String logData = retVal.substring(startOfLogData);
			// These byte counts only go to the debug log. An encoding name the JVM does not
			// support still throws UnsupportedEncodingException and fails the whole request.
			int lenOfLogData = logData.getBytes(encoding).length;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog this segment log size in bytes ["
				+lenOfLogData+"] for encoding "+encoding);
			lenOfLogData = logData.getBytes("UTF-8").length;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog this segment log size in bytes ["
				+lenOfLogData+"] for encoding "+"UTF-8");
			lenOfLogData = logData.length();
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "ProcessControl.getExecLog this segment log size ["+lenOfLogData+"]");

			int lenTot = 0;
			// An unparseable header counts as 0, so any non-empty log data then gets a rebuilt
			// header.
			try{lenTot = Integer.parseInt(lenFromServer);}catch(Exception e){lenTot=0;}
			// If the segment has more characters than the server's stated total, the header is
			// rewritten with the character count. Example: header 100 with 150 characters of data
			// gives "1150 " followed by the data.
			if(lenOfLogData > lenTot)
				retVal = "1"+lenOfLogData+" "+logData;
			
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog end of log data ["
				+logData.substring(Math.max(0, logData.length()-10))+"]");
			
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog retVal ["+retVal+"]");

			// Applied after the header check, so the header length reflects the text before
			// EvsaLioUtil.makeLineSeparatorNative processes the reply.
			retVal = EvsaLioUtil.makeLineSeparatorNative(retVal);

			// This logData only feeds the debug sizes below; the value returned is retVal.
			logData = retVal.substring(startOfLogData);
			lenOfLogData = logData.getBytes(encoding).length;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog this segment log size in bytes ["
				+lenOfLogData+"] for encoding "+encoding);
			lenOfLogData = logData.getBytes("UTF-8").length;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.getExecLog this segment log size in bytes ["
				+lenOfLogData+"] for encoding "+"UTF-8");
			lenOfLogData = logData.length();
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "ProcessControl.getExecLog this segment log size ["+lenOfLogData+"]");
    	}
		
		return retVal;
    }
    /**
     * Same connect-then-delegate pattern. Returns the remote property value, or null on a connect
     * failure or exception.
     */
    public static String systemProperty(String thisHost, String jaxi, String host, int port, String property)
    {
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty connecting to "+host+":"+port);
	    	if(!axisClient.connect(host,port,null)) 
	    	{
	    		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty connect returned null");
				return null;
	    	}
	    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty connected to "+host+":"+port);
	    	
			// log total duration
			String retVal = axisClient.systemProperty(thisHost, jaxi, property);
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty returning ["+retVal+"] duration "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    /**
     * Sends thisHost, jaxi and the property name, and returns the reply cast to String.
     */
    private String systemProperty(String thisHost, String jaxi, String property) throws Exception
    {
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty( "+thisHost+", "+property+" )");
		call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "systemProperty"));   
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty op set ");

		return (java.lang.String) call.invoke( new java.lang.Object[] {thisHost, jaxi,property} );
    }

	/**
	 * Every argument is followed by "<>", so ["ls","-l"] is sent as "ls<>-l<>" and an empty array
	 * as "". Needs connect to have succeeded first, and a null args array throws.
	 */
	public String execvNoOutput(String thisHost, String jaxi, String[] args) throws Exception
	{
		StringBuffer command = new StringBuffer();
		for(int i=0;i<args.length;i++)
		{
			command.append(args[i]);
			command.append("<>");
		}
		call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "execvNoOutput"));  
		return (String) call.invoke( new java.lang.Object[] {thisHost, jaxi,command.toString()});	
	}
    /**
     * Static wrapper in the common pattern. Returns null on a connect failure or exception.
     */
    public static String execvNoOutput(String thisHost, String jaxi, String host, int port, String[] args)
    {
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execvNoOutput");
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			// log total duration
			String retVal = axisClient.execvNoOutput(thisHost, jaxi, args);
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execvNoOutput "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    /**
     * Uses the same "<>" encoding as execvNoOutput, but invokes the execv operation and logs the
     * encoded command first.
     */
    private String execv(String thisHost, String jaxi, String[] args) throws Exception
    {
		StringBuffer command = new StringBuffer();
		for(int i=0;i<args.length;i++)
		{
			command.append(args[i]);
			command.append("<>");
		}
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execv sent ["+command.toString()+"]");
		call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "execv"));  
		return (String) call.invoke( new java.lang.Object[] {thisHost, jaxi,command.toString()});	
	}
    /**
     * Static wrapper in the common pattern around the private execv.
     */
    public static String execv(String thisHost, String jaxi, String host, int port, String[] args)
    {
    	EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execv");
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			// log total duration
			String retVal = axisClient.execv(thisHost, jaxi, args);
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execv "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    /**
     * Reuses the shared Call and changes its operation name, which is why execOutput sets the name
     * again on every pass. execOutput treats a reply starting with "1" as meaning the command is
     * still running.
     */
    private String execJavaRunning(String thisHost, String jaxi, String command) throws Exception 
    {   
        call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "execJavaRunning"));
		return (java.lang.String) call.invoke( new java.lang.Object[] {thisHost, jaxi, command} );
	}
    /**
     * Retries execOutput until the server answers. Each attempt uses the long timeout. After a
     * failed invoke, the loop runs again only if execJavaRunning's reply starts with "1", and
     * otherwise ends with ret still null. If execJavaRunning throws or returns null, the exception
     * leaves this method, because the status query sits outside the inner try.
     */
    private  String execOutput(String thisHost, String jaxi, String command) throws Exception 
    {  
    	String ret = null;
    	boolean carryOn = true;
    	
    	while(carryOn)
    	{
			call.setOperationName(new javax.xml.namespace.QName(EVSALIO_PC_SERVICE, "execOutput"));
			call.setTimeout(EvsaLioProtocol.LONG_CLIENT_TIMEOUT_MSEC);
	        try
	        {
	        	// Cleared before the invoke so that a successful reply ends the loop. Only the
	        	// catch branch can set it back to true.
	        	carryOn = false;    // stop looping once the server responds
				ret = (java.lang.String)call.invoke( new java.lang.Object[] {thisHost, jaxi, command} );
	        }
	        catch(Exception e)
	        {
	        	// retry while the command is still running on the server
	        	carryOn = execJavaRunning(thisHost, jaxi, command).startsWith("1");
	        	EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
	    	}
			// The default timeout is restored after every attempt, whether it succeeded or failed.
			call.setTimeout(EvsaLioProtocol.DFLT_CLIENT_TIMEOUT_MSEC);	
			
			// The continue goes straight back to the loop test, so a null ret ends the loop unless
			// the running check asked for another attempt.
			if(ret == null)
			{
				EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "AxisClient.execOutput returning null");
				continue;
			}

			// An empty reply is returned like any other, with only a warning logged.
			if(ret.length() == 0)
			{
				EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "AxisClient.execOutput got empty string");
			}
    	}
		return ret;
	}

    /**
     * Static wrapper in the common pattern. Because of the retry loop, this can wait across
     * several long-timeout attempts.
     */
    public static String execOutput(String thisHost, String jaxi, String host, int port, String command)
    {
    	long start = System.currentTimeMillis();
    	AxisClient axisClient = new AxisClient();
    	
	    try
		{
	    	if(!axisClient.connect(host,port,null)) 
				return null;
			
			// log total duration
			String retVal = axisClient.execOutput(thisHost, jaxi, command);
			long duration = System.currentTimeMillis()-start;
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.execOutput returning ["+retVal+"] duration "+duration+" millis");
			return retVal;
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			return null;
		}
    }
    
    /*
     * Command line interface
     */
    public static void main(String args[]) 
    {
    	// The command-line test takes an optional host name as the first argument (default
    	// "localhost") and a port as the second. A missing or non-numeric port gives 9443. The
    	// jaxi value comes from the EVSALIO_PWD registry variable.
    	try
    	{
    		System.out.println("AxisClient.main Creating new AxisClient");
    		AxisClient axisClient = new AxisClient();
    		String jaxi = EvsaLioServer.getRegVariable("EVSALIO_PWD");
    		
    		// The caller name sent to the server is fixed as "localhost", whatever server host was
    		// chosen.
    		String thisHost = "localhost";
    		String hostName;
    		try{hostName = args[0];}catch(Exception e){hostName="localhost";}
    		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.main host name "+hostName);
    		int port;
    		try{port=Integer.parseInt(args[1]);}catch(Exception e){port=9443;}
    		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.main port "+port);

			if(!axisClient.connect(hostName,port,null)) 
			{
				EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.systemProperty connect returned null");
				return;
			}
    		
			// Calls the private instance systemProperty directly on the client that was just
			// connected.
			String osName = axisClient.systemProperty(thisHost,jaxi,"os.name");
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.main remote os.name "+osName);
    	}
    	catch(Exception e)
    	{
			e.printStackTrace(System.err);
    		System.err.println(e.toString());
    	}
    }
    /**
     * Runs in every constructor. A failure to add security providers is logged but setup
     * continues. The Axis secure socket factory property is pointed at a class in this package,
     * and both factories are logged for a debug check. The JVM-wide key and trust store are then
     * pointed at one file, resolved relative to the working directory.
     */
    public static void setCognosSocketFactory()
    {
		if(!javaEnv.addSecurityProviders())
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.setCognosSocketFactory addSecurityProviders failed");
		
		System.setProperty("org.apache.axis.components.net.SecureSocketFactory","evsalio.CognosSocketFactory");

		
		// check factory is ours
		Object fact1 = SocketFactoryFactory.getFactory("https", null);
		// getFactory returning null would throw here; when called from the constructor, that
		// Throwable is caught and logged there.
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.setCognosSocketFactory Axis https factory "+fact1.getClass().toString());
		
		Object fact2 = SocketFactoryFactory.getFactory("http", null);
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "AxisClient.setCognosSocketFactory Axis http factory "+fact2.getClass().toString());

		String keyStore = "../configuration/signingkeypair/jCAKeystore";
		
		System.setProperty("javax.net.ssl.keyStore",keyStore);
		System.setProperty("javax.net.ssl.keyStorePassword","NoPassWordSet");
		System.setProperty("javax.net.ssl.keyStoreType",keyStoreType);

		// The same file serves as both keystore and truststore. It replaces any javax.net.ssl
		// store paths set earlier in the process.
		System.setProperty("javax.net.ssl.trustStore",keyStore);
		System.setProperty("javax.net.ssl.trustStoreType",trustStoreType);
    }
    /**
     * Logs every global AxisProperties entry, then the properties and username of the given
     * MessageContext, or of the current thread's context when null is passed. Keys that are not
     * Strings are skipped. If no context is available, it stops after the global properties, and
     * exceptions are only logged.
     */
    public static void logAxisInfo(MessageContext msgContext)
    {
    	Enumeration axisProps;
    	
    	try
    	{
    		
    		for (axisProps = AxisProperties.propertyNames(); axisProps.hasMoreElements();) 
    		{
    			// Get property name
    			String propName = (String)axisProps.nextElement();

    			// Look up value
    			String propVal = AxisProperties.getProperty(propName);

    			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisInfo AxisProperties "+propName+" = "+propVal);
    		}
    		
    		MessageContext mc = msgContext != null
    				? msgContext
    				: MessageContext.getCurrentContext();
    		
    		if(mc == null)
			{
				EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisInfo null MessageContext");
				return;
			}
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisInfo GOT MessageContext");
			
			for (Iterator iterator = mc.getPropertyNames(); iterator.hasNext();) 
			{
				// Get property name	
				Object next = iterator.next();
				if(next instanceof String)
				{
					String msg = (String)next;
					EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisInfo "+next+" "+mc.getProperty(msg));
				}
			}
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "AxisClient.logAxisInfo user name "+mc.getUsername());
		}
		catch(Exception e)
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
    }
}
