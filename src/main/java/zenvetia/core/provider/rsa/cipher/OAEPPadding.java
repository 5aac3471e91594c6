/*
 * Applies and removes OAEP padding for RSACipher on the k-1 bytes after the leading zero. encode
 * builds DB = lHash || zeros || 01 || M, masks it with MGF1 of a random seed, then masks the seed
 * with MGF1 of the masked DB. decode undoes both masks and checks lHash, the zero run and the 01
 * separator. Each call fetches a new SHA-1 from the provider.
 */
package zenvetia.core.provider.rsa.cipher;

import java.security.SecureRandom;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.provider.ZenveTia;

/**
 * EME-OAEP of PKCS#1 v2.1 with SHA-1, MGF1-SHA-1 and an empty label. Like {@link PKCS1Padding} it
 * works on the encoded message without its leading zero octet: maskedSeed || maskedDB.
 */
public class OAEPPadding implements Padding {

  /**
   * SHA-1 output length in bytes.
   */
  private static final int H_LEN = 20;
  private final SecureRandom random = new SecureRandom();

  private static MessageDigest sha1() {
    try {
      return MessageDigest.getInstance("SHA1", ZenveTia.getProviderName());
    } catch (Exception e) {
      // Lookup failures become unchecked, so encode and decode keep their signatures.
      throw new IllegalStateException("SHA1 not available: " + e);
    }
  }

  /** MGF1 over md: mask of len bytes from seed. */
  public static byte[] mgf1(MessageDigest md, byte[] seed, int len) {
    byte[] mask = new byte[len];
    // The counter is written big-endian in four bytes; a 107-byte mask takes six digests, five
    // full ones and 7 bytes of the sixth.
    for (int counter = 0, done = 0; done < len; counter++) {
      md.update(seed);
      md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
      byte[] h = md.digest();
      int n = Math.min(h.length, len - done);
      System.arraycopy(h, 0, mask, done, n);
      done += n;
    }
    return mask;
  }

  public byte[] encode(byte[] message, int keyLength) {
    // keyLength is k - 1: the leading zero octet is not part of the result
    int dbLen = keyLength - H_LEN;
    // The longest message is k - 42 bytes: a 1024-bit key gives keyLength 127, dbLen 107 and a
    // limit of 86.
    if (message.length > dbLen - H_LEN - 1) {
      throw sneakyThrow(new IllegalBlockSizeException("Message is too long."));
    }
    MessageDigest md = sha1();
    byte[] db = new byte[dbLen];
    // The SHA-1 of the empty label fills the first 20 bytes.
    System.arraycopy(md.digest(new byte[0]), 0, db, 0, H_LEN);
    // The zeros left by new byte[] lie between lHash and this 01.
    db[dbLen - message.length - 1] = 0x01;
    System.arraycopy(message, 0, db, dbLen - message.length, message.length);
    byte[] seed = new byte[H_LEN];
    random.nextBytes(seed);
    byte[] dbMask = mgf1(md, seed, dbLen);
    for (int i = 0; i < dbLen; i++) {
      db[i] ^= dbMask[i];
    }
    // The seed mask comes from the already masked DB, so this step must follow the DB masking.
    byte[] seedMask = mgf1(md, db, H_LEN);
    byte[] em = new byte[keyLength];
    for (int i = 0; i < H_LEN; i++) {
      em[i] = (byte) (seed[i] ^ seedMask[i]);
    }
    System.arraycopy(db, 0, em, H_LEN, dbLen);
    return em;
  }

  public byte[] decode(byte[] emMessage) throws BadPaddingException {
    // 41 bytes is two hashes plus the 01 byte.
    if (emMessage.length < 2 * H_LEN + 1) {
      throw new BadPaddingException("Decryption error.");
    }
    MessageDigest md = sha1();
    int dbLen = emMessage.length - H_LEN;
    byte[] maskedDb = new byte[dbLen];
    System.arraycopy(emMessage, H_LEN, maskedDb, 0, dbLen);
    // Unmasks in reverse order: first the seed from maskedDB, then DB from the seed.
    byte[] seedMask = mgf1(md, maskedDb, H_LEN);
    byte[] seed = new byte[H_LEN];
    for (int i = 0; i < H_LEN; i++) {
      seed[i] = (byte) (emMessage[i] ^ seedMask[i]);
    }
    byte[] dbMask = mgf1(md, seed, dbLen);
    byte[] db = new byte[dbLen];
    for (int i = 0; i < dbLen; i++) {
      db[i] = (byte) (maskedDb[i] ^ dbMask[i]);
    }
    byte[] lHash = md.digest(new byte[0]);
    // All checks run over the whole block before one answer is given.
    int bad = 0;
    for (int i = 0; i < H_LEN; i++) {
      // Any differing byte leaves a nonzero bit in bad.
      bad |= lHash[i] ^ db[i];
    }
    int one = -1;
    for (int i = H_LEN; i < dbLen; i++) {
      // The first 01 after lHash marks where the message starts; a nonzero byte before it is an
      // error, and bytes after it are message content.
      if (one < 0 && db[i] == 0x01) {
        one = i;
      } else if (one < 0 && db[i] != 0) {
        bad |= 1;
      }
    }
    if (bad != 0 || one < 0) {
      throw new BadPaddingException("Decryption error.");
    }
    // one can be dbLen - 1, which gives an empty message.
    byte[] msg = new byte[dbLen - one - 1];
    System.arraycopy(db, one + 1, msg, 0, msg.length);
    return msg;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
