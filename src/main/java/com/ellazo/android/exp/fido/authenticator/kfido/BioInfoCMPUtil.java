/*
 * Obtains a signing certificate (and optionally a key-management certificate) over CMP and keeps
 * it on the device. The do* methods run initialization, recovery, update or revocation over the
 * shared connection, fetching the issuer certificate first on that same open connection. Issued
 * keys are stored in an ENCP12.pfx PKCS#12 file whose path is registered through CmpCertDbHelper.
 * The PKCS#12 password is a key derived by KernelUtil from the caller's password and the app's
 * first signing certificate, optionally mixed with a device ID, and its Base64URL string is used
 * wherever a password string is needed. Later calls reload the file with the same derivation to
 * sign attached PKCS#7, restore keys into a UserInfo, or relink the file in the database, so
 * saving and loading must use the same variant (with or without deviceId).
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.authenticator.kernel.KernelUtil;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp.cmd.General;
import com.sg.welleza.api.cmp.cmd.Initialization;
import com.sg.welleza.api.cmp.cmd.KeyRecovery;
import com.sg.welleza.api.cmp.cmd.KeyUpdate;
import com.sg.welleza.api.cmp.cmd.Revocation;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;
import com.sg.welleza.api.pkcs7.SGSignedData;
import com.sg.welleza.api.pkcs7.SGSignedDataGenerator;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

/**
 * An instance carries state across calls: the connection used by the CMP methods, and the random
 * value captured by the most recent successful signPkcs7 call.
 */
public class BioInfoCMPUtil {

	/** CMP 커넥션 정보 */
	private CMPConnection cmpConnection = null;

	/**
	 * Every key derivation, database lookup and device-ID read goes through this; neither
	 * constructor checks it for null.
	 */
	Context context = null;

	/** 기본 파일 경로, 외부 저장소 아래의 WRDATA 폴더 */
	private final String dataDirectory = android.os.Environment.getExternalStorageDirectory().getPath()+"/WRDATA/";

	/**
	 * Null until signPkcs7 succeeds once, then overwritten on each later success, so it always
	 * belongs to the last key used for signing.
	 */
	private byte[] userRandom = null;

	/**
	 * Leaves cmpConnection null, so only the file, database and signing methods are usable; any
	 * do* call or getIssuerCert would throw NullPointerException.
	 */
	public BioInfoCMPUtil(Context context){
		this.context = context;
	}

	/**
	 * Needed for the CMP commands: each do* method connects and closes this same connection around
	 * its command.
	 */
	public BioInfoCMPUtil(CMPConnection cmpConnection, Context _context) {
		this.cmpConnection = cmpConnection;
		this.context = _context;
	}

