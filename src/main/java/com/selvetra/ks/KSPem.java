/*
 * Converts between PEM text and DER bytes with the JDK's MIME base64 codec. decode takes the text
 * between the first BEGIN line and the END marker after it, or the whole text when no BEGIN
 * appears.
 */
package com.selvetra.ks;

import java.util.Base64;

/** PEM armour: a label line, base64 lines of 64 characters and an end line. */
public final class KSPem {

	/** The DER bytes inside the first PEM block of text, or of bare base64 text. */
	public static byte[] decode(String text) throws KSException {
		if (text == null)
			throw new KSException(KSException.FAIL_CERT_INVALID_INPUT);
		String body = text;
		int begin = text.indexOf("-----BEGIN");
		if (begin >= 0) {
			int start = text.indexOf('\n', begin);
			// The END search starts after the BEGIN line, so its dashes are not matched; a BEGIN
			// with no newline or no END marker is rejected.
			int end = text.indexOf("-----END", start < 0 ? begin : start);
			if (start < 0 || end < 0)
				throw new KSException(KSException.FAIL_CERT_INVALID_INPUT);
			body = text.substring(start + 1, end);
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet
			// instead of failing on them.
			return Base64.getMimeDecoder().decode(body.trim());
		} catch (IllegalArgumentException e) {
			throw new KSException(KSException.FAIL_CERT_INVALID_INPUT);
		}
	}

	/** PEM text of der under the given label. */
	public static String encode(String label, byte[] der) throws KSException {
		if (der == null)
			throw new KSException(KSException.FAIL_CERT_INVALID_INPUT);
		// Wraps every 64 characters with bare newlines; the encoder adds no trailing separator,
		// hence the newline before the END line.
		String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
		return "-----BEGIN " + label + "-----\n" + b64 + "\n-----END " + label + "-----\n";
	}
}
