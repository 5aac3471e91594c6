/*
 * Static PKCS #7 helpers that classify a parsed ContentInfo by its content type OID, build an
 * IssuerAndSerialNumber from a certificate, and wrap DER bytes in PKCS7 PEM armor. They hold no
 * state beyond the two armor strings.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.stream.PEMOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * PKCS #7 처리에 필요한 공통 기능을 제공한다.
 */

public class P7Utillities {

	
	/**
	 * The string is turned into bytes with the platform default charset and then parsed like the
	 * byte-array form.
	 */
	public static int getP7MessageType(String p7Str) throws SGPkcs7Exception {
		return getP7MessageType(p7Str.getBytes());
	}

	/**
	 * 0: data, 1: signedData, 2: envelopedData, 3: signedAndEnvelopedData
	 */
		public static int getP7MessageType(byte[] p7Bytes) throws SGPkcs7Exception{		
		// -1 is only a starting value: each branch below either assigns a type constant or throws,
		// so it is never returned.
		int type = -1;
		
		ContentInfo cinfo = SGPKCS7Data.getContentInfo(p7Bytes);
		if(cinfo.getContentType().equals(PKCSObjectIdentifiers.signedData)){
			type = SGPKCS7Data.P7_TYPE_SIGNED_DATA; 
		} 
		else if(cinfo.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
			type = SGPKCS7Data.P7_TYPE_ENVELOPED_DATA; 
		} 
		else if(cinfo.getContentType().equals( PKCSObjectIdentifiers.signedAndEnvelopedData)){
			type = SGPKCS7Data.P7_TYPE_SIGNEDANDENVELOPED_DATA; 
		} 
		else if(cinfo.getContentType().equals(PKCSObjectIdentifiers.data)) { 
			type = SGPKCS7Data.P7_TYPE_DATA; 
		}
		else {
			// Any other content type, such as encryptedData or digestedData, is rejected with its
			// dotted OID in the message.
			throw new SGPkcs7Exception("not supported content type: " + cinfo.getContentType().getId());
		}
		return type;
	}
	
	
	/**
	 * Provides ASN.1 object identifier, IssuerAndSerialNumber chosen alternative 
	 * of RecipientIdentifier and SignerIdentifier.
	 * 
	 * @param cert
	 * @return IssuerAndSerialNumber of the given certificate
	 */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(SGCertificate cert)	{
		// The issuer DN object is cast to X509Name, so the certificate must expose its issuer in
		// that form or a ClassCastException results.
		return new IssuerAndSerialNumber(
					(X509Name) cert.getX509Certificate().getIssuerDN(),
					cert.getX509Certificate().getSerialNumber()
				);	
	}
	
	static final String P7_HEADER = "-----BEGIN PKCS7-----";
	static final String p7_FOOTER = "-----END PKCS7-----";
	public static String toPEM(byte[] derBytes)	{
		PEMOutputStream pout = null;
		try	{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			pout = new PEMOutputStream(bos, P7_HEADER, p7_FOOTER);
			pout.write(derBytes);
			// Flushing before bos is read moves any buffered PEM output into the byte array.
			pout.flush();
			return bos.toString();
		}	catch(IOException ioe) {
			// I/O errors are rethrown unchecked, so callers handle no checked exception.
			throw new RuntimeException(ioe);
		} finally {
			if (pout != null) {
				try {
					pout.close();
				} catch(IOException ioe) {}
			}
		}
	}
}
