/*
 * Pairs a signer's certificate with its signing time as an immutable value; both are stored as
 * given, and the time string is returned without parsing.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.key.SGCertificate;

/**
 * A verified signer of a PKCS#7 message: the signer's certificate and the signing time
 * attribute as encoded (UTCTime text such as
 * "240101120000Z"; null when the signature has none).
 */
public class SGSignatureInfo {
	private final SGCertificate certificate;
	private final String signingTime;

	public SGSignatureInfo(SGCertificate certificate, String signingTime) {
		this.certificate = certificate;
		this.signingTime = signingTime;
	}

	public SGCertificate getCertificate() {
		return certificate;
	}

	public String getSigningTime() {
		return signingTime;
	}
}
