/*
 * Ignores its argument and always returns the text fixed at construction.
 */
package com.ellazo.logging.format;

/** Literal text (%s{text}, %n, and the text between fields). */
class SimpleFormat implements StringFormater {
	private final String text;

	SimpleFormat(String text) {
		this.text = text;
	}

	public String format(String message) {
		return text;
	}
}
