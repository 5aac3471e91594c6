/*
 * Splits a string on a literal delimiter in two passes, first counting the pieces and then filling
 * them, and returns null for null or empty input.
 */
package com.selvetra.ks;

public final class KSString {
public static String[] split( String str, String delim) {
	
	int n = 0;
	String[] result;
	
	if((str == null) || (str.length() == 0) || (delim == null) || (delim.length() == 0))
		return null;	
	
	// Keeps empty pieces, so splitting "a,,b," on "," returns "a", "", "b", "".
	String rest = str;
	while (true) 
	{
		int pos = rest.indexOf(delim);
		if (pos==-1) {
			n++;
			break;
		} else {
			rest=rest.substring(pos +delim.length(),rest.length());
			n++;
		}
		
	}
	result = new String[n];
	
	while (n > 0) {
		int pos = str.indexOf(delim);
		if (pos == -1 ) {
			result[result.length - n] = str;
			n--;
			break;
		} else {
			result[result.length - n] = str.substring(0,pos);
			str = str.substring(pos+delim.length(),str.length());
			n--;
		}
	}

	return result;
}
}
