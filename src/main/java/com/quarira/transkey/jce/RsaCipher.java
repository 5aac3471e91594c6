/*
 * Builds RSA-encrypted strings from a Base64 X.509 public key. rsaEncrypt does the single-block
 * encryption. encryptWithPadding wraps its Base64 output in a fixed layout: a length header, the
 * ciphertext, random filler, a second length header and the caller's input. encrypt appends a
 * second encrypted block for dst. Each public method prints the stack trace and returns null on
 * any exception, so callers must check for null. Algorithm names, formats and pad tokens all come
 * from decodeString calls.
 */
package com.quarira.transkey.jce;

import android.util.Base64;

import com.quarira.transkey.CipherState;
import com.quarira.transkey.k.SecureRandomHelper;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
	
	private static String rsaProviderName = ("TransKeyRSA"); 
	
	/**
	 * Produces len characters, each either a lowercase letter a to z (97 plus 0..25) or one
	 * decimal digit, picked by nextBoolean per position; a len of zero or less gives an empty
	 * string.
	 */
	private static String randomString(int len) {
		SecureRandomHelper rand = SecureRandomHelper.getInstance();
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < len; i++) {
			if (rand.nextBoolean()) {
				result.append((char) (rand.nextInt(26) + 97));
			} else {
				// nextInt(10) is appended as an int, which adds exactly one digit character, so
				// each pass still adds one char.
				result.append(rand.nextInt(10));
			}

		}

		return result.toString();

	}

	/**
	 * The result is laid out as the padded length of s, then s, filler, the padded length of pre,
	 * then pre. The filler brings s plus filler to 256 chars. If s already has 256 or more chars,
	 * randomString gets zero or less and adds nothing.
	 */
	public static String encryptWithPadding(String publicKey, String pre, byte[] data) {
		try {
			byte[] val = rsaEncrypt(publicKey, data);
			String s = String.format(CipherState.decodeString(""), Base64.encodeToString(val, Base64.DEFAULT)).replace(StringDecoder.decodeString(""), "");

			// The lengths are taken before padding and before the final replace, so they describe
			// s and pre as inserted; for example, an s of 172 chars gives "172".
			String strEncryptDataLen = String.valueOf(s.length());
			String strInputDataLen = String.valueOf(pre.length());
			
			//REQ: 1.데이터영역 길이 + 2.암호화된 데이터 + 3.랜덤값 + 4.원본데이터길이 + 원본데이터
			int dataLen = strEncryptDataLen.length();
			int inputLen = strInputDataLen.length();
			
			// Counts the pad tokens needed to widen each header to four digits, and a length of
			// four or more digits skips the loop. For example, 172 has 3 digits, so padCount is 1,
			// and a pre of length 6 gives padCount2 of 3.
			int padCount = 4 - dataLen;
			int padCount2 = 4 - inputLen;
			
			for(int nTmp = 0; nTmp < padCount; nTmp++ )
			{
				strEncryptDataLen = CipherState.decodeString("") + strEncryptDataLen;
			}

			for(int nTmp = 0; nTmp < padCount2; nTmp++ )
			{
				strInputDataLen = StringDecoder.decodeString("") + strInputDataLen;
			}
									
			String result = strEncryptDataLen + s +
					randomString(256 - s.length()) +
					strInputDataLen + pre;

			// Removes every occurrence of the decoded token from the whole assembled string,
			// including the filler and pre, after the header lengths were fixed.
			return result.replace(CipherState.decodeString(""), "");
		} catch (InvalidKeySpecException e) {
			// Each handler prints the trace and returns null, the same as the final Exception
			// handler.
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Appends a second block for dst after the padded string, so data and dst are each encrypted
	 * under the same public key by separate doFinal calls.
	 */
	public static String encrypt(String publicKey, String pre, byte[] data, byte[] dst) {

		try {
			String cipherString = encryptWithPadding(publicKey, pre, data);
			byte[] val = rsaEncrypt(publicKey, dst);
			String result = prependEncodedKey(cipherString, val);
			return result.replace(StringDecoder.decodeString(""), "");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Base64-encodes keyBytes and passes that text as the single argument to the decoded format
	 * pattern before appending it to prefix.
	 */
	private static String prependEncodedKey(String prefix, byte[] keyBytes) {
		String encodedKey = Base64.encodeToString(keyBytes, Base64.DEFAULT);
		String keyMarker = String.format(CipherState.decodeString(""), encodedKey);
		return prefix + keyMarker;
	}

	/**
	 * Decodes publicKey from Base64 into an X.509 spec and builds the key with the decoded
	 * algorithm. It then encrypts in one doFinal call, so data must fit one block for the key size
	 * and padding, or doFinal throws.
	 */
	private static byte[] rsaEncrypt(String publicKey, byte[] data) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		PublicKey pub = (KeyFactory.getInstance(StringDecoder.decodeString(""))).generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey,
				Base64.DEFAULT)));

		Cipher aCipher = Cipher.getInstance(CipherState.decodeString(""));
		aCipher.init(Cipher.ENCRYPT_MODE, pub);
		return aCipher.doFinal(data);

	}

}
