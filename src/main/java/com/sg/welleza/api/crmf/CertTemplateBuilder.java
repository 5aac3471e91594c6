/*
 * Wraps the Bouncy Castle CRMF certificate-template builder so callers can fill a CertTemplate
 * from plain Java values: DN strings, raw byte arrays, a JCA PublicKey, an int serial and a pair
 * of Dates. Each setter converts its argument to the matching ASN.1 type and stores it in the one
 * wrapped builder. generate() then asks that builder for the finished template, so all setters
 * must be called before it.
 */
package com.sg.welleza.api.crmf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

public class CertTemplateBuilder 
{
	/**
	 * This is the wrapped library builder; it is written with its full name because its simple
	 * name is the same as this class's.
	 */
	private org.bouncycastle.asn1.crmf.CertTemplateBuilder		certTemp;
	
	/** constructor */
	public CertTemplateBuilder() 
	{
		certTemp = new org.bouncycastle.asn1.crmf.CertTemplateBuilder();
	}
	
	public CertTemplate generate()
	{
		return certTemp.build();
	}
	
	public void setIssuer( String issuerDN )
	{
		// The DN string is parsed by X509Name and read back as an X500Name, which is the type the
		// library builder accepts.
		certTemp.setIssuer(X500Name.getInstance(new X509Name(issuerDN).getDERObject()));
	}
	
	public void setIssuerUID( byte[] issuerUID )
	{
		certTemp.setIssuerUID(new DERBitString(issuerUID));
	}
	
	public void setPublicKey( PublicKey publicKey )
	{
		try 
		{
			// The key's standard encoding is parsed back into a SubjectPublicKeyInfo; if parsing
			// fails, an unchecked IllegalArgumentException carries the IOException's message.
			certTemp.setPublicKey(SubjectPublicKeyInfo.getInstance(new ASN1InputStream(publicKey.getEncoded()).readObject()));
		} 
		catch (IOException ex)
		{
			throw new IllegalArgumentException(ex.getMessage());
		}
	}
	
	public void setSerialNumber(int serialNumber)
	{
		certTemp.setSerialNumber(new DERInteger(serialNumber));
	}
	
	public void setSigningAlg(String algorithm)
	{
		certTemp.setSigningAlg(new AlgorithmIdentifier( algorithm ));
	}

	public void setSubject(String subjectDN)
	{
		certTemp.setSubject(X500Name.getInstance(new X509Name(subjectDN).getDERObject()));
	}
	
	public void setSubjectUID(byte[] subjectUID)
	{
		certTemp.setSubjectUID(new DERBitString(subjectUID));
	}
	
	public void setValidity(Date notBefore, Date notAfter)
	{
		// notBefore and notAfter are wrapped in explicit tags [0] and [1], so
		// OptionalValidity.getInstance can tell the two fields apart.
		certTemp.setValidity(OptionalValidity.getInstance(new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(true, 0, new Time(notBefore)), new DERTaggedObject(true, 1, new Time(notAfter)) })));
	}
	
	public void setVersion(int version)
	{
		certTemp.setVersion(version);
	}
}
