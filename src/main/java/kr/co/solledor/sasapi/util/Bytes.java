/*
 * Hex encoding of byte arrays; Convertor.byteArrayToHex hands its work to this class.
 */
package kr.co.solledor.sasapi.util;

public final class Bytes {
	private Bytes() {
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String bytesToHexString(byte[] data) {
		// The capacity is exact: two characters a byte.
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
