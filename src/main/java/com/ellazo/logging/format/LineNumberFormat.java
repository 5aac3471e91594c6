/*
 * Renders the entry's line number as decimal text through String.valueOf.
 */
package com.ellazo.logging.format;

import com.ellazo.logging.util.StackTraceEntry;

/** %L: the line number of the caller. */
class LineNumberFormat implements InstanceFormater {
	public String format(StackTraceEntry entry) {
		return String.valueOf(entry.getLineNumber());
	}
}
