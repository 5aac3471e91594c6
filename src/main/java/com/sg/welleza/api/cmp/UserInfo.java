/*
 * Holds one user's CMP session data: the reference number and auth code that PKIMessageParser uses
 * as the MAC secret, the CA certificates, and the signing and key-exchange keys, certificates and
 * key pairs. Setters store values as given, and the byte-array overloads first decode certificates
 * or private keys through the SG factories. This class never compares fields with each other, for
 * example a key pair with its certificate.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGKeySpecFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

public class UserInfo {
	
	// 사용자 정보
	private String idn;
	private String password;
	private String authCode;

	private String							referNumber;
	/**
	 * Stored and returned by reference, so changes to the array by the caller or by a reader are
	 * shared.
	 */
	private byte[]							random;
	
	// CA 인증서
	private SGCertificate	rootCert;								// root 인증서
	private SGCertificate	issuerCert;								// issuer 인증서
	
	// 전자서명용
	private SGPrivateKey signPriKey;
	private SGKeyPair		signKeyPair;
	private SGCertificate	signCert;								// 전자서명용 인증서
	
	// 키교환용
	private SGPrivateKey kmPriKey;
	private SGKeyPair		kmKeyPair;
	private SGCertificate	kmCert;									// 키교환용 인증서
	
	public UserInfo() {
		
	}
	
	public String getAuthCode() {
		return this.authCode;
	}
	
	public String getIdn() {
		return this.idn;
	}
	
	public SGCertificate getIssuerCert() {
		return this.issuerCert;
	}
	
	public SGCertificate getKmCert() {
		return this.kmCert;
	}
	
	public SGKeyPair getKmKeyPair() {
		return this.kmKeyPair;
	}

	public SGPrivateKey getKmPriKey() {
		return this.kmPriKey;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public byte[] getRandom() {
		return this.random;
	}
	
	public String getReferNumber() {
		return this.referNumber;
	}
	
	public SGCertificate getRootCert() {
		return this.rootCert;
	}

	public SGCertificate getSignCert() {
		return this.signCert;
	}
	
	public SGKeyPair getSignKeyPair() {
		return this.signKeyPair;
	}
	
	public SGPrivateKey getSignPriKey() { 
		return this.signPriKey;
	}

	
	/**
	 * The string becomes bytes only when a PKIMessageParser is built from this object, using the
	 * default charset.
	 */
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	
	
	// CA 인증서 셋팅
	public void setCaPubs(byte[] caPubs) throws SGCryptoException {
		// Expects a DER sequence whose element 0 is the root and element 1 the issuer certificate,
		// and ignores any further elements; this overwrites a value from setIssuerCert, so
		// whichever is called last wins. An IOException from parsing is rethrown as
		// IllegalArgumentException carrying only its message.
		try {
			ASN1Sequence certs = ASN1Sequence.getInstance(ASN1Object.fromByteArray(caPubs));
			SGCertificateFactory certFactory = SGCertificateFactory.getInstance("NPKI");
			this.rootCert   = certFactory.generateCertificate(certs.getObjectAt(0).getDERObject().getDEREncoded());
			this.issuerCert = certFactory.generateCertificate(certs.getObjectAt(1).getDERObject().getDEREncoded());
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage()); 
		}
	}
	
	public void setIdn(String idn) {
		this.idn = idn;
	}
	
	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}
	
	public void setKmCert(SGCertificate kmCert) {
		this.kmCert = kmCert;
	}
	
	/**
	 * Decodes with the default SGCertificateFactory instance, whereas setCaPubs asks for the
	 * "NPKI" instance.
	 */
	public void setKmCert(byte[] certBytes) throws SGCryptoException {
		setKmCert(SGCertificateFactory.getInstance().generateCertificate(certBytes));
	}
	
	public void setKmKeyPair(SGKeyPair kmKp) {
		this.kmKeyPair = kmKp;
	}
	
	public void setKmPriKey(SGPrivateKey pri) {
		kmPriKey = pri;
	}
	
	/**
	 * Decodes a private key from pfxBytes with password through the NPKI key factory; the only
	 * difference from setSignPriKey is passing 1 instead of 0 as the first argument.
	 */
	public void setKmPriKey(byte[] pfxBytes, String password) throws SGCryptoException {
		setKmPriKey(SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(1, pfxBytes, password)));
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRandom(byte[] random) {
		this.random = random;
	}
	
	public void setReferNumber(String referNumber) {
		this.referNumber 	= referNumber;
	}
	
	public void setSignCert(SGCertificate signCert) {
		this.signCert = signCert;
	}
	
	public void setSignCert(byte[] certBytes) throws SGCryptoException{
		setSignCert(SGCertificateFactory.getInstance().generateCertificate(certBytes));
	}
	
	
	public void setSignKeyPair(SGKeyPair signKp) {
		this.signKeyPair = signKp;
	}
	
	public void setSignPriKey(SGPrivateKey pri) {
		this.signPriKey = pri;
	}
	
	/**
	 * Same decoding as setKmPriKey but passes 0 as the first argument and stores the result as the
	 * signing key.
	 */
	public void setSignPriKey(byte[] pfxBytes, String password) throws SGCryptoException {
		setSignPriKey(SGKeyFactory.getInstance("NPKI").generatePrivate(SGKeySpecFactory.getInstance().getNPKIPrivateKeySpec(0, pfxBytes, password)));
	}
}
