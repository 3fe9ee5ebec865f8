package evsalio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

/**
 *  Communicate with EvsaLioServer
 *  On a stop request, connect to the EvsaLioServer and send an ABORT 
 */

public class EvsaLioClient {

  public final static String DEFAULT_HOST = "localhost";
  public final static String DEFAULT_SERVICE = "SOCK";
  public final static String EXIT_REQUEST = "EXIT";

  private Socket theSocket;
  private DataInputStream inSock;
  private PrintStream outSock;

  /**
   * Get the name of this EvsaLio client - used in error messages, etc.
   *
   * @returns String
   */
  public String toString() {
    return("EvsaLioClient");
  }

  /**
   * Read one UTF-8 line from the EvsaLioServer, dropping CR and LF
   *
   * @return the line, or null at end of stream or when reading fails
   */
  private String readLine() {
    String line = "";
    try {
      Vector v = new Vector();
      int i = 0;
      byte nextByte = 0;
      while (true) {
        try {
          do {
            nextByte = inSock.readByte();
            if (nextByte != EvsaLioUtil.BYTE_CR && nextByte != EvsaLioUtil.BYTE_LF) {
              v.add(i++, new Byte(nextByte));
            }
          } while (nextByte != EvsaLioUtil.BYTE_LF);
        } catch (Exception e) {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.readLine byte [").append(i).append("] ").append(EvsaLioUtil.byteToHex(nextByte)).append(" ").append(nextByte).toString());
          for (int j = 0; j < i; j++) {
            byte myByte = (Byte) v.elementAt(j);
            EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.readLine byte [").append(j).append("] ").append(EvsaLioUtil.byteToHex(myByte)).toString());
          }
          if (e instanceof IOException) {
            return null;
          }
          continue;
        }
        byte[] bytes = new byte[i];
        for (int j = 0; j < i; j++) {
          bytes[j] = (Byte) v.elementAt(j);
        }
        try {
          line = new String(bytes, "UTF-8");
          return line;
        } catch (Exception e) {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
          for (int j = 0; j < i; j++) {
            EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.readLine byte [").append(j).append("] ").append(EvsaLioUtil.byteToHex(bytes[j])).toString());
          }
          return line;
        }
      }
    } catch (Exception e) {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
    }
    return line;
  }

