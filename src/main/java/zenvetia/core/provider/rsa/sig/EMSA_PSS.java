/*
 * Encodes and checks PSS-padded digests. encode hashes eight zero bytes, the digest and a salt
 * into H, masks a data block ending in 01 and the salt with MGF1 of H, then appends H and 0xBC.
 * verify removes that mask, takes the salt from the recovered block and recomputes H to compare.
 * hPrime and mgf1 both feed the one md, so calls on one instance must not overlap.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.cipher.OAEPPadding;

/**
 * EMSA-PSS encoding of PKCS#1 v2.1 with MGF1 over the same hash and trailer 0xBC.
 */
public final class EMSA_PSS {

  private final MessageDigest md;
  private final int hLen;

  private EMSA_PSS(MessageDigest md) {
    this.md = md;
    // Digesting no data yields an output of the hash's size, which becomes hLen.
    this.hLen = md.digest().length;
  }

  /** The encoding for the named hash ("SHA1", "SHA-256", ...) of the provider. */
  public static EMSA_PSS getInstance(String md) throws NoSuchAlgorithmException, NoSuchProviderException {
    return new EMSA_PSS(MessageDigest.getInstance(md, ZenveTia.getProviderName()));
  }

  private byte[] hPrime(byte[] mHash, byte[] salt) {
    md.update(new byte[8]);
    md.update(mHash);
    md.update(salt);
    return md.digest();
  }

  /** EM of ceil(emBits/8) bytes for the hash mHash and the given salt. */
  public byte[] encode(byte[] mHash, int emBits, byte[] salt) {
    int emLen = (emBits + 7) / 8;
    // There must be room for H, the salt, the 01 marker and the 0xBC trailer; e.g. emBits 2047
    // gives emLen 256, so with a 32-byte hash the salt can be up to 222 bytes.
    if (emLen < hLen + salt.length + 2) {
      throw new IllegalArgumentException("encoding error");
    }
    byte[] h = hPrime(mHash, salt);
    int dbLen = emLen - hLen - 1;
    byte[] db = new byte[dbLen];
    // The data block is zero padding, then 01, then the salt at its end; e.g. dbLen 223 with a
    // 32-byte salt puts the 01 at index 190.
    db[dbLen - salt.length - 1] = 0x01;
    System.arraycopy(salt, 0, db, dbLen - salt.length, salt.length);
    byte[] mask = OAEPPadding.mgf1(md, h, dbLen);
    for (int i = 0; i < dbLen; i++) {
      db[i] ^= mask[i];
    }
    // Clears the top 8*emLen - emBits bits so the encoding stays within emBits; with emBits 2047
    // and emLen 256 that is one bit, mask 0x7F.
    db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
    byte[] em = new byte[emLen];
    System.arraycopy(db, 0, em, 0, dbLen);
    System.arraycopy(h, 0, em, dbLen, hLen);
    em[emLen - 1] = (byte) 0xBC;
    return em;
  }

  /** Whether em (ceil(emBits/8) bytes) is a PSS encoding of mHash with a salt of sLen bytes. */
  public boolean verify(byte[] mHash, byte[] em, int emBits, int sLen) {
    int emLen = (emBits + 7) / 8;
    if (em.length != emLen || emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xBC) {
      return false;
    }
    int dbLen = emLen - hLen - 1;
    int topMask = 0xFF >>> (8 * emLen - emBits);
    // Bits above emBits must already be zero in the received encoding, or it is refused before any
    // unmasking.
    if ((em[0] & ~topMask & 0xFF) != 0) {
      return false;
    }
    byte[] h = new byte[hLen];
    System.arraycopy(em, dbLen, h, 0, hLen);
    byte[] db = OAEPPadding.mgf1(md, h, dbLen);
    for (int i = 0; i < dbLen; i++) {
      db[i] ^= em[i];
    }
    // Applies the same mask that encode applied, so the unused top bits of the recovered block
    // count as zero.
    db[0] &= (byte) topMask;
    for (int i = 0; i < dbLen - sLen - 1; i++) {
      if (db[i] != 0) {
        return false;
      }
    }
    if (db[dbLen - sLen - 1] != 0x01) {
      return false;
    }
    byte[] salt = new byte[sLen];
    System.arraycopy(db, dbLen - sLen, salt, 0, sLen);
    return MessageDigest.isEqual(h, hPrime(mHash, salt));
  }
}
