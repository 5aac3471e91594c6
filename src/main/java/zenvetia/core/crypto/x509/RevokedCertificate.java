/*
 * Holds one revoked-certificate entry of a CRL: the serial number, the revocation date and
 * optional CRL entry extensions, either built from values or decoded from a Sequence or from
 * bytes. Decoding also pulls a revocation reason OID out of the first extension. The getters
 * expose these fields, and X509CRLEntryImpl reads them.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;

public class RevokedCertificate extends Sequence{

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		revokedCertificates   SEQUENCE of SEQUENCE  {
	//			userCertificate			Asn1Integer,
	//			revocationDate			UtcTime,
	//			crlEntryExtensions		Extensions
	//		}
	// ---------------------------------------------------------

	private Extensions crlExtns = null;
	private BigInteger userCertificate;
	private UtcTime revocationDate;
	private String revocationReasonOid;


	public RevokedCertificate(BigInteger serial, UtcTime revocationDate, Extensions crlExtns) {
		userCertificate = serial;
		addComponent(new Asn1Integer(serial));
		
		this.revocationDate = revocationDate;
		addComponent(revocationDate);
		// Without extensions the entry has only two components, and crlExtns stays null.
		if(crlExtns == null)
			return;
		this.crlExtns = crlExtns;
		addComponent(crlExtns);
	}


	public RevokedCertificate(Sequence sq) {
		components = sq.getComponents();

		try {
			userCertificate = ((Asn1Integer)components.elementAt(0)).getBigInteger();

			revocationDate = (UtcTime)components.elementAt(1);

			// The reason is taken from the first element of the extensions sequence, and that
			// element's first item must be an OID. If the third component is missing or shaped
			// otherwise, the exception returns early: reason and extensions stay null, while
			// serial and date keep whatever was already read.
			Sequence sqReason = (Sequence)((Sequence)components.elementAt(2)).getComponents().elementAt(0);
			revocationReasonOid = ((ObjectIdentifier2)sqReason.getComponents().elementAt(0)).toDottedString();
		} catch(Exception e) { return; }

		// Fewer than three components means no third element to read as extensions.
		if(components.size() < 3)
			return;
		try { crlExtns = new Extensions(((Asn1Object)components.elementAt(2)).encode()); }
		catch(Exception e) { return; }
	}


	public RevokedCertificate(byte[] encoded) {
		try {
			super.doDecode(encoded);

			userCertificate = ((Asn1Integer)components.elementAt(0)).getBigInteger();

			revocationDate = (UtcTime)components.elementAt(1);

			Sequence sqReason = (Sequence)((Sequence)components.elementAt(2)).getComponents().elementAt(0);
			revocationReasonOid = ((ObjectIdentifier2)sqReason.getComponents().elementAt(0)).toDottedString();
		} catch(Exception e) { return; }

		if(components.size() < 3)
			return;
		// Extensions are parsed from the re-encoded third component. If that parse fails, crlExtns
		// stays null and the other fields are kept.
		try { crlExtns = new Extensions(((Asn1Object)components.elementAt(2)).encode()); }
		catch(Exception e) { return; }
	}


	public Extensions getCrlExtns() { return this.crlExtns; }
	public UtcTime getRevocationDate() { return this.revocationDate; }
	public String getRevocationReasonCode() { return this.revocationReasonOid;  }
	public BigInteger getSerialNumber() { return this.userCertificate; }

}
