/*
 * Keeps a private copy of an IV, either the whole array or len bytes from offset; getIV returns a
 * new copy on each call.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Initialization vector of a block cipher mode.
 */
public class IvParameterSpec implements AlgorithmParameterSpec {

  private final byte[] iv;

  public IvParameterSpec(byte[] iv) {
    this(iv, 0, iv.length);
  }

  public IvParameterSpec(byte[] iv, int offset, int len) {
    this.iv = new byte[len];
    System.arraycopy(iv, offset, this.iv, 0, len);
  }

  public byte[] getIV() {
    return iv.clone();
  }
}
