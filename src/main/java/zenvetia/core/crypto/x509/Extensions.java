/*
 * Decodes an Extensions sequence into a map from OID to Extension, keeping the encoded order. Each
 * element is encoded again and passed to parse, which reads the OID with a plain Extension and
 * then tries the class for that OID. getExtension, the OID sets and hasUnsupportedCritical all see
 * what parse returned, so a failed typed parse shows up as a plain Extension rather than as an
 * error.
 */
package zenvetia.core.crypto.x509;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.ext.AuthorityKeyIdentifier;
import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.crypto.x509.ext.CRLDistributionPoint;
import zenvetia.core.crypto.x509.ext.CRLNumber;
import zenvetia.core.crypto.x509.ext.CertificatePolicy;
import zenvetia.core.crypto.x509.ext.InhibitAnyPolicy;
import zenvetia.core.crypto.x509.ext.IssuerAltName;
import zenvetia.core.crypto.x509.ext.IssuingDistributionPoint;
import zenvetia.core.crypto.x509.ext.KeyUsage;
import zenvetia.core.crypto.x509.ext.NetscapeCertType;
import zenvetia.core.crypto.x509.ext.PolicyConstraints;
import zenvetia.core.crypto.x509.ext.SubjectAltName;
import zenvetia.core.crypto.x509.ext.SubjectKeyIdentifier;

public class Extensions extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		Extensions  ::=  SEQUENCE SIZE (1..MAX) OF Extension
	// ---------------------------------------------------------

	private final Map extensions = new LinkedHashMap(); // OID -> Extension

	public Extensions(byte[] encoded) {
		doDecode(encoded);
		for (int i = 0; i < components.size(); i++) {
			byte[] der = ((Asn1Object) components.elementAt(i)).encode();
			Extension ext = parse(der);
			// A repeated OID replaces the earlier entry but keeps its first position, as
			// LinkedHashMap does when a key is put again.
			extensions.put(ext.getExtnID(), ext);
		}
	}

	/**
	 * The extension parsed by the class of its OID; an extension of another OID, or one that its
	 * class cannot read, stays a plain Extension.
	 */
	static Extension parse(byte[] der) {
		// Decoding the plain form first gives the OID; a malformed extension already throws here,
		// outside the catch below.
		Extension plain = new Extension(der);
		String oid = plain.getExtnID();
		try {
			if (oid.equals("2.5.29.35")) return new AuthorityKeyIdentifier(der);
			if (oid.equals("2.5.29.19")) return new BasicConstraints(der);
			if (oid.equals("2.5.29.31")) return new CRLDistributionPoint(der);
			if (oid.equals("2.5.29.20")) return new CRLNumber(der);
			if (oid.equals("2.5.29.32")) return new CertificatePolicy(der);
			// InhibitAnyPolicy and PolicyConstraints take a decoded object rather than the bytes.
			if (oid.equals("2.5.29.54")) return new InhibitAnyPolicy(Asn1Object.decode(der));
			if (oid.equals("2.5.29.18")) return new IssuerAltName(der);
			if (oid.equals("2.5.29.28")) return new IssuingDistributionPoint(der);
			if (oid.equals("2.5.29.15")) return new KeyUsage(der);
			if (oid.equals("2.16.840.1.113730.1.1")) return new NetscapeCertType(der);
			if (oid.equals("2.5.29.36")) return new PolicyConstraints(Asn1Object.decode(der));
			if (oid.equals("2.5.29.17")) return new SubjectAltName(der);
			if (oid.equals("2.5.29.14")) return new SubjectKeyIdentifier(der);
		} catch (Exception e) {
			// kept as a plain extension
		}
		return plain;
	}

	/** The extension of the given OID, or null. */
	public Extension getExtension(String oid) {
		return (Extension) extensions.get(oid);
	}

	public Set getCriticalOIDs() {
		return oids(true);
	}

	public Set getNonCriticalOIDs() {
		return oids(false);
	}

	private Set oids(boolean critical) {
		Set set = new LinkedHashSet();
		// Walks the map in encoded order, so both sets list OIDs in the order the extensions
		// appeared.
		for (Iterator i = extensions.values().iterator(); i.hasNext();) {
			Extension ext = (Extension) i.next();
			if (ext.isCritical() == critical) {
				set.add(ext.getExtnID());
			}
		}
		return set;
	}

	/** Whether a critical extension is of an OID that no class here reads, or its class could not read it. */
	boolean hasUnsupportedCritical() {
		for (Iterator i = getCriticalOIDs().iterator(); i.hasNext();) {
			// Only an instance of exactly Extension counts; an instance of any subclass means its
			// class read it.
			if (getExtension((String) i.next()).getClass() == Extension.class) {
				return true;
			}
		}
		return false;
	}

	/** The DER-encoded OCTET STRING extnValue of the given OID, or null. */
	public byte[] getValue(String oid) {
		Extension ext = getExtension(oid);
		// The contents are wrapped again in an OCTET STRING, so the result includes tag and
		// length: contents of 2 bytes come back as 4 bytes.
		return ext == null ? null : new Asn1OctetString(ext.getExtnValue()).encode();
	}
}
