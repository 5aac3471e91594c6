/*
 * Decodes a BER-encoded encrypted private key whose algorithm identifier carries PBES2 parameters.
 * It walks fixed component positions to pull out the scheme OID, the key derivation OID, the salt,
 * the iteration count, the cipher OID, the IV and the encrypted key bytes. All values are set once
 * in the constructor and returned unchanged by the getters. EncryptedPrivateKeyInfo creates it
 * from the same input when the scheme OID is the one it treats as PBES2.
 */
package zenvetia.core.crypto.pkcs;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Sequence;

public class AlgorithmIdPBES2 extends Sequence {

    /**
     * Nothing in the decode assigns this, so getDKLen always returns 16 whatever the encoded
     * parameters contain.
     */
    private int dkLen = 16; // key length (desired bytes)
    private String oidEncryptionScheme; // oid for encryption scheme
    private String oidKeyDerivationFunc; // oid for key derivation function
    private byte[] salt; // salt for key derivation
    private int iterationCount; // iteration count for key derivation
    private String encAlg; // oid for encryption algorithm
    private byte[] iv; // iv for encryption
    private byte[] encryptedKey; // encrypted private key

    /** EncryptedPrivateKeyInfo -> OID1 and PBES2-params */
    /** Decodes BER encoded byte array */
    public AlgorithmIdPBES2(byte[] input) {
        // After doDecode, element 0 must be the algorithm identifier sequence and element 1 the
        // encrypted octet string; any other layout ends in a ClassCastException or an index error.
        doDecode(input);
        Sequence globalSeq = (Sequence) components.elementAt(0);
        Vector globalVector = globalSeq.getComponents();
        oidEncryptionScheme = ( (ObjectIdentifier2) globalVector
                .elementAt(0)).toDottedString();
        Sequence schemeSeq = (Sequence) globalVector.elementAt(1);
        Vector schemeVector = schemeSeq.getComponents();
        Sequence paraSeq = (Sequence) schemeVector.elementAt(0);
        oidKeyDerivationFunc = ( (ObjectIdentifier2) paraSeq.getComponents()
                                .elementAt(0)).toDottedString();
        Vector paraVector = ( (Sequence) paraSeq.getComponents().elementAt(1))
                            .getComponents();
        // The key derivation parameters are read by position, salt at 0 and iteration count at 1,
        // and any further optional fields are ignored.
        salt = ( (Asn1OctetString) paraVector.elementAt(0)).getOctets();
        iterationCount = ( (Asn1Integer) paraVector.elementAt(1)).getInt();
        Sequence encSeq = (Sequence) schemeVector.elementAt(1);
        Vector encVec = encSeq.getComponents();
        encAlg = ( (ObjectIdentifier2) encVec.elementAt(0)).toDottedString();
        iv = ( (Asn1OctetString) encVec.elementAt(1)).getBytes();
        encryptedKey = ( (Asn1OctetString) components.elementAt(1)).getBytes();
    }

    public int getDKLen() {
        return dkLen;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getIV() {
        return iv;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public byte[] getSalt() {
        return salt;
    }
}
