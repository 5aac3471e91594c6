/*
 * Collects CRMF registration controls as AttributeTypeAndValue entries in one vector and emits
 * them as a Controls sequence. Each add method appends one entry, in call order. generate() wraps
 * the current list without clearing it, and reset() starts a new empty list so the instance can be
 * reused. The OID constants extend the PKIX arc with its registration-control and
 * registration-info branches.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.crmf.EncryptedKey;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.PKIArchiveOptions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp.CipherFuncs;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

public class ControlsBuilder 
{
	static final String 			id_pkix 		= "1.3.6.1.5.5.7";
	static final String 			id_pkip 		= id_pkix + ".5";
	static final String 			id_regCtrl  	= id_pkip + ".1";
	static final String 			id_regInfo  	= id_pkip + ".2"; 
	static final DERObjectIdentifier id_regToken 			= new DERObjectIdentifier(id_regCtrl + ".1");
	static final DERObjectIdentifier id_authenticator 		= new DERObjectIdentifier(id_regCtrl + ".2");
	static final DERObjectIdentifier id_pkiPublicationInfo	= new DERObjectIdentifier(id_regCtrl + ".3");
	static final DERObjectIdentifier id_pkiArchiveOptions	= new DERObjectIdentifier(id_regCtrl + ".4");
	static final DERObjectIdentifier id_oldCertID			= new DERObjectIdentifier(id_regCtrl + ".5");
	static final DERObjectIdentifier id_protocolEncrKey		= new DERObjectIdentifier(id_regCtrl + ".6");
	static final DERObjectIdentifier id_asciiPairs 			= new DERObjectIdentifier(id_regInfo  + ".1");
	static final DERObjectIdentifier id_certReq 			= new DERObjectIdentifier(id_regInfo  + ".2");

	/**
	 * Entries are kept in insertion order and are not checked for duplicates, so calling an add
	 * method twice yields two entries.
	 */
	private ASN1EncodableVector	attributes;
	
	public ControlsBuilder()
	{
		attributes = new ASN1EncodableVector();
	}
	
	public void addOldCertId(SGCertificate oldCert)
	{
		// Builds a CertId from the old certificate. The issuer DN becomes GeneralName choice 4
		// (directoryName), parsed with the reverse flag set, and the serial is parsed as a decimal
		// int. For example, the serial string "12345" becomes INTEGER 12345, while a serial above
		// 2147483647 or one containing hex letters throws NumberFormatException.
		attributes.add(new AttributeTypeAndValue(id_oldCertID, CertId.getInstance(new DERSequence(new ASN1Encodable[] {new GeneralName(4, new X509Name(true, oldCert.getIssuerDN())), new DERInteger(Integer.parseInt(oldCert.getSerialNumber()))}))));
	}
	
	public void addPkiArchiveOptions(SGCertificate keyManCert, SGPrivateKey keyManPriKey) throws SGCryptoException
	{
		byte[]	ranValue = new byte[8];
		Random rand= new SecureRandom();
		
		rand.nextBytes(ranValue);
		
		// The private key's encoding is DES-OFB encrypted under an 8-byte random value, and that
		// ciphertext is then RSA-encrypted with the public key of the key-management certificate.
		byte[] encPrivateKey = CipherFuncs.encryptDES_OFB(ranValue, keyManPriKey.getEncoded());
		byte[] encRanValue = CipherFuncs.encryptRSA(keyManCert.getX509Certificate().getPublicKey(), encPrivateKey);
		
		// The RSA result fills the encSymmKey slot and the DES-OFB ciphertext fills the encValue
		// slot; the algorithm and hint slots are passed as null.
		EncryptedValue encPriKey = new EncryptedValue(null, null, new DERBitString(encRanValue), null, null, new DERBitString(encPrivateKey));
		EncryptedKey encryptedKey = new EncryptedKey(encPriKey);
		
		// AttributeTypeAndValue
		attributes.add(new AttributeTypeAndValue(id_oldCertID, new PKIArchiveOptions(encryptedKey)));
	}
	
	public void addProtocolEncrKey(PublicKey protocolPublicKey)
	{
		try 
		{
			// The public key's encoding is parsed back into an ASN.1 object and stored as the
			// value; a parse failure becomes an IllegalStateException.
			attributes.add(new AttributeTypeAndValue(id_protocolEncrKey, ASN1Object.fromByteArray(protocolPublicKey.getEncoded())));
		} 
		catch (IOException ex) 
		{
			throw new IllegalStateException(ex.toString());
		}
	}

	public Controls generate()
	{
		return Controls.getInstance(new DERSequence(attributes));
	}
	
	public void reset()
	{
		attributes = new ASN1EncodableVector();
	}
}
