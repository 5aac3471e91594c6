/*
 * Turns the unencrypted PKCS#8 bytes of a PrivateKeySpec into a RAWPrivateKey and back again; the
 * spec's password is carried along unchanged and is never used to decrypt anything.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.PrivateKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * Builds RAWPrivateKey from an unencrypted PKCS#8 RSA key.
 */
public class RAWKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        if (!(keySpec instanceof PrivateKeySpec))
            throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());
        PrivateKeySpec pkSpec = (PrivateKeySpec)keySpec;
        try {
            // The PrivateKeyInfo wrapper is unwrapped and its algorithm identifier is not
            // consulted; only the inner private key DER is handed to RSAPrivateCrtKey.
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(pkSpec.getKeyBytes()));
            return new RAWPrivateKey(pkSpec.getKeyUsage(),
                    new RSAPrivateCrtKey(pki.getPrivateKey().getDEREncoded()), pkSpec.getPassword());
        } catch (Exception e) {
            // Any error from parsing or from building the key becomes sg.common.invalidKeySpec,
            // with the cause kept.
            throw new SGCryptoException("sg.common.invalidKeySpec", e);
        }
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws SGCryptoException {
        if (!(key instanceof RAWPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());

        RAWPrivateKey rKey = (RAWPrivateKey)key;
        // Returns a base PrivateKeySpec built from the key's use type, its getEncoded bytes and
        // its password.
        return new PrivateKeySpec(rKey.getUseType(), rKey.getEncoded(), rKey.getPassword());
    }
}
