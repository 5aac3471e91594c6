/*
 * Immutable value holder that is the base of the NPKI and GPKI specs and is read by the NPKI and
 * RAW key factories; the byte array is kept by reference, so later changes to the caller's array
 * show through getKeyBytes.
 */
package com.sg.welleza.api.key.spec;

import java.security.spec.KeySpec;

/**
 * Key specification of an encoded private key: its use (key index), its bytes and its password.
 */
public class PrivateKeySpec implements KeySpec {
    private final int keyUsage;
    private final byte[] keyBytes;
    private final String password;

    public PrivateKeySpec(int keyUsage, byte[] keyBytes, String password) {
        this.keyUsage = keyUsage;
        this.keyBytes = keyBytes;
        this.password = password;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public String getPassword() {
        return password;
    }
}
