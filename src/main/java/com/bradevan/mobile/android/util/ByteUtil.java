package com.bradevan.mobile.android.util;

import java.util.Arrays;

public final class ByteUtil {
	private ByteUtil() {
	}

	/**
	 * The first length bytes, zero-padded up to a whole number of 16-byte blocks (at least one).
	 */
	public static byte[] pad(byte[] data, int length) {
		int padded = Math.max(16, (length + 15) / 16 * 16);
		return Arrays.copyOf(Arrays.copyOf(data, length), padded);
	}

	/**
	 * The first maxLength bytes (all of them when there are fewer).
	 */
	public static byte[] truncate(byte[] data, int maxLength) {
		return Arrays.copyOf(data, Math.min(data.length, maxLength));
	}

	public static String toHex(byte b) {
		return HexDump.byteToHex(b);
	}
}
