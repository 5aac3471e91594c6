/*
 * Holds an ordered list of certificates copied from a collection at construction. getEncoded
 * builds one DER SEQUENCE whose elements are the re-parsed encodings of each certificate, in list
 * order. getCertificates hands out the internal list itself, so changes made through it show up in
 * getEncoded and toArray.
 */
package com.sg.welleza.api.key;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 인증서 Path 정보를 가진다.
 *
 */
public class SGCertPath {
    ArrayList certs = null;

    public SGCertPath(Collection col) {
        // Copies the element references, so later changes to col do not affect this path.
        this.certs = new ArrayList(col);
    }

    /**
     * 인증서 Path의 인증서를 리스트로 리턴하여 준다.
     *
     */
    public List getCertificates() {
        return certs;
    }

    /**
     * DER Format을 가져온다.
     *
     */
    public byte[] getEncoded() {
        ASN1EncodableVector vector = new ASN1EncodableVector();

        try {
            for (int i = 0; i < certs.size(); i++) {
                // Every element must be an SGCertificate, or this cast throws ClassCastException.
                SGCertificate x509cert = (SGCertificate) certs.get(i);
                // 속도상 떨어질수 있음.
                vector.add(ASN1Object.fromByteArray(x509cert.getEncoded()));
            }
        } catch (IOException ioe) {
            // A parse failure becomes unchecked, so callers see no checked exception.
            throw new IllegalArgumentException(ioe.getMessage());
        }
        // An empty list encodes as an empty SEQUENCE.
        return new DERSequence(vector).getDEREncoded();
    }

    public SGCertificate[] toArray() {
        return (SGCertificate[]) certs.toArray(new SGCertificate[certs.size()]);
    }
}
