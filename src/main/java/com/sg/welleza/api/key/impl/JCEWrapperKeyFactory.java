/*
 * Wraps a JCEPrivateKeySpec in a JCEWrapperPrivateKey and recreates an equivalent spec from such a
 * key; any other spec or key type raises SGCryptoException.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.JCEPrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class JCEWrapperKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        if (keySpec instanceof JCEPrivateKeySpec) {
            return new JCEWrapperPrivateKey((JCEPrivateKeySpec)keySpec);
        }
        
        throw new SGCryptoException("Not supported keyspec: " + keySpec.getClass().getName());
    }
    
    @Override
    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
        if (!(key instanceof JCEWrapperPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
        
        JCEWrapperPrivateKey jKey = (JCEWrapperPrivateKey)key;
        
        // The keySpec class is ignored; a new JCEPrivateKeySpec is built from the wrapped key's
        // usage, JCA key and provider name.
        return new JCEPrivateKeySpec(jKey.getUseType(), jKey.getPrivateKey(), jKey.getProviderName());
    }
}
