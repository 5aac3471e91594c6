/*
 * Implementations receive the int priority, such as Logger's 1 to 6, and render it as text.
 */
package com.ellazo.logging.format;

/** A field made from the priority of the line. */
public interface TypeFormater extends Formater {
	public String format(int priority);
}
