/*
 * Turns certificate bytes into an SGCertificate by choosing between the NPKI and GPKI factories
 * and delegating to the chosen one. PEM input is first reduced to DER. The DER tbsCertificate is
 * then read by position to find the issuer and the public key. A KCDSA key, or an issuer DN naming
 * GPKI or the Korean government, selects GPKI. Anything else selects NPKI.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class CertificateFactoryFacade implements CertificateFactorySPI {

	/**
	 * Creates a fresh factory on each call. Only the exact strings NPKI and GPKI are accepted;
	 * anything else throws IllegalArgumentException.
	 */
	private CertificateFactorySPI getCertificateFactorySPI(String certType) {
		if ( certType.equals("NPKI") ) {
			return new NPKICertificateFactory();
		} else if ( certType.equals("GPKI") ) {
			return new GPKICertificateFactory();
		} else {
			throw new IllegalArgumentException(certType + " KeyFactory not available");
		}
	}

	/**
	 * This is a case-insensitive substring test. A DN containing OU=GPKI or O=GOVERNMENT OF KOREA
	 * anywhere is GPKI, and every other DN is NPKI.
	 */
	private String getType(String issuerDN) {
		if (issuerDN.toUpperCase().indexOf("OU=GPKI") == -1 && issuerDN.toUpperCase().indexOf("O=GOVERNMENT OF KOREA") == -1)
			return "NPKI";
		else
			return "GPKI";
	}
	
 	/**
 	 * Decides by public key algorithm first, and falls back to the issuer DN only when the
 	 * algorithm matches neither OID string.
 	 */
 	private String getType(X509Certificate x509Cert) {
		String alg = x509Cert.getPublicKey().getAlgorithm();

		if (alg.equals(GPKICertificate.id_kcdsa.getId()))
			return "GPKI";
		else if (alg.equals("1.2.840.113549.1.1.1"))
			return "NPKI";

		String issuerDN = x509Cert.getIssuerDN().getName();
		return getType(issuerDN);
	}

	/**
	 * Compares the leading bytes with the PEM begin marker. Input shorter than the marker makes
	 * System.arraycopy throw IndexOutOfBoundsException.
	 */
	private boolean isDER(byte[] derBytes) {
		byte[] beginCert = new byte["-----BEGIN CERTIFICATE-----".length()];
		System.arraycopy(derBytes, 0, beginCert, 0, beginCert.length);
		return ! StringUtils.equalsBinData(beginCert, "-----BEGIN CERTIFICATE-----".getBytes());
	}

	@Override
	public SGCertificate engineGenerateCertificate(byte[] derBytes) throws SGCryptoException {
		if ( ! isDER(derBytes) ) {
			// Line breaks are stripped so that the Base64 body between the markers decodes as one
			// string.
			String content = new String(derBytes);
			content = StringUtils.delCRLF(content);
			content = StringUtils.substring(content, "-----BEGIN CERTIFICATE-----",
					"-----END CERTIFICATE-----");
			derBytes = Base64.decode(content);
		}
		try {		
			// An IOException from ASN.1 parsing is wrapped, but the IllegalArgumentException for a
			// wrong-sized sequence passes through unwrapped.
			String certType = getCertificateType(derBytes);
			return getCertificateFactorySPI(certType).engineGenerateCertificate(derBytes);
		} catch (IOException e) {
			throw new SGCryptoException(e);
		}
	}

	String getCertificateType(byte[] encoded) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(encoded));
		
		// A certificate is tbsCertificate, signatureAlgorithm and signature, so any other element
		// count is rejected.
		if (seq.size() != 3) {
			throw new IllegalArgumentException("sequence wrong size for a certificate");
		}
		int elt = 0;
		ASN1Sequence tbsCert = (ASN1Sequence) seq.getObjectAt(elt);
		
		// without an explicit version tag every field moves one position back
		if (tbsCert.getObjectAt(0) instanceof DERTaggedObject) {
			elt += 0;
		} else {
			elt += -1;
		}
		// With the version tag, elt is 0, so the issuer is at 3 and SubjectPublicKeyInfo at 6.
		// Without the tag, elt is -1, so the issuer is at 2 and SubjectPublicKeyInfo at 5.
		int subjectPublicKeyInfoIdx = 3 + elt + 3;
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(tbsCert.getObjectAt(subjectPublicKeyInfoIdx));
		
		
		// A KCDSA key decides GPKI at once. Otherwise the issuer DN, rendered in reverse order
		// with the default symbols, goes to the substring test.
		if (spki.getAlgorithmId().getObjectId().getId().equals(GPKICertificate.id_kcdsa.getId()))
			return "GPKI";
		else {
			X509Name issuerDN = X509Name.getInstance(tbsCert.getObjectAt(3 + elt));
			return getType(issuerDN.toString(true, X509Name.DefaultSymbols));
		}	
	}
	
	
}
