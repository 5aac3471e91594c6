/* Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): a public key as its SubjectPublicKeyInfo. */
package com.gpki.gpkiapi.crypto;

public class PublicKey {
    private final byte[] spki;
    private final String keyAlg;

    public PublicKey(byte[] spki, String keyAlg) {
        this.spki = spki;
        this.keyAlg = keyAlg;
    }

    /** DER SubjectPublicKeyInfo */
    public byte[] getKey() {
        return spki;
    }

    /** "RSA" or "KCDSA" */
    public String getKeyAlg() {
        return keyAlg;
    }
}
