/*
 * Gives RSASignature the PSS padding, drawing a fresh random salt of sLen bytes for each signature
 * and expecting that same sLen on verify.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.SecureRandom;

/**
 * RSASSA-PSS signature; the subclass sets md, mdOid, schemeName, pss and sLen (salt bytes).
 */
public abstract class RSAPSSSignature extends RSASignature {

  protected EMSA_PSS pss;
  protected int sLen;

  protected byte[] encode(byte[] mHash, int emBits) {
    byte[] salt = new byte[sLen];
    (appRandom != null ? appRandom : new SecureRandom()).nextBytes(salt);
    return pss.encode(mHash, emBits, salt);
  }

  protected boolean check(byte[] mHash, byte[] em, int emBits) {
    return pss.verify(mHash, em, emBits, sLen);
  }

  protected int emBits(int modBits) {
    // One bit less than the modulus keeps the encoded value below it.
    return modBits - 1;
  }
}
