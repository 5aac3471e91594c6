/*
 * Parses a DER time-stamp token once, in the constructor, and keeps the original bytes, the CMS
 * SignedData and its TSTInfo wrapped as TimeStampTokenInfo. The accessors then read these parsed
 * parts without parsing again. The TSA certificate is decoded from the SignedData certificates
 * only when it is asked for.
 */
package com.sg.welleza.api.tsp;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.tsp.TSTInfo;

/**
 * A time-stamp token (RFC 3161): CMS signed data whose content is a TSTInfo, with the TSA's
 * certificate among its certificates.
 */
public class TimeStampToken {
	private final byte[] encoded;
	private final SignedData signedData;
	private final TimeStampTokenInfo info;

	public TimeStampToken(byte[] encoded) {
		this.encoded = encoded;
		// Any parsing failure, whether from a wrong structure or a wrong content type, becomes an
		// IllegalArgumentException with the original exception as its cause, so callers handle a
		// single unchecked type.
		try {
			ContentInfo ci = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
			signedData = SignedData.getInstance(ci.getContent());
			// The encapsulated content is an OCTET STRING that holds the DER TSTInfo, so it is
			// unwrapped and then parsed a second time.
			byte[] tst = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
			info = new TimeStampTokenInfo(TSTInfo.getInstance(ASN1Object.fromByteArray(tst)));
		} catch (Exception e) {
			IllegalArgumentException ie = new IllegalArgumentException("not a time-stamp token: " + e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	public TimeStampTokenInfo getTimeStampInfo() {
		return info;
	}

	/** The first certificate of the token (the TSA's), or null when it carries none. */
	public X509Certificate getIssuerCertificate() {
		// An absent certificate set and an empty one both give null.
		if (signedData.getCertificates() == null || signedData.getCertificates().size() == 0)
			return null;
		try {
			// Only the first certificate is used; it is re-encoded as DER and read with the
			// platform X.509 factory.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(signedData.getCertificates().getObjectAt(0).getDERObject().getDEREncoded()));
		} catch (Exception e) {
			throw new IllegalStateException("bad TSA certificate: " + e.getMessage());
		}
	}

	/**
	 * The array passed to the constructor is stored and returned as is, so changes made to it by
	 * any holder show up here.
	 */
	public byte[] getEncoded() {
		return encoded;
	}
}
