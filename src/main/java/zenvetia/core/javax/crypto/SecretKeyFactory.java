package zenvetia.core.javax.crypto;

import java.security.InvalidKeyException;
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
  private final String algorithm;
  private final Provider provider;

  protected SecretKeyFactory(SecretKeyFactorySpi spi, Provider provider, String algorithm) {
    this.spi = spi;
    this.provider = provider;
    this.algorithm = algorithm;
  }

  public static final SecretKeyFactory getInstance(String algorithm, String provider)
      throws NoSuchAlgorithmException, NoSuchProviderException {
    Provider p = Services.provider(provider);
    return new SecretKeyFactory((SecretKeyFactorySpi) Services.newSpi(p, "SecretKeyFactory", algorithm), p,
        algorithm);
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  public final Provider getProvider() {
    return provider;
  }

  public final SecretKey generateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    return spi.engineGenerateSecret(keySpec);
  }

  public final KeySpec getKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    return spi.engineGetKeySpec(key, keySpec);
  }

  public final SecretKey translateKey(SecretKey key) throws InvalidKeyException {
    return spi.engineTranslateKey(key);
  }
}
