/*
 * Builds and splits DER structures by hand. The encode methods turn one primitive value into DER
 * through spongycastle. wrapWithTag and its SET and SEQUENCE shortcuts put a tag and a DER length
 * in front of content that is already encoded. splitElements and unwrapElements cut one
 * constructed value into its encoded children, reading only one-byte tags and definite lengths of
 * up to four bytes.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERUTF8String;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * K-FIDO 서명 데이터(PKCS#7) 확장용 DER 인코딩/분해
 */
public final class KfidoCodec {

    private KfidoCodec() {
    }

    /** UTF8String */
    public static byte[] encodeString(String value) throws IOException {
        return new DERUTF8String(value).getEncoded("DER");
    }

    /** OCTET STRING */
    public static byte[] encodeBytes(byte[] value) throws IOException {
        return new DEROctetString(value).getEncoded("DER");
    }

    /** OBJECT IDENTIFIER */
    public static byte[] encodeOid(String oid) throws IOException {
        return new ASN1ObjectIdentifier(oid).getEncoded("DER");
    }

    /** SET 으로 감싼다 */
    public static byte[] wrapElement(byte[] content) {
        return wrapWithTag(content, (byte) 0x31);
    }

    /** SEQUENCE 로 감싼다 */
    public static byte[] wrapSequence(byte[] content) {
        return wrapWithTag(content, (byte) 0x30);
    }

    /** 주어진 태그로 감싼다 (DER 길이) */
    public static byte[] wrapWithTag(byte[] content, byte tag) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(tag);
        int len = content.length;
        // Lengths up to 127 use the short form, a single byte. Longer ones write 0x80 plus the
        // count of length bytes, then the length big-endian. Example: 200 gives 81 C8, and 300
        // gives 82 01 2C.
        if (len < 0x80) {
            bos.write(len);
        } else {
            // This is the smallest byte count that holds len: 1 up to 255, 2 up to 65535, 3 up to
            // 16777215, otherwise 4.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            bos.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                bos.write((len >> (8 * i)) & 0xFF);
            }
        }
        bos.write(content, 0, len);
        return bos.toByteArray();
    }

    /** SEQUENCE(구성형 요소)의 하위 요소들 (각각 DER 인코딩) */
    public static byte[][] splitElements(byte[] der) throws IOException {
        return children(der);
    }

    /** SET(구성형 요소)의 하위 요소들 (각각 DER 인코딩) */
    public static byte[][] unwrapElements(byte[] der) throws IOException {
        return children(der);
    }

    /**
     * The outer tag is never checked, so both public splitters accept any constructed value. Each
     * child is returned whole, with its own tag and length bytes.
     */
    private static byte[][] children(byte[] der) throws IOException {
        int[] outer = header(der, 0);
        int pos = outer[0];
        int end = pos + outer[1];
        // Bytes after the outer value are ignored. Only an outer length that runs past the array
        // is rejected.
        if (end > der.length) {
            throw new IOException("DER length exceeds data");
        }
        ArrayList<byte[]> items = new ArrayList<byte[]>();
        while (pos < end) {
            int[] h = header(der, pos);
            int next = h[0] + h[1];
            // Each child must end inside the outer content. A zero-length child still moves pos
            // forward by its two header bytes, so the loop always ends.
            if (next > end) {
                throw new IOException("DER length exceeds data");
            }
            byte[] item = new byte[next - pos];
            System.arraycopy(der, pos, item, 0, item.length);
            items.add(item);
            pos = next;
        }
        return items.toArray(new byte[items.size()][]);
    }

    /** {내용 시작 위치, 내용 길이} (한 바이트 태그) */
    private static int[] header(byte[] der, int pos) throws IOException {
        // A header needs at least a tag byte and one length byte. The tag itself is skipped
        // unread, and the result is where the content starts and how long it is.
        if (pos + 2 > der.length) {
            throw new IOException("DER header exceeds data");
        }
        int p = pos + 1;
        int len = der[p++] & 0xFF;
        if (len >= 0x80) {
            int n = len & 0x7F;
            // Only the long form with 1 to 4 length bytes is accepted; 0x80 (indefinite length) is
            // rejected. Example: bytes 30 82 01 2C at pos give {pos+4, 300}.
            if (n == 0 || n > 4 || p + n > der.length) {
                throw new IOException("unsupported DER length");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[p++] & 0xFF);
            }
        }
        return new int[]{p, len};
    }
}
