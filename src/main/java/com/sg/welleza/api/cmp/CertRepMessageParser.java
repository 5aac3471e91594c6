/*
 * Extracts certificates from a CMP CertRepMessage, including certificates returned encrypted and
 * escrowed private keys. parse checks each response's status, then calls getCertificate, which
 * either takes the plain certificate or decrypts it. Decryption uses a symmetric key unwrapped
 * with RSA and a DES-OFB body. Results pile up in instance fields read by the getters, so one
 * instance should parse one message.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.ArrayList;
import java.util.List;

/**
 * <P>DESC : CertRep Message Parser Class</P>
 *
 */
public class CertRepMessageParser extends CertRepMessageCommon {

	/**
	 * Appended to on every parse call and never cleared, in response order.
	 */
	protected List certs = new ArrayList();

	protected byte[] caPubs = null;

	/**
	 * Overwritten by each decryption step, so it holds the key from the last decryption performed.
	 */
	protected byte[] symmKey;
	protected byte[] kmPriKeyBytes;

	protected SGPrivateKey signPriKey;
	protected SGPrivateKey kmPriKey;
	
	public CertRepMessageParser(SGPrivateKey signPriKey, SGPrivateKey kmPriKey) {
		this.signPriKey = signPriKey;
		this.kmPriKey = kmPriKey;
	}

	public byte[] getCaPubs() {
		return this.caPubs;
	}
	
	/**
	 * 인증서 조회
	 * @param certifiedKeyPair
	 * @throws SGCryptoException
	 */
	public byte[] getCertificate(CertifiedKeyPair certifiedKeyPair) throws SGCryptoException {
		// A plain certificate is returned as DER with no decryption and no change to symmKey.
		if (certifiedKeyPair.getCertOrEncCert().getCertificate() != null) {
			return certifiedKeyPair.getCertOrEncCert().getCertificate().getX509v3PKCert().getDEREncoded();
		} else {
			EncryptedValue encKMPriKey = certifiedKeyPair.getPrivateKey();
			// When an escrowed private key is present, its symmetric key is unwrapped with the
			// signing key, and that key then decrypts the private key into kmPriKeyBytes.
			if (encKMPriKey != null && encKMPriKey.getEncSymmKey() != null) {
				this.symmKey = CipherFuncs.decryptRSA(this.signPriKey, encKMPriKey.getEncSymmKey().getBytes());
				this.kmPriKeyBytes = CipherFuncs.decryptDES_OFB(this.symmKey, encKMPriKey.getEncValue().getBytes());
			}
			EncryptedValue encryptedValue = certifiedKeyPair.getCertOrEncCert().getEncryptedCert();
			if (encryptedValue == null) {
				throw new IllegalStateException("Invalid CertOrEncCert data.");
			}
			if (encryptedValue.getEncSymmKey() == null) {
				throw new IllegalStateException("cannot get Km Certificate!");
			}
			// The certificate itself is unwrapped with the KM key, not the signing key, and this
			// overwrites symmKey. getSessionKey therefore returns the certificate's key.
			this.symmKey = CipherFuncs.decryptRSA(this.kmPriKey, encryptedValue.getEncSymmKey().getBytes());
			return CipherFuncs.decryptDES_OFB(this.symmKey, encryptedValue.getEncValue().getBytes());
		}
	}
	
	/**
	 * 인증서 목록 조회
	 */
	public List getCertificates() {
		return this.certs;
	}
	
	/**
	 * KM Private Key 조회
	 */
	public byte[] getKMPrivateKey() {
		return this.kmPriKeyBytes;
	}
	
	public byte[] getSessionKey() {
		return this.symmKey;
	}
	
	/**
	 * parsing
	 * @param asn1Encodable
	 * @throws SGCryptoException
	 */
	public void parse(ASN1Encodable asn1Encodable) throws SGCryptoException {
		CertRepMessage responses = CertRepMessage.getInstance(asn1Encodable);
		this.caPubs = responses.getCaPubs() == null ? null : new DERSequence(responses.getCaPubs()).getDEREncoded();
		CertResponse[] responseArray = responses.getResponse();
		for (int i = 0; i < responseArray.length; i++) {
			this.checkPKIStatusInfo(responseArray[i].getStatus());
			// A failed status throws before its certificate is added; certificates from earlier
			// responses remain in certs.
			certs.add(this.getCertificate(responseArray[i].getCertifiedKeyPair()));
		}
	}
}
