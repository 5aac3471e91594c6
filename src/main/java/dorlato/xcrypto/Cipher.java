/*
 * Front end over a CipherSpi engine. getInstance parses the transformation, picks OaepRsaCipher
 * for RSA or BufferedCipher otherwise, and records whether the calling thread is inside the
 * power-up test. Every public method first runs checkAccess, so the module status, re-read from
 * CryptoContext on each call, decides whether the call proceeds. init maps the four operation
 * modes onto the engine's two and stores the requested one. Each data operation accepts only its
 * own modes, so wrap needs init(WRAP_MODE) even though the engine runs in encryption.
 */
package dorlato.xcrypto;

import dorlato.jce.provider.cipher.BufferedCipher;
import dorlato.jce.provider.rsa.OaepRsaCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Cipher of the module. A transformation is "algorithm[/mode[/padding]]": RSA (OAEP with SHA-1),
 * or SEED, ARIA, DESede, RC2 in ECB (the default) or CTR mode, with "NoPadding" (the default) or
 * "PKCS5Padding". Like the other facades it runs behind the CryptoContext gate.
 */
public class Cipher {
	/////////////////////////////////////////////////
	/// constants ///////////////////////////////////
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
	public static final int WRAP_MODE = 3;
	public static final int UNWRAP_MODE = 4;
	public static final int SECRET_KEY = 1;
	public static final int PUBLIC_KEY = 2;
	public static final int PRIVATE_KEY = 3;
	/////////////////////////////////////////////////
	/// attributes //////////////////////////////////
	private String algorithm;
	/**
	 * Engine chosen once in getInstance; all work is delegated to it.
	 */
	private CipherSpi cipherSpi;
	/**
	 * Mode from the last successful init. It is 0 until then, so every data operation throws
	 * IllegalStateException.
	 */
	private int opmode = 0;
	/**
	 * True when this Cipher was created by a thread holding CryptoContext.LOCK, such as the
	 * self-test thread. It lets that instance work while the status is POWER_UP_TEST_PROCESSING.
	 */
	private boolean lockHeld = false;

	/////////////////////////////////////////////////
	/// constructors ////////////////////////////////
	private Cipher(String algorithm) {
		this.algorithm = algorithm;
	}

	/////////////////////////////////////////////////
	/// permission check ////////////////////////////
	private static void checkAccess(Cipher cipher) {
		// Triggers the self-tests on first use. The status can change between calls, so it is read
		// again every time.
		CryptoContext.getInstance().ensurePowerUp();
		int status = CryptoContext.getInstance().getStatus();

		switch (status) {
		case 4: // GENERAL_MODE
			break;
		case 5: // APPROVED_MODE
			// These names are the ones set in getInstance, so DESede and RC2 are refused in this
			// status.
			if (cipher.algorithm.equals("SEED") || cipher.algorithm.equals("ARIA") || cipher.algorithm.equals("RSA"))
				break;
			throw new CryptoContextException("non-approved algorithm is denied on APPROVED_MODE");
		case 2: // POWER_UP_TEST_PROCESSING
			// Only Ciphers created on the testing thread pass; any other thread's Cipher is denied
			// while the tests run.
			if (cipher.lockHeld)
				break;
			throw new CryptoContextException("access denied on POWER_UP_TEST_PROCESSING");
		case 9: // ON_ERROR
			throw new CryptoContextException("access denied on ON_ERROR, " + CryptoContext.getInstance().getMessage());
		// NOT_TESTED and any unlisted value end here.
		default:
			throw new CryptoContextException("GENERAL_MODE or APPROVED_MODE required");
		}
	}

