/*
 * Thin wrapper over java.util.Base64: the basic encoder, with padding and no line breaks, and the
 * MIME decoder.
 */
package kr.co.solledor.sasapi.util;

/**
 * Base64 (RFC 4648) as characters; decode skips line breaks and other characters outside the
 * alphabet.
 */
public final class Base64 {
	private Base64() {
	}

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
