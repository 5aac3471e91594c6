/*
 * Engine hooks for secret key generation: an engine is set up with a random source alone, with
 * parameters, or with a key size, and then hands out SecretKey instances.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Service provider interface of the secret key generators (SEED, ARIA).
 */
public abstract class KeyGeneratorSpi {

  protected abstract void engineInit(SecureRandom random);

  protected abstract void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException;

  protected abstract void engineInit(int keysize, SecureRandom random);

  protected abstract SecretKey engineGenerateKey();
}
