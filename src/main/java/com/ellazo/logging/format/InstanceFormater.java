/*
 * Implementations read one attribute of the StackTraceEntry handed to format.
 */
package com.ellazo.logging.format;

import com.ellazo.logging.util.StackTraceEntry;

/** A field made from the caller's stack entry. */
public interface InstanceFormater extends Formater {
	public String format(StackTraceEntry entry);
}
