package dorlato.xcrypto;

import dorlato.jce.provider.digest.Has160Digest;
import dorlato.jce.provider.digest.Md2Digest;
import dorlato.jce.provider.digest.Md4Digest;
import dorlato.jce.provider.digest.Md5Digest;
import dorlato.jce.provider.digest.Sha1Digest;
import dorlato.jce.provider.digest.Sha256Digest;
import dorlato.jce.provider.digest.Sha384Digest;
import dorlato.jce.provider.digest.Sha512Digest;

/**
 * This <code>MessageDigest</code> class provides the functionality of a message
 * digest algorithm, such as MD5 or SHA. Message digests are secure one-way hash
 * functions that take arbitrary-sized data and output a fixed-length hash
 * value.
 * <p>
 * To create a <code>MessageDigest</code> object, use the static
 * <code>getInstance(String)</code> method and specify the message digest
 * algorithm. Call the <code>update()</code> methods to process the data and
 * one of the <code>digest()</code> methods to obtain the hash value.
 * <p>
 * Every operation is checked against the current status of the
 * {@link CryptoContext}.
 */
public class MessageDigest {
	/////////////////////////////////////////////////
	/// constants ///////////////////////////////////
	protected static final int INITIAL = 0;
	/**
	 * The state is recorded but no method checks it; digest works even with no input.
	 */
	protected static final int IN_PROGRESS = 1;
	/////////////////////////////////////////////////
	/// attributes //////////////////////////////////
	private int state = INITIAL;
	private MessageDigestSpi digestSpi = null;
	private String algorithm;
	/**
	 * Captured at creation; only instances built under the CryptoContext lock work during the
	 * power-up test.
	 */
	private boolean lockHeld = false;

	/////////////////////////////////////////////////
	/// constructors ////////////////////////////////
	private MessageDigest(String algorithm) {
		this.algorithm = algorithm;
	}

	/////////////////////////////////////////////////
	/// permission check ////////////////////////////
	private static void checkAccess(MessageDigest md) {
		CryptoContext.getInstance().ensurePowerUp();

		String alg = md.algorithm;
		boolean lock = md.lockHeld;
		int status = CryptoContext.getInstance().getStatus();

		switch (status) {
		case 4: // GENERAL_MODE
			break;
		case 5: // APPROVED_MODE
			// This compares canonical names, so any alias such as "SHA" or "HAS" passes once it
			// maps to an approved name.
			if (alg.equals("SHA-1") || alg.equals("SHA-256") || alg.equals("SHA-384") || alg.equals("SHA-512")
					|| alg.equals("HAS-160")) {
				break;
			}
			throw new CryptoContextException("non-approved algorithm is denied on APPROVED_MODE");
		case 2: // POWER_UP_TEST_PROCESSING
			// during the power-up test only instances created while holding
			// the CryptoContext lock have access
			if (lock)
				break;
			throw new CryptoContextException("access denied on POWER_UP_TEST_PROCESSING");
		case 9: // ON_ERROR
			throw new CryptoContextException("access denied on ON_ERROR, " + CryptoContext.getInstance().getMessage());
		default:
			throw new CryptoContextException("GENERAL_MODE or APPROVED_MODE required");
		}
	}

	/////////////////////////////////////////////////
	/// public static methods ///////////////////////
	
	/**
	 * Returns a <code>MessageDigest</code> instance for the given algorithm.
	 * <p>
	 * @param algorithm the name of the algorithm requested.
	 * @exception IllegalArgumentException thrown when the algorithm is null
	 *          or not supported.
	 * @return A new <code>MessageDigest</code> instance.
	 */
	public static MessageDigest getInstance(String algorithm) {

		// DO NOT DELETE THIS OPERATION
		CryptoContext.getInstance().ensurePowerUp();

		if (algorithm == null)
			throw new IllegalArgumentException("algorithm is null");

		MessageDigest md;
		MessageDigestSpi mdi;

		// "SHA", "SHA1" and "SHA-1" all become "SHA-1"; the stored canonical name is what the
		// approved-mode check compares.
		if (algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SHA-1") || algorithm.equalsIgnoreCase("SHA")) {
			md = new MessageDigest("SHA-1");
			mdi = new Sha1Digest();
		} else if (algorithm.equalsIgnoreCase("SHA256") || algorithm.equalsIgnoreCase("SHA-256")) {
			md = new MessageDigest("SHA-256");
			mdi = new Sha256Digest();
		} else if (algorithm.equalsIgnoreCase("SHA384") || algorithm.equalsIgnoreCase("SHA-384")) {
			md = new MessageDigest("SHA-384");
			mdi = new Sha384Digest();
		} else if (algorithm.equalsIgnoreCase("SHA512") || algorithm.equalsIgnoreCase("SHA-512")) {
			md = new MessageDigest("SHA-512");
			mdi = new Sha512Digest();
		} else if (algorithm.equalsIgnoreCase("HAS") || algorithm.equalsIgnoreCase("HAS160") || algorithm.equalsIgnoreCase("HAS-160")) {
			md = new MessageDigest("HAS-160");
			mdi = new Has160Digest();
		} else if (algorithm.equalsIgnoreCase("MD2")) {
			md = new MessageDigest("MD2");
			mdi = new Md2Digest();
		} else if (algorithm.equalsIgnoreCase("MD4")) {
			md = new MessageDigest("MD4");
			mdi = new Md4Digest();
		} else if (algorithm.equalsIgnoreCase("MD5")) {
			md = new MessageDigest("MD5");
			mdi = new Md5Digest();
		} else {
			throw new IllegalArgumentException("algorithm is invalid: " + algorithm);
		}

		md.digestSpi = mdi;
		// Must be set before checkAccess below, which reads it while the power-up test is running.
		md.lockHeld = Thread.holdsLock(CryptoContext.LOCK);
		// MD2, MD4 and MD5 are built and then rejected here in APPROVED_MODE.
		checkAccess(md);
		return md;
	}

