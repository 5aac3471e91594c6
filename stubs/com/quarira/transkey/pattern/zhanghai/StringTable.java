/*
 * Stand-in for the keypad's hidden-string table: it decodes nothing and hands back what it is given.
 */
package com.quarira.transkey.pattern.zhanghai;

public final class StringTable {
	private StringTable() {
	}

	public static String decode(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}
}
