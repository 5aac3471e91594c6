/*
 * Copies ARIA key bytes after checking for a length of 16, 24 or 32 bytes, and getKey returns a
 * new copy on each call, so the stored key cannot be changed from outside.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * An ARIA key of 128, 192 or 256 bits.
 */
public class ARIAKeySpec implements KeySpec {

  private final byte[] key;

  public ARIAKeySpec(byte[] key) throws InvalidKeyException {
    if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
      throw new InvalidKeyException("Wrong ARIA key size");
    }
    this.key = key.clone();
  }

  public byte[] getKey() {
    return key.clone();
  }
}
