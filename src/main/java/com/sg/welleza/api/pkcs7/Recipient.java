package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * This class is a helper class of enveloped data and digital envelopes.
 * Each instant of this class represents one recipient for shared content 
 * encryption key. This class decrypts the content encryption key using receipient's 
 * own private key.
 * 
 *  It wraps the KeyTransRecipientInfo CMS structure.
 */
public class Recipient {
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private byte[] encKey;
	private String keyEncryptionAlg;
	private SGCertificate keyEncryptingCert;
				
	
	/* package private constructor to parse received ASN.1 RecipientInfo */
	Recipient(RecipientInfo recipientInfo) {
		// Only the key transport choice of RecipientInfo is handled; other recipient kinds fail in
		// getInstance.
		KeyTransRecipientInfo keyTransInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());
		
		// Assumes the recipient is identified by issuer and serial number; a subject key
		// identifier would not parse here.
		issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(keyTransInfo.getRecipientIdentifier());
		encKey  = keyTransInfo.getEncryptedKey().getOctets();
		// Parsed recipients always use RSA whatever algorithm identifier the message carries, and
		// keyEncryptingCert stays null, so encrypt works only for recipients built from a
		// certificate.
		keyEncryptionAlg = "RSA";
	}
	
	/**
	 * Create Recipient instant with the given recipient's certificate
	 * 
	 * @param keyEncryptingCert
	 */
	public Recipient(SGCertificate keyEncryptingCert) {
		this.keyEncryptingCert = keyEncryptingCert; 	
		issuerAndSerialNumber = P7Utillities.getIssuerAndSerialNumber(keyEncryptingCert);
		// The certificate's key algorithm name is used both for the cipher and, in encryptKey, for
		// the OID lookup, so it must be a name OID.getAlgOid knows.
		keyEncryptionAlg = this.keyEncryptingCert.getKeyAlgorithm();
	}

	/**
	 * Encrypts the given key (usually a symmetric key) with recipient's public key.
	 * @param data key to be encrypted
	 * @return      encrypted key 
	 */
	private byte[] encrypt(byte[] data) throws SGPkcs7Exception {
		try {
			SGRsaCipher rsaCipher = new SGRsaCipher(keyEncryptionAlg);
			rsaCipher.init(keyEncryptingCert);		
			return rsaCipher.doFinal(data);
		} 	catch(Exception e) {
			// Only the message text of the cause is kept; its stack trace is lost.
			throw new SGPkcs7Exception(e.toString());
		}				
	}
	
	/**
	 * Decrypts the encypted key stored in this object with the given private key 
	 * 
	 * @param key key to decrypt the encrypted key
	 * @return decrypted key
	 */
	byte[] decryptKey(SGPrivateKey key) throws SGPkcs7Exception {
		try {			
			SGRsaCipher rsaCipher = new SGRsaCipher(keyEncryptionAlg);
			rsaCipher.init(key);
			return rsaCipher.doFinal(encKey);
		} 	catch(Exception e) {
			throw new SGPkcs7Exception(e.toString());
		}			
	}
	
	/**
	 * Encrypt the given key and created CSM ASN.1 RecipientInfo for this recipient 
	 *  
	 * @param key       key to be encrypted
	 * @return          CSM ASN.1 RecipientInfo
	 */
	RecipientInfo encryptKey(byte[] key) throws SGPkcs7Exception	{
		// Stores the encrypted key on this object, so encrypting a second key replaces the first.
		encKey = encrypt(key);
		
		return new RecipientInfo(
					new KeyTransRecipientInfo(
							new RecipientIdentifier(issuerAndSerialNumber),
							new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(keyEncryptionAlg))),
							new DEROctetString(encKey)
					)
				);
	}
	
	/**
	 * Returns the IssuerAndSerialNumber ASN.1 DER structure
	 * @return IssuerAndSerialNumber ASN.1 DER structure
	 */
	IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}
	
	/**
	 * Returns the agreed key encryption algorithm. 
	 * @return name of the key encryption algorithm.
	 */
	String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlg;
	}
	
}
