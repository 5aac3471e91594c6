/*
 * Holds the KCDSA private value x with its domain parameters. KCDSA signing reads both and refuses
 * a key whose parameters are null, and getEncoded gives x as raw unsigned bytes.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * KCDSA private key x with its domain parameters (the public value is g^(x^-1 mod q) mod p).
 */
public class KCDSAPrivateKeyDorlato implements PrivateKey {

  private static final long serialVersionUID = 1L;

  private final KCDSAParams params;
  private final BigInteger x;

  public KCDSAPrivateKeyDorlato(KCDSAParams params, BigInteger x) {
    this.params = params;
    this.x = x;
  }

  public KCDSAPrivateKeyDorlato(KCDSAPrivateKeyDorlato key) {
    this(key.params, key.x);
  }

  /** A key without domain parameters; it cannot sign. */
  public KCDSAPrivateKeyDorlato(BigInteger x) {
    this(null, x);
  }

  public KCDSAParams getParams() {
    return params;
  }

  public BigInteger getX() {
    return x;
  }

  /** x as unsigned big-endian bytes. */
  protected byte[] getSecureEncoded() {
    // toByteArray may add a zero sign byte, which is dropped: x = 128 gives {0x00, 0x80} and is
    // encoded as {0x80}, while zero stays as the single byte 0x00.
    byte[] b = x.toByteArray();
    if (b.length > 1 && b[0] == 0) {
      byte[] t = new byte[b.length - 1];
      System.arraycopy(b, 1, t, 0, t.length);
      b = t;
    }
    return b;
  }

  public String getAlgorithm() {
    return "KCDSA";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return getSecureEncoded();
  }
}
