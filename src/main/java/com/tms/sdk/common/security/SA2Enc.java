/*
 * Builds one AES cipher from a key string and encrypts text into Base64 with it. SA2Dec reuses the
 * same cipher builder to decrypt, so both sides must pass the identical key string.
 */
package com.tms.sdk.common.security;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 encryption of API payloads and stored keys. The first 16 bytes of the key
 * string (zero-padded) are both the key and the IV; the result is Base64 without line breaks.
 */
public class SA2Enc {

	static Cipher cipher(int mode, String key) throws Exception {
		// Keys longer than 16 UTF-8 bytes are cut to 16, and shorter ones are filled out to 16;
		// for example, a 10-byte key gets six zero bytes appended.
		byte[] k = Arrays.copyOf(key.getBytes("UTF-8"), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return c;
	}

	/** Returns null when the text or key is null. */
	public static String encode(String str, String key) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
}
