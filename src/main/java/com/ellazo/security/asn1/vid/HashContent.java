/*
 * Pairs a PrintableString idn with a BIT STRING random value and encodes them as a two-element
 * SEQUENCE in that order. getInstance reads positions 0 and 1 with the matching BouncyCastle
 * getInstance calls, and returns null or an existing HashContent unchanged.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

/**
 * The data a VID is the (double) hash of.
 * <pre>
 * HashContent ::= SEQUENCE {
 *     idn         PrintableString,
 *     randomNum   BIT STRING }
 * </pre>
 */
public class HashContent extends ASN1Encodable {
    private final DERPrintableString idn;
    private final DERBitString randomNum;

    public static HashContent getInstance(Object obj) {
        if (obj == null || obj instanceof HashContent)
            return (HashContent) obj;
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        // The positions are fixed: idn must come first and randomNum second, the order
        // toASN1Object writes.
        return new HashContent(DERPrintableString.getInstance(seq.getObjectAt(0)),
                DERBitString.getInstance(seq.getObjectAt(1)));
    }

    public HashContent(DERPrintableString idn, DERBitString randomNum) {
        this.idn = idn;
        this.randomNum = randomNum;
    }

    public DERPrintableString getIdn() {
        return idn;
    }

    public DERBitString getRandomNum() {
        return randomNum;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(idn);
        v.add(randomNum);
        return new DERSequence(v);
    }
}
