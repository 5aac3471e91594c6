/*
 * Parses a DER-encoded X.509 CRL once, in the constructor, into fields that the X509CRL accessors
 * then return. It keeps a private copy of the whole encoding and the exact bytes of the
 * to-be-signed part, so verify checks the signature over the bytes as received. The optional
 * fields of TBSCertList are told apart by their ASN.1 type and read in field order with a single
 * cursor. Revoked entries are indexed by serial number for lookups, and signature checking goes
 * through the static helper in X509CertImpl that certificates also use.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1GeneralizedTime;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;

public class X509CRLImpl extends X509CRL {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		CertificateList  ::=  SEQUENCE  {
	//			tbsCertList		TBSCertList,
	//			signatureAlgorithm	AlgorithmIdentifier,
	//			signatureValue		BIT STRING
	//		}
	//		TBSCertList  ::=  SEQUENCE  {
	//			version			Version OPTIONAL,
	//			signature		AlgorithmIdentifier,
	//			issuer			Name,
	//			thisUpdate		Time,
	//			nextUpdate		Time OPTIONAL,
	//			revokedCertificates	SEQUENCE OF SEQUENCE { ... } OPTIONAL,
	//			crlExtensions		[0] EXPLICIT Extensions OPTIONAL
	//		}
	// ---------------------------------------------------------

	private byte[] encoded;
	private byte[] tbsCertList;
	private int version = 1;
	private X500Name issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	/**
	 * Iteration order follows the order of entries in the encoding; a repeated serial number
	 * replaces the earlier entry's value but keeps its first position.
	 */
	private final Map revoked = new LinkedHashMap(); // serial number -> X509CRLEntryImpl
	private Extensions extensions;
	private AlgorithmId sigAlg;
	private byte[] signature;

	/**
	 * Every malformed structure surfaces as Asn1Exception2. Failed casts, out-of-range element
	 * indexes and a null argument failing at clone are RuntimeExceptions and are rewrapped, while
	 * an Asn1Exception2 from decoding passes through unchanged instead of being wrapped twice.
	 */
	public X509CRLImpl(byte[] encoded) {
		try {
			// Cloning first means later changes to the caller's array cannot alter what getEncoded
			// returns or what the signature is checked against.
			this.encoded = encoded.clone();
			Sequence crl = (Sequence) Asn1Object.decode(this.encoded);
			// Taken from the raw encoding rather than re-encoded from the parsed tree, because the
			// signature covers those exact bytes.
			tbsCertList = X509CertImpl.firstElement(this.encoded);
			Vector c = crl.getComponents();
			sigAlg = new AlgorithmId(c.elementAt(1));
			signature = ((Asn1BitString) c.elementAt(2)).getBytes();

			Vector t = ((Sequence) c.elementAt(0)).getComponents();
			int i = 0;
			// The CRL version is an untagged INTEGER holding the version minus one, so an encoded
			// 1 yields version 2; when it is absent the field default of 1 stays.
			if (t.elementAt(0) instanceof Asn1Integer) {
				version = ((Asn1Integer) t.elementAt(i++)).getInt() + 1;
			}
			i++; // signature algorithm, repeated below the signature
			issuer = new X500Name(t.elementAt(i++));
			thisUpdate = toDate(t.elementAt(i++));
			// nextUpdate is optional, so it is taken only when the next element is a time type;
			// otherwise the cursor stays put for the revoked list.
			if (i < t.size() && (t.elementAt(i) instanceof UtcTime || t.elementAt(i) instanceof Asn1GeneralizedTime)) {
				nextUpdate = toDate(t.elementAt(i++));
			}
			// A bare SEQUENCE here can only be the revoked list, because extensions come wrapped
			// in the [0] tag checked next; each entry is re-encoded and parsed on its own.
			if (i < t.size() && t.elementAt(i) instanceof Sequence) {
				Vector entries = ((Sequence) t.elementAt(i++)).getComponents();
				for (int j = 0; j < entries.size(); j++) {
					X509CRLEntryImpl entry = new X509CRLEntryImpl(((Asn1Object) entries.elementAt(j)).encode());
					revoked.put(entry.getSerialNumber(), entry);
				}
			}
			// The explicit [0] wrapper is stripped, and only its content is handed to Extensions.
			if (i < t.size() && t.elementAt(i) instanceof Asn1Tagged) {
				extensions = new Extensions(((Asn1Tagged) t.elementAt(i)).getContent().encode());
			}
		} catch (Asn1Exception2 e) {
			throw e;
		} catch (RuntimeException e) {
			throw new Asn1Exception2("Bad X.509 CRL: " + e);
		}
	}

	/**
	 * UTCTime is converted by Validity.getDate. Any other value is cast to RawValue and read as a
	 * GeneralizedTime of fourteen digits and a trailing Z, in GMT, and a ParseException becomes
	 * Asn1Exception2.
	 */
	private static Date toDate(Object time) {
		if (time instanceof UtcTime) {
			return Validity.getDate(((UtcTime) time).getString());
		}
		// GeneralizedTime YYYYMMDDHHMMSSZ
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		// Without this the digits would be read in the default local zone, shifting the instant.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(new String(((RawValue) time).getBytes()));
		} catch (ParseException e) {
			throw new Asn1Exception2("Bad time " + e.getMessage());
		}
	}

	public byte[] getEncoded() throws CRLException {
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		verify(key, ZenveTia.getProviderName());
	}

	/** Verifies the signature with a Signature of the given provider (the ZenveTia API). */
	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// A mismatch is reported as a SignatureException from the shared helper, not as a return
		// value; the algorithm comes from the outer signatureAlgorithm, not from the copy inside
		// the TBS part.
		X509CertImpl.verify(getSigAlgName(), sigProvider, key, tbsCertList, signature);
	}

	public int getVersion() {
		return version;
	}

	/** The issuer as an {@link X500Name}. */
	public Principal getIssuerDN() {
		return issuer;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		// Keys are BigInteger serial numbers, so lookup relies on BigInteger equality; an unknown
		// serial gives null.
		return (X509CRLEntry) revoked.get(serialNumber);
	}

	/** The entries, or null when none is revoked. */
	public Set getRevokedCertificates() {
		// A fresh set is built on every call, so callers cannot change the internal map through
		// it.
		return revoked.isEmpty() ? null : new LinkedHashSet(revoked.values());
	}

	public byte[] getTBSCertList() throws CRLException {
		return tbsCertList.clone();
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

	public boolean isRevoked(Certificate cert) {
		// A Certificate that is not an X509Certificate is never reported revoked; otherwise only
		// the serial number is compared.
		return cert instanceof X509Certificate && revoked.containsKey(((X509Certificate) cert).getSerialNumber());
	}

	/** The parsed CRL extension of the given OID (see x509.ext), or null. */
	public Extension getExtension(String oid) {
		return extensions == null ? null : extensions.getExtension(oid);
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
		sb.append("[X.509 v").append(version).append(" CRL]\n");
		sb.append("Issuer: ").append(issuer.getName()).append('\n');
		sb.append("This update: ").append(thisUpdate).append('\n');
		sb.append("Next update: ").append(nextUpdate).append('\n');
		sb.append("Revoked: ").append(revoked.size()).append('\n');
		if (extensions != null) {
			sb.append("Critical extensions: ").append(extensions.getCriticalOIDs()).append('\n');
			sb.append("Other extensions: ").append(extensions.getNonCriticalOIDs()).append('\n');
		}
		return sb.toString();
	}
}
