/*
 * Engine hooks for secret key factories: building a key from a spec, recovering a spec of a
 * requested class from a key, and translating a key into this engine's form.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Service provider interface of {@link SecretKeyFactory}.
 */
public abstract class SecretKeyFactorySpi {

  protected abstract SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException;

  protected abstract KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException;

  protected abstract SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException;
}
