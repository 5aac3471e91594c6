/*
 * Holds a subject key identifier as raw bytes. The decoding constructors unwrap the extension
 * value as an octet string. The building constructor wraps the given bytes in an octet string and
 * that encoding in a second one. toString prints the bytes through printHex.
 */
package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.x509.Extension;

public class SubjectKeyIdentifier extends Extension {

	private byte[] keyId;

	public SubjectKeyIdentifier(Object obj) {
		super(obj);
		keyId = ((Asn1OctetString) Asn1Object.decode(value)).getBytes();
	}

	public SubjectKeyIdentifier(boolean critical, byte[] value) {
		extnID = "2.5.29.14";
		addComponent(new ObjectIdentifier2(extnID));

		// The caller's array is stored without a copy, and getKeyID returns it as is.
		keyId = value;
		extnValue = new Asn1OctetString(value).encode();
		addComponent(new Asn1OctetString(extnValue));
	}

	public SubjectKeyIdentifier(byte[] encoded) {
		super(encoded);
		keyId = ((Asn1OctetString) Asn1Object.decode(value)).getBytes();
	}

	public byte[] getKeyID() {
		return keyId;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("SubjectKeyIdentifier extension:\n");
		s.append("\t" + printHex(keyId));

		return s.toString();
	}

}
