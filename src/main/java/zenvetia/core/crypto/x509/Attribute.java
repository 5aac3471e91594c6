/*
 * Models an Attribute as a Sequence of a type OID and a SET of values. Built from parts, it always
 * holds exactly one value; decoded, it keeps however many values the SET contains, and the type
 * and values are read once at construction.
 */
package zenvetia.core.crypto.x509;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;

public class Attribute extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.501 / PKCS#9)
	// ---------------------------------------------------------
	//		Attribute  ::=  SEQUENCE  {
	//			type		OBJECT IDENTIFIER,
	//			values		SET OF AttributeValue
	//		}
	// ---------------------------------------------------------

	private String type;
	private Vector values;

	public Attribute(String oid, Asn1Object value) {
		type = oid;
		addComponent(new ObjectIdentifier2(oid));
		AsnSet set = new AsnSet();
		set.addComponent(value);
		addComponent(set);
		// values is taken from the set after the value is added, so it holds that one value.
		values = set.getComponents();
	}

	public Attribute(byte[] encoded) {
		doDecode(encoded);
		type = ((ObjectIdentifier2) components.elementAt(0)).toDottedString();
		values = ((AsnSet) components.elementAt(1)).getComponents();
	}

	/** The attribute type OID. */
	public String getType() {
		return type;
	}

	/** The attribute values (Asn1Objects). */
	public Vector getValues() {
		return values;
	}
}
