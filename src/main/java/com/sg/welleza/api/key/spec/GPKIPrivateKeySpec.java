/*
 * Marker subclass that adds nothing to PrivateKeySpec except its type, which lets factories tell
 * GPKI specs apart.
 */
package com.sg.welleza.api.key.spec;

/**
 * Key specification of a password-encrypted GPKI private key.
 */
public class GPKIPrivateKeySpec extends PrivateKeySpec {
    public GPKIPrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
        super(keyUsage, keyBytes, password);
    }
}
