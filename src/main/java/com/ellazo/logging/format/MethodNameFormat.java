/*
 * Returns the given entry's getMethodName result unchanged.
 */
package com.ellazo.logging.format;

import com.ellazo.logging.util.StackTraceEntry;

/** %M: the method name of the caller. */
class MethodNameFormat implements InstanceFormater {
	public String format(StackTraceEntry entry) {
		return entry.getMethodName();
	}
}
