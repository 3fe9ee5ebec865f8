// Stand-in for the access-manager service: its error.
package com.cognos.accman.jcam.crypto;

public class CAMCryptoException extends Exception
{
  public CAMCryptoException(String message)
  {
    super(message);
  }
}
