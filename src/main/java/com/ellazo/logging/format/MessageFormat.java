/*
 * Passes the message through unchanged, so a null message stays null.
 */
package com.ellazo.logging.format;

/** %m: the message. */
class MessageFormat implements StringFormater {
	public String format(String message) {
		return message;
	}
}
