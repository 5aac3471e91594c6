/*
 * Returns the given entry's getFileName result unchanged.
 */
package com.ellazo.logging.format;

import com.ellazo.logging.util.StackTraceEntry;

/** %F: the source file name of the caller. */
class SourceNameFormat implements InstanceFormater {
	public String format(StackTraceEntry entry) {
		return entry.getFileName();
	}
}
