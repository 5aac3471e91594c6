/*
 * Hex conversion in both directions, with encoding done through Bytes.
 */
package kr.co.solledor.sasapi.util;

public final class Convertor {
	private Convertor() {
	}

	public static String byteArrayToHex(byte[] data) {
		return Bytes.bytesToHexString(data);
	}

	/**
	 * Two hex digits a byte, either case; an odd last digit is dropped.
	 */
	public static byte[] hexToByteArray(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// A pair that is not hex throws NumberFormatException; "0aF" gives one byte, 0x0a.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}
