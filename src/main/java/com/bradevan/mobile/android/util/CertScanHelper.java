package com.bradevan.mobile.android.util;

import android.util.Base64;

/**
 * Text form of a binary protocol packet: URL-safe Base64 without padding or line breaks, so it can
 * travel as a form value.
 */
public final class CertScanHelper {
	private CertScanHelper() {
	}

	public static String encode(byte[] data, int length) {
		return Base64.encodeToString(data, 0, length, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
