/*
 * Stores a copy of the salt together with an iteration count; getSalt returns a new copy each
 * time, and the count is kept as given without a range check.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Salt and iteration count of password-based encryption.
 */
public class PBEParameterSpec implements AlgorithmParameterSpec {

  private final byte[] salt;
  private final int iterationCount;

  public PBEParameterSpec(byte[] salt, int iterationCount) {
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
  }

  public byte[] getSalt() {
    return salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }
}
