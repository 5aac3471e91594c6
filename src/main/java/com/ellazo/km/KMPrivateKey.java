/*
 * Immutable holder of one alias string, with no key bytes of its own.
 */
package com.ellazo.km;

/**
 * Reference to a private key held by the key manager, by its alias ("id_type").
 */
public class KMPrivateKey {
    private final String alias;

    public KMPrivateKey(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
