/*
 * Adapts a decoded RevokedCertificate to the java.security.cert.X509CRLEntry API by passing each
 * query on to it.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import zenvetia.core.crypto.asn1.UtcTime;

public class X509CRLEntryImpl extends X509CRLEntry {
	private RevokedCertificate revCert;

	public X509CRLEntryImpl(byte[] encoded) { revCert = new RevokedCertificate(encoded); }


	// Extensions
	// =================
	public Set getCriticalExtensionOIDs() {
		Extensions extns = revCert.getCrlExtns();
		// Entries without extensions answer null here, as they also do in getExtensionValue and
		// getNonCriticalExtensionOIDs.
		if (extns == null)
			return null;
		return extns.getCriticalOIDs();
	}


	public byte[] getEncoded() { return revCert.encode(); }

	public byte[] getExtensionValue(String oid) {
		Extensions extns = revCert.getCrlExtns();
		if (extns == null)
			return null;
		return extns.getValue(oid);
	}


	public Set getNonCriticalExtensionOIDs() {
		Extensions extns = revCert.getCrlExtns();
		if (extns == null)
			return null;
		return extns.getNonCriticalOIDs();
	}


	public Date getRevocationDate() {
		UtcTime utcTime = revCert.getRevocationDate();
		// The UTCTime text goes through Validity.getDate, which returns null unless the string
		// ends in "Z" and fills in date fields only for the 11- and 13-character forms.
		return Validity.getDate(utcTime.getString());
	}


	public BigInteger getSerialNumber() { return revCert.getSerialNumber(); }

	public boolean hasExtensions() { return (revCert.getCrlExtns()!=null); }

	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}


	public String toString() { return "Not yet implemented"; }

}
