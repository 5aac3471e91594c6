/*
 * Adapts the SignerSPI calls to one KMSigner built from the algorithm string, forwarding init,
 * update, sign, doFinal and reset to it. Keys arrive as KMPrivateKeyWrapper and are unwrapped to
 * their KM private key. A plain java.security.PrivateKey is refused, so callers must use an
 * SGPrivateKey overload.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMSigner;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PrivateKey;

public class KMSignerWrapper extends SignerSPI
{
    KMSigner signer = null;

    public KMSignerWrapper(String aAlgoString)
    {
        signer = new KMSigner(aAlgoString);
    }

    public void engineDoFinal()
    {
        signer.doFinal();
    }

    public void engineInit(SGPrivateKey privateKey) throws com.sg.welleza.api.exception.SGCryptoException
    {
        // Any SGPrivateKey that is not a KMPrivateKeyWrapper fails this cast with
        // ClassCastException.
        signer.init(((KMPrivateKeyWrapper)privateKey).getKMPrivateKey());
    }

    public void engineInit(SGPrivateKey privateKey, SGCertificate certificate) throws com.sg.welleza.api.exception.SGCryptoException
    {
        // Unlike the one-argument form, this also passes the certificate through to KMSigner.
        signer.init(((KMPrivateKeyWrapper)privateKey).getKMPrivateKey(), certificate);
    }

    public void engineInit(PrivateKey privateKey)
    {
        // Always throws IllegalStateException, whatever key is given.
        throw new IllegalStateException("not supported with KMSignerWrapper");
    }

    public void engineReset()
    {
        signer.reset();
    }

    public byte[] engineSign() throws com.sg.welleza.api.exception.SGCryptoException
    {
        return signer.sign();
    }

    public void engineUpdate(byte[] input) throws com.sg.welleza.api.exception.SGCryptoException
    {
        signer.update(input);
    }

    public void engineUpdate(byte[] input, int offset, int len) throws com.sg.welleza.api.exception.SGCryptoException
    {
        signer.update(input, offset, len);
    }
}
