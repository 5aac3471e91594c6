/*
 * Holds the KCDSA domain parameters as given, for use both as an AlgorithmParameterSpec and as the
 * KCDSAParams that keys carry.
 */
package dorlato.jce.provider.kcdsa;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KCDSA domain parameters (p, q, g).
 */
public class KCDSAParameterSpec implements AlgorithmParameterSpec, KCDSAParams {

  private final BigInteger p;
  private final BigInteger q;
  private final BigInteger g;

  /**
   * The values are stored unchecked.
   */
  public KCDSAParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getQ() {
    return q;
  }

  public BigInteger getG() {
    return g;
  }
}
