/*
 * Produces random ARIA secret keys. An engineInit overload must run first to store the
 * SecureRandom and, optionally, a key length in bits; engineGenerateKey then fills that many bytes
 * into a new ARIASecretKey. Initialising from a parameter spec is always rejected.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.KeyGeneratorSpi;
import zenvetia.core.javax.crypto.SecretKey;

public class ARIAKeyGenerator extends KeyGeneratorSpi {

  private SecureRandom random;                                                                             
  private int keyLength = 128;                                                              

  protected SecretKey engineGenerateKey() {
    // Integer division turns bits into bytes: the default 128 gives 16 bytes, 256 gives 32.
    byte[] tmp = new byte[keyLength/8];
    random.nextBytes(tmp); 
    return new ARIASecretKey(tmp); 
  }

  protected void engineInit(int keysize, SecureRandom random) 
  {
      keyLength = keysize;
      this.random = random;
  }

  /**
   * The key length keeps its current value, 128 unless set earlier.
   */
  protected void engineInit(SecureRandom random) { 
    this.random = random; 
  }

  protected void engineInit(AlgorithmParameterSpec params, 
                            SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
      throw new InvalidAlgorithmParameterException("Params not supported");
  }


}
