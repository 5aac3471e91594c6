/* Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): a decrypted private key as its PKCS#8 PrivateKeyInfo. */
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class PrivateKey {
    private final byte[] pkcs8;

    public PrivateKey(byte[] pkcs8) {
        this.pkcs8 = pkcs8;
    }

    /** DER PrivateKeyInfo */
    public byte[] getKey() {
        return pkcs8;
    }

    /** "RSA" or "KCDSA" */
    public String getKeyAlg() {
        String oid;
        try {
            oid = info().getAlgorithmId().getObjectId().getId();
        } catch (GpkiApiException e) {
            throw new IllegalStateException(e.getMessage());
        }
        return "1.2.410.200004.1.21".equals(oid) ? "KCDSA" : "RSA";
    }

    /** The VID random (attribute 1.2.410.200004.10.1.1.3) of the key. */
    public byte[] getRandomForVID() throws GpkiApiException {
        PrivateKeyInfo pki = info();
        if (pki.getAttributes() != null) {
            for (Enumeration en = pki.getAttributes().getObjects(); en.hasMoreElements();) {
                Attribute a = Attribute.getInstance(en.nextElement());
                if (a.getAttrType().getId().equals("1.2.410.200004.10.1.1.3"))
                    return DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getBytes();
            }
        }
        throw new GpkiApiException("the key has no VID random");
    }

    private PrivateKeyInfo info() throws GpkiApiException {
        try {
            return PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pkcs8));
        } catch (Exception e) {
            throw new GpkiApiException("bad private key", e);
        }
    }
}
