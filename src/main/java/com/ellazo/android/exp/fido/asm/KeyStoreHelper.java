/*
 * Static helpers read columns from a database cursor, check platform support, build an insert
 * statement for a random ASM token, and look up or delete Android KeyStore entries. The instance
 * methods encrypt and decrypt with a KeyStore secret key using AES/CBC. encrypt saves the IV
 * chosen by the cipher in a SharedPreferences file named after the alias, under the key alias +
 * "_IV", and decrypt reads it back from there. So encrypt must run before decrypt with the same
 * alias, and each new encrypt replaces the stored IV.
 */
package com.ellazo.android.exp.fido.asm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.security.KeyChain;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.sg.welleza.api.util.Hex;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

//키스토어 도움유틸 클래스
public class KeyStoreHelper {
	//컨텍스트
	private Context context = null;
	//쉐어드프리퍼런스
	private SharedPreferences prefs = null;
	//에디터
	private SharedPreferences.Editor editor = null;
	/**
	 * The context supplies the SharedPreferences files that hold the IVs.
	 */
	public KeyStoreHelper(Context context) {
		this.context = context;
	}

	//안드로이드 키스토어안의 키 삭제
	public static void deleteKeyPair(String alias) throws AuthException {
		// Every failure, including a failure to load the keystore, is reported as the same
		// AuthException.
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.deleteEntry(alias);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("Android KeyStore에서 AuthKeyPair를 삭제하는데 실패함");
		}
	}

	@TargetApi(18)
	public static boolean isKeyChainSupported() {
		// Returns true only on API 18 or later, and only when RSA keys are both supported and
		// bound to the device key store.
		if ((Build.VERSION.SDK_INT < 18)) {
			return false;
		} 
		else {
			if ((KeyChain.isKeyAlgorithmSupported("RSA")) && (KeyChain.isBoundKeyAlgorithm("RSA"))) {
				return true;
			}
			return false;
		}

	}

	/***
	 * 커서안에 asm토큰
	 */
	public static byte[] getAsmToken(Cursor c) {
		// The cursor must be positioned on a row and include an asmtoken column.
		int columnIndex = c.getColumnIndex("asmtoken");
		byte[] asmToken = c.getBlob(columnIndex);
		return asmToken;
	}

	/***
	 * 커서안에 인증인덱스
	 */
	public static short getAuthIndex(Cursor c) {
		int authndx = c.getColumnIndex("authindex");
		short value = c.getShort(authndx);
		return value;
	}

	//android M버전이상 여부
	public static boolean isApi23OrLater() {
		if ((Build.VERSION.SDK_INT >= 23))
			return true;
		else
			return false;
	}

	//안드로이드 키스토어안에 키 존재여부
	public static boolean containsKey(String keyAlias) {
		try {

			boolean hasAlias = false;
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);

			hasAlias = ks.containsAlias(keyAlias);

			if (hasAlias)
				return true;

			return false;

		} catch (Exception e) {
			// Any exception also yields false, so a keystore that fails to load looks the same as
			// a missing alias.
			e.printStackTrace();
			return false;
		}
	}

	//asm토큰생성 쿼리
	public static String createTokenInsertQuery() {
		String rawQuery = null;
		// 32 random bytes are placed in the SQL as a hex blob literal x'...'. If random generation
		// fails, the method returns null instead of a query, so callers must check.
		byte[] asmtoken = new byte[32];
		try {
			CryptoHelper.generateRandom(asmtoken);
		} catch (AuthException e) {
			return null;
		}
		rawQuery = "INSERT INTO kica_configtbl (asmtoken) VALUES (x'"
				+ ByteHelper.byteArrayToHexString(asmtoken) + "');";

		return rawQuery;
	}

	//안드로이드 키스토어에서 키를 이용해 비밀키조회
	public static SecretKey getSecretKey(String ID) throws Exception{
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);

		// Exceptions from this lookup propagate as thrown; only the getKey step below is wrapped.
		ks.getEntry(ID, null);

		try {
			// getKey yields null for an unknown alias. A key that is not a secret key fails the
			// cast and is rethrown as the generic exception.
			SecretKey key = ((SecretKey) ks.getKey(ID, null));
			return key;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Android KeyStore에서 AuthPrivateKey를 조회하는데 실패함");
		}			
		
	}

	//커서안에 uvtoken
	@SuppressWarnings("resource")
	public static byte[] getUvToken(Cursor c) {
		// Same cursor rules as getAsmToken, applied to the uvtoken column.
		int columnIndex = c.getColumnIndex("uvtoken");
		byte[] uvtoken = c.getBlob(columnIndex);
		return uvtoken;
	}


	//쉐어드프리퍼런스에서 IV 조회
	private byte[] getIv(String alias) {
		
		this.prefs = this.context.getSharedPreferences(alias, Context.MODE_PRIVATE);
		// encrypt stores the IV as Base64URL, so this expects encrypt to have already run with the
		// same alias.
		byte[] bIV = Base64URLHelper.decode(this.prefs.getString(alias + "_IV", null));

		Logger2.trace("AndroidKeyStore", "=====================복호화 IV값==========================");
		Logger2.trace("AndroidKeyStore", "=====Dec IV : "+ Hex.encode(bIV.clone()));
		return bIV;
	}
	
	//비밀키로 암호화 수행
	public final byte[] encrypt(SecretKey key, byte[] asmPrivKey , String alias) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			Logger2.trace("AndroidKeyStore", "=====================실제 암호화 데이터==========================");
			
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc Cipher Start==========================");
			final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding"); 
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc Cipher End==========================");
			
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc init Start==========================");
			// No IV is passed to init, so the cipher generates one. It is read after doFinal and
			// must be saved, or the data cannot be decrypted.
			c.init(Cipher.ENCRYPT_MODE, key);
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc init End==========================");
			
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc dofinal Start==========================");
			byte[] enc = c.doFinal(asmPrivKey);
			Logger2.trace("AndroidKeyStore", "=====================암호화 Enc dofinal End==========================");
			
			byte[] ivVector = c.getIV();
			
			this.prefs = this.context.getSharedPreferences(alias, Context.MODE_PRIVATE);
			this.editor = this.prefs.edit(); 
			
			this.editor.putString(alias + "_IV", Base64URLHelper.encodeToString(ivVector));
			
			// commit writes synchronously, so the IV is persisted before the ciphertext is
			// returned.
			this.editor.commit();

			Logger2.trace("AndroidKeyStore", "=====================암호화 IV값==========================");
			Logger2.trace("AndroidKeyStore", "=====Enc IV : "+ Hex.encode(ivVector.clone()));
			
			Logger2.trace("AndroidKeyStore", "=====================실제 암호화 IV값==========================");
			Logger2.trace("AndroidKeyStore", "=====real IV : "+ Hex.encode(ivVector.clone()));
			
			Logger2.trace("AndroidKeyStore", "=====real EncWrapKey : "+ Hex.encode(enc.clone()));
			return enc;
	}
	
	//비밀키로 복호화 수행
	public final byte[] decrypt(SecretKey key, byte[] encData , String alias)
			throws Exception {
			
			try {
				
			Logger2.trace("AndroidKeyStore", "=====================Dec IV값==========================");
			// The IV is read twice, once for this trace and once for the cipher; both reads come
			// from the same preference entry.
			Logger2.trace("AndroidKeyStore", "=====IV : "+ Hex.encode(getIv(alias).clone()));
			Logger2.trace("AndroidKeyStore", "=====Enc Data : "+ Hex.encode(encData.clone()));
			
			Logger2.trace("AndroidKeyStore", "=====Cipher Init Start");
			final Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
			Logger2.trace("AndroidKeyStore", "=====Cipher Init End");
			
			Logger2.trace("AndroidKeyStore", "=====Cipher IV Start");
			IvParameterSpec ivSpec = new IvParameterSpec(getIv(alias));
			Logger2.trace("AndroidKeyStore", "=====Cipher IV End");
			
			Logger2.trace("AndroidKeyStore", "=====Cipher Decrypt init Start");
			// CBC decryption needs the exact IV that encrypt saved. A different key typically
			// fails the padding check, and a different IV corrupts the first block.
			c.init(Cipher.DECRYPT_MODE, key, ivSpec);
			Logger2.trace("AndroidKeyStore", "=====Cipher Decrypt init End");
			
			Logger2.trace("AndroidKeyStore", "=====Cipher Decrypt doFinal Start");
			byte[] decryptedData = c.doFinal(encData);
			Logger2.trace("AndroidKeyStore", "=====Cipher Decrypt doFinal End");
		
			
			return decryptedData;
			}
			catch(Exception e) {
				// Every failure becomes one generic Exception, so the cause appears only in the
				// printed stack trace.
				e.printStackTrace();
				throw new Exception("전달된 Key Data를 복호화하는데 실패함");				
			}
		
	}

}
