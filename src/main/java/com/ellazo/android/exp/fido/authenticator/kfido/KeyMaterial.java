/*
 * Holds two byte arrays that are set together through setBytes and returned as stored; the
 * key-pair, certificate and private-key getters return null in every case, so callers must check
 * for null.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.security.KeyPair;

public class KeyMaterial {
    private byte[] primaryBytes = null;
    private byte[] secondaryBytes = null;
    private NPKICertificate signCert = null;
    private NPKIPrivateKey privateKey = null;
    private NPKICertificate kmCert = null;

    /**
     * Keeps the caller's array references without copying, so later changes to those arrays show
     * through the getters.
     */
    protected void setBytes(byte[] primary, byte[] secondary) {
        this.primaryBytes = primary;
        this.secondaryBytes = secondary;
    }

    public KeyPair getKeyPair() {
        return null;
    }

    public NPKICertificate getSignCert() {
        return null;
    }

    public NPKIPrivateKey getPrivateKey() {
        return null;
    }

    public NPKICertificate getKmCert() {
        return null;
    }

    public byte[] getPrimaryBytes() {
        return primaryBytes;
    }

    public byte[] getSecondaryBytes() {
        return secondaryBytes;
    }
}
