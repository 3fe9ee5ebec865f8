/*
 * Runs a socket listener that reads one request line per connection and checks it against a
 * configured enabled flag, a runtime on/off switch and an access-password check. Depending on the
 * request it then flips the runtime switch, ends the process, or hands the connection to a
 * ProcessControl thread. main reads the port through native configuration lookups and calls
 * startServer. startServer must set jaxer, the static jaxi and isEnabled before runServer starts
 * accepting. Every gate reply to the client is a one-line code followed by an "EOR" line.
 */
package evsalio;

import com.cognos.indications.LogIPFControl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * EvsaLioServer class.
 * Socket server that checks the access password sent by a client and
 * dispatches its service request.
 */
public class EvsaLioServer
{  
    /**
     * Picked by getMyJniLibraryName according to whether os.name starts with "Win".
     */
    private static final String EVSALIO_SERVER_LIB_WINDOWS            = "dsnetserver";
    private static final String EVSALIO_SERVER_LIB_UNIX               = "dsnetserver";
    
    /**
     * Dispatch compares these with the end of the whole request line, not with the parsed service
     * token.
     */
    private static final String  EVSALIO_SOAP_SERVER                  = "SOAP";
    private static final String  EVSALIO_SOCK_SERVER                  = "SOCK";
    // how long a client that has connected may take to send its request line
    private static final int     EVSALIO_CLIENT_REQUEST_TIMEOUT_MSEC  = 10000;
    
	/**
	 * serverState goes from NOT_RUNNING to RUNNING in runServer, and to ABORTING when an accepted
	 * ABORT request arrives; processServerState exits the process on ABORTING.
	 */
	private static final int EVSALIO_SERVER_STATE_NOT_RUNNING = 0;
	private static final int EVSALIO_SERVER_STATE_RUNNING     = 1;
	private static final int EVSALIO_SERVER_STATE_ABORTING    = 2;
	/**
	 * isEnabled comes from configuration at startup, while isRuntimeEnabled is switched by
	 * ENABLE/DISABLE requests; a request goes past the gates only when both are true, except an
	 * ENABLE sent while the runtime switch is off.
	 */
	private int serverState = EVSALIO_SERVER_STATE_NOT_RUNNING;
	private boolean isEnabled = true;
	private boolean isRuntimeEnabled = true;
	
	private ServerSocket serverSock;
	
	private EvsaLioCrypto jaxer;
	
	public Hashtable logs = new Hashtable();
	
	public boolean clientSocketDetailsLogged = false;
		
    /**
     * The native library must be loaded before getRegVariable or getProcessId is called, so it is
     * loaded when the class initialises.
     */
    static
    {
        System.loadLibrary(getMyJniLibraryName());
    }
    
    EvsaLioServer()
    {
       System.setProperty(EvsaLioProtocol.PROPERTY_DSNAPP_TYPE, EvsaLioProtocol.APP_TYPE_SOCK_SERVER);
    }
    
	/**
	 * Start up server on a listening port.  Once started, dispatch incoming
	 * socket connections to the runClient() method.
	 * 
	 * @param port the port to listen on
	 * @throws IOException
	 */
	public void startServer(int port) throws java.io.IOException
	{
		serverSock    = new ServerSocket(port);
       try
       {
          // A failure here is only logged, and startup carries on.
          LogIPFControl.start();
       }
       catch(Exception ex)
       {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, ex);
       }
       jaxer = new EvsaLioCrypto();
        String processId = getProcessId();
        
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioServer.startServer processId " + processId);
        // Overwrites, rather than appends to, a pid file resolved against the process working
        // directory; an IOException here ends startServer before anything is accepted.
        FileOutputStream fos = new FileOutputStream("../logs/evsalioSOCK.pid", false);
        PrintWriter log = new PrintWriter(fos);
        log.println(processId);
        log.close();
        
