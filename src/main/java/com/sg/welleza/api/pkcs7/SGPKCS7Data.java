/*
 * Holds the mode and content-type constants and the static helpers for PKCS7 messages, plus
 * per-instance content bytes and unprotected attributes. The helpers turn raw or PEM-armored bytes
 * into a ContentInfo, turn an ASN.1 certificate set into SGCertificate objects, and reduce digest
 * names to one of three forms. setUnprotectedAttributes fills unprotectedAttrs, and
 * getAttrubuteValues and getAttrubuteValue search that list by object identifier.
 */
package com.sg.welleza.api.pkcs7;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.sg.welleza.api.crypto.SGPEMReader;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * RFC5652 Cryptographic Message Syntax (CMS) 구현을 하기 위한 기본 클래스이다.
 * 
 */
public class SGPKCS7Data
{
	public static final int ATTACHED = 0;
	public static final int DETACHED = 1;
	public static final int ATTACHED_NO_ATTRIBUTE = 2;
	public static final int DETACHED_NO_ATTRIBUTE = 3;
	
	public static final int P7_TYPE_DATA                  = 0;
	public static final int P7_TYPE_SIGNED_DATA           = 1;
	public static final int P7_TYPE_ENVELOPED_DATA        = 2;
	public static final int P7_TYPE_SIGNEDANDENVELOPED_DATA   = 3;
	
	/**
	 * getContentInfo compares this header byte for byte with the start of the input to detect PEM
	 * text.
	 */
	protected static final String P7_HEADER = "-----BEGIN PKCS7-----";
	protected static final String p7_FOOTER = "-----END PKCS7-----";

	protected byte[] contentData;
	/**
	 * Accumulates across setUnprotectedAttributes calls, and nothing here resets it.
	 */
	protected ASN1EncodableVector unprotectedAttrs = new ASN1EncodableVector();
	
	/**
	 * PKCS7 Data (SignedData or EnvelopedData) 로 부터 ContentInfo 를 생성한다. 
	 * handle it for file type.  
	 * @param pkcs7Data detachedData or p7
	 * @throws SGPkcs7Exception
	 * @see SGPEMReader
	 */
	public static ContentInfo getContentInfo(byte[] pkcs7Data) throws SGPkcs7Exception {
		ContentInfo contentInfo;
		
		// Input shorter than the 21-byte header makes arraycopy throw an unchecked
		// IndexOutOfBoundsException outside the try, so it is not wrapped in SGPkcs7Exception.
		byte[] headCompare = new byte[P7_HEADER.length()];
		System.arraycopy(pkcs7Data, 0, headCompare, 0, headCompare.length);

		try {
			if (ByteUtils.equals(headCompare, P7_HEADER.getBytes())) {
				SGPEMReader p7Reader = null;
				
				//In case of *.p7 file
				try {
					// When the header matches, SGPEMReader converts the armored text to bytes,
					// which are then parsed as a ContentInfo.
					p7Reader = new SGPEMReader(new InputStreamReader(new ByteArrayInputStream(pkcs7Data)));
					byte[] contentInfoBytes = p7Reader.readBytes();
					contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(contentInfoBytes));
				} 
				catch (Exception ex) {
					throw new SGPkcs7Exception("decodeingFailInComponent", ex);
				}
				finally {
					if (p7Reader != null) {
						try {p7Reader.close();} catch (IOException ex) {}
					}
				}
			}
			else
				//In case of detachedData because we can't determine *.pem file at the moment
				contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(pkcs7Data));

		} catch (Exception ex) {
			// This catch also receives the SGPkcs7Exception from the PEM branch and wraps it again
			// under the same message key.
			throw new SGPkcs7Exception("decodeingFailInComponent", ex);
		}

		return contentInfo;
	}
	
	/**
	 * 이 SignedData 나 EnvelopedData 가 갖고 있는 인증서
	 * @throws SGPkcs7Exception
	 */
	static SGCertificate[] getCertificate(ASN1Set certSet) throws SGPkcs7Exception {
		if (certSet == null)
			throw new SGPkcs7Exception("sg.pkcs7.certNotInitialized", new Object[] {"SGSignedData"});
		
		// The array gets one slot per set element, filled in set order, and a failure on any
		// element aborts the whole conversion.
		SGCertificate[] certArray = new SGCertificate[certSet.size()];

		int count = 0;
		for (Enumeration en = certSet.getObjects();en.hasMoreElements();count++) {
			try {
				certArray[count] = SGCertificateFactory.getInstance().generateCertificate(((ASN1Object) en.nextElement()).getDEREncoded());
			} catch(SGCryptoException ex) {
				throw new SGPkcs7Exception(ex);
			}
		}

		return certArray;
	}

	public byte[] getContentData() {
		return contentData;
	}
	
	/**
	 * 주어진 pkcs7Data가 가질 수 있는 Type을 반환한다.
	 * @throws SGPkcs7Exception
	 */
	public String getContentType(byte[] pkcs7Data) throws SGPkcs7Exception {
		// The whole input is parsed on every call, and the content type comes back as a dotted
		// object identifier.
		ContentInfo ci = getContentInfo(pkcs7Data);
		return ci.getContentType().getId();
	}
	
	/* 연산자를 string의 indexOf와 마찬가지로 해두어  alg의 정확한 이름을 넣어주지 않아도 무방하고 HAS160과 SHA-1의 차이 정도만 이해하면 사용할 수 있게 해 둠
	 */
	static String toDigestAlgorithm(String alg) {
		// Matching is by substring in the order HAS160, SHA1, SHA256. For example, "sha256WithRSA"
		// becomes "SHA256WITHRSA" and yields SHA256, while "SHA-256" contains no "SHA256" and
		// throws IllegalArgumentException.
		String digest = alg.trim().toUpperCase();
		
		if (digest.indexOf("HAS160") >= 0)
			return "HAS160";
		else if (digest.indexOf("SHA1") >= 0)
			return "SHA1";
		else if (digest.indexOf("SHA256") >= 0)
			return "SHA256";
		else
			throw new IllegalArgumentException("not supported algorithm: "+alg);
	}

	/**
	 * Null is ignored, and the elements are appended, so earlier attributes and duplicates are
	 * kept.
	 */
	protected void setUnprotectedAttributes(ASN1Set attrSet) {
		if (attrSet == null)
			return;
		
		for (Enumeration en = attrSet.getObjects();en.hasMoreElements();)
			unprotectedAttrs.add((DEREncodable) en.nextElement());
	}
	
	/**
	 * attrName must be a dotted object identifier because it builds a DERObjectIdentifier. The
	 * values of every matching attribute are collected in order, each read as an OCTET STRING
	 * whose octets are returned. No match yields an empty list.
	 */
	public List getAttrubuteValues(String attrName) {
		List values = new ArrayList();
		
		DERObjectIdentifier attrId = new DERObjectIdentifier(attrName);
		
		for (int i = 0;i < unprotectedAttrs.size();i++) {
			Attribute attr = Attribute.getInstance(unprotectedAttrs.get(i));
			if (attr.getAttrType().equals(attrId)) {
				for (int j = 0;j < attr.getAttrValues().size();j++) {
					DEROctetString dso = (DEROctetString) DEROctetString.getInstance(attr.getAttrValues().getObjectAt(j));
					values.add(dso.getOctets());
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Returns the first value found, or null when no attribute matches.
	 */
	public byte[] getAttrubuteValue(String attrName) {
		List values = getAttrubuteValues(attrName);
		return values.size() > 0 ? (byte[]) values.get(0) : null; 
	}
}
