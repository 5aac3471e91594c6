/*
 * Small string helpers: removing line breaks, cutting out text between delimiters, hex formatting,
 * zero padding and literal substring replacement.
 */
package com.sg.welleza.common.util;

/**
 * String helpers.
 */
public class StringUtils {

	/** The string without its CR and LF characters. */
	public static String delCRLF(String str) {
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c != '\r' && c != '\n')
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The text between the first begin delimiter and the end delimiter after it; the whole string
	 * when the begin delimiter is missing, the rest of it when the end delimiter is.
	 */
	public static String substring(String str, String begin, String end) {
		int s = str.indexOf(begin);
		// For example, substring("a[b]c", "[", "]") gives "b". With no "[", the search for "]"
		// starts at 0 and gives "a[b".
		s = (s < 0) ? 0 : s + begin.length();
		// The end delimiter is searched for only after the begin delimiter, so an end marker that
		// appears earlier in the string is ignored.
		int e = str.indexOf(end, s);
		if (e < 0)
			e = str.length();
		return str.substring(s, e);
	}

	public static boolean equalsBinData(byte[] b1, byte[] b2) {
		return java.util.Arrays.equals(b1, b2);
	}

	/** Upper-case hexadecimal text of the bytes, two digits each. */
	public static String bin2str(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xff;
			sb.append(Character.toUpperCase(Character.forDigit(v >> 4, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(v & 0x0f, 16)));
		}
		return sb.toString();
	}

	/** The number with at least two digits, zero-padded: 7 gives "07". */
	public static String d00(int n) {
		// Negative numbers are returned as they are, so -5 gives "-5".
		return (n >= 0 && n < 10) ? "0" + n : String.valueOf(n);
	}

	/** Every occurrence of from replaced by to. */
	public static String replace(String str, String from, String to) {
		// An empty from returns str unchanged; without this check, indexOf would match at pos
		// every time and the loop would never advance.
		if (str == null || from == null || from.length() == 0)
			return str;
		StringBuffer sb = new StringBuffer();
		int pos = 0, idx;
		while ((idx = str.indexOf(from, pos)) >= 0) {
			// For example, replace("aXbX", "X", "-") gives "a-b-".
			sb.append(str, pos, idx).append(to);
			pos = idx + from.length();
		}
		sb.append(str.substring(pos));
		return sb.toString();
	}
}
