/*
 * Gives random byte arrays from either a per-instance SecureRandom or a static one shared by all
 * callers; a length of 0 gives an empty array.
 */
package com.sg.welleza.api.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for keys, IVs, salts and nonces.
 */
public class SGRandom {
	private static final SecureRandom shared = new SecureRandom();
	private final SecureRandom random = new SecureRandom();

	public byte[] generate(int length) {
		byte[] out = new byte[length];
		random.nextBytes(out);
		return out;
	}

	public static byte[] generateRandom(int length) {
		byte[] out = new byte[length];
		shared.nextBytes(out);
		return out;
	}
}
