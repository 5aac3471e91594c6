/*
 * Copies eight bytes of DES key material starting at an offset; longer arrays are accepted and the
 * rest is ignored.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The first eight bytes of the given material as a DES key.
 */
public class DESKeySpec implements KeySpec {

  public static final int DES_KEY_LEN = 8;

  private final byte[] key;

  public DESKeySpec(byte[] key) throws InvalidKeyException {
    this(key, 0);
  }

  public DESKeySpec(byte[] key, int offset) throws InvalidKeyException {
    // Checks only that eight bytes remain after offset; for example, a 10-byte array passes with
    // offset 2 and fails with offset 3.
    if (key == null || key.length - offset < DES_KEY_LEN) {
      throw new InvalidKeyException("Wrong key size");
    }
    this.key = new byte[DES_KEY_LEN];
    System.arraycopy(key, offset, this.key, 0, DES_KEY_LEN);
  }

  public byte[] getKey() {
    return key.clone();
  }
}
