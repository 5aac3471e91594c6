/*
 * Issues certificate reissue, new-request and renewal calls to CoreWrapper. Each method forwards
 * its arguments in the same order and returns the native int result. None of the methods reads or
 * writes instance state.
 */
package com.nortevia.xecure.crypto;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.SessionBridge;

public class CertRequester {
	private SessionBridge helper = new SessionBridge();
	
	/**
	 * Unlike requestCertWithKdf and renewCertWithKdf, this takes no password or iteration count,
	 * only the salt alongside the existing certificate path.
	 */
	public int reissueCertWithKdf(int storage, String certPath, int validDays, String signCaCertForReissue, String targetPolicy, int saveAndNotRenew, byte[] salt, String subject)
	{
		return CoreWrapper.reissueCertificateWithKDF(
				storage, 
				certPath, 
				validDays, 
				signCaCertForReissue, 
				targetPolicy, 
				saveAndNotRenew, 
				salt, 
				subject);
	}
	
	public int requestCertWithKdf(int storage, String password, int size, String attribute, String subject, int kdfIteration, byte[] salt, String policyPath, int useAllGPKI, String requestForwardAddress, String validityString)
	{
		return CoreWrapper.requestCertificateWithKDF(
				storage,
				password,
				size,
				attribute,
				subject,
				kdfIteration,
				salt,
				policyPath,
				useAllGPKI,
				requestForwardAddress,
				validityString);
	}
	
	public int renewCertWithKdf(int storage, String password, String authCode, int keySize, int kdfIteration, byte[] salt, String subject, String policyPath, int useAllGPKI)
	{
		return CoreWrapper.renewCertificateWithKDF(
				storage,
				password,
				authCode,
				keySize,
				kdfIteration,
				salt,
				subject,
				policyPath,
				useAllGPKI);
	}
}
