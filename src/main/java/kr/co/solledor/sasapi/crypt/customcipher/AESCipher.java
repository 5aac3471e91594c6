/*
 * AES through the JCE: the transformation is appended to "AES/", so "CBC/PKCS5Padding" becomes
 * "AES/CBC/PKCS5Padding", and the IV is passed only in CBC mode.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher extends AbstractCustomCipher {
	public AESCipher(String transformation) {
		super(transformation);
	}

	private byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/" + transformation);
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			if (isCbc()) {
				cipher.init(mode, spec, new IvParameterSpec(iv));
			} else {
				cipher.init(mode, spec);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Errors such as a bad key length or bad padding are printed, and the call gives null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}
}
