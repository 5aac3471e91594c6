/*
 * Checks strings for null or zero length; a string of spaces does not count as empty.
 */
package com.tms.sdk.common.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** True when any of the strings is empty. */
	public static boolean isEmptyArr(String[] strs) {
		// A null array counts as empty, but a zero-length array returns false.
		if (strs == null) return true;
		for (String s : strs) {
			if (isEmpty(s)) return true;
		}
		return false;
	}
}
