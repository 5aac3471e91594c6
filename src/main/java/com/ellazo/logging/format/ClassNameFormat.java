/*
 * Formats a caller's class name, either fully qualified or with its package removed.
 */
package com.ellazo.logging.format;

import com.ellazo.logging.util.StackTraceEntry;

public class ClassNameFormat implements InstanceFormater {

	boolean isShort = true; 

	public ClassNameFormat(boolean isShort) {
		super();
		this.isShort = isShort;
	}

	/**
	 * "a.b.Foo" gives "Foo"; with no dot, lastIndexOf returns -1 and the whole name is kept.
	 */
	private String getShortName(String fullName) {
		return fullName.substring(fullName.lastIndexOf(".")+1);
	}

	public String format(StackTraceEntry entry) {
		return isShort ? getShortName(entry.getClassName()) : entry.getClassName();
	}
}
