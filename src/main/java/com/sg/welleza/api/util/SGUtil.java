/*
 * Tells DER key data from PEM by its first byte, strips the PEM armour to get DER bytes, and
 * decodes DER certificates with the platform X.509 factory, wrapping any failure in an
 * SGException.
 */
package com.sg.welleza.api.util;

import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.exception.SGException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Helpers for the encodings of keys and certificates.
 */
public class SGUtil {

	/** true when the data is DER (starts with a SEQUENCE), false for PEM text. */
	public static boolean isDerKey(byte[] data) {
		// 0x30 is the DER tag of a SEQUENCE. Null or empty data gives false and so is treated as
		// PEM.
		return data != null && data.length > 0 && data[0] == 0x30;
	}

	/**
	 * Decodes PEM text: the "-----BEGIN ...-----" and "-----END ...-----" lines are dropped and the
	 * Base64 between them is decoded.
	 */
	public static byte[] pemToDerKey(byte[] pem) {
		// The bytes are decoded with the platform default charset.
		String text = new String(pem);
		StringBuffer body = new StringBuffer();
		String[] lines = text.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Every line that starts with five dashes is dropped, so the armour lines of several
			// blocks are all removed and their bodies are joined into one.
			if (line.startsWith("-----"))
				continue;
			body.append(line);
		}
		return SGBase64.decode(body.toString());
	}

	/**
	 * Decodes a DER certificate.
	 */
	public static X509Certificate getAsn1Decode(byte[] encoded) throws SGException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			throw new SGException("sg.certificate.failCertificateDecoding", e);
		}
	}
}
