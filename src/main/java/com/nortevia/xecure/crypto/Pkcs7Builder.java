package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.Base64Codec;

public class Pkcs7Builder {
	public static String buildPkcs7FromEncoded(String cert, String encodedData) {
		return rebuildPkcs7(cert, Base64Codec.decode(encodedData));
	}
	
	public static String rebuildPkcs7(String context, byte[] data) {
		return CoreWrapper.reBuilePKCS7(context, data);
	}
}
