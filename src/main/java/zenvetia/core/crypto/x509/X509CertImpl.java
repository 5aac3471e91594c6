/*
 * Parses a DER-encoded X.509 certificate in its constructor into fields behind the X509Certificate
 * accessors, keeping the full encoding and the exact to-be-signed bytes for signature checks. It
 * also holds helpers that the CRL parser shares: slicing the first element out of a SEQUENCE,
 * turning BIT STRING bytes into boolean arrays, and checking a signature through a provider's
 * Signature engine. Extension-based accessors look up parsed extensions by OID and return null or
 * -1 when the certificate carries none.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.javax.crypto.Signature;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;
import zenvetia.core.provider.rsa.RSAPublicKey;

public class X509CertImpl extends X509Certificate {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		Certificate  ::=  SEQUENCE  {
	//			tbsCertificate		TBSCertificate,
	//			signatureAlgorithm	AlgorithmIdentifier,
	//			signatureValue		BIT STRING
	//		}
	//		TBSCertificate  ::=  SEQUENCE  {
	//			version			[0] EXPLICIT Version DEFAULT v1,
	//			serialNumber		INTEGER,
	//			signature		AlgorithmIdentifier,
	//			issuer			Name,
	//			validity		Validity,
	//			subject			Name,
	//			subjectPublicKeyInfo	SubjectPublicKeyInfo,
	//			issuerUniqueID		[1] IMPLICIT BIT STRING OPTIONAL,
	//			subjectUniqueID		[2] IMPLICIT BIT STRING OPTIONAL,
	//			extensions		[3] EXPLICIT Extensions OPTIONAL
	//		}
	// ---------------------------------------------------------

	private byte[] encoded;
	private byte[] tbsCertificate;
	private int version = 1;
	private BigInteger serialNumber;
	private X500Name issuer;
	private Validity validity;
	private X500Name subject;
	private SubjectPublicKeyInfo publicKeyInfo;
	private boolean[] issuerUniqueID;
	private boolean[] subjectUniqueID;
	private Extensions extensions;
	private AlgorithmId sigAlg;
	private byte[] signature;

	/**
	 * Structural surprises such as wrong casts or too few elements become Asn1Exception2, while an
	 * Asn1Exception2 from decoding passes through unwrapped.
	 */
	public X509CertImpl(byte[] encoded) {
		try {
			this.encoded = encoded.clone();
			Sequence cert = (Sequence) Asn1Object.decode(this.encoded);
			tbsCertificate = firstElement(this.encoded);
			Vector c = cert.getComponents();
			sigAlg = new AlgorithmId(c.elementAt(1));
			signature = ((Asn1BitString) c.elementAt(2)).getBytes();

			Vector t = ((Sequence) c.elementAt(0)).getComponents();
			int i = 0;
			// The version is present only as a [0] EXPLICIT wrapper around an INTEGER holding the
			// version minus one, so an encoded 2 gives 3; without the wrapper the default of 1
			// stays.
			if (t.elementAt(0) instanceof Asn1Tagged) {
				version = ((Asn1Integer) ((Asn1Tagged) t.elementAt(i++)).getContent()).getInt() + 1;
			}
			serialNumber = ((Asn1Integer) t.elementAt(i++)).getBigInteger();
			i++; // signature algorithm, repeated below the signature
			issuer = new X500Name(t.elementAt(i++));
			validity = new Validity(t.elementAt(i++));
			subject = new X500Name(t.elementAt(i++));
			publicKeyInfo = new SubjectPublicKeyInfo(t.elementAt(i++));
			// The trailing optional fields are told apart by tag number: [1] and [2] are implicit
			// BIT STRINGs read from their raw contents, and [3] wraps the extensions; any other
			// tag is skipped.
			for (; i < t.size(); i++) {
				Asn1Object o = (Asn1Object) t.elementAt(i);
				if (o.getTagNumber() == 1) {
					issuerUniqueID = toBits(((RawValue) o).getBytes());
				} else if (o.getTagNumber() == 2) {
					subjectUniqueID = toBits(((RawValue) o).getBytes());
				} else if (o.getTagNumber() == 3) {
					extensions = new Extensions(((Asn1Tagged) o).getContent().encode());
				}
			}
		} catch (Asn1Exception2 e) {
			throw e;
		} catch (RuntimeException e) {
			throw new Asn1Exception2("Bad X.509 certificate: " + e);
		}
	}

	/** The exact bytes of the first element inside the SEQUENCE encoded in der. */
	static byte[] firstElement(byte[] der) {
		// A short-form length fits in the second octet, so the header is 2 bytes. In long form the
		// low seven bits count the length octets that follow, so 0x82 gives a 4-byte header.
		int header = (der[1] & 0x80) == 0 ? 2 : 2 + (der[1] & 0x7f);
		// Decoding starts right after the outer header, and the copy below treats index[1], as
		// left by decode, as the end offset of that first element.
		int[] index = {header, 0};
		Asn1Object.decode(der, index);
		byte[] out = new byte[index[1] - header];
		System.arraycopy(der, header, out, 0, out.length);
		return out;
	}

	/** A BIT STRING's contents (unused-bits octet first) as booleans. */
	static boolean[] toBits(byte[] contents) {
		// The first octet of BIT STRING contents counts the unused trailing bits: contents 0x06,
		// 0xC0 give one data byte and 8 - 6 = 2 bits, both true. Empty contents fail on a negative
		// array size.
		byte[] data = new byte[contents.length - 1];
		System.arraycopy(contents, 1, data, 0, data.length);
		// Math.max keeps the bit count from going negative when the unused-bits octet exceeds the
		// data, as with 0x07 and no data bytes.
		return toBits(data, Math.max(data.length * 8 - contents[0], 0));
	}

	/** The first bits bits of data, most significant first, as booleans (false past its end). */
	static boolean[] toBits(byte[] data, int bits) {
		boolean[] b = new boolean[bits];
		// Bit i lives in byte i / 8 under the mask 0x80 >>> (i % 8), so data 0xA0 with 3 bits
		// gives true, false, true; the length guard leaves bits past the data false.
		for (int i = 0; i < bits && i / 8 < data.length; i++) {
			b[i] = (data[i / 8] & (0x80 >>> (i % 8))) != 0;
		}
		return b;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		// Both comparisons are strict, so a date equal to notBefore or notAfter counts as valid.
		if (date.before(getNotBefore())) {
			throw new CertificateNotYetValidException("Certificate not valid before " + getNotBefore());
		}
		if (date.after(getNotAfter())) {
			throw new CertificateExpiredException("Certificate expired on " + getNotAfter());
		}
	}

	public int getVersion() {
		return version;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/** The issuer as an {@link X500Name}. */
	public Principal getIssuerDN() {
		return issuer;
	}

	public Principal getSubjectDN() {
		return subject;
	}

	public Date getNotBefore() {
		return validity.getNotBefore();
	}

	public Date getNotAfter() {
		return validity.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return tbsCertificate.clone();
	}

	public byte[] getSignature() {
		return signature.clone();
	}

	public String getSigAlgName() {
		return OID.getAlgName(sigAlg.getOid());
	}

	public String getSigAlgOID() {
		return sigAlg.getOid();
	}

	public byte[] getSigAlgParams() {
		return sigAlg.getp();
	}

	public boolean[] getIssuerUniqueID() {
		return issuerUniqueID;
	}

	public boolean[] getSubjectUniqueID() {
		return subjectUniqueID;
	}

	/** The KeyUsage bits, or null without the extension. */
	public boolean[] getKeyUsage() {
		Extension ext = extensions == null ? null : extensions.getExtension("2.5.29.15");
		if (ext == null) {
			return null;
		}
		byte[] bits = ((Asn1BitString) Asn1Object.decode(ext.getExtnValue())).getBytes();
		// At least nine booleans are returned, one per KeyUsage bit. With a one-byte value the
		// loop stops after eight and the ninth stays false, while longer values yield all their
		// bits.
		return toBits(bits, Math.max(9, bits.length * 8));
	}

	/** -1 for an end entity; for a CA the path length, or Integer.MAX_VALUE when unlimited. */
	public int getBasicConstraints() {
		Extension ext = extensions == null ? null : extensions.getExtension("2.5.29.19");
		// Returns -1 both when the extension is missing or of another class and when it does not
		// mark a CA.
		if (!(ext instanceof BasicConstraints) || !((BasicConstraints) ext).isCaCert()) {
			return -1;
		}
		int len = ((BasicConstraints) ext).getPathLenConstraint();
		// A negative path length is reported as Integer.MAX_VALUE; zero or positive values pass
		// through, so 0 stays 0.
		return len < 0 ? Integer.MAX_VALUE : len;
	}

	/** The parsed extension of the given OID (see x509.ext), or null. */
	public Extension getExtension(String oid) {
		return extensions == null ? null : extensions.getExtension(oid);
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		verify(key, ZenveTia.getProviderName());
	}

	/** Verifies the signature with a Signature of the given provider (the ZenveTia API). */
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// Uses the outer signatureAlgorithm and the stored TBS bytes, so the check runs over the
		// exact bytes of the encoding.
		verify(getSigAlgName(), sigProvider, key, tbsCertificate, signature);
	}

	/** Checks signature over tbs with the Signature alg of the given provider (the ZenveTia API). */
	static void verify(String alg, String provider, PublicKey key, byte[] tbs, byte[] signature)
			throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		Signature s = Signature.getInstance(alg, provider);
		s.initVerify(key);
		s.update(tbs);
		// A false result becomes a SignatureException, so callers learn of a mismatch only through
		// the exception. An unknown algorithm or provider and a bad key surface as their own
		// exceptions from the lines above.
		if (!s.verify(signature)) {
			throw new SignatureException("Signature does not match.");
		}
	}

	/** An RSA key is a ZenveTia RSAPublicKey; other keys come from the platform's KeyFactory. */
	public PublicKey getPublicKey() {
		String alg = OID.getAlgName(publicKeyInfo.getAlgorithmId().getOid());
		try {
			// RSA keys are built from the bare key bytes, while every other algorithm gets the
			// whole SubjectPublicKeyInfo encoding, the form X509EncodedKeySpec expects.
			if (alg.equals("RSA")) {
				return new RSAPublicKey(publicKeyInfo.getEncodedKey());
			}
			return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(publicKeyInfo.encode()));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasUnsupportedCriticalExtension() {
		return extensions != null && extensions.hasUnsupportedCritical();
	}

	public Set getCriticalExtensionOIDs() {
		return extensions == null ? null : extensions.getCriticalOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return extensions == null ? null : extensions.getNonCriticalOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return extensions == null ? null : extensions.getValue(oid);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[X.509 v").append(version).append(" certificate]\n");
		sb.append("Serial: ").append(serialNumber.toString(16)).append('\n');
		sb.append("Issuer: ").append(issuer.getName()).append('\n');
		sb.append("Subject: ").append(subject.getName()).append('\n');
		sb.append(validity).append('\n');
		sb.append("Signature algorithm: ").append(getSigAlgName()).append('\n');
		if (extensions != null) {
			sb.append("Critical extensions: ").append(extensions.getCriticalOIDs()).append('\n');
			sb.append("Other extensions: ").append(extensions.getNonCriticalOIDs()).append('\n');
		}
		return sb.toString();
	}
}
