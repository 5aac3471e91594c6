/*
 * Converts between big-endian byte arrays and ints, and compares byte arrays by content.
 */
package com.sg.welleza.common.util;

/**
 * Byte array helpers; integers are big-endian.
 */
public class ByteUtils {

	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0, b.length);
	}

	/** The big-endian value of len (at most 4) bytes from off. */
	public static int bytesToInt(byte[] b, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	public static byte[] intToBytes(int value) {
		return intToBytes(value, new byte[4]);
	}

	/** Writes the value big-endian into the last 4 bytes of out (all of it when shorter). */
	public static byte[] intToBytes(int value, byte[] out) {
		// s stops at 32, so with an 8-byte out only the last 4 bytes are written and the first 4
		// keep their old values.
		for (int i = out.length - 1, s = 0; i >= 0 && s < 32; i--, s += 8)
			out[i] = (byte) (value >>> s);
		return out;
	}

	public static boolean equals(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
