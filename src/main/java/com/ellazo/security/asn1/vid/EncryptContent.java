/*
 * Pairs a VID with its random value and encodes them as a two-element SEQUENCE, vid first.
 * getInstance reads position 0 through VID.getInstance and position 1 as a BIT STRING, and returns
 * null or an existing instance unchanged.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

/**
 * The content of an EncryptedVID before encryption.
 * <pre>
 * EncryptContent ::= SEQUENCE {
 *     vid         VID,
 *     randomNum   BIT STRING }
 * </pre>
 */
public class EncryptContent extends ASN1Encodable {
    private final VID vid;
    private final DERBitString randomNum;

    public static EncryptContent getInstance(Object obj) {
        if (obj == null || obj instanceof EncryptContent)
            return (EncryptContent) obj;
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // Only the first two elements are read; any later ones are ignored.
        return new EncryptContent(VID.getInstance(seq.getObjectAt(0)), DERBitString.getInstance(seq.getObjectAt(1)));
    }

    public EncryptContent(VID vid, DERBitString randomNum) {
        this.vid = vid;
        this.randomNum = randomNum;
    }

    public VID getVid() {
        return vid;
    }

    public DERBitString getRandomNum() {
        return randomNum;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The order, vid then randomNum, must match the positions getInstance reads.
        v.add(vid);
        v.add(randomNum);
        return new DERSequence(v);
    }
}