	/////////////////////////////////////////////////
	/// public static methods ///////////////////////
	public static Cipher getInstance(String transformation) {
		// DO NOT DELETE THIS OPERATION
		CryptoContext.getInstance().ensurePowerUp();
		if (transformation == null)
			throw new IllegalArgumentException("transformation is null");

		StringTokenizer st = new StringTokenizer(transformation, "/");
		// Only the algorithm is upper-cased; mode and padding keep the caller's case, so
		// "seed/CTR/PKCS5Padding" gives SEED, CTR and PKCS5Padding. An empty string, or one made
		// only of slashes, makes nextToken throw NoSuchElementException.
		String alg = st.nextToken().trim().toUpperCase();
		String mode = st.hasMoreTokens() ? st.nextToken().trim() : null;
		String padding = st.hasMoreTokens() ? st.nextToken().trim() : null;
		if (alg.equals("3DES") || alg.equals("TRIPLEDES"))
			alg = "DESEDE";

		Cipher cipher;
		try {
			if (alg.equals("RSA")) {
				cipher = new Cipher("RSA");
				cipher.cipherSpi = new OaepRsaCipher();
			} else {
				// Only DESEDE is renamed, to DESede. Other names keep the upper-cased token, which
				// is what checkAccess compares.
				cipher = new Cipher(alg.equals("DESEDE") ? "DESede" : alg);
				cipher.cipherSpi = BufferedCipher.getInstance(cipher.algorithm, mode);
				// Without a padding token the engine keeps its default.
				if (padding != null)
					cipher.cipherSpi.engineSetPadding(padding);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("transformation is invalid: " + transformation);
		} catch (NoSuchPaddingException e) {
			throw new IllegalArgumentException("padding is invalid: " + transformation);
		}
		// Must be set before checkAccess, which reads it during the power-up test.
		cipher.lockHeld = Thread.holdsLock(CryptoContext.LOCK);
		// Access is checked after parsing, so a bad transformation reports
		// IllegalArgumentException even when the module is ON_ERROR.
		checkAccess(cipher);
		return cipher;
	}

	/////////////////////////////////////////////////
	/// public methods //////////////////////////////
	public final String getAlgorithm() {
		checkAccess(this);
		return algorithm;
	}

	public final int getBlockSize() {
		checkAccess(this);
		return cipherSpi.engineGetBlockSize();
	}

	public final int getOutputSize(int inputLen) {
		checkAccess(this);
		return cipherSpi.engineGetOutputSize(inputLen);
	}

	public final byte[] getIV() {
		checkAccess(this);
		return cipherSpi.engineGetIV();
	}

	public final void init(int opmode, Key key) throws InvalidKeyException {
		checkAccess(this);
		// Each init hands the engine a new SecureRandom. opmode is stored only after the engine
		// accepts the key, so a failed init keeps the previous mode.
		cipherSpi.engineInit(engineMode(opmode), key, new SecureRandom());
		this.opmode = opmode;
	}

	public final void init(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		checkAccess(this);
		cipherSpi.engineInit(engineMode(opmode), key, params, new SecureRandom());
		this.opmode = opmode;
	}

	// the engines know encryption (wrapping) and decryption (unwrapping) only
	private static int engineMode(int opmode) {
		if (opmode == ENCRYPT_MODE || opmode == WRAP_MODE)
			return ENCRYPT_MODE;
		if (opmode == DECRYPT_MODE || opmode == UNWRAP_MODE)
			return DECRYPT_MODE;
		// Other values are rejected before the engine is touched.
		throw new IllegalArgumentException("invalid operation mode: " + opmode);
	}

	public final byte[] update(byte[] input) {
		return update(input, 0, input.length);
	}

	public final byte[] update(byte[] input, int offset, int len) {
		checkAccess(this);
		checkMode(ENCRYPT_MODE, DECRYPT_MODE);
		return cipherSpi.engineUpdate(input, offset, len);
	}

	public final byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
		// An empty final call flushes whatever the engine still buffers.
		return doFinal(new byte[0], 0, 0);
	}

	public final byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return doFinal(input, 0, input.length);
	}

	public final byte[] doFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
		checkAccess(this);
		checkMode(ENCRYPT_MODE, DECRYPT_MODE);
		return cipherSpi.engineDoFinal(input, offset, len);
	}

	public final byte[] wrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		checkAccess(this);
		// Passing the same mode twice allows WRAP_MODE alone; ENCRYPT_MODE is refused.
		checkMode(WRAP_MODE, WRAP_MODE);
		try {
			return cipherSpi.engineWrap(key);
		} catch (CloneNotSupportedException e) {
			// A CloneNotSupportedException from the engine is reported as InvalidKeyException, so
			// the public method throws only the checked exceptions it declares.
			throw new InvalidKeyException("key cannot be wrapped: " + e.getMessage());
		}
	}

	public final Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		checkAccess(this);
		checkMode(UNWRAP_MODE, UNWRAP_MODE);
		try {
			return cipherSpi.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		} catch (CloneNotSupportedException e) {
			throw new InvalidKeyException("key cannot be unwrapped: " + e.getMessage());
		}
	}

	private void checkMode(int mode1, int mode2) {
		if (opmode != mode1 && opmode != mode2)
			throw new IllegalStateException("cipher not initialized for this operation");
	}
}
