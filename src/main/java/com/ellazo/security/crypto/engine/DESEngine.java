/*
 * Pairs the name DES with BouncyCastle's DES engine; all behaviour is inherited.
 */
package com.ellazo.security.crypto.engine;

/**
 * DES as a vendor BlockCipher.
 */
public class DESEngine extends BlockCipher {
    public DESEngine() {
        super("DES", new org.bouncycastle.crypto.engines.DESEngine());
    }
}
