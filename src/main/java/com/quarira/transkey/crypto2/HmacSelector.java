package com.quarira.transkey.crypto2;

import com.quarira.transkey.Global;

/*
 * ***
 * HmacSelector is a class that provides choice 
 * between SHA1 or SHA256 algorithm dynamically 
 * in accordance with Global.HMAC_ALGORITHM flag!
 */
public class HmacSelector {
	/*
	 * SHA1 specific constants
	 */
	private static final String SHA_PREFIX = "SSCrypto_HMACSHA";	
	private static final int SHA1_KEY_LENGTH = 40;
	private static final String SHA1_ALGORITHM = "HmacSHA1";
	/*
	 * SHA-256 specific constants
	 */
	private static final int SHA256_KEY_LENGTH = 64;	
	private static final String SHA256_ALGORITHM = "HmacSHA256";
	
	/*
	 * ***
	 * Returns the length that belongs to the current HMAC type.
	 *  @return 40 - if HMAC-SHA1
	 *  @return 64 - for other HMAC types, HMAC-SHA256 respectfully
	 */
	public static int getKeyLength() {
		return Global.HMAC_ALGORITHM == 0 ? 
				SHA1_KEY_LENGTH : SHA256_KEY_LENGTH;
	}
		
	/*
	 * ***
	 * Returns the algorithm name that belongs to the current HMAC type
	 * @return HmacSHA1 - if HMAC-SHA1 is selected
	 * @return HmacSHA256 - for other cases, HMAC-SHA256 respectfully
	 */
	public static String getAlgorithm() {
		return Global.HMAC_ALGORITHM == 0 ? 
				SHA1_ALGORITHM : SHA256_ALGORITHM;
	}

	/*
	 * ***
	 * Dynamic API for HMAC-SHA256 or HMAC-SHA1 calculation,
	 * depending on Global.HMAC_ALGORITHM flag.
	 * @message: The message to hash
	 * @key: The HMAC key
	 * @keyLength: Number of key bytes to use (HMAC-SHA1 only)
	 * @return - an HMAC-result byte[] array (digest).
	 */	
	public static byte[] hmac(String message, byte[] key, int keyLength) {
		return Global.HMAC_ALGORITHM == 0 ? 
				HmacSha1.compute(message, key, keyLength) :
					HmacSha256.hmacSha256(message, key);
	}
}
