/*
 * Thin static wrapper over Android's Base64; both flags keep the standard alphabet, so decode
 * accepts what encode produces.
 */
package com.nortevia.xecure.util;

import android.util.Base64;

/** Base64 text of binary data, without line breaks. */
public class Base64Codec {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Line breaks in the text are ignored. */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
