/*
 * Stand-in for the hidden-string decoder KSAddress: it decodes nothing and hands back what it is
 * given.
 */
package com.selvetra.ks;

public final class KSAddress {
	private KSAddress() {
	}

	public static String anyValidIdentifierName(String s) {
		return s;
	}

	public static String decode(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}

	public static String getString(String s) {
		return s;
	}

	public static String unscramble(String s) {
		return s;
	}
}
