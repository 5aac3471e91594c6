/*
 * Represents the SubjectPublicKeyInfo sequence: an AlgorithmId followed by the key as a bit
 * string. It is either assembled from those two parts or decoded from an existing Sequence or from
 * bytes. The getters return the parsed algorithm and the raw key bytes.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Sequence;

public class SubjectPublicKeyInfo extends Sequence {

	// ---------------------------------------------------------
	//	 	ASN.1 Description :(According to X.509 specification)
	// ---------------------------------------------------------
	//		SubjectPublicKeyInfo  ::=  SEQUENCE  {
	//			algorithm            AlgorithmIdentifier,
	//			subjectPublicKey     BIT STRING
	//		}
	// ---------------------------------------------------------

	private AlgorithmId algoId;
	private byte[] encodedKey;


	public SubjectPublicKeyInfo(Object obj) throws Asn1Exception2 {
		if (!(obj instanceof Sequence))
			throw new Asn1Exception2("Bad SubjectPublicKeyInfo info");
		Sequence seq = (Sequence)obj;
		super.doDecode(seq.encode());
		// After decoding, the components are replaced by those of the given sequence, and elements
		// 0 and 1 are read from them.
		this.components = seq.getComponents();
		this.algoId = new AlgorithmId(this.components.elementAt(0));
		this.encodedKey = ((Asn1BitString)this.components.elementAt(1)).getBytes();
	}


	public SubjectPublicKeyInfo(AlgorithmId algoId, byte[] encodedKey) {
		this.algoId = algoId;
		this.addComponent(algoId);
		this.encodedKey = encodedKey;
		this.addComponent(new Asn1BitString(encodedKey));
	}


	public SubjectPublicKeyInfo(byte[] encoded) throws Asn1Exception2 {
		try {
			super.doDecode(encoded);
			this.algoId = new AlgorithmId(((Sequence)this.components.elementAt(0)).encode());
			this.encodedKey = ((Asn1BitString)this.components.elementAt(1)).getBytes();
		} catch (Exception e) { throw new Asn1Exception2("Failed in SubjectPublicKeyInfo decoding."); }
	}


	public AlgorithmId getAlgorithmId() { return this.algoId; }
	public byte[] getEncodedKey() { return this.encodedKey; }

}
