package evsalio;

import com.cognos.accman.jcam.crypto.CAMFactory;

import java.net.Socket;
import java.util.Hashtable;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.SecureSocketFactory;

public class CognosSocketFactory implements SecureSocketFactory {

  /**
   * Create a CognosSocketFactory
   *
   * @param attributes ignored
   */
  public CognosSocketFactory(Hashtable attributes) {
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "CognosSocketFactory constructor");
  }

  /**
   * Create a CAM socket
   *
   * @param host connect to this host
   * @param port connect on this port
   * @param buf ignored
   * @param secure ignored
   * @return Socket
   */
  public Socket create(String host, int port, StringBuffer buf, BooleanHolder secure)
         throws Exception {
     EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "CognosSocketFactory.create ");
     Socket cognosSocket = null;
     CAMFactory cf = new CAMFactory();
     cf.initialize(
         "<initializeDocument><serviceID>SDS</serviceID></initializeDocument>".getBytes());
     cognosSocket = cf.createSocket(host, port, true);
     EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "CognosSocketFactory.create socket created");
     return cognosSocket;
  }
}
