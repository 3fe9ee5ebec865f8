// Stand-in for the access-manager service: sessions of the plain stand-in, and sockets from the
// JVM's own factories (TLS when secure).
package com.cognos.accman.jcam.crypto;

import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class CAMFactory
{
  public void initialize(byte[] initializeDocument) throws CAMCryptoException
  {
  }

  public DSServiceAccessSession createDSServiceAccessSession() throws CAMCryptoException
  {
    return new DSServiceAccessSession();
  }

  public Socket createSocket(String host, int port, boolean secure) throws Exception
  {
    return secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
  }
}
