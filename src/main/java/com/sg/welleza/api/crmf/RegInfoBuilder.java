/*
 * Accumulates CRMF regInfo attributes and outputs them as a plain DER sequence. addVID derives and
 * encrypts a VID value from an identity number and fresh random bytes, and addHSM adds a marker
 * attribute whose value is NULL; both append through addAttribute. size() lets callers skip an
 * empty sequence, and reset() clears the list for reuse.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.asn1.vid.EncryptContent;
import com.ellazo.security.asn1.vid.EncryptedVID;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.SecureRandom;
import java.util.Random;

public class RegInfoBuilder 
{
	static final String 			id_pkix 		= "1.3.6.1.5.5.7";
	static final String 			id_pkip 		= id_pkix + ".5";
	static final String 			id_regInfo  	= id_pkip + ".2"; 
	static final DERObjectIdentifier id_asciiPairs 			= new DERObjectIdentifier(id_regInfo + ".1");
	static final DERObjectIdentifier id_certReq 			= new DERObjectIdentifier(id_regInfo + ".2");

	static final DERObjectIdentifier id_EncryptedVID 		= new DERObjectIdentifier("1.2.410.200004.10.1.1.2");
	static final DERObjectIdentifier id_kisa_HSM 			= new DERObjectIdentifier("1.2.410.200004.10.1.2");
	
	private ASN1EncodableVector	attributes;
	
	public RegInfoBuilder()
	{
		attributes = new ASN1EncodableVector();
	}

	// 기본 정보 추가
	public void addAttribute(DERObjectIdentifier oid, ASN1Encodable value)
	{
		attributes.add(new AttributeTypeAndValue(oid, value));
	}

	// HSM 정보 추가
	public void addHSM()
	{
		addAttribute(id_kisa_HSM, new DERNull());
	}

	public void addVID(UserInfo userInfo, SGCertificate signCert, String idn) throws SGCryptoException
	{
		// VID 생성용 Random 20 바이트 생성
		byte[] random = new byte[20];
		Random rand = new SecureRandom();
		// The same 20 random bytes go into both the hashed content and the encrypted content. They
		// are also stored on userInfo, so the value stays available after this call.
		rand.nextBytes(random);
		// 기록
		userInfo.setRandom(random);
		
		// HashContent 생성
		HashContent vidParam = new HashContent(new DERPrintableString(idn), new DERBitString(random));

		// algo = SHA-256
		SGMessageDigest sgDigest = new SGMessageDigest( "SHA-256" );
		// The digest input is the DER encoding of the identity string together with the random
		// bits.
		sgDigest.update(vidParam.getDEREncoded());
		
		byte[] idnVid = sgDigest.digest();
		
		// The data is hashed twice: vidData is the SHA-256 of the first 32-byte SHA-256 digest, so
		// the VID carries a double hash.
		sgDigest.reset();
		sgDigest.update(idnVid);
		
		byte[] vidData = sgDigest.digest();
		
		VID		vidData1 = new VID(new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256 ), new DEROctetString( vidData ));	
		EncryptContent encVid = new EncryptContent(vidData1, new DERBitString( random ));
		
		// RSA 암호화
		SGRsaCipher sgRsa = new SGRsaCipher();
		sgRsa.init(signCert);
		// The VID and the random bits are DER encoded together and RSA encrypted by an SGRsaCipher
		// initialized with signCert.
		byte[] enc = sgRsa.doFinal(encVid.getDEREncoded());
		
		// The recipient is identified by signCert's subject DN, parsed with the reverse flag, and
		// by its serial number; the first field is left null.
		EncryptedVID encryptedVID = new EncryptedVID(null, new AlgorithmIdentifier( NISTObjectIdentifiers.id_sha256 ), new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption ), 
				new IssuerAndSerialNumber(new X509Name(true, signCert.getSubjectDN()), signCert.getX509Certificate().getSerialNumber()), new DEROctetString(enc));

		// 속성 추가
		addAttribute(id_EncryptedVID, encryptedVID);
	}
	
	public DERSequence generate()
	{
		return new DERSequence(attributes);
	}
	
	public void reset()
	{
		attributes = new ASN1EncodableVector();
	}
	
	public int size()
	{
		return attributes.size();
	}
}
