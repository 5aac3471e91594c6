/*
 * Wraps a public key as an SGCertificate of type RAW: it answers with the public key, its encoding
 * and its algorithm, while every query that needs certificate data throws IllegalStateException
 * instead of returning a placeholder.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

/**
 * A bare public key used where a certificate is expected. Its encoding is the
 * SubjectPublicKeyInfo; it has no names, dates, serial number or extensions.
 */
public class RAWCertificate implements SGCertificate {
	private final PublicKey publicKey;
	private final byte[] encoded;

	public RAWCertificate(PublicKey publicKey) {
		this.publicKey = publicKey;
		// The encoding is taken once here, so getEncoded returns the same array on every call.
		this.encoded = publicKey.getEncoded();
	}

	/**
	 * @param encoded DER SubjectPublicKeyInfo
	 */
	public RAWCertificate(byte[] encoded) throws SGCertificateException {
		try {
			// The DER is parsed only to read the algorithm OID; the key itself is rebuilt from the
			// same bytes through X509EncodedKeySpec.
			SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(encoded));
			String oid = spki.getAlgorithmId().getObjectId().getId();
			// The code maps 1.2.840.113549.1.1.1 to the JCA name RSA; any other OID string goes to
			// KeyFactory.getInstance unchanged, so the lookup works only where an installed
			// provider registers that OID as an alias.
			String alg = "1.2.840.113549.1.1.1".equals(oid) ? "RSA" : oid;
			this.publicKey = KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(encoded));
			this.encoded = encoded;
		} catch (Exception e) {
			// Any failure, whether malformed DER, an unknown algorithm or a rejected key spec,
			// becomes failCertificateDecoding with the original exception as its cause.
			throw new SGCertificateException("sg.certificate.failCertificateDecoding", e);
		}
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public String getKeyAlgorithm() {
		return publicKey.getAlgorithm();
	}

	public String getType() {
		return "RAW";
	}

	/**
	 * Returns the exception instead of throwing it, so each method below can write throw
	 * notSupported() and still satisfy its return type.
	 */
	private static IllegalStateException notSupported() {
		return new IllegalStateException("not supported with RAWCertificate");
	}

	public String getStartDate() { throw notSupported(); }

	public String getEndDate() { throw notSupported(); }

	public String getSubjectDN() { throw notSupported(); }

	public String getIssuerDN() { throw notSupported(); }

	public String getSerialNumber() { throw notSupported(); }

	public int getVersion() { throw notSupported(); }

	public String getSigAlgName() { throw notSupported(); }

	public boolean checkValidity() { throw notSupported(); }

	public boolean[] getKeyUsage() { throw notSupported(); }

	public SGCertificateExtension getExtension() { throw notSupported(); }

	public boolean validatePolicy(String[] param) { throw notSupported(); }

	public boolean validatePolicy(String param) { throw notSupported(); }

	public void validateUser(String username, String password) throws SGCertificateException { throw notSupported(); }

	public void validateUser(String username, byte[] cms, String text) throws SGCertificateException { throw notSupported(); }

	public X509Certificate getX509Certificate() { throw notSupported(); }

	public byte[] getCertVirtualID() throws SGCertificateException { throw notSupported(); }

	public byte[] getCertVID() throws SGCertificateException { throw notSupported(); }
}
