/*
 * Pairs a hash algorithm identifier with the virtual ID bytes, parsed from or encoded to a
 * two-element SEQUENCE in that order. getInstance returns null and existing VID instances
 * unchanged and parses anything else as a sequence.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * KISA virtual identifier.
 * <pre>
 * VID ::= SEQUENCE {
 *     hashAlg     AlgorithmIdentifier,
 *     virtualID   OCTET STRING }
 * </pre>
 */
public class VID extends ASN1Encodable {
    private final AlgorithmIdentifier hashAlg;
    private final ASN1OctetString virtualID;

    public static VID getInstance(Object obj) {
        if (obj == null || obj instanceof VID)
            return (VID) obj;
        return new VID(ASN1Sequence.getInstance(obj));
    }

    /**
     * Only positions 0 and 1 are read; their order matches toASN1Object.
     */
    public VID(ASN1Sequence seq) {
        hashAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
        virtualID = ASN1OctetString.getInstance(seq.getObjectAt(1));
    }

    public VID(AlgorithmIdentifier hashAlg, ASN1OctetString virtualID) {
        this.hashAlg = hashAlg;
        this.virtualID = virtualID;
    }

    public AlgorithmIdentifier getHashAlg() {
        return hashAlg;
    }

    public ASN1OctetString getVirtualID() {
        return virtualID;
    }

    /** The DER encoding. */
    public byte[] getEncoded() {
        // Unlike the inherited getEncoded, this declares no IOException, so callers get the bytes
        // from getDEREncoded without a checked exception.
        return getDEREncoded();
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(hashAlg);
        v.add(virtualID);
        return new DERSequence(v);
    }
}
