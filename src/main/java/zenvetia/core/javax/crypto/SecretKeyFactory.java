/*
 * Creates the provider's SecretKeyFactorySpi by name through Services and passes each key spec
 * straight to it, so spec checks and the InvalidKeySpecException on rejection come from the
 * engine.
 */
package zenvetia.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Turns key specifications into secret keys of an installed provider.
 */
public class SecretKeyFactory {

  private final SecretKeyFactorySpi spi;

  protected SecretKeyFactory(SecretKeyFactorySpi spi) {
    this.spi = spi;
  }

  public static final SecretKeyFactory getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider p = Services.provider(provider);
    // An unregistered algorithm fails with NoSuchAlgorithmException before any factory exists.
    return new SecretKeyFactory((SecretKeyFactorySpi) Services.newSpi(p, "SecretKeyFactory", algorithm));
  }

  public final SecretKey generateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    return spi.engineGenerateSecret(keySpec);
  }
}
