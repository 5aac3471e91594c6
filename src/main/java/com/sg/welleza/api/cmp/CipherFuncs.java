/*
 * Static encryption helpers used when CMP responses are decrypted. The DES helpers run DES in OFB
 * mode with PKCS5 padding and build the key together with a fixed IV from a string literal.
 * Because both directions use the same IV, encryptDES_OFB and decryptDES_OFB are exact inverses
 * for the same key. The RSA helpers wrap a private-key decryption through SGRsaCipher and a
 * public-key encryption through a named Cipher provider.
 */
package com.sg.welleza.api.cmp;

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

public class CipherFuncs {
	
	/**
	 * DES-OFB 복호화
	 * 
	 * @param keyBytes
	 * @param message
	 * @throws SGCryptoException
	 */
	public static byte[] decryptDES_OFB(byte[] keyBytes, byte[] message) throws SGCryptoException {
		// Must stay byte-for-byte identical to the IV in encryptDES_OFB, or data encrypted by one
		// cannot be decrypted by the other.
		byte[] iv = "012345678901245".getBytes();

		SGBlockCipher blkCipher = new SGBlockCipher("DES/OFB/PKCS5");
		
		SGSecretKey symmKey = new SGSecretKey(keyBytes, iv);
		blkCipher.init(Cipher.DECRYPT_MODE, symmKey);

		return blkCipher.doFinal(message);
	}
	
	/**
	 * RSA 복호화
	 * 
	 * @param privKey
	 * @param message
	 * @throws SGCryptoException
	 */
	public static byte[] decryptRSA(SGPrivateKey privKey, byte[] message) throws SGCryptoException {
		SGRsaCipher sgRsaChiper = new SGRsaCipher("RSA");
		sgRsaChiper.init(privKey);
		return sgRsaChiper.doFinal(message);
	}

	/**
	 * DES-OFB 암호화
	 * 
	 * @param keyBytes
	 * @param message
	 * @throws SGCryptoException
	 */
	public static byte[] encryptDES_OFB(byte[] keyBytes, byte[] message) throws SGCryptoException {
		byte[] iv = "012345678901245".getBytes();

		SGBlockCipher blkCipher = new SGBlockCipher("DES/OFB/PKCS5");
		SGSecretKey symmKey = new SGSecretKey(keyBytes, iv);
		blkCipher.init(Cipher.ENCRYPT_MODE, symmKey);

		return blkCipher.doFinal(message);
	}

	/**
	 * RSA 암호화
	 * 
	 * @param publicKey
	 * @param message
	 */
	public static byte[] encryptRSA(PublicKey publicKey, byte[] message) {
		// Every listed failure is printed and swallowed, so callers must treat a null return as
		// failure.
		try {
			Cipher cipher = Cipher.getInstance("RSA", "ZenveTia_advance");


			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(message);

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

		return null;
	}
}
