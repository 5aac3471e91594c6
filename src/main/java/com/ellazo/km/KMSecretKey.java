/*
 * Only the references are fixed. The constructor and getters share the given arrays without
 * copying, so changing an array after handing it over changes the key. keyLength is stored as
 * given and not checked against the arrays.
 */
package com.ellazo.km;

/**
 * A secret key encrypted by the key manager's own key, with its IV and key length in the clear
 * (made and opened by KeyStore.transform).
 */
public class KMSecretKey {
    private final byte[] encoded;
    private final byte[] iv;
    private final int keyLength;

    public KMSecretKey(byte[] encoded, byte[] iv, int keyLength) {
        this.encoded = encoded;
        this.iv = iv;
        this.keyLength = keyLength;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
