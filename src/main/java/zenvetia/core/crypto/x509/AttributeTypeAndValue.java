/*
 * Represents one name component, an OID and a string value, with a readable form such as
 * "cn=value". SHORT_NAMES maps between short names and OIDs both ways: a known OID is shown by its
 * short name, and a short name given to the string constructor is encoded as its OID. Both
 * decoding constructors end in read(), which fills the type and value fields from the components.
 */
package zenvetia.core.crypto.x509;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvetia.core.crypto.asn1.Asn1BmpString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.PrintableString;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;

public class AttributeTypeAndValue extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.501)
	// ---------------------------------------------------------
	//		AttributeTypeAndValue  ::=  SEQUENCE  {
	//			type		OBJECT IDENTIFIER,
	//			value		ANY DEFINED BY type (a directory string)
	//		}
	// ---------------------------------------------------------

	private static final Map SHORT_NAMES = new HashMap(); // OID -> short name

	static {
		SHORT_NAMES.put("2.5.4.3", "cn");
		SHORT_NAMES.put("2.5.4.11", "ou");
		SHORT_NAMES.put("2.5.4.10", "o");
		SHORT_NAMES.put("2.5.4.7", "l");
		SHORT_NAMES.put("2.5.4.8", "st");
		SHORT_NAMES.put("2.5.4.6", "c");
		SHORT_NAMES.put("1.2.840.113549.1.9.1", "EmailAddress");
	}

	private String type;
	private String value;

	public AttributeTypeAndValue(Object obj) throws Asn1Exception2 {
		if (!(obj instanceof Sequence))
			throw new Asn1Exception2("Bad AttributeTypeAndValue info...");
		doDecode(((Sequence) obj).encode());
		read();
	}

	/** type is a short name such as "cn" or a dotted OID; the value is written as a PrintableString. */
	public AttributeTypeAndValue(String type, String value) {
		String oid = type;
		for (Iterator i = SHORT_NAMES.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (((String) e.getValue()).equalsIgnoreCase(type))
				oid = (String) e.getKey();
		}
		// The stored type takes the map's spelling when the OID is known, so "CN" reads back as
		// "cn" and getName gives "cn=value".
		this.type = SHORT_NAMES.containsKey(oid) ? (String) SHORT_NAMES.get(oid) : oid;
		this.value = value;
		addComponent(new ObjectIdentifier2(oid));
		addComponent(new PrintableString(value));
	}

	public AttributeTypeAndValue(byte[] encoded) {
		doDecode(encoded);
		read();
	}

	private void read() {
		String oid = ((ObjectIdentifier2) components.elementAt(0)).toDottedString();
		type = SHORT_NAMES.containsKey(oid) ? (String) SHORT_NAMES.get(oid) : oid;
		Asn1Object v = (Asn1Object) components.elementAt(1);
		// A BMPString is read through its own getter; any other value is taken as raw bytes and
		// read as UTF-8, which gives the same characters for ASCII text.
		if (v instanceof Asn1BmpString) {
			value = ((Asn1BmpString) v).getString();
		} else {
			try {
				value = new String(((RawValue) v).getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this is not expected to be reached.
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/** The short name of the type ("cn", "ou", "o", "l", "st", "c", "EmailAddress") or its OID. */
	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/** "type=value". */
	public String getName() {
		return type + "=" + value;
	}
}