	/**
	 * CMP로 발급된 인증서와 개인키를 PKCS12 파일로 저장하고 DB에 등록한다.
	 * 서명키 쌍을 검증한 뒤 ENCP12.pfx 로 저장하며, DID 도 함께 저장한다.
	 */
	static void saveIssuedCerts(BioInfoCMPUtil util, UserInfo userInfo, byte[] data, SGCertificate signCert,
			SGCertificate kmCert, byte[] password, String dataDirectory) throws Exception {
		// Both the sign key and the KM key below are protected with this derived key. Its array is
		// zeroed only after the file has been written.
		byte[] protectData = util.kernelProtect(password);
		byte[] encodedCert = signCert.getEncoded();
		// The cast below requires a RAWPrivateKey, so the key type is checked first,
		// case-insensitively. A mismatch then surfaces as a clear IllegalStateException instead of
		// a ClassCastException.
		if (!userInfo.getSignKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
			throw new IllegalStateException("sign private key is not raw");
		}
		PrivateKey signPrivateKey = ((RAWPrivateKey) userInfo.getSignKeyPair().getPrivate()).getPrivateKey();
		SGPrivateKeyGenerator generator = new SGPrivateKeyGenerator(signPrivateKey);
		// The raw sign key is wrapped by generateBioKey with the derived key string and the user's
		// random value. The key factory then re-reads that encoding under the same string, giving
		// the SGPrivateKey that goes into slot 0 of the PKCS#12.
		SGPrivateKey bioKey = generator.generateBioKey(2, Base64URLHelper.encodeToString(protectData), userInfo.getRandom());
		SGPrivateKey priKey = SGKeyFactory.getInstance()
				.generatePrivate(0, bioKey.getEncoded(), Base64URLHelper.encodeToString(protectData));
		SGPrivateKey kmKey = null;
		// The KM pair is optional: the certificate and the key pair must both be present.
		// Otherwise kmKey stays null and buildPkcs12 stores only the sign pair.
		if (kmCert != null && userInfo.getKmKeyPair() != null) {
			if (!userInfo.getKmKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
				throw new IllegalStateException("km private key is not raw");
			}
			PrivateKey kmPrivateKey = ((RAWPrivateKey) userInfo.getKmKeyPair().getPrivate()).getPrivateKey();
			kmKey = new SGPrivateKeyGenerator(kmPrivateKey).generate(Base64URLHelper.encodeToString(protectData));
		}
		try {
			// Signs a fixed probe with the new key and verifies the result to confirm the key
			// matches signCert before anything touches the disk. As a side effect it sets
			// userRandom from priKey.
			if (!verifyPkcs7(util.signPkcs7("verify".getBytes(), signCert, priKey))) {
				throw new Exception("Key Pair Verify Exception");
			}
		} catch (Exception e) {
			// Every failure in the probe, including signing errors, becomes the same message, so
			// the original cause is not passed on.
			throw new Exception("Key Pair Verify Exception");
		}
		try {
			// Normalizes the directory to end in "/", e.g. "/x/WRDATA" becomes "/x/WRDATA/". An
			// empty string throws here because substring gets index -1, and that exception is
			// rethrown as a save error.
			if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
				dataDirectory += "/";
			}
			Logger2.info("KICA_AUTH", "getPKCS12Data start");
			byte[] p12Data = buildPkcs12(signCert, priKey, kmCert, kmKey, Base64URLHelper.encodeToString(protectData));
			Logger2.info("KICA_AUTH", "getPKCS12Data end");
			File f = new File(dataDirectory);
			// A missing directory is created. Otherwise any old ENCP12.pfx is deleted first, so
			// the write below replaces it.
			if( !f.exists() ) {
				f.mkdirs();
			} else {
				File p12File = new File(dataDirectory+"ENCP12.pfx");
				if (p12File.exists()) {
					p12File.delete();
				}
			}
			SGFile.writeBytes(p12Data, dataDirectory+"ENCP12.pfx");
			// Writes the device ID file only when none exists yet. This step is the main
			// difference from saveIssuedCertsForDevice, which writes no DID.
			util.saveDID();
			wipe(protectData);
			wipe(p12Data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Save File Error : " + e.getMessage());
		}
		// Registration happens only after the file is written. If it fails, the new ENCP12.pfx
		// stays on disk and the caller gets an IllegalStateException.
		if(!CmpCertDbHelper.getInstance(util.context).saveCert(encodedCert, dataDirectory+"ENCP12.pfx")) {
			Logger2.error("KICA_AUTH", "insertCMPData 실패.");
			throw new IllegalStateException("insertCMPData fail..");
		}
		Logger2.info("KICA_AUTH", "insertCMPData 성공.");
	}

