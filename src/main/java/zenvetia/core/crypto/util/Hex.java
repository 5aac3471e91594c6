/*
 * Static helpers that convert between bytes and hex text, strip line breaks, trim fixed-length
 * prefixes and suffixes, and compare byte arrays by their Base64 encodings.
 */
package zenvetia.core.crypto.util;

import java.util.StringTokenizer;

import dorlato.util.Base64;

public class Hex {

	public static String delCRLF(String str) {
		StringBuffer result = new StringBuffer();
		StringTokenizer tick = new StringTokenizer(str, "\n\r");
		while (tick.hasMoreTokens()) {
			result.append(tick.nextToken());
		}
		return result.toString();
	}
	
	public static boolean equalsBinData(byte[] b1, byte[] b2) {
		String s1 = Base64.encode(b1);
		String s2 = Base64.encode(b2);
		if (s1.equals(s2)) return true;
		else return false;
	}
	
	/**
	 * Drops as many characters from each end as each delimiter has, without checking that the text
	 * matches the delimiters.
	 */
	public static String substring(String str, String delim1, String delim2) {
		return (new StringBuffer(str)).substring(delim1.length(), str.length() - delim2.length());
	}
	
	public static byte[] toByteArray(String s) {
		byte[] raw;
		int i, j, v;
		
		// An odd-length string gets a leading zero: abc becomes 0abc and yields 0x0a, 0xbc.
		if (s.length() % 2 != 0) s = "0" + s; 
		raw = new byte[s.length() / 2];
		for (i = 0; i < raw.length; i++) {
			j = i << 1;
			v = Integer.parseInt(s.substring(j, j + 2), 16);
			raw[i] = (byte) v;
		}
		return raw;
	}
	
	public static String toHexString(byte[] raw) {
		String result = "";
		int i, j;
		
		for (i = 0; i < raw.length; i++) {
			j = (int) raw[i];
			if (j < 0) j += 256;
			if (j < 16)
				result += "0" + Integer.toHexString(j);
			else
				result = result += Integer.toHexString(j);
		}
		return result;
	}
	
}
