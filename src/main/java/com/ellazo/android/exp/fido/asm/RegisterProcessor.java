/*
 * Builds the authenticator's reply to a UAF register command. register parses the command and
 * looks up the authenticator record by index. It then unwraps the record's wrap key through the
 * Android keystore, loads the attestation private key, and checks the user verification token and
 * the attestation type. The key pair is either newly generated or taken from stored K-FIDO key
 * material; createRegAssertion signs the registration data, and the raw key handle is encrypted
 * under the unwrapped wrap key. Existing users also get K-FIDO extensions, and the counter and key
 * info are written only after the response is TLV-encoded; buildRegKeyBundle repeats the parse and
 * unwrap steps to hand values to a caller in a Bundle.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Context;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthConfig;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;
import com.ellazo.android.exp.fido.authenticator.db.KeyInfo;
import com.ellazo.android.exp.fido.authenticator.kernel.KernelUtil;
import com.ellazo.android.exp.fido.authenticator.kfido.BioKeyRegistrar;
import com.ellazo.android.exp.fido.authenticator.kfido.CryptoUtils;
import com.ellazo.android.exp.fido.authenticator.kfido.KeyMaterial;
import com.ellazo.android.exp.fido.uaf.auth.assertion.RegAssertion;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.common.Tags;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import javax.crypto.SecretKey;

/**
 * Holds no fields; the instance methods only call the static helpers below, so one instance can
 * serve any number of commands.
 */
public class RegisterProcessor {
	
	/**
	 * Fills a RegAssertion from the record and command, picks a fresh key id, and encodes the
	 * public key. It then signs the encoded KRD with either the attestation key or the new user
	 * private key. Each failing step is rethrown as an AuthException whose message names that
	 * step, and register maps it to status 1.
	 */
	private static RegAssertion createRegAssertion(AuthDBHelper authDbHelper, RegisterCmd regCmd, AuthenticatorRecord authRecord, KeyPair keyPair) throws AuthException
	{
		Logger2.info("KICA_ASM", "Generate regAssertion [Start]");
		
		RegAssertion regAssertion = new RegAssertion();
		regAssertion.setAAID(authRecord.getAAID());								// 1) 인증장치 고유 AAID
		regAssertion.setAuthenticatorVersion((short) 1);						// 2) 인증장치 버전
		regAssertion.setAuthenticationMode(Tags.Value_User_Explicitly_Verified);// 3) AuthenticatorMode
		regAssertion.setPublicKeyAlgAndEncoding(authRecord.getPublicKeyAlgandEncoding());// 4) 공개키 알고리즘
		regAssertion.setSignatureAlgAndEncoding(authRecord.getAuthenticationAlg());// 5) 서명 알고리즘
		regAssertion.setFinalChallenge(regCmd.getFinalChallenge());				// 6) finalChallenge
		
		// 7) KeyId 생성 (이미 존재하는 KeyId면 다시 생성)
		byte[] keyId = new byte[32];
		try {
			CryptoHelper.generateRandom(keyId);
		} catch (AuthException e) {
			String errmsg = "Failed to generate KeyId: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			throw new AuthException(errmsg);
		}
		// The key id is 32 random bytes, redrawn in place until no key under the same AAID already
		// uses it, so ids stay unique per authenticator.
		while (authDbHelper.isKeyIdAlreadlyExist(authRecord.getAAID(), keyId)) {
			try {
				CryptoHelper.generateRandom(keyId);
			} catch (AuthException e) {
				Logger2.error("KICA_AUTH", "Failed to generate KeyId (KeyIdAlreadlyExist): " + e.getMessage());
				throw new AuthException("Failed to generate KeyId: " + e.getMessage());
			}
		}
		regAssertion.setKeyId(keyId);
		//------------------------------------------------------------
		
		regAssertion.setRegCounter(authRecord.getRegCounter());
		// The assertion carries the record's current counter, and register bumps the stored value
		// only afterwards: a counter of 4 goes out as 4 and is stored as 5. The sign counter
		// starts at 0, matching the KeyInfo row register inserts.
		regAssertion.setSignCounter(0);
		
		// 8) 공개키는 authRecord의 publicKeyALgandEncoding에 정의된 규격으로 만들어야 함
		byte[] publicKeys = null;
		try {
			// The public key bytes follow the record's public key encoding and its authentication
			// algorithm, so the server can parse them by those declared values.
			publicKeys = CryptoHelper.getPublicKeyBytesfromPublicKey(keyPair.getPublic(),
					authRecord.getPublicKeyAlgandEncoding(), authRecord.getAuthenticationAlg());
		} catch (AuthException e) {
			String errmsg = "Failed to generate public key: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			throw new AuthException(errmsg);
		}
		regAssertion.setPublicKey(publicKeys);
		
		try {
			// The bytes to sign are encoded before the attestation flag and signature are set, so
			// the signature covers only what was set above this point.
			byte[] toBeSigned = regAssertion.encode_KRD();
			short signAlg = authRecord.getAuthenticationAlg();
			
			// Type 15879 is the one register accepts only when isAttestationFull holds; it signs
			// with the attestation key and attaches that AAID's attestation certificates. Every
			// other type is signed with the user's own new private key and gets no certificates.
			if (regCmd.getAttestationType() == 15879) {
				Logger2.debug("KICA_ASM", "Generate Tag_Attestation_Basic_Full");
				regAssertion.setAttestationBasicFull(true);
				
				// Reads the attestation key bytes that register placed on the record just before
				// calling here; calling this without that step has no key to read.
				PrivateKey attestPrivKey = CryptoHelper.getPrivateKeyfromBytes(authRecord.getAttestPrivKey(), signAlg);
				byte[] sig = CryptoHelper.sign(attestPrivKey, toBeSigned, signAlg);
				regAssertion.setSignature(sig);
				
				byte[][] attCerts = authDbHelper.getAttestationCerts(authRecord.getAAID());
				regAssertion.setCertificates(attCerts);
			} else {	// 사용자 개인키로 서명
				regAssertion.setAttestationBasicFull(false);
				
				byte[] sig = CryptoHelper.sign(keyPair.getPrivate(), toBeSigned, signAlg);
				regAssertion.setSignature(sig);
			}
		} catch (AuthException e) {
			String errmsg = "Failed to generate signatrue value: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			throw new AuthException(errmsg);
		}
		
		Logger2.info("KICA_AUTH", "Generate regAssertion [End]");
		
		return regAssertion;
	}
	
