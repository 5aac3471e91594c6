/*
 * Null-safe equality helpers for boxed numbers, strings and arrays, plus formatting for timestamps
 * and two-dimensional byte arrays. Each equal overload treats two nulls as equal and a single null
 * as unequal.
 */
package com.ellazo.android.exp.fido.uaf.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FIDODebug {

	/**
	 * Compares the toString forms while ignoring case, so Integer 10 and String "10" match.
	 */
	public static boolean compareToString(Object object1, Object object2) {
		if (object1 == null && object2 == null) {
			return true;
		} else if (object1 == null || object2 == null) {
			return false;
		}
		
		String str1 = object1.toString();
		String str2 = object2.toString();
		
		return str1.equalsIgnoreCase(str2);
	}

	public static boolean equal(Byte b1, Byte b2) {
		if (b1 == null) {
			return b2 == null;
		}
		return b1.equals(b2);
	}
	
	public static boolean equal(Integer i1, Integer i2) {
		if (i1 == null) {
			return i2 == null;
		}
		return i1.equals(i2);
	}
	
	public static boolean equal(Short s1, Short s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}
	
	public static boolean equal(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

	public static boolean equal(byte[] b1, byte[] b2) {
		return Arrays.equals(b1, b2);
	}

	/**
	 * Compares Arrays.toString output, so elements match when their toString texts match even
	 * across types: {1} and {"1"} are equal.
	 */
	public static boolean equal(Object[] ob1, Object[] ob2) {
		if (ob1 == null) {
			return ob2 == null;
		}
		return Arrays.toString(ob1).equals(Arrays.toString(ob2));
	}

	public static boolean equal(byte[][] bytes1, byte[][] bytes2) {
		if (bytes1 == null) {
			return bytes2 == null;
		}
		if (bytes2 == null || bytes1.length != bytes2.length) {
			return false;
		}
		
		for(int i=0;i<bytes1.length;i++) {
			if (Arrays.equals(bytes1[i], bytes2[i]) == false) {
				return false;
			}
		}
		return true;
	}
	
	public static String getDateTimeString() {
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		// kk gives hours 1 to 24, so the midnight hour prints as 24 rather than 00; the default
		// time zone is used.
		String dateString = new SimpleDateFormat("yyMMdd_kkmmss").format(currentDate);
		return dateString;
	}
	
	public static String toString(byte[][] bytes) {
		StringBuffer sbuf = new StringBuffer();
		if (bytes != null) {
			sbuf.append("[ ");
			for(int i=0;i<bytes.length;i++) {
				// A separator follows every row, including the last, so {{1},{2}} prints "[ [1],
				// [2], ]".
				sbuf.append(Arrays.toString(bytes[i])).append(", ");
			}
			sbuf.append("]");
			return sbuf.toString();
		} else {
			return "null";
		}			
	}
	
}
