/*
 * Pairs a certificate's DER bytes with its folder and file paths, and answers questions about it
 * through a KSX509Util parse made once in the constructor. The two constructors differ in how they
 * treat bad input: the folder-only one never fails and records an unreadable certificate as x509
 * null, while the four-path one throws KSException. Every accessor checks x509, so an unreadable
 * certificate gives empty strings, counts as expired, and throws only from isGPKI.
 */
package com.selvetra.ks;

import java.util.Date;

/**
 * A user certificate found in a certificate folder: its DER bytes, the folder and the paths of the
 * certificate and key files. A certificate read from a folder alone takes its file paths from
 * KSUtil.makeCertFilePath and makeKeyFilePath.
 */
public class KSCertificate {
	private final byte[] certData;
	private final String path;
	private final String certPath;
	private final String keyPath;
	/**
	 * Null exactly when the bytes could not be parsed; most getters check this field first.
	 */
	private KSX509Util x509;

	/** Never throws: an undecodable certificate is kept and isValidFormat() returns false. */
	public KSCertificate(byte[] certData, String path) {
		this.certData = certData;
		this.path = path;
		this.certPath = KSUtil.makeCertFilePath(path);
		this.keyPath = KSUtil.makeKeyFilePath(path);
		try {
			// Any exception, including one caused by null certData, leaves x509 null instead of
			// failing construction.
			x509 = new KSX509Util(certData);
		} catch (Exception e) {
			x509 = null;
		}
	}

	public KSCertificate(byte[] certData, String path, String certPath, String keyPath) throws KSException {
		this.certData = certData;
		this.path = path;
		this.certPath = certPath;
		this.keyPath = keyPath;
		// Checked before parsing so that null data throws the same decode error as bytes that
		// cannot be parsed.
		if (certData == null)
			throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
		try {
			x509 = new KSX509Util(certData);
		} catch (Exception e) {
			throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
		}
	}

	public String getPath() {
		return path;
	}

	/** The folder that holds the certificate and key files. */
	public String getDirPath() {
		// Returns the same value as getPath.
		return path;
	}

	public String getCertPath() {
		return certPath;
	}

	public String getKeyPath() {
		return keyPath;
	}

	public byte[] getCertByteArray() {
		return certData;
	}

	public boolean isValidFormat() {
		return x509 != null;
	}

	public String getSubjectDn() {
		return x509 == null ? "" : x509.getSubjectDn();
	}

	public String getIssuerDn() {
		return x509 == null ? "" : x509.getIssuerDn();
	}

	public String getIssuerCn() {
		// Builds a new String from the issuer's cn value each time, and returns "" when it is
		// absent.
		return x509 == null || x509.issuer.cn == null ? "" : new String(x509.issuer.cn);
	}

	/** The first certificate policy in dotted form, "" without one. */
	public String getOID() {
		return x509 == null ? "" : x509.getOID();
	}

	/** True when the certificate cannot be read or its notAfter time has passed. */
	public boolean isExpired() {
		if (x509 == null)
			return true;
		try {
			// The expiry date is parsed again here from the raw bytes with SpongyCastle instead of
			// taken from x509.
			Date notAfter = org.spongycastle.asn1.x509.Certificate.getInstance(certData).getEndDate().getDate();
			// A notAfter equal to the current time counts as expired, because only a strictly
			// later date is valid.
			return !notAfter.after(new Date());
		} catch (RuntimeException e) {
			// A parse failure counts as expired, matching the missing-x509 case above.
			return true;
		}
	}

	public boolean isGPKI() throws KSException {
		// Unlike the other getters, this one cannot fall back to a default answer, so an
		// unreadable certificate throws.
		if (x509 == null)
			throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
		return x509.isGPKI();
	}
}
