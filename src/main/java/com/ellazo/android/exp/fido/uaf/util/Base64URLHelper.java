/*
 * Static wrappers over Base642 for the URL-safe alphabet, plus a character check that ObjectCheck
 * uses to vet Base64URL strings.
 */
package com.ellazo.android.exp.fido.uaf.util;

import android.util.Base64;

public class Base64URLHelper {

	public Base64URLHelper() {
		
	}
	
	public static byte[] encode(byte[] in) {
		return Base642.encode(in, 11);
	}
	public static String encodeToString(byte[] in) {
		return Base642.encodeToString(in, 11);
	}
	public static byte[] decode(String b64Str) {
		return Base642.decode(b64Str, Base64.URL_SAFE);
	}
	public static byte[] decode(byte[] b64) {		
		return Base642.decode(b64, Base64.URL_SAFE);
	}

	/**
	 * Accepts only letters, digits, '-' and '_', so '=' padding, '+', '/' and whitespace fail;
	 * null gives false, and an empty string gives true because the loop never runs.
	 */
	public static boolean isBase64URLCharacters(String oBase64URLStr) {
		if (oBase64URLStr == null) return false;
		
		String base64URLCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		for (int i=0;i<oBase64URLStr.length();i++) {
			int idx = base64URLCharacters.indexOf(oBase64URLStr.charAt(i));
			if (idx == -1) return false;
		}
		
		return true;		
	}
	
}
