/*
 * Keeps its own copy of the secret bytes. The constructor and getData both copy, so clearPlain
 * zeroes only the internal array. After clearPlain, getData returns null and hasSecureData returns
 * false.
 */
package com.dalleria.securedata;

/**
 * Holds a secret (a certificate password) in plain form until the library that uses it clears
 * it with clearPlain.
 */
public class RSSecureData {
	private byte[] plain;

	public RSSecureData(byte[] plain) {
		this.plain = plain == null ? null : plain.clone();
	}

	public boolean hasSecureData() {
		return plain != null;
	}

	/** A copy of the secret, or null once it has been cleared. */
	public byte[] getData() {
		return plain == null ? null : plain.clone();
	}

	public void clearPlain() {
		if (plain != null)
			java.util.Arrays.fill(plain, (byte) 0);
		plain = null;
	}
}
