/*
 * Reports and sets up the state of a fingerprint-bound key under a given alias in the Android
 * keystore, using four int codes. Each method first calls
 * FingerprintHelper.checkFingerprintSupport and returns 1000 when it yields 100; otherwise it
 * works on the AndroidKeyStore directly. settingFingerState creates an AES/CBC/PKCS7 key that
 * needs user authentication. checkFingerState only tests that the alias exists, while
 * isChangeFingerState also initialises a cipher with the key to learn whether the keystore has
 * invalidated it. Any other exception is printed and leaves the code at 1000.
 */
package com.ellazo.android.exp.fido.authenticator.fingerprint.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerSecurity {
	public static int FINGER_STATE_NOT_SUPPORT_DEVICE = 1000;
	public static int FINGER_STATE_NOT_REGI_STATE = 1001;
	public static int FINGER_STATE_CHANGED = 1002;
	public static int FINGER_STATE_NORMAL = 1003;
	
	
	
	/**
	 * Built with a null callback, so only its support check is used here and no dialog is shown.
	 */
	private FingerprintHelper helper = null;
	
	public FingerSecurity(Context context){
		helper = new FingerprintHelper(context, null, false);
	}
	
	// 지문 기능 지원 여부와 키가 Generate되어있는지 유무만 확인한다.
	public int checkFingerState(String alies)
	{
		// A support result of 101 (no enrolled fingerprint) still passes the check below, so this
		// reports key presence only, not enrollment.
		int result = FINGER_STATE_NOT_SUPPORT_DEVICE;
		
		if (helper.checkFingerprintSupport() == 100) {
			return result;
		}
	
		try {
			// KeyStore 객체 로드
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// The keystore must be loaded before any query; a failure here falls to the catches
			// and returns 1000.
			keyStore.load(null);
			
			// 핀 키에 해당 하는 Alias가 있는지, 즉 키 스토어에 핀 키가 있는지 확인
			if(keyStore.containsAlias(alies) ){
				//키가 있는 경우
				result = FINGER_STATE_NORMAL;
			}else{
				//키가 없는경우에는?, 키를 생성해야 한다.
				result = FINGER_STATE_NOT_REGI_STATE;
			}
			return result;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	@TargetApi(23)
	public int isChangeFingerState(String alies)
	{
		int result = FINGER_STATE_NOT_SUPPORT_DEVICE;
		if (helper.checkFingerprintSupport() == 100) {
			// 기기 지원안됨.
			return result;
		} 
		KeyStore keyStore;
	
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			
			// 핀 키에 해당 하는 Alias가 있는지, 즉 키 스토어에 핀 키가 있는지 확인
			 if (!keyStore.containsAlias(alies) ){
				//키가 없는 경우
				result = FINGER_STATE_NOT_REGI_STATE;
				return result;
			}

			 //키가 있으면 변경됬는지 안됬는지 겟키로 한번 파보고?
			 SecretKey secretKey = (SecretKey) keyStore.getKey(alies, null);
			 
			 // The transformation must match the block mode and padding fixed in
			 // settingFingerState, or init fails with a different exception and the method returns
			 // 1000.
			 Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			 
			 // Initialising the cipher is the actual test: for a key that requires user
			 // authentication, this throws KeyPermanentlyInvalidatedException once the keystore
			 // has invalidated the key, typically after fingerprint enrollment changes.
			 cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			 result = FINGER_STATE_NORMAL;
			 
		
			 return result;

		}catch (KeyPermanentlyInvalidatedException e) {
			// This catch must stay above the InvalidKeyException catch, because it is a subclass
			// and Java rejects a catch already covered by an earlier one.
			result = FINGER_STATE_CHANGED;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	@TargetApi(23)
	public int settingFingerState(String alies)
	{
		int result = FINGER_STATE_NOT_SUPPORT_DEVICE;
		
		if (helper.checkFingerprintSupport() == 100) {
			// 기기 지원안됨.
			return result;
		} 
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alies,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
			
			// Requiring user authentication ties the key to fingerprint enrollment and lets
			// isChangeFingerState detect a change later.
			builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
			.setUserAuthenticationRequired(true)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
			
			keyGenerator.init(builder.build());
			keyGenerator.generateKey();
			result = FINGER_STATE_NORMAL;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

}
