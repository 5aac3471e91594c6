/*
 * Decodes a DER-encoded ASN.1 PrintableString from raw bytes into a Java String, returning null
 * for null input.
 */
package com.sg.welleza.api.util;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERPrintableString;

import java.io.IOException;

/**
 * ASN1 관련 유틸 클래스
 */
public class ASN1Util {
    /**
     * byte[] 을 PrintableString 타입의 String 으로 변환
     */
    public static String getPrintableString(byte[] in) {
        if (in == null)
            return null;
        try {
            DERPrintableString ps = DERPrintableString.getInstance(ASN1Object.fromByteArray(in));
            return ps.getString();
        } catch (IOException e) {
            // Parse failures become IllegalArgumentException carrying only the IOException
            // message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

}
