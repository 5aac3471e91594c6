/*
 * Holds the KCDSA public value y and its domain parameters for verification; getEncoded gives y as
 * raw unsigned bytes.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * KCDSA public key y with its domain parameters.
 */
public class KCDSAPublicKeyDorlato implements PublicKey {

  private static final long serialVersionUID = 1L;

  private final KCDSAParams params;
  private final BigInteger y;

  public KCDSAPublicKeyDorlato(KCDSAParams params, BigInteger y) {
    this.params = params;
    this.y = y;
  }

  public KCDSAParams getParams() {
    return params;
  }

  public BigInteger getY() {
    return y;
  }

  public String getAlgorithm() {
    return "KCDSA";
  }

  public String getFormat() {
    return "RAW";
  }

  /** y as unsigned big-endian bytes. */
  public byte[] getEncoded() {
    // A leading zero sign byte is dropped, so y = 200 gives {0x00, 0xC8} and is encoded as {0xC8}.
    byte[] b = y.toByteArray();
    if (b.length > 1 && b[0] == 0) {
      byte[] t = new byte[b.length - 1];
      System.arraycopy(b, 1, t, 0, t.length);
      b = t;
    }
    return b;
  }
}
