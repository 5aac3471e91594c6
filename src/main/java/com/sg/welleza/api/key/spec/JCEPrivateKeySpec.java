/*
 * Immutable key spec that carries an already built JCE PrivateKey, its usage and the name of the
 * provider to use with it, instead of encoded bytes; nothing here checks that the provider exists.
 */
package com.sg.welleza.api.key.spec;

import java.security.PrivateKey;
import java.security.spec.KeySpec;

/**
 * Key specification of a JCE private key used through the named provider.
 */
public class JCEPrivateKeySpec implements KeySpec {
    private final int keyUsage;
    private final PrivateKey privateKey;
    private final String providerName;

    public JCEPrivateKeySpec(int keyUsage, PrivateKey privateKey, String providerName) {
        this.keyUsage = keyUsage;
        this.privateKey = privateKey;
        this.providerName = providerName;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getProviderName() {
        return providerName;
    }
}
