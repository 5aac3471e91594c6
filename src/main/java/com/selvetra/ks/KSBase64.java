/*
 * Encodes bytes as standard padded Base64 without line breaks, returned as ASCII bytes.
 */
package com.selvetra.ks;

import java.util.Base64;

/** Base64 text, as bytes, of binary data. */
public final class KSBase64 {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
