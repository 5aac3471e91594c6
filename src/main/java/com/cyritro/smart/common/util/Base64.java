/*
 * Wraps android.util.Base64. Encoding puts the output on one line with NO_WRAP. Decoding uses
 * DEFAULT, which accepts line breaks, and turns IllegalArgumentException into IOException so
 * callers handle a checked error.
 */
package com.cyritro.smart.common.util;

import java.io.IOException;

/**
 * Base64 인코딩/디코딩 (표준 알파벳, 줄바꿈 없음)
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
