/*
 * Decrypts with the same key-derived cipher that SA2Enc builds, then reads the plaintext bytes as
 * UTF-8.
 */
package com.tms.sdk.common.security;

import android.util.Base64;

import javax.crypto.Cipher;

/**
 * Reverse of {@link SA2Enc#encode}; returns null when the text is not a payload of that key.
 */
public class SA2Dec {

	public static String decrypt(String str, String key) {
		try {
			return new String(SA2Enc.cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			// Every failure ends here as null: bad Base64, a wrong key, bad padding or null input.
			return null;
		}
	}
}
