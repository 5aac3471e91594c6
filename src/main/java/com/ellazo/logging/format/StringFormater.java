/*
 * Implementations receive the message string and may ignore it, as literal text does.
 */
package com.ellazo.logging.format;

/** A field made from the message (or from nothing, for literal text). */
public interface StringFormater extends Formater {
	public String format(String message);
}
