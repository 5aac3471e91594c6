/*
 * RSA cipher that accepts a KMPrivateKey, converting it through the shared KeyStore before
 * initialising the superclass. With no arguments it uses the RSA algorithm.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;

import javax.crypto.Cipher;

public class KMRsaCipher extends SGRsaCipher {

    public static Logger log = LoggerFactory.getInstance().getLogger(KMRsaCipher.class);
    KeyStore store = KeyStore.getInstance();

    public KMRsaCipher() {
        this("RSA");
    }

    public KMRsaCipher(String algorithm) {
        super(algorithm);
    }

    public void init(int mode, KMPrivateKey privateKey) throws SGCryptoException {
        init(mode, store.transform(privateKey));
    }

    /**
     * The one-argument form always selects Cipher.DECRYPT_MODE.
     */
    public void init(KMPrivateKey privateKey) throws SGCryptoException {
        init(Cipher.DECRYPT_MODE, privateKey);
    }
}