	/**
	 * 단말 식별값을 이용해 CMP로 발급된 인증서와 개인키를 PKCS12 파일로 저장하고 DB에 등록한다.
	 */
	static void saveIssuedCertsForDevice(BioInfoCMPUtil util, UserInfo userInfo, byte[] data, SGCertificate signCert,
			SGCertificate kmCert, byte[] password, String dataDirectory, String deviceId) throws Exception {
		// Mixes deviceId into the derivation, so the file can only be reopened through the
		// deviceId overloads given the same ID. The remaining steps match saveIssuedCerts, except
		// that no DID file is written.
		byte[] protectData = util.kernelProtectWithPassword(password, deviceId);
		byte[] encodedCert = signCert.getEncoded();
		if (!userInfo.getSignKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
			throw new IllegalStateException("sign private key is not raw");
		}
		PrivateKey signPrivateKey = ((RAWPrivateKey) userInfo.getSignKeyPair().getPrivate()).getPrivateKey();
		SGPrivateKeyGenerator generator = new SGPrivateKeyGenerator(signPrivateKey);
		SGPrivateKey bioKey = generator.generateBioKey(2, Base64URLHelper.encodeToString(protectData), userInfo.getRandom());
		SGPrivateKey priKey = SGKeyFactory.getInstance()
				.generatePrivate(0, bioKey.getEncoded(), Base64URLHelper.encodeToString(protectData));
		SGPrivateKey kmKey = null;
		if (kmCert != null && userInfo.getKmKeyPair() != null) {
			if (!userInfo.getKmKeyPair().getPrivate().getKeyType().toUpperCase().equals("RAW")) {
				throw new IllegalStateException("km private key is not raw");
			}
			PrivateKey kmPrivateKey = ((RAWPrivateKey) userInfo.getKmKeyPair().getPrivate()).getPrivateKey();
			kmKey = new SGPrivateKeyGenerator(kmPrivateKey).generate(Base64URLHelper.encodeToString(protectData));
		}
		try {
			if (!verifyPkcs7(util.signPkcs7("verify".getBytes(), signCert, priKey))) {
				throw new Exception("Key Pair Verify Exception");
			}
		} catch (Exception e) {
			throw new Exception("Key Pair Verify Exception");
		}
		try {
			if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
				dataDirectory += "/";
			}
			Logger2.info("KICA_AUTH", "getPKCS12Data start");
			byte[] p12Data = buildPkcs12(signCert, priKey, kmCert, kmKey, Base64URLHelper.encodeToString(protectData));
			Logger2.info("KICA_AUTH", "getPKCS12Data end");
			File f = new File(dataDirectory);
			if( !f.exists() ) {
				f.mkdirs();
			} else {
				File p12File = new File(dataDirectory+"ENCP12.pfx");
				if (p12File.exists()) {
					p12File.delete();
				}
			}
			SGFile.writeBytes(p12Data, dataDirectory+"ENCP12.pfx");
			wipe(protectData);
			wipe(p12Data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Save File Error : " + e.getMessage());
		}
		if(!CmpCertDbHelper.getInstance(util.context).saveCert(encodedCert, dataDirectory+"ENCP12.pfx")) {
			Logger2.error("KICA_AUTH", "insertCMPData 실패.");
			throw new IllegalStateException("insertCMPData fail..");
		}
		Logger2.info("KICA_AUTH", "insertCMPData 성공.");
	}

