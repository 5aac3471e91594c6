/*
 * Singleton facade over CoreWrapper for certificate storage: deleting, verifying, password checks
 * and changes, cache clearing, CA upload, issuer conversion tables, media lists and certificate
 * tree queries. Each method passes its arguments straight through and returns the native result
 * code or string. hasCertTree builds on getCertTree, which queries the media list before every
 * tree lookup.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;

public class CertMgr {
	private static volatile CertMgr instance = null;
	
	private int mode = 0;
	private String label = null;
	
	private CertMgr() {
	}
	
	/**
	 * Double-checked locking on the class object; the field is volatile, so the unlocked first
	 * read sees a fully constructed instance.
	 */
	public static CertMgr getInstance() {
		if (instance == null) {
			synchronized(CertMgr.class) {
				if (instance == null)
					instance = new CertMgr();
			}
		}
		
		return instance;
	}
	
	public int deleteCert(int media, int storage, String subject) {
		return CoreWrapper.deleteCertificateWithSubjectDN(media, storage, subject);
	}
	
	public int verifyCert(int media, int storageType, String keyInfo, int pastAllowedPeriod) {
		return CoreWrapper.verifyCert(media, storageType, keyInfo, pastAllowedPeriod);
	}
	
	public int deleteCertByName(int media, int storage, String certPath, String subject) {
		return CoreWrapper.deleteCertificate(media, storage, certPath, subject);
	}
	
	public int checkCertPair(int media, String password) {
		return CoreWrapper.checkValidCertPair(media, password);
	}
	
	public int putCaCert(int uploadType, String caCert, String rdn) {
		return CoreWrapper.putCACert(uploadType, caCert, rdn);
	}
	
	public int verifyPassword(int storageType, String keyInfo, byte[] salt, String isPasswordCache) {
		return CoreWrapper.verifyPasswordWithKDF(storageType, keyInfo, salt, isPasswordCache);
	}
	
	public int changePassword(int media, String oldPw, byte[] salt, String newPw, String certPath) {
		return CoreWrapper.changeCertPasswordWithKDF(media, oldPw, salt, newPw, certPath);
	}
	
	public int clearCache(String certPath, int storageType) {
		return CoreWrapper.clearCachedData(certPath, storageType);
	}
	
	/*
	 * 중간 발급자 인증서 검증을 위한 발급자 변환 테이블 설정
	 */
	public int setIssuerConvertTable(String sPemIssuerCert, String sPemConvertIssuerCert, String sKeyId, int nTableNo) {
		return CoreWrapper.setIssuerConvertTable(sPemIssuerCert, sPemConvertIssuerCert, sKeyId, nTableNo);
	}
	
	public String getMediaList(int option, int arg1, int optionEx) {
		return CoreWrapper.getMediaList(option, arg1, optionEx); 
	}
	
	public String getCertTree(int target, int type, int flag, int mediaType, String certPath, String reserved) {
		// This runs on every tree lookup before getCertTree, and its returned list is discarded
		// here.
		getMediaList(100, 0, 1);
		
		return CoreWrapper.getCertTree(
				target, 
				type, 
				flag, 
				mediaType,
				certPath,
				reserved
			);
	}
	
	public boolean hasCertTree(String certPath) {
		// Flag 14 is used for a named path. A null or empty path switches to flag 0 with an empty
		// path, so null never reaches trim() below.
		int option = 14;
		if (certPath == null || certPath.equals("")) {
			certPath = "";
			option = 0;
		}
		
		String result = getCertTree(101, 2, option, 0, certPath.trim(), null);
		// Any non-null, non-empty tree string counts as a tree being present.
		if (result == null || result.equals("")) {
			return false;
		}
		return true;
	}
}
