/*
 * Parses with Spongy Castle's Certificate and copies the parts the KS code needs into public
 * fields, mostly as raw DER or content octets that can be compared byte for byte. KSDer.decode
 * strips tag and length from the library's encodings of the serial, the times and the policy OID.
 * The no-argument constructor leaves the fields null until CerificateStructure runs, and running
 * it again overwrites them, extensions included.
 */
package com.selvetra.ks;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.PolicyInformation;

import java.math.BigInteger;

/**
 * Fields of a DER X.509 certificate: version, serial number, signature algorithm, issuer and
 * subject names, validity times (the raw time text, e.g. "201231235959Z"), the RSA public key
 * (an RSAPublicKey DER) and the policy and subject-alternative-name extensions. An undecodable
 * certificate throws KSException (KS_ERR_FAIL_TO_DECODE_CERT).
 */
public class KSX509 {
	public int version;
	public byte[] serialNumber;
	public byte[] serialNumberDer;
	public BigInteger serialNumberValue;
	public String signatureAlgorithm;
	public KSX501Name issuer;
	public KSX501Name subject;
	public byte[] issuerDer;
	public byte[] subjectDer;
	public byte[] notBefore;
	public byte[] notAfter;
	public byte[] subjectPublicKey;
	public byte[] publicKey;
	public KSExtensions extensions = new KSExtensions();

	public KSX509() {
	}

	public KSX509(byte[] der) {
		CerificateStructure(der);
	}

	public void CerificateStructure(byte[] der) {
		try {
			Certificate c;
			try {
				// getInstance throws on malformed input and returns null for null; both become
				// KS_ERR_FAIL_TO_DECODE_CERT.
				c = Certificate.getInstance(der);
				if (c == null)
					throw new IllegalArgumentException();
			} catch (RuntimeException e) {
				throw new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT);
			}
			// The library counts versions from 1, so a v3 certificate gives 3.
			version = c.getVersionNumber();
			serialNumberDer = c.getSerialNumber().getEncoded();
			// Content octets of the INTEGER, sign byte included, so serial 0x80 gives 00 80;
			// serialNumberValue holds the numeric value.
			serialNumber = KSDer.decode(serialNumberDer, 0).dest;
			serialNumberValue = c.getSerialNumber().getValue();
			signatureAlgorithm = algorithmName(c.getSignatureAlgorithm().getAlgorithm());
			issuerDer = c.getIssuer().getEncoded();
			subjectDer = c.getSubject().getEncoded();
			issuer = new KSX501Name(issuerDer, 0);
			subject = new KSX501Name(subjectDer, 0);
			// The content of the UTCTime or GeneralizedTime element, which is its ASCII time text.
			notBefore = KSDer.decode(c.getStartDate().toASN1Primitive().getEncoded(), 0).dest;
			notAfter = KSDer.decode(c.getEndDate().toASN1Primitive().getEncoded(), 0).dest;
			// The BIT STRING's data without its unused-bits byte; publicKey refers to the same
			// array.
			subjectPublicKey = c.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			publicKey = subjectPublicKey;

			extensions = new KSExtensions();
			Extensions ext = c.getTBSCertificate().getExtensions();
			if (ext != null) {
				Extension policies = ext.getExtension(Extension.certificatePolicies);
				if (policies != null) {
					// Only the first policy is kept.
					PolicyInformation[] infos = CertificatePolicies.getInstance(policies.getParsedValue()).getPolicyInformation();
					if (infos.length > 0) {
						extensions.certificatePolicies = new KSPolicy();
						// decode drops the OID tag and length, matching the Policy* form in KSOid.
						extensions.certificatePolicies.policyOid =
								KSDer.decode(infos[0].getPolicyIdentifier().getEncoded(), 0).dest;
					}
				}
				Extension altName = ext.getExtension(Extension.subjectAlternativeName);
				if (altName != null)
					extensions.subjectAltName = altName.getExtnValue().getOctets();
			}
		} catch (Throwable thrown) {
			// Anything that is not already a KSException, such as a library parse error, is
			// replaced by KS_ERR_FAIL_TO_DECODE_CERT and thrown unchecked.
			throw sneakyThrow(thrown instanceof KSException ? thrown : new KSException(KSException.KS_ERR_FAIL_TO_DECODE_CERT));
		}
	}

	private static String algorithmName(ASN1ObjectIdentifier oid) {
		String id = oid.getId();
		if (id.equals("1.2.840.113549.1.1.5"))
			return "sha1WithRSAEncryption";
		if (id.equals("1.2.840.113549.1.1.11"))
			return "sha256WithRSAEncryption";
		// Other algorithms come back as dotted OID text.
		return id;
	}

	/** The certificate extensions the KS code reads. */
	public static final class KSExtensions {
		public KSPolicy certificatePolicies;
		public byte[] subjectAltName;
	}

	/** The first certificate policy: its OID content octets. */
	public static final class KSPolicy {
		public byte[] policyOid;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
