package com.bradevan.mobile.android.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, no padding: callers pad with ByteUtil.pad) keyed by the first 16 bytes of the
 * SHA-256 of key; set key, then init. The static encrypt gives the hex text of a value under the
 * default key.
 */
public class CryptoUtil {
	public String key = "ENCRYPTION_KEY";
	private SecretKeySpec secretKey;

	public void init() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return cipher.doFinal(data);
	}

	/**
	 * The plain bytes without the zero padding.
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] plain = cipher.doFinal(data);
		int end = plain.length;
		while (end > 0 && plain[end - 1] == 0) {
			end--;
		}
		return Arrays.copyOf(plain, end);
	}

	/**
	 * Lower-case hex of the value encrypted with the default key; "" for null or on failure.
	 */
	public static String encrypt(String value) {
		if (value == null) {
			return "";
		}
		try {
			CryptoUtil cu = new CryptoUtil();
			cu.init();
			byte[] bytes = value.getBytes("UTF-8");
			StringBuilder sb = new StringBuilder();
			for (byte b : cu.encrypt(ByteUtil.pad(bytes, bytes.length))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
