/*
 * Converts HSMPrivateKeySpec to HSMPrivateKey and back, carrying usage, alias, password and module
 * configuration unchanged; no key material is touched.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.HSMPrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class HSMKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        // Only HSMPrivateKeySpec is accepted; other spec types raise SGCryptoException.
        if (keySpec instanceof HSMPrivateKeySpec) {
            HSMPrivateKeySpec pkSpec = (HSMPrivateKeySpec)keySpec;
            return new HSMPrivateKey(pkSpec.getKeyUsage(), 
                    pkSpec.getAlias(),
                    pkSpec.getPassword(),
                    pkSpec.getModuleConfig());
        } else
            throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
    }
    
    @Override
    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
        if (!(key instanceof HSMPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());
        
        HSMPrivateKey hKey = (HSMPrivateKey)key;
        
        // The keySpec class argument is ignored and the spec is rebuilt from the key's fields; the
        // encrypted-password flag is passed in neither direction, since both calls use the
        // four-value constructors.
        return new HSMPrivateKeySpec(hKey.getUseType(), hKey.getAlias(), hKey.getPassword(), hKey.getModuleConfig());
    }
    
}
