/*
 * Computes HMAC-SHA256 over the message's default-charset bytes through javax.crypto.Mac. Any
 * exception, such as an unavailable algorithm or a null or empty key, is logged under TAG, and the
 * method returns null instead of a digest.
 */
package com.quarira.transkey.crypto2;

import com.quarira.transkey.k.DebugLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p> HMAC-SHA256 algorithm implementation via 
 * <tt>javax.crypto.Mac</tt> API.
 * 
 */
public class HmacSha256 {

	private static final String TAG = "SSCrypto_HMACSHA256";
	public static byte[] hmacSha256(String message, byte[] key) {
		try {
			final Mac sha256Hmac = Mac.getInstance("HmacSHA256");
			final SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
			sha256Hmac.init(secretKey);
			byte[] macData = sha256Hmac.doFinal(message.getBytes());
			return macData;
		} catch(final Exception e) {
			DebugLog.logDebug(TAG, e.getMessage());
		}
		return null;
	}
}
