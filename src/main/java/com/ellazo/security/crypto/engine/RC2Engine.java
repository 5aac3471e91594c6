/*
 * Pairs the name RC2 with BouncyCastle's RC2 engine; all behaviour is inherited.
 */
package com.ellazo.security.crypto.engine;

/**
 * RC2 as a vendor BlockCipher.
 */
public class RC2Engine extends BlockCipher {
    public RC2Engine() {
        super("RC2", new org.bouncycastle.crypto.engines.RC2Engine());
    }
}
