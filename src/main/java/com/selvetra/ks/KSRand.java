/*
 * All instances draw from one static SecureRandom, so a KSRand per call costs nothing; a negative
 * length throws NegativeArraySizeException.
 */
package com.selvetra.ks;

import java.security.SecureRandom;

/** Random bytes for keys, IVs and padding; the type argument only tells the callers' uses apart. */
public final class KSRand {
	private static final SecureRandom random = new SecureRandom();

	public KSRand() {
	}

	public KSRand(short type) {
	}

	public byte[] getRandByte(int length) {
		byte[] out = new byte[length];
		random.nextBytes(out);
		return out;
	}
}
