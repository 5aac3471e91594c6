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
		byte[] out = new byte[length];
		java.util.Arrays.fill(out, (byte) ' ');
		System.arraycopy(src, 0, out, 0, Math.min(src.length, length));
		return new String(out);
	}
}
