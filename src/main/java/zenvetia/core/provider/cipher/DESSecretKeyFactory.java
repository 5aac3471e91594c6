/*
 * Turns DES key specs into SecretKey objects and back. engineGenerateSecret accepts a DESKeySpec
 * or a DES SecretKeySpec and wraps the bytes in a RawSecretKey, and engineGetKeySpec rebuilds a
 * DESKeySpec. engineTranslateKey feeds any key back through engineGenerateSecret, so the same
 * checks apply.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.DESKeySpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

/**
 * Makes DES keys from a DESKeySpec or from a SecretKeySpec of algorithm "DES" with 8 key bytes.
 */
public final class DESSecretKeyFactory extends SecretKeyFactorySpi {

  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    byte[] key;
    if (keySpec instanceof DESKeySpec) {
      key = ((DESKeySpec) keySpec).getKey();
    } else if (keySpec instanceof SecretKeySpec && ((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase("DES")) {
      key = ((SecretKeySpec) keySpec).getEncoded();
    } else {
      throw new InvalidKeySpecException("Not a DES key spec");
    }
    // A DESKeySpec always yields eight bytes, so this check only rejects SecretKeySpec inputs of
    // another length, such as 16 bytes.
    if (key.length != DESKeySpec.DES_KEY_LEN) {
      throw new InvalidKeySpecException("DES key must be 8 bytes");
    }
    try {
      return new RawSecretKey("DES", key);
    } catch (CloneNotSupportedException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    // isAssignableFrom accepts DESKeySpec itself or any supertype, such as KeySpec.
    if (!key.getAlgorithm().equalsIgnoreCase("DES") || !keySpec.isAssignableFrom(DESKeySpec.class)) {
      throw new InvalidKeySpecException("Not a DES key or spec");
    }
    try {
      return new DESKeySpec(key.getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
  }

  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      // A key of another algorithm fails the name check in engineGenerateSecret and comes back as
      // an InvalidKeyException.
      return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }
}