	/**
	 * Removes an earlier registration under this AAID whose signing certificate has the same
	 * subject DN as cert, so registering the same user again replaces the old entry. Key info in
	 * the authenticator DB is deleted first, then the ASM registration info. Every error is logged
	 * and swallowed, and the caller keeps registering either way.
	 */
	private static void checkOverWriteCert(Context context, String strAAID, NPKICertificate cert) {
		
		try {
			int nCompareCnt = 0;
			
			AuthDBHelper authDbHelper = AuthDBHelper.getInstance(context);
			ASMDBHelper asmDbHelper = ASMDBHelper.getInstance(context);
			
			//1) AAID 로 등록된 서명인증서 list 를 가져와서 SubjectDN 비교
			String[] arryPAuthDN = asmDbHelper.getSignCertList(strAAID);
			// Each list entry is Base64URL text decoded into a certificate; nCompareCnt stops at
			// the index of the first case-insensitive subject DN match.
			for (int j = 0; j < arryPAuthDN.length; j++) {
				
				byte[] signCert1 = Base64URLHelper.decode(arryPAuthDN[j]);
				
				NPKICertificate compCert = new NPKICertificate(signCert1);
				String SubjectDNcomp = compCert.getSubjectDN();
				if (SubjectDNcomp.equalsIgnoreCase(cert.getSubjectDN())) {
					//같은 SubjectDN 의 인증서가 이미 등록된 경우
					break;//for()문을 빠져나온다
				}
				nCompareCnt++;
			}
			
			//2) 서명키값 있는 것 중에 같은 SubjectDN 있는 것을 삭제
			if (asmDbHelper.getKFIDODelCert(strAAID, arryPAuthDN[nCompareCnt]) > 0) {
				
				Logger2.debug("KICA_AUTH", ">>> OverWrite 실행");
				
				String tmpAAID = asmDbHelper.getdeleteAAID();
				String tmpKeyID = asmDbHelper.getdeleteKeyID();
				
				// The stored key id is Base64URL and is decoded to raw bytes for the authenticator
				// DB, while the AAID is passed as its string bytes.
				boolean bDelKeyInfo = authDbHelper.deleteKeyInfo(tmpAAID.getBytes(), Base64URLHelper.decode(tmpKeyID));
				
				if(!bDelKeyInfo)
				{
					String errmsg = "AuthDBHelper K-FIDO의 KeyInfo 삭제에 실패함";
					Logger2.error("KICA_AUTH", errmsg);
					return;
				}
				
				// Runs only after the key info delete succeeded; a failure at either step stops
				// the remaining deletion and just logs.
				boolean bDelInfo = asmDbHelper
						.kFIDODelASMRegisterInfo(tmpAAID, tmpKeyID);
				
				if(!bDelInfo)
				{
					String errmsg = "AsmDBHelper K-FIDO의 KeyInfo 삭제에 실패함";
					Logger2.error("KICA_AUTH", errmsg);
					return;
				}
			}
			return;

		} catch (Exception e) {
			String errmsg = "checkOverWriteCert error: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			return;
		}
	}
	
