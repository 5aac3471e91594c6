/*
 * Picks a BouncyCastle digest from the end of the algorithm name and wraps it in an HMac; init
 * must run before update and digest.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC keyed with an SGSecretKey. The digest comes from the algorithm name ("HMACwithSHA1",
 * "HMAC/SHA1", "HMAC/SHA256", "HMAC/MD5").
 */
public class SGHMac {
	private final HMac mac;

	public SGHMac(String algorithm) throws SGCryptoException {
		// Upper-casing and dropping hyphens lets "hmac-sha-256" match: it becomes "HMACSHA256",
		// which ends with SHA256.
		String name = algorithm.toUpperCase().replace("-", "");
		Digest d;
		// Only the suffix counts, so "HMAC/SHA384" matches none and throws, while a name ending in
		// a bare "SHA" selects SHA-1.
		if (name.endsWith("SHA256"))
			d = new SHA256Digest();
		else if (name.endsWith("SHA1") || name.endsWith("SHA"))
			d = new SHA1Digest();
		else if (name.endsWith("MD5"))
			d = new MD5Digest();
		else
			throw new SGCryptoException("sg.common.noSuchAlgorithm", new IllegalArgumentException(algorithm));
		mac = new HMac(d);
	}

	public void init(SGSecretKey key) throws SGCryptoException {
		// A null key or null key bytes are refused before the MAC is keyed.
		if (key == null || key.getKey() == null)
			throw new SGCryptoException("sg.blockcipher.nullSymmetricKey");
		mac.init(new KeyParameter(key.getKey()));
	}

	public void update(byte[] input) {
		mac.update(input, 0, input.length);
	}

	public void update(byte[] input, int offset, int len) {
		mac.update(input, offset, len);
	}

	/** The MAC of everything updated since init or the last digest. */
	public byte[] digest() {
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
