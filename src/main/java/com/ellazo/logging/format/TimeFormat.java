/*
 * Renders the moment format runs, using a SimpleDateFormat built anew on each call, which works in
 * the JVM's default time zone and locale.
 */
package com.ellazo.logging.format;

import java.text.SimpleDateFormat;
import java.util.Date;

/** %d{pattern}: the current time in a SimpleDateFormat pattern (default yyyy-MM-dd HH:mm:ss). */
class TimeFormat implements StringFormater {
	private final String pattern;

	TimeFormat(String pattern) {
		this.pattern = (pattern == null || pattern.length() == 0) ? "yyyy-MM-dd HH:mm:ss" : pattern;
	}

	public String format(String message) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
