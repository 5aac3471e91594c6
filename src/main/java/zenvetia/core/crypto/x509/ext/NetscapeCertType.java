/*
 * Holds a certificate-type flag mask as a single byte. The two decoding constructors keep the byte
 * at index 0 of the decoded bit string's bytes. The building constructor adds the identifier, then
 * the optional criticality flag, then the octet-string value as components, in that order.
 * toString tests the mask against the byte constants and lists each set flag.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Boolean;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.x509.Extension;

public class NetscapeCertType extends Extension {

	public static final byte SSL_CA = 0x04;
	public static final byte SMIME_CA = 0x02;
	public static final byte OBJECT_SIGNING_CA = 0x01;
	public static final byte SSL_CLIENT = (byte)0x80;
	public static final byte SSL_SERVER = (byte)0x40;
	public static final byte SMIME = (byte)0x20;
	public static final byte OBJECT_SIGNING = (byte)0x10;
	private byte val;

	public NetscapeCertType(Object obj) {
		super(obj);
		// Any later bytes are not read, and an empty byte array makes this index throw.
		val = ((Asn1BitString) Asn1Object.decode(value)).getBytes()[0];
	}

	public NetscapeCertType(boolean critical, byte val) {
		extnID = "2.16.840.1.113730.1.1";
		addComponent(new ObjectIdentifier2(extnID));

		// The boolean component is added only when critical is true, so a non-critical extension
		// has just two components.
		if (critical) {
			this.critical = critical;
			addComponent(new Asn1Boolean(0x01));
		}

		this.val = val;
		byte[] tmp = {val};
		extnValue = new Asn1BitString(tmp).encode();
		addComponent(new Asn1OctetString(extnValue));
	}

	public NetscapeCertType(byte[] encoded) {
		super(encoded);
		val = ((Asn1BitString) Asn1Object.decode(value)).getBytes()[0];
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("NetscapeCertType extension:\n");
		if( (val & SSL_CA) != 0 )
			s.append("\tSSL CA\n");
		if( (val & SSL_CLIENT) != 0 )
			s.append("\tSSL CLIENT\n");
		if( (val & SSL_SERVER) != 0 )
			s.append("\tSSL SERVER\n");
		if( (val & SMIME) != 0 )
			s.append("\tSMIME\n");
		if( (val & SMIME_CA) != 0 )
			s.append("\tSMIME CA\n");

		return s.toString();
	}

}
