package dorlato.xcrypto;

import dorlato.jce.provider.digest2.HAS160Digest;
import dorlato.jce.provider.digest2.MD2Digest;
import dorlato.jce.provider.digest2.MD4Digest;
import dorlato.jce.provider.digest2.MD5Digest;
import dorlato.jce.provider.digest2.SHA1Digest2;
import dorlato.jce.provider.digest2.SHA256Digest;
import dorlato.jce.provider.digest2.SHA384Digest;
import dorlato.jce.provider.digest2.SHA512Digest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class provides the functionality of a message authentication code
 * (MAC) algorithm such as HmacSHA1.
 * <p>
 * Every operation is checked against the current status of the
 * {@link CryptoContext}.
 */
public class Mac {
	/**
	 * INITIAL means no key has been set; update and doFinal refuse to run until init moves the
	 * state to IN_PROGRESS.
	 */
	protected static final int INITIAL = 0;
	protected static final int IN_PROGRESS = 1;

	/**
	 * doFinal never resets this, so after the first init every later update or doFinal passes the
	 * state check.
	 */
	private int state = INITIAL;

	public MacSpi macSpi = null;
	public String algorithm = null;
	/**
	 * Captured once in getInstance; it decides whether the instance may run while the power-up
	 * test is in progress.
	 */
	private boolean lockHeld = false;

