/*
 * Static helpers for turning bytes and strings into printable or numeric values, plus a
 * per-instance tag used to prefix console output.
 */
package com.bradevan.mobile.android.logging;

abstract public class AbstractLogger {
	public static final int MAX_INT_VALUE = Integer.MAX_VALUE;
	public static final long MAX_LONG_VALUE = Long.MAX_VALUE;

	private String tag = "";
	
	/**
	 * Bytes outside 32–126 become '.', including all negative bytes. For example 0x0A gives '.'
	 * and 0x41 gives 'A'.
	 */
	public static char toPrintableChar(byte ch) {
		if ((ch < 32) || (ch > 126)) {
			return '.';
		} else {
			return (char) (ch &0xff);
		}
	}
	
	/**
	 * null returns def without parsing. An unparsable string prints a stack trace and also returns
	 * def.
	 */
	private static int parseIntOrDefault(String s,  int def) {
		int result = def;
		try {
			if (s != null) {
				result = Integer.parseInt(s);			
			}
		} catch (Exception e) {
			printException(e);
		}
		
		return result;
	}
	
	private static int parseIntOrZero(String s) {
		return parseIntOrDefault(s, 0);
	}
	
	private String getTag() {
		return tag;
	}
	
	private static void printError(Exception e) {
		e.printStackTrace();
	}
	
	private static void printException(Exception e) {
		e.printStackTrace();
	}
	
	private static boolean isDigit(char ch) {
		return ('0' <= ch) && ('9' >= ch);
	}

	/**
	 * Keeps the low four bits, so '7' (0x37) gives 7. Non-digits give meaningless values.
	 */
	private static int lowNibble(char ch) {
		return ch & 0x000F;
	}
	
	private void setTag(String tag) {
		this.tag = tag;		
	}
	
	public void finalize() {
		
	}
	
	private void logWithTag(String msg) {
		// Output has the form "[tag] msg". With the default empty tag this is "[] msg".
		System.out.println("[" + this.tag + "]" + " " + msg);
	}
}
