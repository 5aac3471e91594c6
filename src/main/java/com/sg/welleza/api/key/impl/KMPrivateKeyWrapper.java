/*
 * Wraps a KMPrivateKey with a usage value so it can be passed as an SGPrivateKey. Only the key
 * type, usage and the underlying KMPrivateKey are readable; the encoded form, password, random and
 * JCA key getters all throw IllegalStateException.
 */
package com.sg.welleza.api.key.impl;

import com.ellazo.km.KMPrivateKey;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public class KMPrivateKeyWrapper implements SGPrivateKey {
    /**
     * The default 0 is replaced by the constructor argument.
     */
    int  useType = 0;
    KMPrivateKey key;
    
    public KMPrivateKeyWrapper(KMPrivateKey key, int useType) {
        super();
        this.key = key;
        this.useType = useType;
    }

    @Override
    public byte[] getEncoded() { throw new IllegalStateException("not supported with KMPrivateKey"); }

    @Override
    public boolean getIsEncPassword() { return false; }
    
    /**
     * Callers needing the key itself must use this accessor, since getPrivateKey throws.
     */
    public KMPrivateKey getKMPrivateKey() {
        return this.key;
    }
    
    @Override
    public String getKeyType() { return "KM"; }

    @Override
    public String getPassword() { throw new IllegalStateException("not supported with KMPrivateKey"); }

    @Override
    public PrivateKey getPrivateKey() { throw new IllegalStateException("Not supported"); }

    @Override
    public byte[] getRandom() { throw new IllegalStateException("not supported with KMPrivateKey"); }

    @Override
    public int getUseType() { return this.useType; }

}
