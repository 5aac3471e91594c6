/*
 * Turns DESede SecretKeySpecs into SecretKey objects and back; engineTranslateKey sends any key
 * through engineGenerateSecret, so keys from elsewhere get the same name and length checks.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

/**
 * Makes triple DES keys from a SecretKeySpec of algorithm "DESede" with 16 or 24 key bytes.
 */
public final class DESedeSecretKeyFactory extends SecretKeyFactorySpi {

  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // Only SecretKeySpec is accepted, with the name compared ignoring case; a spec of another
    // class or algorithm fails before its bytes are read.
    if (!(keySpec instanceof SecretKeySpec) || !((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase("DESede")) {
      throw new InvalidKeySpecException("Not a DESede key spec");
    }
    byte[] key = ((SecretKeySpec) keySpec).getEncoded();
    // These are the lengths DESedeCipher allows, 16 or 24 bytes; an 8-byte single DES key, for
    // example, is rejected.
    if (key.length != 16 && key.length != 24) {
      throw new InvalidKeySpecException("DESede key must be 16 or 24 bytes");
    }
    try {
      return new RawSecretKey("DESede", key);
    } catch (CloneNotSupportedException e) {
      throw new InvalidKeySpecException(e.getMessage());
    }
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    // Any requested class that SecretKeySpec can be assigned to, such as KeySpec, is accepted, and
    // the result is named "DESede" whatever case the key's name used.
    if (!key.getAlgorithm().equalsIgnoreCase("DESede") || !keySpec.isAssignableFrom(SecretKeySpec.class)) {
      throw new InvalidKeySpecException("Not a DESede key or spec");
    }
    return new SecretKeySpec(key.getEncoded(), "DESede");
  }

  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }
}
