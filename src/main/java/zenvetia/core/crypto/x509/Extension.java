/*
 * Decodes the common X.509 Extension layout into its OID, critical flag and extnValue contents,
 * for subclasses that parse value further; the constructor with no arguments leaves all fields
 * unset for subclasses that fill them themselves.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.util.Hex;

public class Extension extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		Extension  ::=  SEQUENCE  {
	//			extnID		OBJECT IDENTIFIER,
	//			critical	BOOLEAN DEFAULT FALSE,
	//			extnValue	OCTET STRING
	//		}
	// ---------------------------------------------------------

	protected String extnID;
	protected boolean critical;
	/** Contents of the extnValue OCTET STRING. */
	protected byte[] extnValue;
	/** The value the subclass parses; it starts as the extnValue contents. */
	protected byte[] value;

	public Extension() {
	}

	/** Decodes an Extension given as an Asn1Object. */
	public Extension(Object obj) {
		this(((Asn1Object) obj).encode());
	}

	public Extension(byte[] encoded) {
		doDecode(encoded);
		extnID = ((ObjectIdentifier2) components.elementAt(0)).toDottedString();
		int i = 1;
		// critical may be omitted: when the second component is not a BOOLEAN, critical keeps its
		// default false and extnValue is the second component instead of the third.
		if (components.elementAt(1) instanceof Asn1Boolean) {
			critical = ((Asn1Boolean) components.elementAt(1)).getValue();
			i = 2;
		}
		extnValue = ((Asn1OctetString) components.elementAt(i)).getOctets();
		// value refers to the same array as extnValue, not a copy.
		value = extnValue;
	}

	public String getExtnID() {
		return extnID;
	}

	public boolean isCritical() {
		return critical;
	}

	public byte[] getExtnValue() {
		return extnValue;
	}

	/** Hex digits of b, two a byte, separated by blanks. */
	public String printHex(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		String hex = Hex.toHexString(b);
		// Hex gives two digits per byte, so each step takes one byte; two bytes come out as two
		// pairs with one blank between, five characters in all.
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}
}
