/*
 * Defines the operations a signature algorithm implements for Signature, which calls them after
 * its own state checks.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Service provider interface of {@link Signature}.
 */
public abstract class SignatureSpi {

  /**
   * Random source from the two-argument sign init, null until then; it stays set through later
   * inits that pass no random.
   */
  protected SecureRandom appRandom = null;

  protected abstract void engineInitVerify(PublicKey publicKey) throws InvalidKeyException;

  protected abstract void engineInitSign(PrivateKey privateKey) throws InvalidKeyException;

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    // Stored before the key-only init runs, so a subclass can see appRandom during its own
    // engineInitSign.
    this.appRandom = random;
    engineInitSign(privateKey);
  }

  protected abstract void engineUpdate(byte b) throws SignatureException;

  protected abstract void engineUpdate(byte[] b, int off, int len) throws SignatureException;

  protected abstract byte[] engineSign() throws SignatureException;

  protected abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;

  protected abstract void engineSetParameter(String param, Object value);

  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    // Subclasses that take parameters must override this; otherwise Signature.setParameter always
    // fails.
    throw new InvalidAlgorithmParameterException("No parameter accepted");
  }

  protected abstract Object engineGetParameter(String param);
}
