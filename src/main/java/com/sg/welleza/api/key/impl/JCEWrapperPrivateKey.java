/*
 * Adapts a JCA private key carried in a JCEPrivateKeySpec to SGPrivateKey, reading every value
 * from the spec on each call. No password or VID random exists, so those getters return null and
 * the flag is false.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.JCEPrivateKeySpec;

import java.security.PrivateKey;

public class JCEWrapperPrivateKey implements SGPrivateKey {

    /**
     * Kept by reference; the wrapper has no other state.
     */
    JCEPrivateKeySpec spec;

    public JCEWrapperPrivateKey(JCEPrivateKeySpec spec) {
        super();
        this.spec = spec;
    }
    
    @Override
    public byte[] getEncoded() { return this.spec.getPrivateKey().getEncoded(); }

    @Override
    public boolean getIsEncPassword() { return false; }

    @Override
    public String getKeyType() { return "JCE"; }

    @Override
    public String getPassword() { return null; }

    @Override
    public PrivateKey getPrivateKey() {
        return this.spec.getPrivateKey();
    }
    
    public String getProviderName() { return this.spec.getProviderName(); }

    @Override
    public byte[] getRandom() { return null; }

    @Override
    public int getUseType() { return spec.getKeyUsage(); }
}
