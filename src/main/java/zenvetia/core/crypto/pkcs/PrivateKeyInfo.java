/*
 * Represents an unencrypted private key as a version, an algorithm identifier and a key octet
 * string. The first constructor builds those three components for encoding, with version 0. The
 * byte constructor decodes them and, when a fourth tagged component exists, takes a bit string
 * from its first attribute and returns it from getRandom.
 */
package zenvetia.core.crypto.pkcs;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;

/*
 * PrivateKeyInfo ::= SEQUENCE { 
 *   version Version, 
 *   privAlgo AlgorithmIdentifier, 
 *   encodedKey OCTET STRING		// pkcs1
 * } 
 * 
 * Version ::= INTEGER [v0] 
 */
public class PrivateKeyInfo extends Sequence {

	private int version = 0;
	private AlgorithmId privAlgo; // private key algorithm
	private byte[] encodedKey; // private key (pkcs1)
	private byte[] privAttribute = null;
	private byte[] ran = null;

	public PrivateKeyInfo(AlgorithmId pAlgo, byte[] pkcs1Key) {

		addComponent(new Asn1Integer(version));
		privAlgo = pAlgo;
		addComponent(privAlgo);
		encodedKey = pkcs1Key;
		addComponent(new Asn1OctetString(encodedKey));
	}

	/** Decodes BER encoded byte array */
	public PrivateKeyInfo(byte[] input) {
		doDecode(input);
		int size = components.size();
		// Element 0, the version, is skipped, so the version field stays 0 after decoding.
		privAlgo = new AlgorithmId( (Asn1Object) components.elementAt(1));
		encodedKey = ( (Asn1OctetString) components.elementAt(2)).getBytes();
		// Only the first attribute is read: its second element must be a set whose first value is
		// a bit string, or a ClassCastException follows. With exactly three components, ran stays
		// null.
		if (size > 3) {
			Asn1Tagged a_tag = (Asn1Tagged) components.elementAt(3);
			Sequence attrSeq = (Sequence) a_tag.getComponents().elementAt(0);
			AsnSet s = (AsnSet) attrSeq.getComponents().elementAt(1);
			Asn1BitString str = (Asn1BitString) s.getComponents().elementAt(0);
			ran = str.getBytes();
		}
	}

	public AlgorithmId getAlgorithmId() {

		return privAlgo;
	}

	public byte[] getEncodedKey() {

		return encodedKey;
	}

	public byte[] getRandom() {
		return ran;
	}
}
