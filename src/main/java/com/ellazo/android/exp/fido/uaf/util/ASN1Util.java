/*
 * Static helpers between DER bytes and Java values. Each getter parses one DER value with
 * spongycastle and converts it to the expected ASN.1 type, and setOctetString goes the other way.
 * getSequence hands back each element re-encoded as DER, so its results can go straight into the
 * other getters.
 */
package com.ellazo.android.exp.fido.uaf.util;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;

import java.io.IOException;
import java.math.BigInteger;

/**
 * DER 인코딩된 ASN.1 값을 읽고 쓴다 (spongycastle asn1).
 */
public class ASN1Util {

    /**
     * Standard object identifier of RSA public keys (rsaEncryption), for comparing against what
     * getObjectIdentifier returns.
     */
    public static final String id_rsaEncryption = "1.2.840.113549.1.1.1";

    /** SEQUENCE의 각 항목 (DER 인코딩) */
    public static byte[][] getSequence(byte[] der) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(parse(der));
        byte[][] items = new byte[seq.size()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = seq.getObjectAt(i).toASN1Primitive().getEncoded("DER");
        }
        return items;
    }

    public static String getObjectIdentifier(byte[] der) throws IOException {
        return ASN1ObjectIdentifier.getInstance(parse(der)).getId();
    }

    public static byte[] getBitString(byte[] der) throws IOException {
        // Returns the bit string's content bytes without its unused-bits count.
        return DERBitString.getInstance(parse(der)).getBytes();
    }

    public static byte[] getOctetString(byte[] der) throws IOException {
        return ASN1OctetString.getInstance(parse(der)).getOctets();
    }

    public static byte[] setOctetString(byte[] value) throws IOException {
        return new DEROctetString(value).getEncoded("DER");
    }

    public static BigInteger getInteger(byte[] der) throws IOException {
        return ASN1Integer.getInstance(parse(der)).getValue();
    }

    /**
     * Turns spongycastle's unchecked parse errors into IOException, keeping only the message and
     * not the cause.
     */
    private static ASN1Encodable parse(byte[] der) throws IOException {
        try {
            return ASN1Primitive.fromByteArray(der);
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException(e.getMessage());
        }
    }
}
