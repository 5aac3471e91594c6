/*
 * Marker subclass of PrivateKeySpec; NPKIKeyFactory.engineGetKeySpec returns this type for NPKI
 * keys.
 */
package com.sg.welleza.api.key.spec;

/**
 * Key specification of a password-encrypted NPKI private key.
 */
public class NPKIPrivateKeySpec extends PrivateKeySpec {
    public NPKIPrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
        super(keyUsage, keyBytes, password);
    }
}
