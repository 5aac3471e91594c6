/*
 * Copies raw key bytes and pairs them with an algorithm name, serving both as a spec for the key
 * factories and as a SecretKey whose encoded form is those bytes.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;

/**
 * Raw key bytes with the name of their algorithm, usable as a key spec or as the key itself.
 */
public class SecretKeySpec implements KeySpec, SecretKey {

  private final byte[] key;
  private final String algorithm;

  public SecretKeySpec(byte[] key, String algorithm) {
    this(key, 0, key.length, algorithm);
  }

  public SecretKeySpec(byte[] key, int offset, int len, String algorithm) {
    // A zero-length key is rejected, but the algorithm name is not checked against any list.
    if (key == null || algorithm == null || len == 0) {
      throw new IllegalArgumentException("Missing key or algorithm");
    }
    this.key = new byte[len];
    System.arraycopy(key, offset, this.key, 0, len);
    this.algorithm = algorithm;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return key.clone();
  }
}
