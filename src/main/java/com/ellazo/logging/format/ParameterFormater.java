/*
 * Implementations receive only the parameter string, never the message or priority.
 */
package com.ellazo.logging.format;

/** A field made from the parameter the writer is given with the line. */
public interface ParameterFormater extends Formater {
	public String format(String param);
}