	/**
	 * Decrypts the record's stored wrap key with the keystore secret key looked up by the AAID
	 * string. Exceptions go to the caller: buildRegKeyBundle unregisters the authenticator on
	 * failure, and register turns the failure into ErrorKeyStore.
	 */
	private static byte[] unwrapWithKeyStore(Context context, String aaid, AuthenticatorRecord authRecord) throws Exception
	{
		// Androidkeystore 를 이용하여 wrapKey 복호화
		KeyStoreHelper keyStoreHelper = new KeyStoreHelper(context);
		Logger2.debug("KICA_AUTH",
				"=====================[PRE_REG_UPPER]복호화 시작==========================");
		SecretKey secretKey = KeyStoreHelper.getSecretKey(aaid);
		byte[] unWrappedKey = keyStoreHelper.decrypt(secretKey, authRecord.getWrapKey(), aaid);
		Logger2.debug("KICA_AUTH",
				"=====================[PRE_REG_UPPER]복호화 끝==========================");
		Logger2.debug("KICA_AUTH", "[PreProcess] 6.0 Android Key Store를 이용하여 복호");
		
		return unWrappedKey;
	}
	
	/**
	 * Returns the data of the first extension whose id reads ID_KFIDO_CERTIFICATE, ignoring case.
	 * It returns null when the command has no extensions or none match.
	 */
	private static byte[] getKfidoCertificate(RegisterCmd regCmd)
	{
		ExtensionCmd[] extCmds = regCmd.getExtCmds();
		if(extCmds != null)
		{
			for(int i=0;i<extCmds.length;i++)
			{
				String extId = new String(extCmds[i].getExtensionId());
				if (extId.equalsIgnoreCase("ID_KFIDO_CERTIFICATE")) {
					return extCmds[i].getExtensionData();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Makes a PKCS#7 signed-data over signTarget with the K-FIDO signing certificate and private
	 * key. Signing errors are logged and give null, and register places that null into the
	 * extension as is.
	 */
	private static byte[] getSignedData(KeyMaterial keyStore, byte[] signTarget)
	{
		CryptoUtils utilCrypto = new CryptoUtils();
		try {
			return utilCrypto.signPkcs7(keyStore.getSignCert(), keyStore.getPrivateKey(),signTarget);
		} catch (SGPkcs7Exception e) {
			e.printStackTrace();
			Logger2.error("KICA_AUTH", "getSignedData error: " + e.getMessage());
		} catch (SGCryptoException e) {
			e.printStackTrace();
			Logger2.error("KICA_AUTH", "getSignedData error: " + e.getMessage());
		}

		return null;
	}
	
	/**
	 * Encodes a response that carries only a status code; if the TLV encoding fails the result is
	 * null, so callers can end up returning null instead of bytes.
	 */
	private static byte[] buildErrorResponse(short status)
	{
		RegisterCmdResponse resp = new RegisterCmdResponse();
		resp.setStatusCode(status);

		byte[] ret = null;
		try {
			ret = resp.toTlv();			
		} catch (AuthException e) {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Parses the command and puts two values in a Bundle: the unwrapped wrap key under
	 * regKey_WrapKey and any K-FIDO certificate extension under regKey_KCertCMD. A key missing
	 * from the bundle means that value was not available. It returns null on a parse error or an
	 * unknown authenticator index, and throws after unregistering when the keystore unwrap fails.
	 */
	public final Bundle buildRegKeyBundle(Context context, byte[] registerCMD) throws AuthException
	{
		Bundle bundle = new Bundle();
		
		RegisterCmd regCmd = null;
		try {
			regCmd = RegisterCmd.parse(registerCMD);
		} catch (AuthException e) {
			buildErrorResponse((short) 1);
			
			String errmsg = "RegisterCmd.decode error: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			return null;
		}
		
		AuthDBHelper authDbHelper = AuthDBHelper.getInstance(context);
		AuthenticatorRecord regAuthRec = authDbHelper.getAuthenticator(regCmd.getAuthenticatorIndex());
		if (regAuthRec == null) {
			Logger2.error("KICA_AUTH", "Authenticator not found: " + regCmd.getAuthenticatorIndex());
			return null;
		}
		
		byte[] unWrappedKey = null;
		// On devices without keystore support, the stored wrap key is used unchanged. On
		// keystore-capable devices below API 23 neither branch runs, so the bundle gets no wrap
		// key.
		if(KeyStoreHelper.isKeyChainSupported())
		{
			String aaid = new String(regAuthRec.getAAID());
			if(KeyStoreHelper.isApi23OrLater())
			{
				try
				{	
					unWrappedKey = unwrapWithKeyStore(context, aaid, regAuthRec);
				} catch (Exception e) {
					e.printStackTrace();
					Logger2.debug("KICA_AUTH","========Catch 1) 삭제");
					// A failed unwrap calls AsmHelper.unregisterAuthenticator before rethrowing,
					// and the caller sees an AuthException carrying only the cause's message.
					AsmHelper.unregisterAuthenticator(context);
					throw new AuthException(e.getMessage());
				} 
			}
		}else
		{
			//KeyStore 미지원 단말: 저장된 wrapKey 를 그대로 사용
			unWrappedKey = regAuthRec.getWrapKey();
			Logger2.debug("KICA_AUTH", "General Decryption");
		}
		
		if(unWrappedKey != null)
		{
			bundle.putByteArray("regKey_WrapKey", unWrappedKey);
		}
		
		// 등록 요청에 첨부된 K-FIDO 인증서 확장 데이터
		byte[] certRequestBuffer = getKfidoCertificate(regCmd);
		if(certRequestBuffer != null)
		{
			bundle.putByteArray("regKey_KCertCMD", certRequestBuffer);
		}
		
		return bundle;
	}
	
	/**
	 * Handles one register command end to end and returns the TLV-encoded response. Validation
	 * failures return an error response rather than throwing: status 2 for the user verification
	 * token, 7 for an unsupported attestation type, and 1 otherwise. Only a keystore failure
	 * throws. bioKeyReg supplies existing K-FIDO key material and stores the encrypted private
	 * key; nonce and bioTpm are only passed on to it, and bioTpm also decides whether a secondary
	 * key goes into the key handle.
	 */
	public final byte[] register(Context context, byte[] registerCMD,
			BioKeyRegistrar bioKeyReg, byte[] nonce, byte[] bioTpm) throws Exception
	{
		Logger2.info("KICA_AUTH", "Registration [Start]");
		
		RegisterCmd regCmd = null;
		try {
			regCmd = RegisterCmd.parse(registerCMD);
			Logger2.debug("KICA_AUTH", "Generate RegisterCMD: " + regCmd.toString());
		} catch (AuthException e) {
			String errmsg = "Generate RegisterCMD error: " + e.getMessage();
			Logger2.error("KICA_AUTH", errmsg);
			
			return buildErrorResponse((short) 1);
		}
		
		RegisterCmdResponse resp = new RegisterCmdResponse();
		
		// 1) db에서 authenticator 조회
		AuthDBHelper authDbHelper = AuthDBHelper.getInstance(context);
		AuthenticatorRecord regAuthRec = authDbHelper.getAuthenticator(regCmd.getAuthenticatorIndex());
		
		if (regAuthRec == null) {
			byte[] errorResp = buildErrorResponse((short) 1);

			String errmsg = "Auth_Register 응답 메시지("
					+ regCmd.getAuthenticatorIndex() + " 인증장치가 존재하지 않음)" + ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		String aaid = null;
		try
		{
			// Unlike buildRegKeyBundle, registration refuses devices without keystore support. It
			// also sets the unwrapped key on the record object, which the key handle encryption
			// below reads.
			if(!KeyStoreHelper.isKeyChainSupported())
			{
				byte[] errorResp = buildErrorResponse((short) 1);
				String errmsg = "AndroidKeystore 를 지원하지 않는 단말.";
				Logger2.error("KICA_AUTH", errmsg);
				return errorResp;
			}
			
			aaid = new String(regAuthRec.getAAID());
			
			//wrapKey 복호화(key 생성시와 동일한 장치로 인식)
			regAuthRec.setWrapKey(unwrapWithKeyStore(context, aaid, regAuthRec));
			
		} catch (Exception e) {
			// Any failure in this block, including the unwrap itself, reaches the caller only as
			// ErrorKeyStore, without the cause.
			throw new Exception("ErrorKeyStore");
		}
			
		
		try {
			byte[][] attCerts = authDbHelper.getAttestationCerts(regAuthRec.getAAID());
			KernelUtil kernel = new KernelUtil(context);
			
			// The first attestation certificate and the AAID are used to fetch the attestation
			// private key, which is stored on the record for createRegAssertion. An empty
			// certificate list or any other failure gives status 1.
			byte[] wrappedAttestPrivKey = kernel.getAttestationPrivateKey(attCerts[0],regAuthRec.getAAID());
			regAuthRec.setAttestPrivKey(wrappedAttestPrivKey);//unWrapAttestPrivKey
			Logger2.debug("KICA_AUTH","Decryption by KeyStore");
		} catch (Exception e) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(Attestation Private Key를 복호화하는데 실패함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		// 2) authConfig 구해서, user verification 하라고 한 걸 했는지 확인
		AuthConfig authConfig = authDbHelper.getAuthConfig();

		if (authConfig == null) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(authConfig를 조회하지 못 함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		
		byte[] uvToken = regCmd.getUserVerifyToken();
		// A missing token and a token that fails the check under the stored config both give
		// status 2.
		if (null == uvToken || !UserVerificationChecker.isUserVerificationTokenValid(authConfig, uvToken)) {
			byte[] errorResp = buildErrorResponse((short) 2);
			String errmsg = "Auth_Register 응답 메시지(UserVerificationToken 검증에 실패함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		// 3) 등록 요청이 보낸 attestationType이 해당 인증장치에서 지원되는지 확인
		short attType = regCmd.getAttestationType();
		
		// Only types 15879 and 15880 can pass, each gated by the record's matching flag. Any other
		// type leaves checkTmp false and gives status 7.
		boolean checkTmp = false;
		if (attType == 15879) {
			checkTmp = regAuthRec.isAttestationFull();
		}
		else if (attType == 15880) {
			checkTmp = regAuthRec.isAttestationSurrogate();
		}
		
		if (checkTmp != true) {
			byte[] errorResp = buildErrorResponse((short) 7);
			String errmsg = "Auth_Register 응답 메시지(AttestationType이 지원되지 않음): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		// 4.1) 저장된 K-FIDO 키 자료가 있는지로 기존 사용자 여부를 판단한다.
		KeyPair keyPair = null;
		KeyMaterial keyStore = null;
		byte[] signBeforeEncPriKey = null;
		boolean isExistedUser = false;
		try {
			// A null store marks a new user, for whom a key pair is generated for the
			// authenticator's algorithm. Otherwise the stored K-FIDO pair is reused after any
			// earlier registration with the same signing subject DN is removed. The value of
			// getRandom on its private key is kept for storeEncryptedKeys.
			keyStore = bioKeyReg.getStore();
			if(keyStore == null)
			{
				//기존 사용자가 아니다.. 즉 K-FIDO 인증서가 첨부되지 않는 경우
				keyPair = CryptoHelper.generateKeyPair(regAuthRec.getAuthenticationAlg());
			}else
			{
				//같은 SubjectDN 으로 이미 등록된 정보를 DB에서 삭제(중복 등록시에만 해당)
				NPKICertificate signCert1 = keyStore.getSignCert();
				checkOverWriteCert(context, new String(regAuthRec.getAAID()), signCert1);
				
				//기존 사용자다. 즉 K-FIDO 인증서가 첨부되어 따라온 경우 이키 쌍을 사용
				keyPair = keyStore.getKeyPair();
				signBeforeEncPriKey = keyStore.getPrivateKey().getRandom();
				isExistedUser = true;
			}
		} catch (Exception e) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(키 쌍 생성에 실패함): " + ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}

		// 4) regAssertion 준비 - 공개키
		RegAssertion regAssertion = null;
		try {
			regAssertion = createRegAssertion(authDbHelper, regCmd, regAuthRec, keyPair);
		} catch (AuthException e) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(등록 assertion 생성에 실패함): " + ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		// Stores the existing user's private key encrypted through bioKeyReg. This runs after the
		// assertion was built, so an assertion failure leaves that store untouched.
		if(isExistedUser == true)
		{
			//개인키를 암호화하여 저장
			try
			{
				bioKeyReg.storeEncryptedKeys(nonce, bioTpm, keyPair.getPrivate(), signBeforeEncPriKey);
			} catch (Exception e) {
			e.printStackTrace();
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "인증서 암호화 하는 도중에 오류 발생: " + ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
			}
		}
		
		//신규 사용자: K-FIDO 인증서 생성
		if((isExistedUser == false) && (keyStore == null))
		{
			Logger2.debug("KICA_AUTH", "RegKFIDOCert 생성!!");
			bioKeyReg.getStore();
		}
		
		// 5) rawkkeyHandle 생성 (사용자 private key/개인키값)
		Logger2.info("KICA_AUTH", "Generate RawKeyHandle");
		
		// The raw key handle combines the KH access token, the private key bytes, the username and
		// the key id. Existing users supply the K-FIDO primary bytes, plus the secondary bytes
		// when bioTpm is given; new users supply the encoded form of the generated private key.
		RawKeyHandle rawKey = new RawKeyHandle();
		rawKey.setKHAccessToken(regCmd.getKHAccessToken());
		
		if(isExistedUser == true)
		{
			rawKey.setUPrivKey(keyStore.getPrimaryBytes());
			
			if (bioTpm != null) {
				rawKey.setSecondaryKey(keyStore.getSecondaryBytes());
			}
			
		}else
		{
			rawKey.setUPrivKey(keyPair.getPrivate().getEncoded());
		}
		rawKey.setUserName(regCmd.getUserName());
		rawKey.setKeyId(regAssertion.getKeyId());
		
		byte[] keyHandle = null;
		try {
			// 6) keyHandle 준비(wrapKey로 암호화된 rawkeyhandle)
			Logger2.info("KICA_AUTH", "Generate KeyHandle(Encrypted RawKeyHandle)");
			// Encrypted with the wrap key unwrapped earlier, so only the encrypted key handle
			// leaves the authenticator in the response.
			keyHandle = rawKey.encrypt(regAuthRec.getWrapKey());
		} catch (AuthException e) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(KeyHandle 생성에 실패함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		// 7) 모든 준비 끝
		resp.setStatusCode((short) 0);
		resp.setRegAssertion(regAssertion);// ----------------KRD
		resp.setKeyHandle(keyHandle);// ----------------------key handle
		
		// KFido 확장내용 삽입
		ArrayList<ExtensionCmd> tmpExtCmdVec = new ArrayList<ExtensionCmd>();
		byte[] tmpBuf = null;
        ExtensionCmd extSignCert = null; 
        ExtensionCmd extKmCert = null;
        ExtensionCmd extSignedData = null;
        ExtensionCmd extRpSignedData = null;
        ExtensionCmd[] extCmds = null;
        // 확장 배열 크기: SIGNED_DATA, (RP 서명 요청 시) RP_SIGNED_DATA, SIGNCERT, (있으면) KMCERT
        int extCount;
        
		// Only existing users get K-FIDO extensions, all under tag 15889 and told apart by id.
		// They are signed data over the KRD, RP signed data when requested, the signing
		// certificate, and the Km certificate when one is present.
		if(isExistedUser == true)
		{
			Logger2.info("KICA_AUTH", "KFIDO: Extension set");
			try {
				// Re-encodes the KRD from the finished assertion and signs it. An encoding or
				// signing failure leaves null as the extension data.
				tmpBuf = regAssertion.encode_KRD();
				tmpBuf = getSignedData(keyStore, tmpBuf);
			} catch (AuthException e1) {
				tmpBuf = null;

				e1.printStackTrace();
			}

			// 등록 assertion(KRD)에 대한 전자서명 확장
			extSignedData= new ExtensionCmd();
			extSignedData.setTag((short) 15889);
			extSignedData.setExtensionId("ID_KFIDO_SIGNED_DATA".getBytes());			extSignedData.setExtensionData(tmpBuf);			
			tmpExtCmdVec.add(extSignedData);

			
			boolean bSignData = false;
			// RP signed data is produced only when the command carries sign data, which is signed
			// with the same certificate and key as the KRD.
			byte[] certRequestSignData = regCmd.getSignData();
			if(certRequestSignData != null)
			{
				bSignData = true;//확장 id 점검 -  RP 서버용

			}
			
			// RP 서버용 서명 데이터 요청 여부 확인
			if(bSignData == true && keyStore != null)
			{
				// extCount counts array slots: 3 here (signed data, RP signed data, signing
				// certificate) or 2 below, plus one for a Km certificate. For example, sign data
				// plus a Km certificate gives 4.
				extCount = 3;
				Logger2.debug("KICA_AUTH", ">> Generate SignedData Ext for sending to RPClient");
				CryptoUtils utilCrypto2 = new CryptoUtils();
				try {
					tmpBuf = utilCrypto2.signPkcs7(keyStore.getSignCert(), keyStore.getPrivateKey(), certRequestSignData);

					if(tmpBuf != null)
					{	
						extRpSignedData= new ExtensionCmd();
						extRpSignedData.setTag((short) 15889);
						extRpSignedData.setExtensionId("ID_KFIDO_RP_SIGNED_DATA".getBytes());						extRpSignedData.setExtensionData(tmpBuf);						
						tmpExtCmdVec.add(extRpSignedData);
					}

				} 
				catch (SGPkcs7Exception e) {
					e.printStackTrace();
				} 
				catch (SGCryptoException e) {
					e.printStackTrace();
				}
			}//if(bSignData == true...
			else
			{
				extCount = 2;
			}
			
			// 서명용·암호화용 인증서 추가
			tmpBuf = keyStore.getSignCert().getEncoded();
			extSignCert = new ExtensionCmd();
			extSignCert.setTag((short) 15889);
			extSignCert.setExtensionId("ID_KFIDO_SIGNCERT".getBytes());			extSignCert.setExtensionData(tmpBuf);
			tmpExtCmdVec.add(extSignCert);
			
			NPKICertificate kmCert = keyStore.getKmCert();
			if(kmCert != null)
			{
				tmpBuf = kmCert.getEncoded();
				extKmCert = new ExtensionCmd();
				extKmCert.setTag((short) 15889);
				extKmCert.setExtensionId("ID_KFIDO_KMCERT".getBytes());				extKmCert.setExtensionData(tmpBuf);					
				tmpExtCmdVec.add(extKmCert);
				extCount++;
			}
			
			// The array is sized from extCount and filled from the list in insertion order, so the
			// response lists the extensions in the order they were added above.
			extCmds = new ExtensionCmd[extCount];
			tmpExtCmdVec.toArray(extCmds);			
			resp.setExtCmds(extCmds);
		}
		
		byte[] ret = null;

		try {
			// The response is encoded before any database change, so an encoding failure returns
			// status 1 with nothing stored.
			ret = resp.toTlv();
		} catch (AuthException e) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(응답 TLV 생성에 실패함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}

		// 데이터베이스를 갱신하기 전에, 응답을 만들 때 사용했던 내용들을 따로 봐둔다...
		byte[] khAccessToken = regCmd.getKHAccessToken();
		byte[] keyId = regAssertion.getKeyId();

		boolean dbUpdateResult = false;
		// The counter is stored as counter plus one first, and key info is inserted only if that
		// succeeded. A failure at either step replaces the encoded success response with status 1.
		if (authDbHelper.updateRegCounter(regAuthRec.getAAID(), regAuthRec.getRegCounter() + 1) != true) {
			String errmsg = "Failed to count(regcount 1): " + regAuthRec.getRegCounter();
			Logger2.error("KICA_AUTH", errmsg);
		} else {
			// The new key row starts with sign counter 0, the same value the assertion carried.
			KeyInfo key = new KeyInfo();
			key.setAAID(regAuthRec.getAAID());
			key.setKHAccessToken(khAccessToken);
			key.setKeyId(keyId);
			key.setSignCounter(0);
			if (authDbHelper.insertKeyInfo(key)) {
				dbUpdateResult = true;
			} else {
				String errmsg = "Failed to insert keyinfo: " + key.toString();
				Logger2.error("KICA_AUTH", errmsg);
			}
		}

		if (dbUpdateResult != true) {
			byte[] errorResp = buildErrorResponse((short) 1);
			String errmsg = "Auth_Register 응답 메시지(DB 정보 갱신에 실패함): "
					+ ByteHelper.byteArrayToHexString(errorResp);
			Logger2.error("KICA_AUTH", errmsg);
			return errorResp;
		}
		
		Logger2.info("KICA_AUTH", "Auth Register response [end]");
		
		return ret;
	}
}