	/**
	 * 파일을 읽을 수 있는지 체크
	 * @param path
	 * @return
	 */
	private static boolean isReadableFile(String path) {
		// Readability is tested by reading the whole file and seeing whether that throws. A null
		// path, or any read error, gives false.
		boolean result = false;
		if (path != null) {
			try {
				SGFile.readBytes(path);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Slot 0 always holds the sign pair. Slot 1 holds the KM pair only when both its parts are
	 * non-null; geCmpSettingCerts reads back the same indices.
	 */
	static byte[] buildPkcs12(SGCertificate signCert, SGPrivateKey priKey, SGCertificate kmCert, SGPrivateKey kmKey, String pwd) throws SGCryptoException, SGPKCS12Exception, IOException {
		SGPKCS12 p12 = new SGPKCS12();
		p12.setCertificate(0, signCert, priKey);
		if( kmCert!=null && kmKey!=null )
			p12.setCertificate(1, kmCert, kmKey);
		return p12.encode(pwd);
	}

	/**
	 * 앱 서명값과 패스워드로 PKCS12 보호용 키를 만든다.
	 * @param pwd
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	private byte[] kernelProtect(byte[] pwd) throws PackageManager.NameNotFoundException{

		KernelUtil kernel = new KernelUtil(context);
		// The first signing certificate of the running package is part of the derivation input,
		// which ties the resulting key to how the app is signed.
		byte[] signer = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

		byte[] retData = kernel.deriveSecretKey(context, pwd, signer);

		return retData;
	}

	/**
	 * PKCS7 Attached 방식으로 전자서명한다.
	 * 서명에 사용한 개인키의 random 값을 보관한다.
	 * @param attachData
	 * @param signCert
	 * @param priKey
	 * @return
	 * @throws Exception
	 */
	final byte[] signPkcs7(byte[] attachData, SGCertificate signCert, SGPrivateKey priKey) throws Exception {

		//Creating a new signed data generator.
		SGSignedDataGenerator signedDataGenerator = new SGSignedDataGenerator("SHA-256");
		// Each generator step is wrapped in its own try, so a failure is rethrown with a message
		// naming that step. The library exception is only printed.
		try {
			signedDataGenerator.init(0);
		} catch (SGPkcs7Exception e) {
			e.printStackTrace();
			throw new Exception("Failed to initialize pkcs7sign.");
		}

		try {
			signedDataGenerator.addSignerCertificate(signCert, priKey);
		} catch (SGCryptoException e) {
			e.printStackTrace();
			throw new Exception("Failed to add certificate.");
		}

		try {
			signedDataGenerator.update(attachData);
		} catch (SGPkcs7Exception e) {
			e.printStackTrace();
			throw new Exception("Failed to update original data.");
		}

		byte[] signedData = null;
		try {
			signedData = signedDataGenerator.getEncoded();

			// A null encoding is treated as a failure, so userRandom is never updated for a
			// signature that was not produced.
			if( signedData == null ) {
				throw new Exception("\nBase64 type PKCS7 SignedData is null.\n\n");
			}
			// Captured only after the encoding succeeds; getUserRandom exposes it.
			userRandom = priKey.getRandom();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex.getLocalizedMessage());
		}

		return signedData;
	}

	/**
	 * PKCS7 서명값에 대한 검증
	 * @param signedData
	 * @return
	 */
	static boolean verifyPkcs7(byte[] signedData) {

		boolean result = false;
		byte[] originalData = null;

		// Attached mode: the signed content travels inside the structure, and verify returns it. A
		// non-null result counts as success.
		SGSignedData verifySignedData = new SGSignedData();
		verifySignedData.initAttached();

		try {
			verifySignedData.update(signedData);

			originalData = verifySignedData.verify();

			if( originalData != null ) {
				result = true;
			}

		} catch (SGPkcs7Exception e) {

			// Only SGPkcs7Exception is caught here and reported as false; any other exception goes
			// to the caller.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * DB에 등록된 PKCS12의 서명인증서와 개인키로 데이터를 PKCS7 전자서명한다.
	 * @throws Exception
	 */
	public byte[] doSignedData(String data, byte[] password) throws Exception {
		// The content bytes use the platform default charset, so a verifier must encode the text
		// the same way to match.
		byte[] content = data.getBytes();
		// The PKCS#12 location comes from the database, not from dataDirectory. A missing path or
		// unreadable file becomes the CODE_ERROR_NOT_CERT message.
		String fileName = CmpCertDbHelper.getInstance(context).getCertPath();

		byte[] fileData = null;
		try {
			fileData = SGFile.readBytes(fileName);
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}

		byte[] protectData = kernelProtect(password);

		SGPKCS12 p12 = new SGPKCS12();
		// The same derived key string opens the container and then unlocks the slot 0 private key
		// below.
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));

		byte[] signedData = signPkcs7(content, p12.getCertificate(0), p12.getPrivateKey(0, Base64URLHelper.encodeToString(protectData)));
		boolean verifyResult = verifyPkcs7(signedData);
		// The derived key is zeroed once both uses are done; the signature bytes are returned
		// as-is.
		wipe(protectData);
		return signedData;
	}
	
	/**
	 * Same as the two-argument form, but the key is derived with deviceId. This only opens a file
	 * saved through saveIssuedCertsForDevice or another deviceId path with the same ID.
	 */
	public byte[] doSignedData(String data, byte[] password,String deviceId) throws Exception {
		byte[] content = data.getBytes();
		String fileName = CmpCertDbHelper.getInstance(context).getCertPath();

		byte[] fileData = null;
		try {
			fileData = SGFile.readBytes(fileName);
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}

		byte[] protectData = kernelProtectWithPassword(password,deviceId);

		SGPKCS12 p12 = new SGPKCS12();
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));

		byte[] signedData = signPkcs7(content, p12.getCertificate(0), p12.getPrivateKey(0, Base64URLHelper.encodeToString(protectData)));
		boolean verifyResult = verifyPkcs7(signedData);
		wipe(protectData);
		return signedData;
	}