	public Mac(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Runs before every public operation, so a status change after construction, such as a move to
	 * ON_ERROR, blocks instances that already exist.
	 */
	private static void checkAccess(Mac mac) {
		CryptoContext.getInstance().ensurePowerUp();
		int status = CryptoContext.getInstance().getStatus();

		String alg = mac.algorithm;
		boolean lock = mac.lockHeld;

		switch (status) {
		// The status numbers are compared as raw ints here, so they must match the values
		// CryptoContext reports.
		case 4: // GENERAL_MODE
			break;
		// The approved list compares the canonical names set in getInstance, so a new alias needs
		// no change here but a new algorithm does.
		case 5: // APPROVED_MODE
			// HmacSHA1, HmacSHA256, HmacSHA384, HmacSHA512, HmacHAS160
			if (alg.equals("HmacSHA1") || alg.equals("HmacSHA256")
					|| alg.equals("HmacSHA384") || alg.equals("HmacSHA512")
					|| alg.equals("HmacHAS160")) {
				break;
			}
			throw new CryptoContextException(
					"non-approved algorithm is denied on APPROVED_MODE");

		// Creating a Mac outside the CryptoContext lock during the self test fails here, at the
		// end of getInstance.
		case 2: // POWER_UP_TEST_PROCESSING
			// during the power-up test only instances created while holding
			// the CryptoContext lock have access
			if (lock)
				break;
			throw new CryptoContextException(
					"access denied on POWER_UP_TEST_PROCESSING");

		case 9: // ON_ERROR
			throw new CryptoContextException("access denied on ON_ERROR, "
					+ CryptoContext.getInstance().getMessage());
		default:
			throw new CryptoContextException(
					"GENERAL_MODE or APPROVED_MODE required");
		}
	}

	/**
	 * Returns a <code>Mac</code> object that implements the specified MAC
	 * algorithm.
	 * 
	 * @param algorithm
	 *            the name of the requested MAC algorithm, for example
	 *            "HmacSHA1" or "Hmac_SHA1".
	 * @return the new Mac object.
	 * @throws IllegalArgumentException
	 *             if algorithm is null or not supported.
	 */
	public static Mac getInstance(String algorithm) {

		// NEVER DELETE THIS
		CryptoContext.getInstance().ensurePowerUp();

		// Names match case-insensitively, with or without an underscore after "Hmac"; the stored
		// name is always the canonical form without the underscore.
		if (algorithm == null)
			throw new IllegalArgumentException("algorithm is null");

		Mac mac = null;
		MacSpi spi = null;

		if (algorithm.equalsIgnoreCase("Hmac_SHA1")
				|| algorithm.equalsIgnoreCase("HmacSHA1")) {
			mac = new Mac("HmacSHA1");
			spi = new SHA1Digest2();
		} else if (algorithm.equalsIgnoreCase("Hmac_MD5")
				|| algorithm.equalsIgnoreCase("HmacMD5")) {
			mac = new Mac("HmacMD5");
			spi = new MD5Digest();
		} else if (algorithm.equalsIgnoreCase("Hmac_MD2")
				|| algorithm.equalsIgnoreCase("HmacMD2")) {
			mac = new Mac("HmacMD2");
			spi = new MD2Digest();
		} else if (algorithm.equalsIgnoreCase("Hmac_MD4")
				|| algorithm.equalsIgnoreCase("HmacMD4")) {
			mac = new Mac("HmacMD4");
			spi = new MD4Digest();
		} else if (algorithm.equalsIgnoreCase("Hmac_HAS160")
				|| algorithm.equalsIgnoreCase("HmacHAS160")) {
			mac = new Mac("HmacHAS160");
			spi = new HAS160Digest();

		} else if (algorithm.equalsIgnoreCase("Hmac_SHA256")
				|| algorithm.equalsIgnoreCase("HmacSHA256")) {
			mac = new Mac("HmacSHA256");
			spi = new SHA256Digest();
		} else if (algorithm.equalsIgnoreCase("Hmac_SHA384")
				|| algorithm.equalsIgnoreCase("HmacSHA384")) {
			mac = new Mac("HmacSHA384");
			spi = new SHA384Digest();
		} else if (algorithm.equalsIgnoreCase("Hmac_SHA512")
				|| algorithm.equalsIgnoreCase("HmacSHA512")) {
			mac = new Mac("HmacSHA512");
			spi = new SHA512Digest();
		} else
			throw new IllegalArgumentException("algorithm is invalid: "
					+ algorithm);

		// The engine and lock flag must be set before checkAccess, which reads the flag in
		// POWER_UP_TEST_PROCESSING.
		mac.macSpi = spi;
		// Thread.holdsLock is true only when the calling thread is inside a synchronized block on
		// CryptoContext.LOCK at this moment.
		mac.lockHeld = Thread.holdsLock(CryptoContext.LOCK);
		// An MD5, MD4 or MD2 Mac is built and then rejected here in APPROVED_MODE, so a disallowed
		// algorithm fails as CryptoContextException, not IllegalArgumentException.
		checkAccess(mac); // to check STATUS
		return mac;
	}

	/**
	 * Returns a clone if the implementation is cloneable.
	 * <p>
	 * 
	 * 
	 * @return a clone if the implementation is cloneable.
	 * @throws CloneNotSupportedException
	 *             if this is called on an implementation that does not support
	 *             <code>Cloneable</code>.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		checkAccess(this);
		Mac mac = new Mac(this.algorithm);
		mac.algorithm = new String(String.valueOf(this.algorithm));
		mac.state = this.state;
		// The engine is cloned, so the copy continues from the same partial input without sharing
		// state with this Mac.
		mac.macSpi = (MacSpi) macSpi.clone();
		mac.lockHeld = this.lockHeld;
		return mac;
	}

	/**
	 * Completes the Mac computation.
	 * 
	 * @return the computed Mac.
	 * @throws <code>IllegalArgumentException</code>
	 *             if this Mac has not been initialized.
	 */
	public byte[] doFinal() {
		checkAccess(this);
		if (state == INITIAL)
			throw new IllegalArgumentException(
					"object not initialized for secret-key");
		// The Mac stays IN_PROGRESS afterwards; any reset of the running input is left to the
		// engine.
		return macSpi.engineDoFinal();
	}

	/**
	 * Processes the given array of bytes and finishes the Mac operation.
	 * 
	 * @param input
	 *            the data to be processed.
	 * @return the result Mac.
	 * @throws <code>IllegalArgumentException</code>
	 *             if this Mac has not been initialized.
	 */
	public byte[] doFinal(byte[] input) {
		checkAccess(this);
		if (state == INITIAL)
			throw new IllegalArgumentException(
					"object not initialized for secret-key");
		// A null input throws NullPointerException here, not the IllegalArgumentException of the
		// three-argument update.
		macSpi.engineUpdate(input, 0, input.length);
		return macSpi.engineDoFinal();
	}

	/**
	 * Returns the standard algorithm name for this Mac. For example, "HmacSHA1"
	 * is a typical Mac algorithm name.
	 * 
	 * @return the Mac algorithm name.
	 */
	public String getAlgorithm() {
		checkAccess(this);
		return algorithm;
	}

	/**
	 * Returns the length of the Mac in bytes.
	 * 
	 * @return the Mac length in bytes.
	 */
	public int getMacLength() {
		checkAccess(this);
		return macSpi.engineGetMacLength();
	}

	/**
	 * Initializes this Mac object with the given key.
	 * 
	 * @param key
	 *            the key.
	 * @exception <code>InvalidKeyException</code>
	 *                if the given key is inappropriate for initializing this
	 *                MAC.
	 * @exception <code>InvalidAlgorithmParameterException</code>
	 *                if the given algorithm parameter is inappropriate for
	 *                initializing this MAC.
	 */
	public void init(Key key) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		checkAccess(this);
		if (key == null)
			throw new IllegalArgumentException("secret-key is null");
		// A null parameter spec is passed on; the engine decides whether that is acceptable.
		macSpi.engineInit(key, null);
		// The state changes only if engineInit returns normally, so a rejected key leaves an
		// uninitialized Mac unusable.
		state = IN_PROGRESS;
	}

