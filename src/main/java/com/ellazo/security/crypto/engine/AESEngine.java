/*
 * Pairs the name AES with BouncyCastle's AES engine; all behaviour is inherited.
 */
package com.ellazo.security.crypto.engine;

/**
 * AES as a vendor BlockCipher.
 */
public class AESEngine extends BlockCipher {
    public AESEngine() {
        super("AES", new org.bouncycastle.crypto.engines.AESEngine());
    }
}
