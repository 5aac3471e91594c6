/*
 * Defines the engine side that Cipher delegates to once it has passed its access and mode checks.
 * Cipher passes the mode token to BufferedCipher.getInstance, sets padding through this contract,
 * and passes only ENCRYPT_MODE or DECRYPT_MODE to init. It uses only the allocating update and
 * doFinal forms. The AlgorithmParameters init and the caller-buffer forms are not reached from
 * Cipher.
 */
package dorlato.xcrypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Engine contract for {@link Cipher}.
 */
public abstract class CipherSpi {

	/**
	 * Cipher does not call this; the mode goes to BufferedCipher.getInstance instead.
	 */
	protected abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

	/**
	 * Cipher.getInstance calls this only when a padding token is present and turns
	 * NoSuchPaddingException into IllegalArgumentException.
	 */
	protected abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

	protected abstract int engineGetBlockSize();

	protected abstract int engineGetOutputSize(int inputLen);

	/** The IV in use, or null. */
	protected byte[] engineGetIV() {
		// Default for engines without an IV; Cipher.getIV returns this value unchanged.
		return null;
	}

	/**
	 * When called from Cipher, opmode is always ENCRYPT_MODE or DECRYPT_MODE, with wrap and unwrap
	 * folded into them.
	 */
	protected abstract void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException;

	protected abstract void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException;

	protected abstract void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException;

	protected abstract byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

	protected abstract int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException;

	protected abstract byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException;

	protected abstract int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * Reached from Cipher only after init(WRAP_MODE); Cipher turns CloneNotSupportedException into
	 * InvalidKeyException.
	 */
	protected abstract byte[] engineWrap(Key key)
			throws CloneNotSupportedException, IllegalBlockSizeException, InvalidKeyException;

	protected abstract Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException;
}
