/*
 * Turns SEED SecretKeySpecs into SEEDSecretKey objects and back; engineTranslateKey reuses
 * engineGenerateSecret, so a key from elsewhere must pass the same name and length checks.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

/**
 * Makes SEED keys from a SecretKeySpec of algorithm "SEED" with 16 key bytes.
 */
public final class SEEDSecretKeyFactory extends SecretKeyFactorySpi {

  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // The name is compared ignoring case, so "seed" works; any other spec class is refused.
    if (!(keySpec instanceof SecretKeySpec) || !((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase("SEED")) {
      throw new InvalidKeySpecException("Not a SEED key spec");
    }
    byte[] key = ((SecretKeySpec) keySpec).getEncoded();
    // Sixteen bytes is the only size SEEDCipher accepts, so keys of other lengths are stopped here
    // rather than at cipher init.
    if (key.length != 16) {
      throw new InvalidKeySpecException("SEED key must be 16 bytes");
    }
    return new SEEDSecretKey(key);
  }

  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    // The requested class may be SecretKeySpec or a supertype such as KeySpec; the returned spec
    // is always named "SEED".
    if (!key.getAlgorithm().equalsIgnoreCase("SEED") || !keySpec.isAssignableFrom(SecretKeySpec.class)) {
      throw new InvalidKeySpecException("Not a SEED key or spec");
    }
    return new SecretKeySpec(key.getEncoded(), "SEED");
  }

  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    try {
      return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }
}