        // jaxi is static and is read by every runClient call; the default variable is used when
        // the first lookup gives null, the text "(null)", or an empty value.
        jaxi = getRegVariable("EVSALIO_PWD");    
        if (jaxi == null)
        {
           EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioServer.startServer jaxi from getRegVariable null");
        }
        else
        {
           EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioServer.startServer jaxi from getRegVariable, length " + jaxi.length());
        }
        
        
        if (jaxi == null || (jaxi.equals("(null)") )|| (jaxi.length() == 0))
        {
           jaxi = getRegVariable("EVSALIO_DFLT_PWD");
        }
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioServer.startServer jaxi length " + (jaxi == null ? 0 : jaxi.length()));
                
		EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "EvsaLioServer.startServer server socket opened "+serverSock);
       System.setProperty(EvsaLioProtocol.PROPERTY_EVSALIO_VERSION, EvsaLioProtocol.EVSALIO_VERSION);
       EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "EvsaLioServer.startServer evsalio.version " + System.getProperty(EvsaLioProtocol.PROPERTY_EVSALIO_VERSION) );
		// isEnabled must be read before runServer, because runClient consults it on the first
		// request.
		getEnabledState();
		runServer();
	}
	
	/**
	 * Called at the top of each loop pass, so after an ABORT request the process exits with status
	 * 1 before the next accept.
	 */
	private void processServerState()
	{
		if (serverState == EVSALIO_SERVER_STATE_ABORTING)
		{
			Runtime.getRuntime().exit(1);
		}
	}
	
	/**
	 * Main method to run the server.  Listens on a port and runs a loop.
	 * Waits for a socket to connect, and when it connects it calls runClient.
	 */
	public void runServer()
	{		
		Socket connection = null;		
		serverState = EVSALIO_SERVER_STATE_RUNNING;		
		while(true) 
		{
			// Every exception is logged and the loop goes on, so one bad connection never stops
			// the listener; runClient's return value is ignored here.
			try
			{
			   processServerState();
			   EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "server waiting for client");
				connection = serverSock.accept();
				EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "server accepted client");
				// Clients are served one at a time on this thread until a connection is handed
				// off, so a slow client holds up the others for up to the request timeout.
				runClient(connection);
			}
			catch(Exception x)
			{
			   EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, x);
			}
		} 
	}
	
	public int runClient(Socket clientSocket) 
	{
		try
		{
			//Wait for a command from the client
			BufferedReader inClient = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			// Autoflush is on, so each reply is pushed out before the socket is closed.
			PrintStream outClient   = new PrintStream(clientSocket.getOutputStream(), true);
			// The timeout bounds only this first readLine; a timeout or a null line (peer closed)
			// throws and ends in the outer catch, which closes the socket.
			clientSocket.setSoTimeout(EVSALIO_CLIENT_REQUEST_TIMEOUT_MSEC);
			String serviceRequested = inClient.readLine();
			// Zero restores blocking reads with no limit, so a handed-off connection is not cut
			// off by the request timeout.
			clientSocket.setSoTimeout(0);
			int tokenNumber = 0;
			StringTokenizer st = new StringTokenizer(serviceRequested);
			String inJaxi = "";
			String clientHost = "";
			String service = "";
			// Space-separated fields are password, client host and service, in that order; any
			// further tokens are ignored. For "pw hostA SOCK", inJaxi="pw", clientHost="hostA",
			// service="SOCK".
			while(st.hasMoreTokens())
				{
				String nextTok = st.nextToken();
				switch(tokenNumber)
					{
						case 0:
							inJaxi = nextTok;
							break;
						case 1:
							clientHost = nextTok;
							break;
						
						case 2:
						   service = nextTok;
						   break;
								
						default:
					}			
				tokenNumber++;
				}		
			// the request without its password, for the log
			String requestForLog = clientHost + " " + service;
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "EvsaLioServer.runClient serviceRequested " + requestForLog);	
            StringTokenizer st1 = new StringTokenizer(serviceRequested);
			String jaxSent = st1.nextToken();
 			
        	// With isEnabled true and the runtime switch off, an ENABLE request is only logged
        	// here and falls through to the password check. For example, "pw hostA ENABLE" with a
        	// correct password gets "1" and then turns the runtime switch back on.
        	if(isEnabled && ((!isRuntimeEnabled) && serviceRequested.endsWith(" ENABLE")))
            {
				EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Runtime Disabled Server received "+requestForLog);
            }
            else if (isEnabled && isRuntimeEnabled && (serviceRequested.endsWith(" ENABLE")))
                  {
                  	EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Enabled Server received "+requestForLog);
                	try
                    {
                      // An ENABLE sent to a server that is already running and enabled is answered
                      // with "5" and closed without checking the password.
                      outClient.write("5".getBytes("UTF-8"));
                      outClient.println();
                      outClient.write("EOR".getBytes("UTF-8"));
                      outClient.println();                      	
                    }
                    catch(Exception e)
                    { 
	  			    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
                    }
                    clientSocket.close();
                    return EvsaLioProtocol.CONTINUE;
                   
                  }
            else if (!(isEnabled&& isRuntimeEnabled))
                {
           			// Reached when either flag is off and the request is not the runtime-enabling
           			// case above; the reply is "4".
           			EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Disabled Server received "+requestForLog);
				try
	  		    {
                    outClient.write("4".getBytes("UTF-8"));
                    outClient.println();               		  
                    outClient.write("EOR".getBytes("UTF-8"));
                    outClient.println();              			  
	  		    }
				catch(Exception e)
				{ 
	  			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
				}
				clientSocket.close();
				return EvsaLioProtocol.CONTINUE;
                }
            
 	        // jaxer.isJaxed compares the stored jaxi with the first token of the line; a mismatch
 	        // gets "3" and the connection is closed.
 	        if(jaxSent == null || jaxSent.length() == 0 || !jaxer.isJaxed(jaxi, jaxSent))
	        {
	        	    EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Incorrect evsalio service access password, service requested: "+requestForLog);
	        	    try{
	 		       outClient.write("3".getBytes("UTF-8"));
	 		       outClient.println();               	        		  
	 		       outClient.write("EOR".getBytes("UTF-8"));
	 		     outClient.println();              	 		
	 		     
	        	    }
	 		    catch(Exception e)
	 		    { 
	 			    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
	 		    }
	 		    clientSocket.close();
	 		    return EvsaLioProtocol.CONTINUE;
	        }
	         else
	         {
              EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "EvsaLioServer.runClient Correct evsalio service access password");
              try
              {
              	    // "1" is written before the service is dispatched, so the client sees this
              	    // acceptance line first and anything from the handed-off thread after it.
              	    outClient.write("1".getBytes("UTF-8"));
              	    outClient.println();
              	    outClient.write("EOR".getBytes("UTF-8"));
              	    outClient.println();               	        		  
              }
              catch(Exception e)
         	  { 
         	  	EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
         	  }
	         }	       
	        // The runtime switch changes only after the password check has passed; these requests
	        // close the socket themselves.
	        if (serviceRequested.endsWith(" ENABLE" ))
	        {
	                isRuntimeEnabled = true;
	                EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Server runtime-enabled ");    
	                clientSocket.close();
	                return EvsaLioProtocol.CONTINUE;
	        }
	        // Matches any line ending in "DISABLE", with or without a leading space.
	        if (serviceRequested.endsWith("DISABLE" ))
	        {
	              EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "Server runtime-disabled ");
	              isRuntimeEnabled = false;
	              clientSocket.close();
	              return EvsaLioProtocol.CONTINUE;
	        }
			// The state is set here, but the process exits only when runServer loops back into
			// processServerState. The ABORT branch below returns without closing the socket.
			if (serviceRequested.endsWith("ABORT"))
					serverState = EVSALIO_SERVER_STATE_ABORTING;
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "runClient: serviceRequested "+requestForLog+" from "+clientSocket);
			if(serviceRequested.endsWith(EVSALIO_SOCK_SERVER) || serviceRequested.endsWith(EVSALIO_SOAP_SERVER))
			{
			   // The socket and both streams are passed open to the new thread, which takes over
			   // closing them; runClient does not close them on this path.
			   ProcessControl pc = new ProcessControl(this,clientHost, clientSocket, inClient, outClient);
			   Thread pcThread = new Thread(pc);
			   pcThread.start();  
			   return EvsaLioProtocol.CONTINUE;
			}
			
			else if(serviceRequested.endsWith("ABORT"))
			   return EvsaLioProtocol.ABORT_SERVER;
			else
			{
			   // Any other service ending is refused and the socket closed.
			   EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, "runClient: Invalid Service Request "+requestForLog+" from "+clientSocket);
			   clientSocket.close();
			   return EvsaLioProtocol.ABORT_THREAD;
			}
		}
		catch(Exception x) 
		{
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, x);			
			try
			{
				clientSocket.close();
			}
			catch(IOException e)
			{
				EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			}
		}
		return EvsaLioProtocol.CONTINUE;
	}
	
	/**
	 * Joins lines with no separator until an "EOR" line or end of stream; for example, "a", "b",
	 * "EOR" gives "ab".
	 */
	public String receiveRequest(BufferedReader inClient) throws IOException
	{
		String request = new String();
		String line;
		
		while (true)
		{
		line = inClient.readLine();
		if (line == null || line.equals("EOR")) break;
		request = request+line;
		}
		EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "Server received request "+request);
		return request;
	}
	/**************************************************************************************
	* Returns the name of the JNI library to load for the current operating system.
	*/	
	static String getMyJniLibraryName()
	{
		String operatingSystem = System.getProperty("os.name");
		if (operatingSystem.startsWith("Win")) return EVSALIO_SERVER_LIB_WINDOWS;
		else
			return EVSALIO_SERVER_LIB_UNIX;
	}
     
	/**
	 * Reads a named configuration value through the native library; callers handle a null result.
	 */
	public synchronized native static String getRegVariable(String variable);
	private static String jaxi;
	
    public synchronized static native String getProcessId();
	
	
	private static int getPortFromRegistry()
	{
		// Returns 0 when DS_NET_SOCK_PORT is unset or not an integer, because Integer.parseInt
		// throws NumberFormatException for null too; isConfigured treats 0 as not configured.
		int port = 0;
		String portStr = getRegVariable("DS_NET_SOCK_PORT");
		try
		{
			port = Integer.parseInt(portStr);
		} 
		catch(NumberFormatException e)
		{
			if(portStr == null)
				EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "Cannot start EvsaLioServer : Configuration variable " 
					+ "DS_NET_SOCK_PORT" 
					+ " is not set - it must be set to a valid port number");
			else
				EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "Cannot start EvsaLioServer : Configuration variable " 
					+ "DS_NET_SOCK_PORT" + " is set to [" + portStr 
					+ "] - it must be set to a valid port number");
		}
		return port;
	}
	
	public void setRuntimeEnabledState(boolean enable)
	{
	    isRuntimeEnabled = enable;
	}
	/**
	 * Method to get the enabled state of the DS Net service from the
	 * registry configuration item dssoapIsEnabled.
	 *
	 */
	private void getEnabledState()
	{
	    // Only the exact text "true" enables the server; "false" or any other value, including
	    // null, leaves it disabled, and unexpected values are also logged.
	    String dssoapIsEnabled = getRegVariable("dssoapIsEnabled");
	    if("true".equals(dssoapIsEnabled))
	    {
	        isEnabled = true;
	    }
	    else if("false".equals(dssoapIsEnabled))
	    {
	        isEnabled = false;
	    }
	    else
	    {
		    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioServer starting disable configuration setting dssoapIsEnabled has unexpected value ["
			    + dssoapIsEnabled + "]");
		    isEnabled = false;
	    }
		    
	    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "EvsaLioServer isEnabled = " + isEnabled);
	}
	
	public static boolean isConfigured()
	{
	   try
       {
	      if (getPortFromRegistry() != 0)
	      {
	         return true;
	      }
	      else
	      {
	         return false;
	      }      
       }
       catch(Exception ex)
       {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, ex);
          return false;
       }
	}

	public static void main(String args[])
	{
		try
		{
		   // Also set by the constructor, so the property is in place before isConfigured logs
		   // anything.
		   System.setProperty(EvsaLioProtocol.PROPERTY_DSNAPP_TYPE, EvsaLioProtocol.APP_TYPE_SOCK_SERVER);
		   if (isConfigured())
		   {
		      EvsaLioServer server = new EvsaLioServer();
		      // The port is looked up a second time here, after isConfigured has already checked
		      // that it is non-zero.
		      server.startServer(getPortFromRegistry());
		   }
		}
		catch(Exception ex)
		{
		   EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, ex);
		}
	}
}
