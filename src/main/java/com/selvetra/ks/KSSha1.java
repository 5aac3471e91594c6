/*
 * Wraps a JDK MessageDigest chosen by name; the package-private constructor lets KSSha2 pick
 * SHA-256 behind the same methods. State is kept between update and doFinal.
 */
package com.selvetra.ks;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 digest with the update/doFinal interface the PKCS code uses. */
public class KSSha1 {
	private final MessageDigest md;

	public KSSha1() {
		this("SHA-1");
	}

	KSSha1(String algorithm) {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int off, int len) {
		md.update(data, off, len);
	}

	/** Writes the digest at off and resets for the next message. */
	public void doFinal(byte[] out, int off) {
		byte[] d = md.digest();
		System.arraycopy(d, 0, out, off, d.length);
	}

	/**
	 * Hashes data after any bytes already passed to update, then resets.
	 */
	public byte[] digest(byte[] data) {
		return md.digest(data);
	}
}
