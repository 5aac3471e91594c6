/*
 * Static helpers that decrypt data with AES or SEED in CBC mode, DES in OFB mode or RSA, and
 * encrypt it with DES in OFB mode or RSA. Every call builds a fresh cipher object, so no state is
 * shared and the methods can be called in any order. Failures reach the caller as
 * SGCryptoException, except in encryptRSA, which catches the provider's checked exceptions, prints
 * them and returns null.
 */
package com.sg.welleza.api.cmp2.impl;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.NoSuchPaddingException;

/**
 * 암호화( 서명용 X ) 관련 함수구현
 */
public class CipherFuncs {
	/**
	 * AES/CBC 복호화( 서명용 X ). 키 길이에 따라 AES 비트수가 결정됨
	 * @param key
	 * @param iv null이면 기본 IV 사용
	 * @param input
	 * @return
	 * @throws SGCryptoException
	 */
	public static byte[] decryptAES_CBC(byte[] key, byte[] iv
			, byte[] input) throws SGCryptoException {
		// The AES bit size comes from the key length, so a 16-byte key gives "AES128/CBC/PKCS5"
		// and a 32-byte key gives "AES256/CBC/PKCS5"; a null key fails here on key.length.
		SGBlockCipher cipher = new SGBlockCipher("AES" + (key.length * 8)
				+ "/CBC/PKCS5" );
		if(iv == null) {
			// Only a null iv is replaced, so callers can decrypt data made with this default IV
			// without passing one; any iv they do pass is used as given.
			iv = "012345678901245".getBytes();
		}
		// 2 : 복호화 모드
		cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(key, iv));
		
		return cipher.doFinal(input);
	}
	/**
	 * DES/OFB 복호화( 서명용 X )
	 * @param key
	 * @param iv
	 * @param input
	 * @return
	 * @throws SGCryptoException
	 */
	public static byte[] decryptDES_OFB(byte[] key, byte[] iv
			, byte[] input) throws SGCryptoException {
		SGBlockCipher cipher = new SGBlockCipher("DES/OFB/PKCS5");
		// Unlike the AES and SEED variants, this one has no default IV, so whatever iv the caller
		// gives, including null, goes straight to SGSecretKey.
		cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(key, iv));

		return cipher.doFinal(input);
	}

	/**
	 * RSA 복호화
	 * @param key
	 * @param input
	 * @return
	 * @throws SGCryptoException
	 */
	public static byte[] decryptRSA(SGPrivateKey key, byte[] input) throws SGCryptoException {
		// Only "RSA" is named, with no mode or padding, so the SGRsaCipher defaults decide them.
		SGRsaCipher cipher = new SGRsaCipher("RSA");

		cipher.init(key);
		return cipher.doFinal(input);
	}

	public static byte[] decryptSEED_CBC(byte[] key, byte[] iv
			, byte[] input) throws SGCryptoException {
		// The name is fixed and does not depend on the key length, unlike decryptAES_CBC.
		SGBlockCipher cipher = new SGBlockCipher("SEED/CBC/PKCS5" );
		if(iv == null) {
			iv = "012345678901245".getBytes();
		}
		cipher.init(SGBlockCipher.DECRYPT_MODE, new SGSecretKey(key, iv));
		
		return cipher.doFinal(input);
	}

	/**
	 * DES/OFB 암호화 (고정 IV 사용)
	 * @param key
	 * @param input
	 * @return
	 * @throws SGCryptoException
	 */
	public static byte[] encryptDES_OFB(byte[] key, byte[] input) throws SGCryptoException {
		// This is the same fixed string the decrypt methods fall back on, so decryptDES_OFB must
		// be given these same bytes to reverse the output.
		byte[] iv = "012345678901245".getBytes();
		SGBlockCipher cipher = new SGBlockCipher("DES/OFB/PKCS5");
		// 1 : 암호화 모드
		cipher.init(SGBlockCipher.ENCRYPT_MODE, new SGSecretKey(key, iv));

		return cipher.doFinal(input);
	}

	/**
	 * RSA 암호화
	 * @param key
	 * @param input
	 * @return 암호문. 실패 시 null
	 */
	public static byte[] encryptRSA(PublicKey key, byte[] input) {
		try {
			// This uses the javax-style Cipher from the named provider instead of the SG wrappers,
			// which is why each checked exception is caught below.
			Cipher cipher = Cipher.getInstance("RSA","ZenveTia_advance");
			cipher.init(1, key);
			return cipher.doFinal(input);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		// This is reached only after a caught exception, so callers must treat null as failure;
		// other runtime exceptions still propagate.
		return null;
	}

}
