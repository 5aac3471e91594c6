/*
 * Character.forDigit gives lower-case letters; null and empty input both give an empty string.
 */
package com.selvetra.ks;

/** Hex text of byte arrays. */
public final class KSHex {

	/** Lower-case hex with a space between bytes, e.g. {0x0a, 0xff} gives "0a ff". */
	public static String encodeLowerSpace(byte[] data) {
		if (data == null)
			return "";
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				buf.append(' ');
			// Masking after the shift drops the sign extension of bytes above 0x7f.
			buf.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
		}
		return buf.toString();
	}
}
