/*
 * Lays out the PKCS#8 schema, with the algorithm identifier built inline as a nested Sequence. A
 * decode therefore fills the version, the algorithm OID, the optional parameters, the key bytes
 * and the optional attributes, in that order.
 */
package dorlato.asn1.pkcs.pkcs8;

import dorlato.asn1.entity.ASN1Integer;
import dorlato.asn1.entity.Any;
import dorlato.asn1.entity.ObjectID;
import dorlato.asn1.entity.OctetString;
import dorlato.asn1.entity.Sequence;

/**
 * PKCS#8 PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL }. The attributes stay
 * undecoded (getAny() gives their encoding, tag included).
 */
public class PrivateKeyInfo extends Sequence {

    public PrivateKeyInfo(String name) {
        super(name);
        addElement(new ASN1Integer("version"));
        Sequence algorithm = new Sequence("privateKeyAlgorithm");
        algorithm.addElement(new ObjectID("algorithm"));
        Any parameters = new Any("parameters");
        // Optional because an algorithm identifier may carry no parameters; Any accepts whatever
        // element is present.
        parameters.setOptional(true);
        algorithm.addElement(parameters);
        addElement(algorithm);
        addElement(new OctetString("privateKey"));
        // Any matches every tag, so the [0] attributes are kept raw rather than parsed as
        // Attributes.
        Any attributes = new Any("attributes");
        attributes.setOptional(true);
        addElement(attributes);
    }

    public ASN1Integer getversion() {
        return (ASN1Integer) getElement("version");
    }

    /** The algorithm OID element of privateKeyAlgorithm. */
    public ObjectID getalgorithm() {
        // A two-level lookup: first the nested sequence by name, then its algorithm element.
        return (ObjectID) ((Sequence) getElement("privateKeyAlgorithm")).getElement("algorithm");
    }

    public OctetString getprivateKey() {
        // Under PKCS#8, these octets hold the algorithm's own key encoding, such as an
        // RSAPrivateKey for RSA.
        return (OctetString) getElement("privateKey");
    }

    /** The [0] attributes, undecoded; its value is null when they are absent. */
    public Any getAny() {
        return (Any) getElement("attributes");
    }
}
