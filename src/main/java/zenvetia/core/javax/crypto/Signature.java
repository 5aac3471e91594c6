/*
 * Wraps a provider's SignatureSpi and enforces the order of calls: an init method must run before
 * update, and sign or verify only works after the matching init. getInstance builds the wrapper
 * from a provider picked by name or, in the one-argument form, searched by algorithm through
 * Services, which also creates the SPI instance. Every operation is handed to the SPI, and the
 * wrapper itself keeps only the state field.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signature of an installed provider.
 */
public class Signature {

  /**
   * States of the object; sign and verify each check for their own state, while update only
   * rejects UNINITIALIZED.
   */
  private static final int UNINITIALIZED = 0;
  private static final int SIGN = 2;
  private static final int VERIFY = 3;

  private final SignatureSpi spi;
  private int state = UNINITIALIZED;

  protected Signature(SignatureSpi spi) {
    this.spi = spi;
  }

  public static Signature getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider p = Services.provider(provider);
    return new Signature((SignatureSpi) Services.newSpi(p, "Signature", algorithm));
  }

  /** The signature of the first installed provider that has it. */
  public static Signature getInstance(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider p = Services.find("Signature", algorithm, SignatureSpi.class);
    return new Signature((SignatureSpi) Services.newSpi(p, "Signature", algorithm));
  }

  public final void initSign(PrivateKey privateKey) throws InvalidKeyException {
    spi.engineInitSign(privateKey);
    // Set only after the SPI accepted the key, so a rejected key leaves the previous state in
    // place.
    state = SIGN;
  }

  public final void initSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
    spi.engineInitSign(privateKey, random);
    state = SIGN;
  }

  public final void initVerify(PublicKey publicKey) throws InvalidKeyException {
    spi.engineInitVerify(publicKey);
    state = VERIFY;
  }

  public final void initVerify(Certificate certificate) throws InvalidKeyException {
    // Only the certificate's public key is used; nothing else in the certificate is checked here.
    initVerify(certificate.getPublicKey());
  }

  public final void update(byte b) throws SignatureException {
    check();
    spi.engineUpdate(b);
  }

  public final void update(byte[] data) throws SignatureException {
    update(data, 0, data.length);
  }

  public final void update(byte[] data, int off, int len) throws SignatureException {
    check();
    spi.engineUpdate(data, off, len);
  }

  /**
   * The state stays SIGN afterwards, so as far as this class is concerned further updates and
   * signatures need no new init.
   */
  public final byte[] sign() throws SignatureException {
    if (state != SIGN) {
      throw new SignatureException("object not initialized for signing");
    }
    return spi.engineSign();
  }

  public final boolean verify(byte[] signature) throws SignatureException {
    if (state != VERIFY) {
      throw new SignatureException("object not initialized for verification");
    }
    return spi.engineVerify(signature);
  }

  /**
   * Passes straight to the SPI without a state check; the default SPI implementation rejects every
   * spec.
   */
  public final void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    spi.engineSetParameter(params);
  }

  private void check() throws SignatureException {
    if (state == UNINITIALIZED) {
      throw new SignatureException("object not initialized for signature or verification");
    }
  }
}
