/*
 * HMAC that accepts a KMSecretKey and turns it into an SGSecretKey through the shared KeyStore
 * before initialising. Without an algorithm name it uses HMAC/SHA1, and its constructors can throw
 * SGCryptoException.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGHMac;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

public class KMHMac extends SGHMac {

    public static Logger log = LoggerFactory.getInstance().getLogger(KMHMac.class);
    KeyStore store = KeyStore.getInstance();

    public KMHMac() throws SGCryptoException {
        this("HMAC/SHA1");
    }

    public KMHMac(String algorithm) throws SGCryptoException {
        super(algorithm);
    }

    public void init(KMSecretKey key) throws SGCryptoException {
        SGSecretKey buffer = store.transform(key);
        init(buffer);
    }
}