	/**
	 * Initializes the Mac with the given secret-key and algorithm parameters.
	 * 
	 * @param key
	 *            the secret-key for this Mac.
	 * @param params
	 *            the algorithm parameters.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                Mac.
	 * @exception InvalidAlgorithmParameterException
	 *                if the given algorithm parameters are inappropriate for
	 *                this Mac.
	 */
	public void init(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		checkAccess(this);
		if (key == null)
			throw new IllegalArgumentException("secret-key is null");
		macSpi.engineInit(key, params);
		state = IN_PROGRESS;
	}

	/**
	 * Processes the given array of bytes.
	 * 
	 * @param input
	 *            the array of input bytes.
	 * @throws <code>IllegalArgumentException</code>
	 *             if this Mac has not been initialized.
	 */
	public void update(byte[] input) {
		checkAccess(this);
		if (state == INITIAL)
			throw new IllegalArgumentException(
					"object not initialized for secret-key");
		// A null input throws NullPointerException here.
		macSpi.engineUpdate(input, 0, input.length);
	}

	/**
	 * Processes the next 'len' bytes in the given byte array 'input', starting
	 * at 'offset' inclusive.
	 * 
	 * @param input
	 *            the input buffer to be processed.
	 * @param offset
	 *            the offset in 'input' where the input bytes begin.
	 * @param len
	 *            the number of bytes to process.
	 * @throws <code>IllegalArgumentException</code>
	 *             if this Mac has not been initialized or the buffer is
	 *             missing or too short.
	 */
	public void update(byte[] input, int offset, int len) {
		checkAccess(this);
		if (state == INITIAL)
			throw new IllegalArgumentException(
					"object not initialized for secret-key");
		if (input == null)
			throw new IllegalArgumentException("No input buffer given");
		// Offset and len are not checked for negatives; for example offset 2, len 3 on a 4-byte
		// array fails because 4 - 2 < 3.
		if (input.length - offset < len)
			throw new IllegalArgumentException("Input buffer too short");
		macSpi.engineUpdate(input, offset, len);
	}
}
