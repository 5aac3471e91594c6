/*
 * Models an encrypted private key as an algorithm identifier followed by an octet string, either
 * built from parts for encoding or decoded from bytes. When decoding, it also parses the same
 * input as AlgorithmIdPBES2 if the scheme OID is the one the code treats as PBES2, so
 * getAlgorithmIdPBES2 returns null for every other scheme.
 */
package zenvetia.core.crypto.pkcs;

import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;

/*
 * EncryptedPrivateKeyInfo ::= SEQUENCE { 
 *   AlgorithmIdentifier,  -- algorithm 
 *   OCTET STRING          --data
 * }
 */
public class EncryptedPrivateKeyInfo extends Sequence {

	private AlgorithmId encAlgo;
	private byte[] encryptedKey;

	/*
	 * EncryptedPrivateKeyInfo -> PBES2-Algids and PBES2-params
	 */
	private AlgorithmIdPBES2 pbes2;

	public EncryptedPrivateKeyInfo(AlgorithmId encAlgo, byte[] encryptedKey) {

		this.encAlgo = encAlgo;
		addComponent(encAlgo);

		this.encryptedKey = encryptedKey;
		addComponent(new Asn1OctetString(encryptedKey));
	}

	/** Decodes BER encoded byte array */
	public EncryptedPrivateKeyInfo(byte[] input) {
		doDecode(input);

		try {
			// The algorithm sequence is re-encoded and parsed again, so AlgorithmId builds its own
			// view of the OID and parameters.
			encAlgo = new AlgorithmId(( (Sequence) components.elementAt(0))
					.encode());
			encryptedKey = ( (Asn1OctetString) components.elementAt(1)).getBytes();
			/**
			 * Scheme의 OID를 비교하여 PBES2 일 경우 {@link AlgorithmIdPBES2}
			 * 객체를 생성한다.
			 */
			if (encAlgo.getOid().equals("1.2.840.113549.1.5.13")) {
				pbes2 = new AlgorithmIdPBES2(input);
			}

		} catch (Exception e) {
			// A decode failure is only printed, and any field not yet reached stays null.
			e.printStackTrace();
		}
	}

	public AlgorithmIdPBES2 getAlgorithmIdPBES2() {

		return pbes2;
	}

	public byte[] getEncryptedKey() {

		return encryptedKey;
	}

	public AlgorithmId getEncryptionAlgorithm() {

		return encAlgo;
	}
}
