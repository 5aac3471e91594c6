/*
 * Signs and verifies by hashing all data passed to engineUpdate into md, having the subclass pad
 * the digest through encode, and running the padded block through a raw RSA cipher. engineInitSign
 * or engineInitVerify must come first: init builds the cipher for the key, records the modulus
 * size and resets md, so data passed before that is discarded. The subclass sets the padded length
 * through emBits and the acceptance test through check.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.SignatureSpi;
import zenvetia.core.provider.ZenveTia;

/**
 * RSA signature over a message digest: the subclass sets the digest and encodes it; the raw RSA
 * operation is the provider's "RSA/ECB/NoPadding" cipher (the private key encrypts to sign, the
 * public key decrypts to verify).
 */
public abstract class RSASignature extends SignatureSpi {

  protected String mdOid;
  protected String schemeName;
  protected MessageDigest md;

  /**
   * A new cipher is created by every init and keyed for that init's mode.
   */
  private Cipher rsa;
  /** Bit length of the modulus. */
  protected int modBits;

  /** The encoded message of ceil(emBits/8) bytes for the digest. */
  protected abstract byte[] encode(byte[] mHash, int emBits) throws SignatureException;

  /** Whether em is a valid encoding of the digest. */
  protected abstract boolean check(byte[] mHash, byte[] em, int emBits);

  /** Bits of the encoded message for a modulus of modBits bits. */
  protected abstract int emBits(int modBits);

  private void init(int mode, java.security.Key key) throws InvalidKeyException {
    try {
      rsa = Cipher.getInstance("RSA/ECB/NoPadding", ZenveTia.getProviderName());
    } catch (Exception e) {
      throw new InvalidKeyException("RSA not available: " + e);
    }
    rsa.init(mode, key);
    // The cast holds because both init paths accept only RSAPrivateKey or RSAPublicKey, each of
    // which is an RSAKey.
    modBits = ((RSAKey) key).getModulus().bitLength();
    md.reset();
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof RSAPrivateKey)) {
      throw new InvalidKeyException("Not an RSA private key");
    }
    init(Cipher.ENCRYPT_MODE, privateKey);
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof RSAPublicKey)) {
      throw new InvalidKeyException("Not an RSA public key");
    }
    init(Cipher.DECRYPT_MODE, publicKey);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    md.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    md.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    // The digest is padded to emBits(modBits) bits before the private-key operation.
    byte[] em = encode(md.digest(), emBits(modBits));
    try {
      return rsa.doFinal(em);
    } catch (Exception e) {
      throw new SignatureException(e.toString());
    }
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    byte[] mHash = md.digest();
    // k is the modulus length in bytes, e.g. 256 for a 2048-bit key; a signature of any other
    // length is refused before the RSA step.
    int k = (modBits + 7) / 8;
    if (sigBytes.length != k) {
      return false;
    }
    byte[] m;
    try {
      m = rsa.doFinal(sigBytes);
    } catch (Exception e) {
      // Any failure of the cipher counts as a bad signature, not as an error.
      return false;
    }
    // For PSS with a 2049-bit modulus, k is 257 but emBits is 2048 and emLen is 256, so the
    // recovered block must begin with one zero byte; for PKCS#1 v1.5, emLen equals k and the loop
    // does nothing.
    int emLen = (emBits(modBits) + 7) / 8;
    for (int i = 0; i < k - emLen; i++) {
      if (m[i] != 0) {
        return false;
      }
    }
    byte[] em = new byte[emLen];
    System.arraycopy(m, k - emLen, em, 0, emLen);
    return check(mHash, em, emBits(modBits));
  }

  protected void engineSetParameter(String param, Object value) {
    // No parameter is supported, so every name is refused.
    throw new java.security.InvalidParameterException("No parameter " + param);
  }

  protected Object engineGetParameter(String param) {
    return null;
  }
}
