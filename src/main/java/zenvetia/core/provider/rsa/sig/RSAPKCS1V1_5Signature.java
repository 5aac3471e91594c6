/*
 * Gives RSASignature the PKCS#1 v1.5 padding: signing pads the digest to the modulus length in
 * bytes, and verifying re-encodes the digest and compares whole encodings.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.MessageDigest;

/**
 * RSASSA-PKCS1-v1_5 signature; the subclass sets md, mdOid, schemeName and pkcs1.
 */
public abstract class RSAPKCS1V1_5Signature extends RSASignature {

  protected EMSA_PKCS1_V1_5 pkcs1;

  protected byte[] encode(byte[] mHash, int emBits) {
    return pkcs1.encode(mHash, emBits / 8);
  }

  protected boolean check(byte[] mHash, byte[] em, int emBits) {
    return MessageDigest.isEqual(em, pkcs1.encode(mHash, emBits / 8));
  }

  protected int emBits(int modBits) {
    // Rounds up to whole bytes, e.g. 2047 bits gives 2048, so emBits / 8 is the modulus length in
    // bytes.
    return 8 * ((modBits + 7) / 8);
  }
}
