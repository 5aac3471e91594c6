/*
 * Holds a salt and an iteration count in final fields; the salt array is kept and returned as the
 * same reference, so changes to it show through.
 */
package com.sg.welleza.api.cmp;

/**
 * Parameters of the password based MAC of a PKI message: the salt and the iteration count.
 */
public class PBMParameter {
	private final byte[] salt;
	private final int iterationCount;

	public PBMParameter(byte[] salt, int iterationCount) {
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterationCount() {
		return iterationCount;
	}
}
