/*
 * Parses a CMP CertRepMessage. It keeps the DER form of the CA certificate list, checks each
 * response's status, and collects one DER certificate per response, decrypting encrypted
 * certificates with the KM private key. When a response also carries an encrypted private key,
 * that key is decrypted with the signing private key and stored, so after parse the last such key
 * is the one returned. Both keys come from the constructor, and certs keeps growing across
 * repeated parse calls.
 */
package com.sg.welleza.api.cmp2.impl;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.ArrayList;
import java.util.List;

public class CertRepMessageParser extends CertRepMessageCommon {
	protected byte[] kmPriKeyBytes;
	protected byte[] symmKey;
	protected List certs = new ArrayList();
	protected byte[] caPubs = null;
	protected SGPrivateKey signPriKey;
	protected SGPrivateKey kmPriKey;

	public CertRepMessageParser (SGPrivateKey signPriKey, SGPrivateKey kmPriKey) {
		this.signPriKey = signPriKey;
		this.kmPriKey = kmPriKey;
	}

	/**
	 * Unwraps the symmetric key with RSA using priKey when no key algorithm is named or the named
	 * one is RSA. It then decrypts the value with SEED-CBC or AES-CBC (any of the three key sizes)
	 * when a symmetric algorithm is given, and with DES-OFB when none is. The IV comes from the
	 * algorithm's octet-string parameters, or from fixed bytes when those are absent.
	 */
	byte[] decrypt(EncryptedValue encValue, SGPrivateKey priKey ) throws SGCryptoException {
		if (encValue.getEncValue() == null) {
			throw new IllegalStateException("cannot get Km Certificate!");
		}

		byte[] symmKey = null;
		
		if (encValue.getKeyAlg() == null || encValue.getKeyAlg().getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			symmKey = CipherFuncs.decryptRSA(priKey, encValue.getEncSymmKey().getBytes());
		}
		
		if (encValue.getSymmAlg() != null) {
			ASN1OctetString octetIv = ASN1OctetString.getInstance(encValue.getSymmAlg().getParameters());
			byte[] iv = null;
			
			if (octetIv != null){
				iv = octetIv.getOctets();
			} else {
				iv = "012345678901245".getBytes();
			}
			
			if (encValue.getSymmAlg().getObjectId().equals(KISAObjectIdentifiers.id_seedCBC)) {
				return CipherFuncs.decryptSEED_CBC(symmKey, iv, encValue.getEncValue().getBytes());
			} else if (encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes128_CBC) ||
							encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes192_CBC) ||
							encValue.getSymmAlg().getObjectId().equals(NISTObjectIdentifiers.id_aes256_CBC)) {
				return CipherFuncs.decryptAES_CBC(symmKey, iv, encValue.getEncValue().getBytes());
			} else {
				// Any other symmetric OID fails with an SGCryptoException that names the OID.
				throw new SGCryptoException("Not Supported Algorithm OID: " + encValue.getSymmAlg().getObjectId().getId());
			}
		} else {
			return CipherFuncs.decryptDES_OFB(symmKey, "012345678901245".getBytes(), encValue.getEncValue().getBytes());
		}
	}

	public byte[] getCaPubs() {
		return caPubs;
	}

	public byte[] getCertificate(CertifiedKeyPair certifiedKeyPair) throws SGCryptoException {
		// Runs first, so a private key in the pair is captured even when the certificate is sent
		// in the clear.
		setEncPrivateKey(certifiedKeyPair);
		
		if (certifiedKeyPair.getCertOrEncCert().getCertificate() != null) {
			return certifiedKeyPair.getCertOrEncCert().getCertificate().getX509v3PKCert().getDEREncoded();
		}
		EncryptedValue encValue = certifiedKeyPair.getCertOrEncCert().getEncryptedCert();
		if (encValue == null)
			throw new IllegalStateException("Invalid CertOrEncCert data.");
		
		return decrypt(encValue, kmPriKey );
	}

	public List getCertificates() {
		return certs;
	}

	public byte[] getKMPrivateKey() {
		return kmPriKeyBytes;
	}

	public byte[] getSessionKey() {
		return symmKey;
	}

	public void parse(ASN1Encodable encodable) throws SGCryptoException {
		CertRepMessage certRepMsg = CertRepMessage.getInstance(encodable);

		// The CA list is wrapped again as a single DER SEQUENCE, and stays null when absent.
		caPubs = certRepMsg.getCaPubs() == null ? null : new DERSequence(certRepMsg.getCaPubs()).getDEREncoded();
		CertResponse[] certResponse = certRepMsg.getResponse();

		for (int i = 0; i < certResponse.length; i++) {
			// Throws on the first non-granted response, after certificates from earlier responses
			// have already been added.
			this.checkPKIStatusInfo(certResponse[i].getStatus());
			certs.add(this.getCertificate(certResponse[i].getCertifiedKeyPair()));
		}
	}

	void setEncPrivateKey(CertifiedKeyPair certifiedKeyPair) throws SGCryptoException {
		if (certifiedKeyPair.getPrivateKey() != null) {
			kmPriKeyBytes = decrypt(certifiedKeyPair.getPrivateKey(), this.signPriKey);
		}
	}
}
