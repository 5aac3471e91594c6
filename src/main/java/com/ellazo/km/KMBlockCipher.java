/*
 * Block cipher that accepts a KMSecretKey and converts it through the shared KeyStore before
 * SGBlockCipher sees it. With no arguments it selects ARIA in CBC mode with PKCS5 padding.
 */
package com.ellazo.km;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.exception.SGCryptoException;

public class KMBlockCipher extends SGBlockCipher {

    public static Logger log = LoggerFactory.getInstance().getLogger(KMBlockCipher.class);
    KeyStore store = KeyStore.getInstance();

    public KMBlockCipher() {
        this("ARIA/CBC/PKCS5");
    }

    public KMBlockCipher(String algorithm) {
        super(algorithm);
    }

    @Override
    public void init(int mode, KMSecretKey key) throws SGCryptoException {
        super.init(mode, store.transform(key));
    }
}
