/*
 * Stand-in for the licence library's hidden-string decoder: it decodes nothing and hands back what it is given.
 */
package com.dalleria.license;

public final class TextDecoder {
	private TextDecoder() {
	}

	public static String decode(String s) {
		return s;
	}
}
