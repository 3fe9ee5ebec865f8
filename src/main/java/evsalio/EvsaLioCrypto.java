/*
 * Turns a secret string into a token through a CAM crypto factory's DS service access session, and
 * checks a secret against a token. The constructor and jaxIt both call init, which builds the
 * factory and session once and keeps the session for later calls. jaxIt asks the session for a
 * token and then checks it at once through isJaxed. Failures are logged, and the methods return
 * null or false instead of throwing.
 */
package evsalio;

import com.cognos.accman.jcam.crypto.CAMCryptoException;
import com.cognos.accman.jcam.crypto.CAMFactory;
import com.cognos.accman.jcam.crypto.DSServiceAccessSession;

public class EvsaLioCrypto
{

  CAMFactory factory = null;
  private DSServiceAccessSession sas = null;
  /**
   * Setup document naming the DS service, which factory.initialize needs before any session can be
   * made; it is encoded with the platform default charset.
   */
  private static final byte [] initDoc =
    "<initializeDocument><serviceID>DS</serviceID></initializeDocument>".getBytes();

  public EvsaLioCrypto ()
  {
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto constructor");  
    init();
  }

  /**
   * Returns true at once when the session already exists. After a failure the session stays null,
   * so the next call builds a fresh factory and tries again.
   */
  private boolean init ()
  {
    if (sas != null)
    {
      return true;
    }
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.init ");        

    factory = new CAMFactory();
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.init got CAMfactory");
    try 
    {
      factory.initialize (initDoc);
    }
    catch (CAMCryptoException e) 
    {
      EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, e);
      return false;
    }

    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.init factory initialized");
    try 
    {
      sas = factory.createDSServiceAccessSession();
    }
    catch (CAMCryptoException e) 
    {
      EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, e);
      return false;
    }
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.init got sas");
    return true;
  }

  /**
   * The secret must not be null, because its length is logged. Returns null when init or getToken
   * fails; otherwise it returns the token bytes decoded with the platform default charset.
   */
  public String jaxIt (String jax)
  {
    String tok = null;
    if (init() == false)
    {
      return tok;
    }
    // the secret itself is not written to the log
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.jaxIt secret of length " + jax.length());        
    byte [] jaxBytes = jax.getBytes();
    byte [] tokBytes = null;
    try
    {
      long start = System.currentTimeMillis();
      tokBytes = sas.getToken(jaxBytes);
      long duration = System.currentTimeMillis () - start;
      EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.jaxIt getToken duration " + duration + " milliseconds");        
    }
    catch (CAMCryptoException e)
    {
      EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, e);
      return tok;
    }
    tok = new String (tokBytes);
    if (tok == null)
    {
      EvsaLioMessage.logIt (EvsaLioMessage.INFO_SEVERITY, "EvsaLioCrypto.jaxIt JAXED null ");
    }
    else
    {
      // the token itself is not written to the log
      EvsaLioMessage.logIt (EvsaLioMessage.INFO_SEVERITY, "EvsaLioCrypto.jaxIt JAXED token of length " + tok.length());
    }
    // make sure we can verify the token too
    EvsaLioMessage.logIt (EvsaLioMessage.INFO_SEVERITY, "EvsaLioCrypto.jaxIt verified = " + isJaxed(jax, tok));
    return tok;
  }

  /**
   * Does not call init, so it expects the session to exist already, as it does when jaxIt calls
   * it. Returns false for a null secret or token, or when verifyToken throws.
   */
  public boolean isJaxed (String jax, String tok)
  {
    boolean verified = false;
    if (jax == null || tok == null)
    {
      return verified;
    }
    byte [] jaxBytes = jax.getBytes();
    if (jaxBytes == null)
    {
      return verified;
    }
    byte [] tokBytes = tok.getBytes();
    if (tokBytes == null)
    {
      return verified;
    }
    EvsaLioMessage.logIt (EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioCrypto.isJaxed jax length " + jax.length() + " tok length " + tok.length());
    try
    {
      verified = sas.verifyToken (jaxBytes, tokBytes);
      EvsaLioMessage.logIt (EvsaLioMessage.INFO_SEVERITY, "EvsaLioCrypto.isJaxed verified = " + verified);
    }
    catch (CAMCryptoException e)
    {
      EvsaLioMessage.logIt (EvsaLioMessage.ERROR_SEVERITY, e);
      return verified;
    }
    return verified;
  }

}
