/*
 * Parses and builds the identification data: realName always, then userInfo as an array of type
 * and value pairs when the sequence has a second element. getInstance returns null or an existing
 * instance unchanged and parses anything else as a sequence.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;

/**
 * KISA identification data, the otherName (id_kisa_identifyData) of an NPKI certificate's
 * subjectAltName.
 * <pre>
 * IdentifyData ::= SEQUENCE {
 *     realName    UTF8String,
 *     userInfo    SEQUENCE OF SEQUENCE { type OBJECT IDENTIFIER, value ANY } OPTIONAL }
 * </pre>
 * The userInfo entry of type id_VID holds the VID.
 */
public class IdentityData extends ASN1Encodable {
    private final DERUTF8String realName;
    private final AttributeTypeAndValue[] userInfo;

    public static IdentityData getInstance(Object obj) {
        if (obj == null || obj instanceof IdentityData)
            return (IdentityData) obj;
        return new IdentityData(ASN1Sequence.getInstance(obj));
    }

    public IdentityData(ASN1Sequence seq) {
        realName = DERUTF8String.getInstance(seq.getObjectAt(0));
        // A one-element sequence leaves userInfo null; with a second element, that element is read
        // as a SEQUENCE and each of its entries as an AttributeTypeAndValue.
        if (seq.size() > 1) {
            ASN1Sequence infos = ASN1Sequence.getInstance(seq.getObjectAt(1));
            userInfo = new AttributeTypeAndValue[infos.size()];
            for (int i = 0; i < userInfo.length; i++)
                userInfo[i] = AttributeTypeAndValue.getInstance(infos.getObjectAt(i));
        } else {
            userInfo = null;
        }
    }

    public IdentityData(DERUTF8String realName, AttributeTypeAndValue[] userInfo) {
        this.realName = realName;
        // The array is kept as given, and getUserInfo returns that same array, so changes made to
        // it show in later encodings.
        this.userInfo = userInfo;
    }

    public DERUTF8String getRealName() {
        return realName;
    }

    public AttributeTypeAndValue[] getUserInfo() {
        return userInfo;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(realName);
        // An empty array still writes an empty SEQUENCE, which parses back as a zero-length array
        // rather than null.
        if (userInfo != null)
            v.add(new DERSequence(userInfo));
        return new DERSequence(v);
    }
}
