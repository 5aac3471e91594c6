/*
 * Public entry point that sets up the key store from a CryptoConfig; synchronized, so calls
 * through it run one at a time.
 */
package com.ellazo.km;

import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;

public class KMInit {

    public static synchronized void initStore(CryptoConfig config) throws ConfigException, SGCryptoException, IOException {
        KeyStore.initStore(config);
    }
}
