/*
 * Pairs the name DESede with BouncyCastle's DESede engine; all behaviour is inherited.
 */
package com.ellazo.security.crypto.engine;

/**
 * DESede as a vendor BlockCipher.
 */
public class DESedeEngine extends BlockCipher {
    public DESedeEngine() {
        super("DESede", new org.bouncycastle.crypto.engines.DESedeEngine());
    }
}
