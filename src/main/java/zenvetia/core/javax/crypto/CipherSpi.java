/*
 * Engine hooks that Cipher forwards to. getInstance calls engineSetMode and engineSetPadding,
 * Cipher.init calls engineInit, and update and doFinal reach engineUpdate and engineDoFinal with a
 * non-null array, each returning its output as a byte array.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Service provider interface of {@link Cipher}.
 */
public abstract class CipherSpi {

  protected abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

  protected abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

  protected abstract int engineGetBlockSize();

  protected abstract int engineGetOutputSize(int inputLen);

  protected abstract byte[] engineGetIV();

  /** params may be null. */
  protected abstract void engineInit(int opmode, Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

  protected abstract byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException;
}
