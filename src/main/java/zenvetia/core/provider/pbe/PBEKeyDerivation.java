package zenvetia.core.provider.pbe;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.MessageDigest;

/**
 * Derives key material from a {@link PBEKey} and a PBEParameterSpec.
 */
public interface PBEKeyDerivation {

  /**
   * @param keyType 1 for the key, 2 for the IV (PKCS#12 also has 3, the MAC key)
   * @param size    number of bytes wanted
   */
  byte[] generateKey(int keyType, MessageDigest md, Key key, AlgorithmParameterSpec ps, int size)
      throws InvalidAlgorithmParameterException, InvalidKeyException;
}
