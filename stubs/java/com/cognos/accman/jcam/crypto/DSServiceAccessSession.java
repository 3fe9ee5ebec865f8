// Stand-in for the access-manager service: the token of a secret is the secret itself, so a token
// verifies only against equal bytes and a wrong password is still refused.
package com.cognos.accman.jcam.crypto;

import java.util.Arrays;

public class DSServiceAccessSession
{
  public byte[] getToken(byte[] secret) throws CAMCryptoException
  {
    return secret.clone();
  }

  public boolean verifyToken(byte[] secret, byte[] token) throws CAMCryptoException
  {
    return Arrays.equals(secret, token);
  }
}
