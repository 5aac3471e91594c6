package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1IA5String;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.RawValue;

public class GeneralName extends RawValue {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//	GeneralName ::= CHOICE {
	//		otherName					[0]	OtherName,
	//		rfc822Name					[1] IA5String,
	//		dNSName						[2] IA5String,
	//		x400Address					[3] ORAddress,
	//		directoryName				[4] Name,
	//		ediPartyName				[5] EDIPartyName,
	//		uniformResourceIdentifier	[6] IA5String,
	//		iPAddress					[7] OCTET STRING,
	//		registeredID				[8] OBJECT IDENTIFIER	(OID)
	//	}
	//
	// ---------------------------------------------------------

	public static final int RFC822NAME					= 1;
	public static final int DNSNAME						= 2;


	private int type;
	private String name;


	// Context-specific tag for the given choice number.
	private static final byte toTag(int type) {
		// Sets the context-specific class bit, so choice 2 becomes tag 0x82; only choice numbers
		// below 0x1F fit in one tag byte.
		return (byte)(type | 0x80);
	}


	private static final Asn1Object toValue(int type, String name) {
		Asn1Object rv = null;
		// Only choices 1, 2 and 6 get a value; any other type leaves it null and the RawValue is
		// built with no contents.
		switch(type) {
			case RFC822NAME:
				rv = new Asn1IA5String(name); break;
			case DNSNAME:
				rv = new Asn1IA5String(name); break;
			case 6:
				rv = new Asn1IA5String(name); break;
		}
		return rv;
	}


	public GeneralName(int type, String name) throws CloneNotSupportedException {
		super(toTag(type), toValue(type, name));

		this.type = type;
		this.name = name;
	}


	public int getType() { return type; }
	public String getName() { return name; }


	private GeneralName(byte tag, Asn1Object value) throws CloneNotSupportedException {
		super(tag, value);
	}


	/**
	 * The name is rebuilt from the raw contents bytes with the platform default charset.
	 */
	public GeneralName(byte[] encoded) {
		super.doDecode(encoded);
		this.type = this.getTagNumber();
		name = new String(contents);
	}

}