  /**
   * Connect to EvsaLioServer
   *
   * @param clientHost client host name sent to the EvsaLioServer
   * @param jaxi security authenticator sent to the EvsaLioServer
   * @param host connect to the EvsaLio Server on this host
   * @param port connect to the EvsaLio Server on this port
   * @param service ABORT, for example
   * @return response code from EvsaLioServer, starts with 1, if OK
   */
  public String connectEngine(String clientHost, String jaxi,
                              String host, int port, String service)
              throws Exception {
    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, new StringBuffer().append("EvsaLioClient.connectEngine connecting to host ").append(host).append(" on port ").append(port).toString());
    theSocket = new Socket(host, port);
    theSocket.setSoTimeout(200000);
    inSock = new DataInputStream(theSocket.getInputStream());
    outSock = new PrintStream(theSocket.getOutputStream());
    outSock.println(new StringBuffer().append(jaxi).append(" ").append(clientHost).append(" ").append(service).toString());
    String response = getResponseString(null);
    // The first line of the response is a return code
    if (response.startsWith("1")) {
       return("1");
    } else if (response.startsWith("2")) {
                 EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.connectEngine general failure connecting to host ").append(host).append(" on port ").append(port).append(" return from Socket server = ").append(response).toString());
                 return("2");
    } else if (response.startsWith("3")) {
                 EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.connectEngine security violation connecting to host ").append(host).append(" on port ").append(port).append(" return from Socket server = ").append(response).toString());
                 return("3");
    } else if (response.startsWith("4")) {
                 EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.connectEngine server disabled host ").append(host).append(" on port ").append(port).append(" return from Socket server = ").append(response).toString());
                 return("4");
               } else {
                 EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioClient.connectEngine unknown error ").append(host).append(" on port ").append(port).append(" return from Socket server = ").append(response).toString());
                 return("2");
    }
  }

  /**
   * Close the connecton to the EvsaLioServer
   *
   */
  public void closeSocket() {
    try {
      if (theSocket != null) theSocket.close();
    } catch (Exception e) {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,new StringBuffer().append("EvsaLioClient.closeSocket ").append(e).toString());
      e.printStackTrace(System.err);
    }
  }

  /**
   * Signal the server that the end of a session
   *
   */
  public void disconnectEngine() throws IOException {
    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "Sending EOS");
    outSock.println("EOS");
    outputResponse();
  }

  private void outputResponse() throws IOException {
    String method = new StringBuffer().append(this).append(".outputResponse ").toString();
    while (true) {
      String line = readLine();
      if (line == null) {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append(method).append("End of stream").toString());
        break;
      }
      if (line.equals("EOS")) {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append(method).append("End of Session").toString());
        break;
      }
      if (line.equals("EOR")) {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append(method).append("End of Response").toString());
        break;
      }
      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,line);
    }
  }

  /**
   * Get the response from the EvsaLioServer
   *
   * @param lineSeparator embed this in the response for each line returned
   * @return String response from EvsaLio Server
   */
  public String getResponseString(String lineSeparator) throws IOException {
    String response = "";
    String line;
    int lineLength = -1;
    while (true) {
      line = readLine();
      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioClient.getResponseString line [").append(line).append("]").toString());
      if (line == null) {
        break;
      }
      if (line.equals("EOS")) {
        break;
      }
      if (line.equals("EOR")) {
        break;
      }
      if (lineLength == 0 && lineSeparator != null) response += lineSeparator;
      lineLength = line.length();
      if (lineLength > 0) {
          if (lineSeparator == null) {
            response += line;   // This avoids converting null to the string "null"
          } else {
            response += line + lineSeparator;
          }
      }
    }
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioClient.getResponseString ").append(response).toString());
    return response;
  }

  /**
   * Send the command full name, followed by a newline char
   * and EOR to the EvsaLioServer
   *
   * @param request request to send
   */
  public void sendRequest(String request) throws IOException {
    outSock.println(request);
    outSock.println("EOR");
  }

  /**
   * Send the EOS signal to the EvsaLioServer
   *
   */
  public void sendEndOfSession() throws IOException {
    outSock.println("EOS");
  }

  public static void stop(String portString) {
    EvsaLioClient client = new EvsaLioClient();
    try {
      String jaxi = EvsaLioServer.getRegVariable("EVSALIO_PWD");
      if (jaxi == null || jaxi.equals("(null)") || jaxi.equals("")) {
        jaxi = EvsaLioServer.getRegVariable("EVSALIO_DFLT_PWD");
      }
      if (jaxi == null || jaxi.equals("(null)") || jaxi.equals("")) {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioClient.stop cannot find EVSALIO_PWD");
      }
      int port = Integer.parseInt(portString);
      client.connectEngine(DEFAULT_HOST, jaxi, DEFAULT_HOST, port, "ABORT");
      client.closeSocket();
    } catch(Exception e) {
      e.printStackTrace(System.err);
    }
  }

    public static void stop() {
      EvsaLioClient client = new EvsaLioClient();
      try {
          String jaxi = EvsaLioServer.getRegVariable("EVSALIO_PWD");
          if (jaxi == null || jaxi.equals("(null)") || jaxi.equals("")) {
              jaxi = EvsaLioServer.getRegVariable("EVSALIO_DFLT_PWD");
          }
          if (jaxi == null || jaxi.equals("(null)") || jaxi.equals("")) {
              EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioClient.stop cannot find EVSALIO_PWD");
          }
          String portString = EvsaLioServer.getRegVariable("DS_NET_SOCK_PORT");
          int port = 0;
          try {
              port = Integer.parseInt(portString);
              client.connectEngine(DEFAULT_HOST, jaxi, DEFAULT_HOST, port, "ABORT");
              client.closeSocket();
          }
          catch (NumberFormatException e) {
              port = 0;
              EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "Cannot stop EvsaLioServer : Registry entry or environment variable DS_NET_SOCK_PORT must be set to a valid port number");
          }
      }
      catch (Exception e) {
          e.printStackTrace(System.err);
      }
    }

  public static void main(String[] args)  {
    stop(args[0]);
  }

}
