/*
 * Fits text into fixed-width byte fields.
 */
package kr.co.solledor.sasapi.util;

public final class StringByByte {
	private StringByByte() {
	}

	/**
	 * The text cut or padded with spaces to exactly length bytes (platform charset), for the fixed
	 * fields of a frame; null counts as empty.
	 */
	public static String makeString(String text, int length) {
		byte[] src = (text == null ? "" : text).getBytes();
		if (src.length > length) {
			String s = text;
			while (src.length > length) {
				// Drops one whole code point at a time, so no character is split; spaces then fill
				// whatever bytes are left.
				s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
				src = s.getBytes();
			}
		}
		byte[] out = new byte[length];
		java.util.Arrays.fill(out, (byte) ' ');
		System.arraycopy(src, 0, out, 0, Math.min(src.length, length));
		// Decoded with the platform charset, the same one used to count the bytes.
		return new String(out);
	}
}
