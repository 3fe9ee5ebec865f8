package evsalio;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;

/**
 * EvsaLioService class.
 *
 */
public abstract class EvsaLioService
implements Runnable
{
    protected EvsaLioServer server = null;
	/**
	 * The name of the client (hostname:port)
	 */
	protected String clientHostName;
	/**
	 * The client Socket.
	 */
	protected Socket client;
	/**
	 * The input stream of the DS Net Service on the client Socket.
	 */
	protected BufferedReader inClient;
	/**
	 * The output stream of the DS Net Service on the client Socket.
	 */
	protected PrintStream outClient;
	/**
	 * Flag to identify if the DS Net client is running on the local host or not.
	 */
	protected boolean isClientLocal = false;
    /**
	 * General constructor for the EvsaLioService.
	 */
	public EvsaLioService( )
	{

	}
	public EvsaLioService(EvsaLioServer server, String clientHostName, Socket sock, BufferedReader inSock, PrintStream outSock)
	{
		init(server, clientHostName, sock, inSock, outSock);
	}	
   private void init(EvsaLioServer server, String clientHostName, Socket client, BufferedReader inClient, PrintStream outClient)
   {
      this.server = server;
      this.clientHostName = clientHostName;
      this.client = client;
      this.inClient = inClient;
      this.outClient = outClient;

      try
      {
         InetAddress localHost = InetAddress.getLocalHost();
         String localHostName = localHost.getHostName();
         EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "DS Net Server host is "+localHost+" "+localHostName);
         try
         {
            // the client is local when the socket's peer address belongs to this host
            InetAddress peer = (client == null) ? null : client.getInetAddress();
            if(peer != null && (peer.isLoopbackAddress() || localHost.equals(peer)
                  || NetworkInterface.getByInetAddress(peer) != null))
            {
               isClientLocal = true;
               EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "The DS Net client is the local host");
            }
         }
         catch (SocketException se)
         {
            isClientLocal = false;
         }

         EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "DS Net client host is "
                  + (isClientLocal ? "local :" : "remote : ")+clientHostName);
      }
      catch(Exception x)
      {
         EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, x);
      }
   }
   
	/**************************************************************************************
	 * Sends a response message to the client, followed by the end-of-response marker.
	 */
	public void sendResponseToClient(String response)
	{
		if(response == null)
		{
		   outClient.println("");
		}
		else
		{
            try
            {
               outClient.write(response.getBytes("UTF-8"));
            }
            catch(Exception e)
	 		    { 
	 			    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
	 		    }  
   		outClient.println();
		}
	      try
	      {	      
	    	  outClient.write("EOR".getBytes("UTF-8"));

		   }
		   catch(Exception e)
		   { 
			  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e); 
		   }
	      try
	      {	     
	    		  outClient.println(); 
	      }
	      catch (Exception e)
	      {
	    	  outClient.println();
	    	  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
	      }
	}

	/**************************************************************************************
	 * Sends a message to the client to acknowledge ending this server session
	 * and closes the client socket.
	 */
	public void ackEndSessionWithClient()
	{
		outClient.println("EOS");
       try 
       {
          client.close();
       }
       catch (Exception e) 
       {
          e.printStackTrace(System.err);
       }
		EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioService.ackEndSessionWithClient sent ["+"EOS"+"]");
	}
}
