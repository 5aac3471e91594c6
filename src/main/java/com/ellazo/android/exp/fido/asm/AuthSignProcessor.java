/*
 * Handles a sign command for the authenticator. It parses the encoded command, loads the
 * authenticator record, unwraps its wrap key through the Android key store, checks the user
 * verification token, then decrypts the key handles and keeps those whose access token matches.
 * With exactly one match it builds a signed assertion, advances that key's sign counter in the
 * database and may attach PKCS#7 signed-data extensions; with two or more it returns
 * user-name/key-handle pairs instead. Failures are encoded as a response carrying only a status
 * code. The static trContentHash carries the signed content from buildAuthResponse to
 * createSignedData, so those two must run in that order.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Context;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthConfig;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;
import com.ellazo.android.exp.fido.authenticator.db.KeyInfo;
import com.ellazo.android.exp.fido.authenticator.kfido.CryptoUtils;
import com.ellazo.android.exp.fido.uaf.auth.assertion.AuthAssertion;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.common.Tags;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;

public final class AuthSignProcessor
{
	// 서버 전송용 SignedData 의 서명 대상 (거래 내용 해시 또는 Assertion 서명 데이터)
	private static byte[]	trContentHash;

	/**
	 * Set from the command's KM certificate when it requests a private random; together with
	 * attachedKeyAlias this enables the unsigned-attribute step in createSignedData. Nothing in
	 * this class clears them, so a later call on the same instance still sees earlier values.
	 */
	private	X509Certificate attachedCertificate = null;
	private String attachedKeyAlias = null;

	/**
	 * wrapKey 로 wrapKeyHandle 의 내용을 복호화 하여
	 * 복호화 된 RawKeyHandle 의 KHAccessToken 과 CMD 의 KHAccessToken 이 일치하는 경우만
	 * KeyHandles 를 리턴 한다.
	 */
	private KeyHandles findMatchingKeyHandles(byte[] wrapKey, byte[][] keyHandles,
			byte[] khAccessToken) {
		RawKeyHandle rawKeyHandle;
		byte[][] encryptedRawKeyHandles;
		
		encryptedRawKeyHandles = keyHandles;
	
		int handleCount = encryptedRawKeyHandles.length;
		int matchCount = 0;
		ArrayList<RawKeyHandle> listRawKeyHandle = new ArrayList<RawKeyHandle>();
		ArrayList<UserNameKeyHandle> listRawUserName = new ArrayList<UserNameKeyHandle>();
		for (int i = 0 ; i < handleCount; i++) {
			// A single handle that fails to decrypt or parse ends the whole search with null,
			// which the caller reports as status 1, rather than skipping that handle.
			try {
				rawKeyHandle = RawKeyHandle.decryptAndParse(wrapKey, encryptedRawKeyHandles[i]);
			} catch (AuthException e) {
				return null;
			}
			if (Arrays.equals(rawKeyHandle.getKHAccessToken(), khAccessToken)) {
				listRawKeyHandle.add(rawKeyHandle);
				// The still-encrypted handle is kept next to its user name, so the multi-match
				// response returns the same blob the command carried.
				listRawUserName.add(new UserNameKeyHandle(rawKeyHandle.getUserName(), encryptedRawKeyHandles[i]));
				matchCount++;
			}
		}

		// Both arrays are sized by matchCount, so empty input or no match yields empty arrays
		// rather than null; index i in one pairs with index i in the other.
		RawKeyHandle[] arrRawKeyHandle = new RawKeyHandle[matchCount];
		listRawKeyHandle.toArray(arrRawKeyHandle);

		UserNameKeyHandle[] arrUserNameKeyHandle = new UserNameKeyHandle[matchCount];
		listRawUserName.toArray(arrUserNameKeyHandle);

		KeyHandles keyHandlesObj = new KeyHandles();
		keyHandlesObj.setRawKeyHandles(arrRawKeyHandle);
		keyHandlesObj.setUserNameKeyHandles(arrUserNameKeyHandle);

		return keyHandlesObj;
	}

	/**
	 * Encodes a response that carries only the status code; if encoding throws, the result is null
	 * and callers still log and return it.
	 */
	private static byte[] errorResponse(short statusCode) {
		SignCmdResponse signCmdResponse = new SignCmdResponse();
		signCmdResponse.setStatusCode(statusCode);

		byte[] ret = null;
		try {
			ret = signCmdResponse.encode();
		} catch (AuthException e) {
			;
		}
		return ret;
	}
	
	/**
	 * Builds and signs an authentication assertion for one key handle, using secondaryKey as the
	 * private key, and on success advances that key's sign counter in the database. Any failure
	 * returns a response with status 1 and no assertion.
	 */
	private static SignCmdResponse buildAuthResponse(SignCmd signCmd,
			AuthDBHelper dbHelper, AuthenticatorRecord authenticatorRecord,
			RawKeyHandle rawKeyHandle, byte[] secondaryKey) {

		KeyInfo keyInfo;
		SignCmdResponse signCmdResponse = new SignCmdResponse();
		// The key record is looked up by the authenticator's AAID plus the key id taken from the
		// decrypted handle.
		keyInfo = dbHelper.getKeyInfo(authenticatorRecord.getAAID(), rawKeyHandle.getKeyId());
		if (keyInfo == null) {
			Logger2.d("KICA_AUTH", "KeyInfo가 조회되지 않음");
			signCmdResponse.setStatusCode((short) 1);
			return signCmdResponse;
		}

		AuthAssertion authAssertion = new AuthAssertion();
		authAssertion.setAAID(authenticatorRecord.getAAID());
		authAssertion.setAuthenticatorVersion(authenticatorRecord
				.getAuthenticatorVersion());

		// Without transaction content the mode is plain user verification and the hash is cleared;
		// with content its SHA-256, always 32 bytes, becomes the transaction hash.
		if (signCmd.getTransactionContent() == null) {
			authAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);
			trContentHash = null;
		} else {
			authAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Confirm_Tranaction_Content);
			try {
				trContentHash = CryptoHelper.hashWithSHA256(signCmd.getTransactionContent());
			} catch (AuthException authException) {
				Logger2.d("KICA_AUTH", "트랜잭션 해시에 실패함");
				signCmdResponse.setStatusCode((short) 1);
				return signCmdResponse;
			}
		}
		
		authAssertion.setTrContentHash(trContentHash);
		
		authAssertion.setSignatureAlgAndEncoding(authenticatorRecord.getAuthenticationAlg());

		byte[] nonce;
		// 20 random bytes from CryptoHelper become the authenticator nonce.
		nonce = new byte[20];
		try {
			CryptoHelper.generateRandom(nonce);
		} catch (AuthException authException) {
			Logger2.d("KICA_AUTH", "Nonce 생성에 실패함");
			signCmdResponse.setStatusCode((short) 1);
			return signCmdResponse;
		}
		authAssertion.setAuthnrNonce(nonce);

		authAssertion.setFinalChallenge(signCmd.getFinalChallenge());
		authAssertion.setKeyId(rawKeyHandle.getKeyId());
		// The stored counter goes into the assertion as is; it is incremented only after a
		// signature has been made.
		authAssertion.setSignCounter(keyInfo.getSignCounter());

		byte[] signature;
		try {
			byte[] toBeSignedData = authAssertion.encode_SignedData();

			// With no transaction content, the encoded signed-data part of the assertion becomes
			// the static hash value, so createSignedData later signs that instead.
			if (trContentHash == null)
				trContentHash = toBeSignedData;

			short authenticationAlg = authenticatorRecord.getAuthenticationAlg();
			// The private key is rebuilt from the raw secondaryKey bytes for the record's
			// algorithm, and the same algorithm picks the signature scheme.
			signature = CryptoHelper.sign(
					CryptoHelper.getPrivateKeyfromBytes(secondaryKey, authenticationAlg),
							toBeSignedData, authenticationAlg);
		} catch (Exception exception) {
			Logger2.d("KICA_AUTH", "서명 생성에 실패함");
			signCmdResponse.setStatusCode((short) 1);
			return signCmdResponse;
		}
		authAssertion.setSignature(signature);

		signCmdResponse.setStatusCode((short) 0);
		signCmdResponse.setAuthAssertion(authAssertion);

		// Status is already 0 here; if the counter update fails, the response is switched back to
		// status 1 while keeping the assertion already attached.
		keyInfo.setSignCounter(keyInfo.getSignCounter() + 1);
		boolean execResult = dbHelper.updateKeyInfo(keyInfo);

		if (!execResult) {
			Logger2.d("KICA_AUTH",
					"서명 카운터 정보를 DB에 갱신하는데 실패함 : " + keyInfo.toString());
			signCmdResponse.setStatusCode((short) 1);
			return signCmdResponse;
		}

		return signCmdResponse;
	}
	

	/**
	 * Runs one sign command end to end and returns the encoded response. hasAttachedProc makes a
	 * single-match request stop early with a fixed two-byte reply. signCert decides whether the
	 * private key is opened from the handle with userPWDData as password, with bIsBioAuth picking
	 * the key field, or whether the raw U-private key is used directly. Key store errors and
	 * password failures are thrown with fixed messages instead of status responses.
	 */
	public final byte[] processSignCommand(final Context context, 
			byte[] signCmdContents, boolean hasAttachedProc, byte [] userPWDData, boolean bIsBioAuth, NPKICertificate signCert) throws Exception {
		byte[] response;
		SignCmd signCmd;
		SignCmdResponse signCmdResponse;
		
		Logger2.trace("KICA_AUTH", "Auth_Sign 요청 메시지: " + ByteHelper.byteArrayToHexString(signCmdContents));

		try {
			signCmd = SignCmd.parse(signCmdContents);
			// When the command asks for a private random and carries a KM certificate, its X.509
			// form and the command's algorithm OID are kept on the instance for createSignedData;
			// a certificate that fails to parse is only printed and leaves earlier values in
			// place.
			if (signCmd.isRequestPrivateRandom())
			{
				byte [] certValue = signCmd.getKmCert();
				String algOid = signCmd.getCryptoAlgorithm();
				if (certValue != null)
				{
				    try
				    {
					NPKICertificate klibCert = new NPKICertificate(certValue);
					attachedCertificate = klibCert.getX509Cert();
					attachedKeyAlias = algOid;
				    }
				    catch (Exception ex)
				    {
					ex.printStackTrace();
				    }
				}
			}
		} catch (AuthException authException) {
			response = errorResponse((short) 1);
			Logger2.d("KICA_AUTH", "Auth_Sign 응답 메시지(명령어 디코딩에 실패함): "
					+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		signCmdResponse = new SignCmdResponse();

		// The authenticator index from the command selects the stored record.
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

		AuthenticatorRecord authenticatorRecord = dbHelper
				.getAuthenticator(signCmd.getAuthenticatorIndex().byteValue());

		if (authenticatorRecord == null) {
			response = errorResponse((short) 1);
			Logger2.d("KICA_AUTH", "SignCmdTask 응답 메시지 "+signCmd.getAuthenticatorIndex()+" 인증장치가 존재하지 않음): "
					+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		try {
			// The stored wrap key is encrypted under a key store secret named by the AAID, so it
			// is decrypted and set back on the in-memory record before any key handle can be
			// unwrapped. An exception here is rethrown as ErrorKeyStore.
			if (!KeyStoreHelper.isKeyChainSupported()) {
				response = errorResponse((short) 1);
				Logger2.d("KICA_AUTH", "AndroidKeystore 를 지원하지 않는 단말.");
				return response;
			}
			authenticatorRecord.setWrapKey(decryptWithKeyStore(context,
					new String(authenticatorRecord.getAAID()), authenticatorRecord));
		} catch (Exception e) {
			throw new Exception("ErrorKeyStore");
		}


		AuthConfig authConfig = dbHelper.getAuthConfig();
		if (authConfig == null) {
			response = errorResponse((short) 1);
			Logger2.d(
					"KICA_AUTH",
					"Auth_Sign 응답 메시지(authConfig를 조회하지 못 함): "
							+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		// Status 2 marks a failed user verification check, unlike the status 1 used for internal
		// failures.
		byte[] userVerificationToken = signCmd.getUserVerifyToken();
		if (!UserVerificationChecker.isUserVerificationTokenValid(
				authConfig, userVerificationToken)) {
			response = errorResponse((short) 2);
			Logger2.d(
					"KICA_AUTH",
					"SignCmd 응답 메시지(UserVerificationToken 검증에 실패함): "
							+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		byte[][] encryptedKeyHandle = signCmd.getKeyHandles();

		// Only handles whose decrypted access token equals the command's KHAccessToken are kept.
		KeyHandles keyHandles = findMatchingKeyHandles(
				authenticatorRecord.getWrapKey(), encryptedKeyHandle,
				signCmd.getKHAccessToken());

		if (keyHandles == null) {
			response = errorResponse((short) 1);
			Logger2.d(
					"KICA_AUTH",
					"Auth_Sign 응답 메시지(Raw Key Handle 복원에 실패함): "
							+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		int keyHandleCount = keyHandles.getRawKeyHandles().length;
		byte[] keyAgreementResponse = null;
		RawKeyHandle rKH = null;
		final String TAG = "KICA_AUTH";

		// The number of matches decides the flow: none gives status 2, one signs, two or more
		// return the candidates.
		if (keyHandleCount == 0) {
			response = errorResponse((short) 2);
			Logger2.d(
					"KICA_AUTH",
					"Auth_Sign 응답 메시지(조건에 맞는 Raw Key Handle이 없음): "
							+ ByteHelper.byteArrayToHexString(response));
			return response;
		} else if (keyHandleCount == 1) {
			// With hasAttachedProc the method returns a fixed two-byte array instead of an encoded
			// SignCmdResponse, before any key is opened.
			if (hasAttachedProc)
			{
			    Logger2.trace(TAG, "Multiple Rawkey 가 존재하지 않음. 인증 후 진행 할 것");
			    keyAgreementResponse = new byte[2];
				keyAgreementResponse[0] = 0x10;
				keyAgreementResponse[1] = 0x04;
				return keyAgreementResponse;
			}

			NPKIPrivateKey priKey = null;
			byte[] secondaryKey = null;
			if (signCert != null)
			{
				try
				{
					rKH = keyHandles.getRawKeyHandles()[0];
					byte[] upriv = null;
					// Biometric mode opens the U-private key field and password mode the secondary
					// key field, both with userPWDData decoded as UTF-8.
					if (bIsBioAuth)
						upriv = rKH.getUPrivKey();
					else
						upriv = rKH.getSecondaryKey();
					priKey = new NPKIPrivateKey(upriv, 0, new String(userPWDData, Charset.forName("UTF-8")));
					
					// The opened key's encoded bytes are what buildAuthResponse signs with.
					secondaryKey = priKey.getPrivateKey().getEncoded();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					
					// Only a failure before priKey is assigned is thrown, with bIsBioAuth picking
					// the message; if priKey was built and a later step threw, the exception is
					// only printed and the flow goes on.
					if (priKey == null)
						if (bIsBioAuth)
						    throw new Exception("INVALID_BIO_VERIFY");
						else
						    throw new Exception("INVALID_PW_VERIFY");
				}
				
			}
			else
			{
			    // Without signCert the U-private key bytes are used as is and priKey stays null,
			    // so neither extension below is built.
			    secondaryKey = keyHandles.getRawKeyHandles()[0]	.getUPrivKey();
			}

			signCmdResponse = buildAuthResponse(signCmd, dbHelper,
					authenticatorRecord, keyHandles.getRawKeyHandles()[0], secondaryKey);

			ArrayList<ExtensionCmd> listExtensionCommand = new ArrayList<ExtensionCmd>();


			// The server extension signs trContentHash, which buildAuthResponse just set to the
			// transaction hash or the assertion's signed data; it is added only when the assertion
			// succeeded.
			if ((signCert != null) && (signCmdResponse.getStatusCode() == 0))
			{
				Logger2.trace(TAG, ">> Generate SignedData Ext for sending to server");
				byte [] messageAssertion = createSignedData(signCert, priKey, trContentHash);
				if (messageAssertion != null)
				{
				    ExtensionCmd extensionCommand = new ExtensionCmd();
				    extensionCommand.setTag((short) 15889);
				    extensionCommand.setExtensionId("ID_KFIDO_SIGNED_DATA".getBytes());
				    extensionCommand.setExtensionData(messageAssertion);

				    listExtensionCommand.add(extensionCommand);
				}
			}
			
			// A second extension signs the relying party's data; it is built even if the assertion
			// failed, and a PKCS#7 or crypto error just leaves it out.
			byte [] data2Sign = signCmd.getRpToBeSignData();
			if ((data2Sign != null) && (signCert != null))
			{
				Logger2.trace(TAG, ">> Generate SignedData Ext for sending to RPClient");
				CryptoUtils cryptoUtils = new CryptoUtils();
				byte [] rpSignedData = null;
				try
				{
					rpSignedData = cryptoUtils.signPkcs7(signCert, priKey, data2Sign);
					if (rpSignedData != null)
					{
					    ExtensionCmd extCmd = new ExtensionCmd();
					    extCmd.setTag((short) 15889);
					    extCmd.setExtensionId("ID_KFIDO_RP_SIGNED_DATA".getBytes());
					    extCmd.setExtensionData(rpSignedData);
					
					    listExtensionCommand.add(extCmd);
					}
				} catch (SGPkcs7Exception e) {
						e.printStackTrace();
				} catch (SGCryptoException e) {
						e.printStackTrace();
				}
			}
			
			// Extensions are attached only when at least one was built; otherwise the response has
			// no extension list.
			if (listExtensionCommand.size() > 0)
			{
			    ExtensionCmd[] extCmds = new ExtensionCmd[listExtensionCommand.size()];
			    for (int i = 0;i < listExtensionCommand.size();i++)
			    {
					extCmds[i] = listExtensionCommand.get(i);
			    }
			    signCmdResponse.setExtCmds(extCmds);
			}
			
		} else if (keyHandleCount >= 2) {
			// Several matches: the response lists each user name with its encrypted handle and
			// carries no assertion.
			UserNameKeyHandle[] userNameKeyHandle = keyHandles
					.getUserNameKeyHandles();

			signCmdResponse.setStatusCode((short) 0);
			signCmdResponse.setUserNameKeyHandles(userNameKeyHandle);
		}
		
		try {
			// An encoding failure replaces the whole response with a status-1 error response.
			response = signCmdResponse.encode();
		} catch (AuthException authException) {
			response = errorResponse((short) 1);
			Logger2.d(
					"KICA_AUTH",
					"Auth_Sign 응답 메시지(Auth_Sign_Response TLV 생성에 실패함): "
							+ ByteHelper.byteArrayToHexString(response));
			return response;
		}

		if (signCmdResponse.getStatusCode() == 0) {
			Logger2.trace("KICA_AUTH", "Auth_Sign 응답 메시지(성공): "
					+ ByteHelper.byteArrayToHexString(response));
		} else {
			Logger2.trace("KICA_AUTH", "Auth_Sign 응답 메시지(실패): "
					+ ByteHelper.byteArrayToHexString(response));
		}

		return response;
	}
	
	/**
	 * Wraps data2Sign in PKCS#7 signed data with the signing certificate and key; a signing
	 * failure leaves the result null and is only printed.
	 */
	private byte[] createSignedData(NPKICertificate signCert, NPKIPrivateKey priKey, byte[] data2Sign)
	{
		byte [] packedData = null;
		CryptoUtils cryptoUtils = new CryptoUtils();
		try
		{
		    Logger2.trace("KICA_AUTH", ">>Create Signed Data for sending to Server");
		    packedData = cryptoUtils.signPkcs7(signCert, priKey, data2Sign);
		}
		catch (SGPkcs7Exception e)
		{
		    e.printStackTrace();
		    packedData = null;
		}
		catch (SGCryptoException e)
		{
		    e.printStackTrace();
		    packedData = null;
		}
		
		// When a KM certificate and algorithm were attached earlier, priKey's random is encrypted
		// with encryptSeed under a fresh secret key made for that algorithm, and that secret key
		// is wrapped with RSA under the attached certificate. The two ciphertexts, each tagged by
		// a fixed OID, are DER-encoded and added to the signed data. Any failure here keeps the
		// plain signed data.
		if ((attachedKeyAlias != null) && (attachedCertificate != null))
		{
		    try
		    {
			    Logger2.trace("KICA_AUTH", ">>Add a unsignedData in SignedData");
				byte [] privateKey = priKey.getRandom();
				SecretKey instantKey = CryptoUtils.generateSecretKey(attachedKeyAlias);
				byte [] encryptedPrivateKey = CryptoUtils.encryptSeed(instantKey, privateKey);
				byte [] encryptedAESKey = CryptoUtils.wrapKeyWithRsa(attachedCertificate, instantKey);
				
				ArrayList<AsmHelper> attrs = new ArrayList<AsmHelper>();
			
				attrs.add(new AsmHelper("1.2.410.2004.5.2.10.1", encryptedPrivateKey));
				attrs.add(new AsmHelper("1.2.410.2004.5.2.10.2", encryptedAESKey));
				
				byte [] issuerAndSerial = CryptoUtils.buildDerSequence(attrs);
				packedData = cryptoUtils.buildSignedEnvelope(packedData, issuerAndSerial);
		    }
		    catch (Exception e)
		    {
			    e.printStackTrace();
			    Logger2.d("KICA_AUTH", "UnsigendAttribute 생성 실패");
		    }
		}
		
		return packedData;
	}

	/**
	 * 인증장치의 wrapKey 와 명령어의 서명용 인증서를 Bundle 로 반환한다.
	 * 명령어 디코딩에 실패하면 null 을 반환한다.
	 */
	public final Bundle buildRegistrationBundle(final Context context, byte[] requestMessage) throws AuthException
	{
		byte[] response;
		SignCmd signCmd;
		byte[] wrapKey;

		final String TAG = "KICA_AUTH";
		Logger2.trace(TAG, "Auth_Sign 요청 메시지: " + ByteHelper.byteArrayToHexString(requestMessage));

		Bundle signOutBundle = new Bundle();


		try {
			signCmd = SignCmd.parse(requestMessage);
		} catch (AuthException authException) {
			// An error response is encoded only for the log; the method itself returns null.
			response = errorResponse((short) 1);
			Logger2.d(TAG, "Auth_Sign 응답 메시지(명령어 디코딩에 실패함): "
					+ ByteHelper.byteArrayToHexString(response));
			return null;
		}

		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

		AuthenticatorRecord authenticatorRecord = dbHelper
				.getAuthenticator(signCmd.getAuthenticatorIndex().byteValue());

		if (authenticatorRecord == null) {
			Logger2.d(TAG, "인증장치가 존재하지 않음: " + signCmd.getAuthenticatorIndex());
			return null;
		}

		wrapKey = null;

		// With key store support the wrap key is decrypted only from API 23 on; below that it
		// stays null and no wrap key goes into the bundle. A decryption failure unregisters the
		// authenticator before being rethrown as AuthException.
		if (KeyStoreHelper.isKeyChainSupported()) {

			String akid = new String(authenticatorRecord.getAAID());
			if (KeyStoreHelper.isApi23OrLater()) {
				try {
					wrapKey = decryptWithKeyStore(context,akid,authenticatorRecord);
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.trace(TAG, "========Catch 1) 삭제");
					AsmHelper.unregisterAuthenticator(context);
					throw new AuthException(e.getMessage());
				}
			}
		} else {
			// Without key store support the record's wrap key is used as stored.
			wrapKey = authenticatorRecord.getWrapKey();
		}

		if (wrapKey != null) {
			signOutBundle.putByteArray("signKey_baWrapKey", wrapKey);
		}

		// Each bundle entry is added only when present, so a caller must allow for either key
		// being absent.
		byte[] signCert = signCmd.getSignCert();

		if(signCert != null) {
			signOutBundle.putByteArray("regKey_KCertCMD", signCert);
		}

		return signOutBundle;
	}

	// Android Key Store 의 비밀키로 저장된 wrapKey 를 복호화한다.
	private static byte[] decryptWithKeyStore(Context context, String akid, AuthenticatorRecord authenticatorRecord) throws Exception {
		KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
		Logger2.trace("KICA_AUTH", "=====================[PRE_REG_UPPER]복호화 시작==========================");
		// The secret key is looked up by the AAID string, and the same string is passed on to
		// decrypt.
		SecretKey secretKey = KeyStoreHelper.getSecretKey(akid);

		byte[] wrapKey = keyStoreHelper.decrypt(secretKey, authenticatorRecord.getWrapKey(), akid);
		Logger2.trace("KICA_AUTH", "=====================[PRE_REG_UPPER]복호화 끝==========================");
		Logger2.trace("KICA_AUTH", "[PreProcess] 6.0 Android Key Store를 이용하여 복호");
		return wrapKey;
	}
}