	/**
	 * 앱 서명값, 패스워드, 단말 식별값으로 PKCS12 보호용 키를 만든다.
	 * @param password
	 * @param did
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	final byte[] kernelProtectWithPassword(byte[] password, String did) throws PackageManager.NameNotFoundException{

		KernelUtil kernel = new KernelUtil(context);
		// Uses the same signer input as kernelProtect, but deriveSecretKeyForDevice also takes
		// did, so the two methods are not interchangeable for one file.
		byte[] signer = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

		byte[] retData = kernel.deriveSecretKeyForDevice(this.context, password, signer, did);

		return retData;
	}

	/**
	 * Wipes a byte array passed in.
	 *
	 * @param pk The byte array to be wiped.
	 */
	static void wipe(byte[] pk) {

		// Zeroes in place, so the caller's own array is cleared. A null array is ignored.
		if ( pk != null) {
			for (int i = 0; i < pk.length; i++) {
				pk[i] = 0;
			}
		}
	}

	/**
	 * CMP 초기 발급을 수행한다.
	 * @param userInfo
	 * @param isFromCMP
	 * @param kmPriKey
	 * @param preActionRefCode
	 * @throws CMPException
	 * @throws IOException
	 */
	public void doInitialize(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionRefCode) throws CMPException, IOException {

		// The connection opens before the issuer lookup, because getIssuerCert runs its own
		// General command over this connection. The finally block closes it even when a command
		// throws.
		cmpConnection.connect();

		try {

			Initialization instance = new Initialization(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			// Key backup is turned off for this request; recovery and update set it the same way.
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			// The result of execute is handled by this listener, which gets this utility, the user
			// info, the password bytes and the reference code.
			instance.setListener(new CmpSuccessListener(this, userInfo,kmPriKey, preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	/**
	 * Same flow as the four-argument form. The extra trace ID goes to a different listener type,
	 * CmpCertListener.
	 */
	public void doInitialize(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionTraceID, String preActionRefCode) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			Initialization instance = new Initialization(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			instance.setListener(new CmpCertListener(this, userInfo, kmPriKey, preActionTraceID,preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	/**
	 * CMP 키 복구를 수행한다.
	 * @param userInfo
	 * @param isFromCMP
	 * @param kmPriKey
	 * @param preActionRefCode
	 * @throws CMPException
	 * @throws IOException
	 */
	public void doRecovery(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionRefCode) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			// Recovery follows the same connect, issuer lookup, execute and close order as
			// initialization, with its own listener.
			KeyRecovery instance = new KeyRecovery(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			instance.setListener(new CmpTracingSuccessListener(this, userInfo, kmPriKey, preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	public void doRecovery(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionTraceID, String preActionRefCode) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			KeyRecovery instance = new KeyRecovery(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			// The trace-ID overload hands the result to CmpCertListenerWithLog instead of
			// CmpTracingSuccessListener.
			instance.setListener(new CmpCertListenerWithLog(this, userInfo, kmPriKey, preActionTraceID,preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}

	}

	/**
	 * 인증서 폐기 처리..
	 * @param userInfo
	 * @throws CMPException
	 * @throws IOException
	 */
	public void doRevocation(UserInfo userInfo) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			// Revocation sets no key-backup flag and gets an IdleCmpListener; no reason is set in
			// this overload.
			Revocation instance = new Revocation(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setConnection(cmpConnection);
			instance.setListener( new IdleCmpListener(this));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	public void doRevocation(UserInfo userInfo, int isFromCMP) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			Revocation instance = new Revocation(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setConnection(cmpConnection);
			// The int argument is passed straight through as the revocation reason.
			instance.setReason(isFromCMP);
			instance.setListener( new IdleCmpListenerAlt(this));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}
	/**
	 * CMP 키 갱신을 수행한다.
	 * @param userInfo
	 * @param isFromCMP
	 * @param kmPriKey
	 * @param preActionRefCode
	 * @throws CMPException
	 * @throws IOException
	 */
	public void doUpdate(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionRefCode) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			// Key update uses the same connection discipline; the listener receives the password
			// bytes needed to store the renewed keys.
			KeyUpdate instance = new KeyUpdate(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			instance.setListener(new CmpAltSuccessListener(this, userInfo, kmPriKey, preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	public void doUpdate(UserInfo userInfo, int isFromCMP, byte[] kmPriKey, String preActionTraceID, String preActionRefCode) throws CMPException, IOException {

		cmpConnection.connect();

		try {

			KeyUpdate instance = new KeyUpdate(userInfo);
			instance.setIssuerCert(getIssuerCert(userInfo));
			instance.setKeyBackup(false);
			instance.setConnection(cmpConnection);
			// The trace-ID overload hands the result to CmpCertListenerRethrow.
			instance.setListener(new CmpCertListenerRethrow(this, userInfo, kmPriKey, preActionTraceID,preActionRefCode));

			instance.execute();

		} finally {
			cmpConnection.close();
		}
	}

	/**
	 * DB에 등록된 PKCS12에서 인증서와 개인키를 읽어 userInfo에 설정한다.
	 * @param userInfo
	 * @param kmPriKey
	 * @return
	 * @throws Exception
	 */
	public UserInfo geCmpSettingCerts(UserInfo userInfo, byte[] kmPriKey) throws Exception {

		String fileName = CmpCertDbHelper.getInstance(context).getCertPath();

		byte[] fileData = null;
		try {
			fileData = SGFile.readBytes(fileName);
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}
		// The kmPriKey argument is the password input to the derivation here, in the same role as
		// password in doSignedData.
		byte[] protectData = kernelProtect(kmPriKey);

		SGPKCS12 p12 = new SGPKCS12();
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));

		byte[] signCert = p12.getCertificateBytes(0);
		byte[] signPriKey = p12.getPrivateKeyBytes(0, Base64URLHelper.encodeToString(protectData));

		userInfo.setSignCert(signCert);
		// The key is stored together with the derived key string it is protected under, so later
		// use of userInfo can unlock it.
		userInfo.setSignPriKey(signPriKey, Base64URLHelper.encodeToString(protectData));

		byte[] kmCert = p12.getCertificateBytes(1);
		byte[] kmPriKey2 = p12.getPrivateKeyBytes(1, Base64URLHelper.encodeToString(protectData));
		// A null certificate or null key bytes from slot 1 is treated as no KM pair, and
		// userInfo's KM fields are left untouched.
		if( kmCert!=null && kmPriKey2!=null ) {
			userInfo.setKmCert(kmCert);
			userInfo.setKmPriKey(kmPriKey2, Base64URLHelper.encodeToString(protectData));
		}

		wipe(protectData);
		return userInfo;
	}

	/**
	 * Device-ID variant of the method above; deviceId must match the one used when the file was
	 * saved.
	 */
	public UserInfo geCmpSettingCerts(UserInfo userInfo, byte[] kmPriKey, String deviceId) throws Exception {

		String fileName = CmpCertDbHelper.getInstance(context).getCertPath();

		byte[] fileData = null;
		try {
			fileData = SGFile.readBytes(fileName);
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}
		byte[] protectData = kernelProtectWithPassword(kmPriKey, deviceId);

		SGPKCS12 p12 = new SGPKCS12();
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));

		byte[] signCert = p12.getCertificateBytes(0);
		byte[] signPriKey = p12.getPrivateKeyBytes(0, Base64URLHelper.encodeToString(protectData));

		userInfo.setSignCert(signCert);
		userInfo.setSignPriKey(signPriKey, Base64URLHelper.encodeToString(protectData));

		byte[] kmCert = p12.getCertificateBytes(1);
		byte[] kmPriKey2 = p12.getPrivateKeyBytes(1, Base64URLHelper.encodeToString(protectData));
		if( kmCert!=null && kmPriKey2!=null ) {
			userInfo.setKmCert(kmCert);
			userInfo.setKmPriKey(kmPriKey2, Base64URLHelper.encodeToString(protectData));
		}

		wipe(protectData);
		return userInfo;
	}

	public SGCertificate getIssuerCert(UserInfo userInfo) throws CMPException{
		// Runs a General command on cmpConnection and returns the issuer certificate it reports.
		// The connection must already be open, which every do* method ensures.
		General general = new General(userInfo);
		general.setConnection(cmpConnection);
		general.execute();
		return general.getIssuerCert();
	}

	/**
	 * SQLite DB로 부터 인증서 존재여부 체크
	 * @return
	 */
	public boolean isExistCerts() {
		boolean result = false;
		// Existence here means the database holds a path and that file can be read; a stale path
		// to a deleted file gives false.
		String fileName = CmpCertDbHelper.getInstance(context).getCertPath();
		result = this.isReadableFile(fileName);
		return result;
	}

	/**
	 * PKCS12 파일 존재여부 체크
	 * @return
	 */
	public boolean isExistPKCS12(String dataDirectory) {
		boolean result = false;
		// Checks the given directory directly, without the database, so it can find a file that is
		// not registered yet.
		if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
			dataDirectory += "/";
		}
		String cmpFileName = "ENCP12.pfx";
		String fileName = dataDirectory+cmpFileName;
		result = this.isReadableFile(fileName);
		return result;
	}

	/**
	 * DID 파일의 유무
	 * @return
	 */
	public boolean isExistDID() {
		boolean result = false;
		// The field already ends in "/", so this normalization leaves it unchanged.
		String dataDirectory = this.dataDirectory;
		if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
			dataDirectory += "/";
		}
		result = this.isReadableFile(dataDirectory+"ENCP12.did");
		return result;
	}

	/**
	 * 전달받은 DID를 파일로 저장
	 */
	public void saveDID(String did) {
		String dataDirectory = this.dataDirectory;
		if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
			dataDirectory += "/";
		}

		File f = new File(dataDirectory);
		if( !f.exists() ) {
			f.mkdirs();
		}

		// Stores the Base64URL encoding of the ID's default-charset bytes, overwriting any
		// existing file. Write errors are only printed.
		byte[] bOut = Base64URLHelper.encode(did.getBytes());
		try {
			SGFile.writeBytes(bOut, dataDirectory+"ENCP12.did");

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 단말 ID를 DID 파일로 저장 (파일이 없을 때만)
	 */
	public void saveDID() {
		String dataDirectory = this.dataDirectory;
		if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
			dataDirectory += "/";
		}

		File f = new File(dataDirectory);
		if( !f.exists() ) {
			f.mkdirs();
		}

		byte[] bOut = null;
		boolean did = true;

		// The telephony device ID is used as the DID. A null ID or a SecurityException (missing
		// permission) clears the flag, and nothing is written.
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			if (telephonyManager.getDeviceId() == null) did = false;
		}
		catch (SecurityException se) {
			did = false;
		}
		if (did) {
			try {
				bOut = Base64URLHelper.encode(telephonyManager.getDeviceId().getBytes());
			}
			catch (SecurityException se) {
			}
		}

		// Writes only when no readable DID file exists, so an earlier ID, including one from
		// saveDID(String), is never replaced here.
		if ( !isExistDID() && did ) {
			try {
					
				SGFile.writeBytes(bOut, dataDirectory+"ENCP12.did");
				Log.e("Woori",".did file save");
			} catch (IOException e) {
			e.printStackTrace();
			}
		}

	}

	/**
	 * DID 파일 읽기:
	 * @return
	 */
	public String getDID() {
		byte[] bOut = null;

		String dataDirectory = this.dataDirectory;
		try {
			if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
				dataDirectory += "/";
			}
			// Returns null when no readable DID file exists; otherwise the file content is
			// Base64URL-decoded back to the stored text.
			if (isExistDID()) {
			bOut = SGFile.readBytes(dataDirectory+"ENCP12.did");
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(Base64URLHelper.decode(bOut));


	}

	/**
	 * CMP 로 저장된 PKCS12 파일의 서명인증서를 DB에 등록한다.
	 * @param kmPriKey
	 * @param dataDirectory
	 * @throws Exception
	 */
	public void linkDataWithDB(byte[] kmPriKey, String dataDirectory) throws Exception {

		// Registers an existing ENCP12.pfx from a given directory in the database, e.g. one left
		// from an earlier save whose record is gone.
		byte[] fileData = null;

		try {
			if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
				dataDirectory += "/";
			}

			fileData = SGFile.readBytes(dataDirectory+"ENCP12.pfx");
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}

		byte[] protectData = kernelProtect(kmPriKey);

		SGPKCS12 p12 = new SGPKCS12();
		// The file is opened with the derived key to extract the encoded signing certificate,
		// which saveCert stores together with the file path.
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));
		byte[] signCert = p12.getCertificateBytes(0);

		if(CmpCertDbHelper.getInstance(context).saveCert(signCert, dataDirectory+"ENCP12.pfx")) {
			Logger2.info("KICA_AUTH", "insertCMPData 성공.");
		} else {
			Logger2.error("KICA_AUTH", "insertCMPData 실패.");
			throw new IllegalStateException("insertCMPData fail..");
		}

		wipe(protectData);
	}

	/**
	 * Device-ID variant; the derivation must use the deviceId the file was saved with.
	 */
	public void linkDataWithDB(byte[] kmPriKey, String dataDirectory, String deviceId) throws Exception {

		byte[] fileData = null;

		try {
			if(!dataDirectory.substring(dataDirectory.length()-1).equalsIgnoreCase("/")){
				dataDirectory += "/";
			}

			fileData = SGFile.readBytes(dataDirectory+"ENCP12.pfx");
		} catch (Exception e) {
			throw new Exception(Auth_CMP.CODE_ERROR_NOT_CERT+"/등록 된 인증서가 없습니다.");
		}

		byte[] protectData = kernelProtectWithPassword(kmPriKey, deviceId);

		SGPKCS12 p12 = new SGPKCS12();
		p12.load(fileData, Base64URLHelper.encodeToString(protectData));
		byte[] signCert = p12.getCertificateBytes(0);

		if(CmpCertDbHelper.getInstance(context).saveCert(signCert, dataDirectory+"ENCP12.pfx")) {
			Logger2.info("KICA_AUTH", "insertCMPData 성공.");
		} else {
			Logger2.error("KICA_AUTH", "insertCMPData 실패.");
			throw new IllegalStateException("insertCMPData fail..");
		}

		wipe(protectData);
	}

	/**
	 * Returns the field itself, not a copy. It is null before the first successful signPkcs7 call.
	 */
	public byte[] getUserRandom() {
		return userRandom;
	}

	public void delDID() {
		// The field already ends in "/". Only the DID file is removed; ENCP12.pfx is left in
		// place.
		String dataDirectory = this.dataDirectory;
		File f = new File(dataDirectory+"ENCP12.did");
		if (f.exists()) {
			f.delete();
			Log.e("Woori",".did file delete");
		}
	}

	public void deleteCerts() {
		// Clears the stored record through the database helper; the DID file is separate and
		// removed by delDID.
		CmpCertDbHelper.getInstance(context).clearStoredCert();
	}
}
