/*
 * Signer that accepts a KMPrivateKey, optionally with a certificate, and converts it through the
 * shared KeyStore before initialising the superclass. With no arguments it uses SHA1withRSA.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayOutputStream;

public class KMSigner extends SGSigner {

    public static Logger log = LoggerFactory.getInstance().getLogger(KMSigner.class);
    KeyStore store = KeyStore.getInstance();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public KMSigner() {
        this("SHA1withRSA");
    }

    public KMSigner(String algorithm) {
        super(algorithm);
    }

    public void init(KMPrivateKey key) throws SGCryptoException {
        init(store.transform(key));
    }

    public void init(KMPrivateKey key, SGCertificate cert) throws SGCryptoException {
        init(store.transform(key), cert);
    }
}
