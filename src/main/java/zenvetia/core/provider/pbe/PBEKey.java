/*
 * Holds a password as raw bytes for the PBE ciphers; it is copied in and out, so callers never
 * share the internal array.
 */
package zenvetia.core.provider.pbe;

import java.security.Key;

/**
 * A password, as bytes, for the password-based ciphers.
 */
public class PBEKey implements Key {

  private final byte[] password;

  public PBEKey(byte[] password) {
    this.password = password.clone();
  }

  public String getAlgorithm() {
    return "PBE";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return password.clone();
  }
}
