/*
 * Thin wrapper over the ZenveTia_advance MessageDigest; any exception from the lookup is wrapped
 * as an SGCryptoException with the noSuchAlgorithm key.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;

import zenvetia.core.javax.crypto.MessageDigest;

/**
 * Message digest on the ZenveTia_advance provider; SHA1 by default.
 */
public class SGMessageDigest {
	private final MessageDigest md;

	public SGMessageDigest() throws SGCryptoException {
		this("SHA1");
	}

	public SGMessageDigest(String algorithm) throws SGCryptoException {
		try {
			md = MessageDigest.getInstance(algorithm, "ZenveTia_advance");
		} catch (Exception e) {
			throw new SGCryptoException("sg.common.noSuchAlgorithm", e);
		}
	}

	public void update(byte[] input) {
		md.update(input);
	}

	public void update(byte[] input, int offset, int len) {
		md.update(input, offset, len);
	}

	/** The digest of everything updated so far; the digest then starts over. */
	public byte[] digest() {
		return md.digest();
	}

	public byte[] digest(byte[] input) {
		// Input updated earlier is included: update(a) then digest(b) gives the digest of a
		// followed by b.
		md.update(input);
		return md.digest();
	}

	/**
	 * Another name for digest(), with the same restart afterwards.
	 */
	public byte[] doFinal() {
		return digest();
	}

	public void reset() {
		md.reset();
	}
}
