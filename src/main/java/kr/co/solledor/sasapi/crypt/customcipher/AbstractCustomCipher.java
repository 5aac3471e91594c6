/*
 * Holds the transformation, key and IV that subclasses read on every call; setKey and setIV store
 * the caller's arrays as they are.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

/**
 * A block cipher of CustomCipher: mode and padding as "CBC/NoPadding"; encrypt and decrypt give
 * null on failure.
 */
public abstract class AbstractCustomCipher {
	protected final String transformation;
	protected byte[] key;
	protected byte[] iv;

	protected AbstractCustomCipher(String transformation) {
		this.transformation = transformation;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	protected boolean isCbc() {
		// Anything not starting with CBC, in any case, is run as ECB by the subclasses.
		return transformation.toUpperCase().startsWith("CBC");
	}

	public abstract byte[] encrypt(byte[] data);

	public abstract byte[] decrypt(byte[] data);
}
