package com.selvetra.ks;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 digest with the update/doFinal interface the PKCS code uses. */
public final class KSSha1 {
	private final MessageDigest md;

	public KSSha1() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int off, int len) {
		md.update(data, off, len);
	}

	/** Writes the 20-byte digest at off and resets for the next message. */
	public void doFinal(byte[] out, int off) {
		byte[] d = md.digest();
		System.arraycopy(d, 0, out, off, d.length);
	}

	public byte[] digest(byte[] data) {
		return md.digest(data);
	}
}
