/*
 * Holds a symmetric key and optional IV and hands encoding, decoding and RSA wrapping to the
 * singleton SGSecretKeyFactory.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.key.SGCertificate;

/**
 * <p>대칭키 및 IV</p>
 * 
 */
public class SGSecretKey {
    private SGRandom random = new SGRandom();

    byte[] key = null;
    byte[] iv = null;

    public SGSecretKey( byte[] key, byte[] iv ) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * Builds a new key from DER data; this instance's own key and IV are not read.
     */
    public SGSecretKey getDecode(byte[] data) {
    	return SGSecretKeyFactory.getInstance().translate(data);
    }

    public byte[] getEncoded() {
        return SGSecretKeyFactory.getInstance().translate(this);
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] wrap(SGCertificate kek) {
    	return  SGSecretKeyFactory.getInstance().wrap(kek, this);
    }
}