	/////////////////////////////////////////////////
	/// public methods //////////////////////////////
	
	/**
	 * Creates a duplicate <code>MessageDigest</code> object.
	 * @return a duplicated <code>MessageDigest</code> object
	 * @throws CloneNotSupportedException cloning is not supported under this Digest.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		checkAccess(this);
		MessageDigest md = new MessageDigest(algorithm);
		md.state = this.state;
		// The engine is cloned, so the copy holds the same partial input but later updates stay
		// separate.
		md.digestSpi = (MessageDigestSpi) digestSpi.clone();
		md.algorithm = new String(algorithm);
		md.lockHeld = this.lockHeld;
		return md;
	}

	/**
	 * Returns the digest for the input data.
	 * <p>
	 * This call completes a hash operation and returns this
	 * <code>MessageDigest</code> to its initial state.
	 * <p>
	 * @return The digest value.
	 */
	public byte[] digest() {
		checkAccess(this);
		// The state is reset only after the engine returns, so an exception leaves it unchanged.
		byte[] value = digestSpi.engineDigest();
		state = INITIAL;
		return value;
	}

	/**
	 * Returns the digest for the specified input data.
	 * <p>
	 * This call completes a hash operation and returns this
	 * <code>MessageDigest</code> to its initial state.
	 * <p>
	 * @param input The input data used for computing the result digest value.
	 * @return The result digest value for the input data.
	 */
	public byte[] digest(byte[] input) {
		// update checks access and the buffer, so digest(null) fails there with
		// NullPointerException from input.length.
		update(input);
		return digest();
	}

	/**
	 * Returns the name of the specified algorithm supported by this <code>MessageDigest</code> object.
	 * <p>
	 * @return  The name of an algorithm.
	 */
	public final String getAlgorithm() {
		checkAccess(this);
		return algorithm;
	}

	/**
	 * Returns the length of the resulting digest value (in bytes) in the specified algorithm supported by this object 
	 * provider.
	 * <p>
	 * @return The bytelength of the digest result value.
	 */
	public final int getDigestLength() {
		checkAccess(this);
		int len = digestSpi.engineGetDigestLength();
		// A reported length of 0 means unknown; finishing a clone gives the real size without
		// disturbing this digest's input.
		if (len == 0) { // length unknown: digest a copy to find it
			try {
				MessageDigest md = (MessageDigest) this.clone();
				byte[] bb = md.digest();
				return bb.length;
			} catch (CloneNotSupportedException e) {
				// fall back to the reported length
			}
		}
		return len;
	}

	/**
	 * Reset the digest calculation of this object.
	 */
	public void reset() {
		checkAccess(this);
		digestSpi.engineReset();
		state = INITIAL;
	}

	/**
	 * Updates the digest of the specified bytes.
	 * <p>
	 * @param input The input bytes used for computing the digest value.
	 */
	public void update(byte input) {
		checkAccess(this);
		digestSpi.engineUpdate(input);
		state = IN_PROGRESS;
	}

	/**
	 * Updates the digest using the specified input bytes.
	 * <p>
	 * @param input The input bytes used for computing the digest value.
	 */
	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	/**
	 * Updates the digest using the specified array of bytes, starting at the specified offset.
	 * <p>
	 * @param input The data to be updated for computing the digest value.
	 * @param offset The index of the first byte to digest.
	 * @param len The number of bytes to digest.
	 */
	public void update(byte[] input, int offset, int len) {
		checkAccess(this);
		if (input == null) {
			throw new IllegalArgumentException("No input buffer given");
		}
		// Negative offset or len is not checked; for example a 10-byte array with offset 8 and len
		// 3 fails because 10 - 8 < 3.
		if (input.length - offset < len) {
			throw new IllegalArgumentException("Input buffer too short");
		}
		digestSpi.engineUpdate(input, offset, len);
		state = IN_PROGRESS;
	}
}
