/*
 * Rebuilds a PKCS#7 structure from content and data bytes through CoreWrapper; the encoded variant
 * Base64-decodes its input first.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64Codec;

public class Pkcs7Builder {
	public static String buildPkcs7FromEncoded(String content, String encodedData) {
		return rebuildPkcs7(content, Base64Codec.decode(encodedData));
	}
	
	public static String rebuildPkcs7(String content, byte[] data) {
		return CoreWrapper.reBuilePKCS7(content, data);
	}
}
