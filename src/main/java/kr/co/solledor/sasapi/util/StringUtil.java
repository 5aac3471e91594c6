/*
 * Small text helpers; isNull is true for null and for the empty string.
 */
package kr.co.solledor.sasapi.util;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Meant to wipe a text from memory; Java strings cannot be changed in place, so this does
	 * nothing and the caller's reference decides when it goes.
	 */
	public static void clearString(String s) {
	}
}
