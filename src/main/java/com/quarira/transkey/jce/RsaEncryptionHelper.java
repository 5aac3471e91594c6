/*
 * Encrypts a caller's input with an RSA public key through an explicitly named provider. It packs
 * the result into the same layout as RsaCipher.encryptWithPadding: a header, the ciphertext,
 * random filler, a header and the input. A static initializer puts the SpongyCastle
 * BouncyCastleProvider first in the provider list when the class loads. Failures are printed,
 * logged through DebugLog and returned as null.
 */
package com.quarira.transkey.jce;

import android.util.Base64;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.crypto2.Sha1Digest;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.SecureRandomHelper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class RsaEncryptionHelper {
	/** 빈 문자열 */
	private static final String EMPTY = "";

	static {
		// Position 1 is the most preferred slot, so lookups that name no provider resolve here
		// first; this runs once per class load.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	private static String randomString(int len) {
		SecureRandomHelper rand = SecureRandomHelper.getInstance();
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < len; i++) {
			if (rand.nextBoolean()) {
				result.append((char) (rand.nextInt(26) + 97));
			} else {
				result.append(rand.nextInt(10));
			}

		}

		return result.toString();

	}

	/**
	 * 데이터 암호화 메소드 (문자열)
	 * 
	 * @param publicKey 공개키
	 * @param pre 입력된 데이터
	 * @param data 암호화 전 문자열 바이트 배열
	 * @return 공개키로 암호화된 데이터 (실패하면 null)
	 */
	public static String encrypt(String publicKey, String pre, byte[] data) {
		try {
			String keyAlgorithm = PopupWindows.decodeString("");
			
			// Both KeyFactory and Cipher name their provider, so a missing provider throws and
			// ends in the null return instead of falling back.
			KeyFactory kfac = KeyFactory.getInstance(keyAlgorithm, Sha1Digest.decodeString(""));
			PublicKey pub = kfac.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));

			String transformation = PopupWindows.decodeString("");
			Cipher aCipher = Cipher.getInstance(transformation, Sha1Digest.decodeString(""));
			aCipher.init(Cipher.ENCRYPT_MODE, pub);

			// A single doFinal means data must fit one RSA block for the key size and padding.
			byte[] val = aCipher.doFinal(data);

			String format = PopupWindows.decodeString("");
			String s = String.format(format, Base64.encodeToString(val, Base64.DEFAULT)).replace(Sha1Digest.decodeString(""), "");

			// The filler tops s up to 256 characters, and s of 256 or more chars gets none.
			String randomPart = randomString(256 - s.length());
			String strEncryptDataLen = String.valueOf(s.length());
			String strInputDataLen = String.valueOf(pre.length());

			// 암호화 데이터 길이 + 암호화 데이터 + 랜덤값 + 입력 데이터 길이 + 입력 데이터 (길이는 4자리로 채움)
			int dataLen = strEncryptDataLen.length();
			int inputLen = strInputDataLen.length();

			// Prepends one pad token per missing digit so each header reads as four digits; an
			// input length of 12 gets two tokens.
			for (int nTmp = 0; nTmp < 4 - dataLen; nTmp++) {
				strEncryptDataLen = PopupWindows.decodeString("") + strEncryptDataLen;
			}

			for (int nTmp = 0; nTmp < 4 - inputLen; nTmp++) {
				strInputDataLen = Sha1Digest.decodeString("") + strInputDataLen;
			}

			// Unlike RsaCipher.encryptWithPadding, no final replace is applied to this assembled
			// string.
			return strEncryptDataLen + s + randomPart + strInputDataLen + pre;

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebug("", PopupWindows.decodeString("") + e.getMessage());
			return null;
		}

	}

}
