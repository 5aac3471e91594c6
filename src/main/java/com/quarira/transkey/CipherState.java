/*
 * Serializable holder for a cipher's state, so the algorithm name and the session key bytes can be
 * written out and read back together as one object.
 */
package com.quarira.transkey;

import java.io.Serializable;

/**
 * State of a {@link TransKeyCipher}: the algorithm name it was made with and its session key.
 * The static decode methods stand in for the hidden-string decoder: they decode nothing and hand back what they are given.
 */
public class CipherState implements Serializable {
	private static final long serialVersionUID = 1L;

	public String encoded;
	/**
	 * Raw session key bytes; serialization writes them along with the name.
	 */
	public byte[] secureKey;

	public static String decode(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}

	public static String decrypt(String s) {
		return s;
	}
}
