/*
 * Ignores the message and returns the name of whichever thread calls format.
 */
package com.ellazo.logging.format;

/** %t: the name of the writing thread. */
class ThreadFormat implements StringFormater {
	public String format(String message) {
		return Thread.currentThread().getName();
	}
}
