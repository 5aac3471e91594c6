package com.quarira.transkey.crypto2;

/**
 *  <p> HMAC_SHA1 algorithm implementation that basically 
 *  relies on <b>SHA1 algorithm</b> base.
 *
 */
public class HmacSha1{

	/**
	 * Computes the HMAC-SHA1 of a message with the given key.
	 * @param message The message to hash.
	 * @param keyBytes The key bytes.
	 * @param keyLength Number of key bytes to use.
	 * @return It returns the digest bytes.
	 */
	public static byte[] compute(String message, byte[] keyBytes, int keyLength) {
		// Local Variables ..............................................................................
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		byte[] secretBytes = new byte[64]; // Pad key to 512 bits
		boolean secretTooLong = (keyLength > secretBytes.length);
		Sha1Digest sha1 = new Sha1Digest();
		// Resize the key to a valid size...
		if(secretTooLong) {
			byte[] msgDigest = sha1.digest(keyBytes);
			keyLength = msgDigest.length;
			for(int i=0; i<keyLength; i++) {
				secretBytes[i] = msgDigest[i];
			}
		} else {
			for(int i=0; i<keyLength; i++) {
				secretBytes[i] = keyBytes[i];
			}
		}
		// Pad with zero's...
		for(int i=keyLength; i<secretBytes.length; i++) {
			secretBytes[i] = 0;
		}
		// Alter with xor
		final int innerXor = 0x36;
		final int outerXor = 0x5c;
		for(int i=0; i<secretBytes.length; i++) {
			ipad[i] = (byte) (secretBytes[i] ^ innerXor);
			opad[i] = (byte) (secretBytes[i] ^ outerXor);
		}
		// Calculate the digest
		return sha1.digest(concat(opad, sha1.digest(concat(ipad, message.getBytes()))));
	}

	private static byte[] concat(byte[] arr1, byte[] arr2) {
		byte[] ret = new byte[arr1.length + arr2.length];
		for(int i=0; i<arr1.length; i++) { ret[i] = arr1[i]; }
		int index = arr1.length;
		for(int i=0; i<arr2.length; i++) { ret[index + i] = arr2[i]; }
		return ret;
	}
}
