/*
 * Produces signatures through the ZenveTia_advance Signature class, using the algorithm named at
 * construction. engineInit unwraps an NPKIPrivateKey or a RAWPrivateKey, checks that the algorithm
 * name fits the key, creates the signature object and sets it to sign. engineUpdate then feeds in
 * data and engineSign returns the signature. engineReset drops the object, so engineInit must run
 * again before the signer is used further.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;

import zenvetia.core.javax.crypto.Signature;

/**
 * Signing on the ZenveTia_advance provider. The algorithm name must contain the private key's
 * algorithm name.
 */
public class NPKISigner extends SignerSPI
{
    private static Logger log = LoggerFactory.getInstance().getLogger(com.sg.welleza.api.crypto.impl.NPKISigner.class);
    /**
     * This is null before engineInit and after engineReset; update or sign then fails with
     * SGCryptoException, and engineDoFinal does nothing.
     */
    protected Signature sign;
    protected String algorithm;

    /**
     * The given name replaces the SHA1withRSA assigned on the line before; checkAlgorithm rejects
     * a null or empty name at init.
     */
    public NPKISigner(String algorithm)
    {
        sign = null;
        this.algorithm = "SHA1withRSA";
        this.algorithm = algorithm;
    }

    /**
     * The check is a substring test. For example, 'SHA256withRSA' with an RSA key passes because
     * the name contains 'RSA', while 'SHA256withECDSA' with the same key throws
     * IllegalArgumentException.
     */
    private void checkAlgorithm(PrivateKey key)
    {
        if(algorithm == null || algorithm.length() < 1)
            throw new IllegalArgumentException("illegal signature algorithm!");
        if(algorithm.indexOf(key.getAlgorithm()) == -1)
            throw new IllegalArgumentException("'" + algorithm + "' algorithm is not matched with private key algorithm '" + key.getAlgorithm() + "'.");
        else
            return;
    }

    /**
     * Computes a signature and discards it together with any exception; engineSign is the call
     * that returns the bytes.
     */
    public void engineDoFinal()
    {
        try
        {
            sign.sign();
        }
        catch(Exception ignore) { }
    }

    /**
     * A null key, or a key of any other type, ends in the else branch; for null, key.getKeyType()
     * itself throws NullPointerException.
     */
    public void engineInit(SGPrivateKey key)
            throws SGCryptoException
    {
        PrivateKey ak = null;
        if(key instanceof NPKIPrivateKey)
            ak = ((NPKIPrivateKey)key).getPrivateKey();
        else if(key instanceof RAWPrivateKey)
            ak = ((RAWPrivateKey)key).getPrivateKey();
        else
            throw new SGCryptoException("invalid PrivateKey Object keyType: " + key.getKeyType());
        engineInit(ak);
    }

    /**
     * The certificate is not used, so signing depends on the key alone.
     */
    public void engineInit(SGPrivateKey key, SGCertificate cert)
            throws SGCryptoException
    {
        engineInit(key);
    }

    /**
     * checkAlgorithm runs first, so a name that does not fit the key fails with
     * IllegalArgumentException before any provider lookup.
     */
    public void engineInit(PrivateKey key)
            throws SGCryptoException
    {
        checkAlgorithm(key);
        try
        {
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
        }
        catch(NoSuchProviderException e)
        {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        }
        catch(Exception e)
        {
            // Any getInstance failure other than a missing provider is reported as
            // noSuchAlgorithm. A new exception that names the algorithm is attached as the cause
            // in place of the caught one.
            throw new SGCryptoException("sg.common.noSuchAlgorithm", new NoSuchProviderException("cannot find algorithm '" + algorithm + "' with provider 'ZenveTia_advance'."));
        }
        try {
            sign.initSign(key);
        }
        catch(InvalidKeyException e)
        {
            throw new SGCryptoException("sg.common.invalidKey", e);
        }
    }

    /**
     * After a reset, engineInit must run again; until then update and sign fail.
     */
    public void engineReset()
    {
        sign = null;
    }

    /**
     * Returns the signature over the data fed since init; a SignatureException from the provider
     * is reported as sg.signer.failSign.
     */
    public byte[] engineSign()
            throws SGCryptoException
    {
        try
        {
            return sign.sign();
        }
        catch(SignatureException e)
        {
            throw new SGCryptoException("sg.signer.failSign", e);
        }
        catch(Exception e)
        {
            throw new SGCryptoException(e);
        }
    }

    public void engineUpdate(byte data[])
            throws SGCryptoException
    {
        try
        {
            sign.update(data);
        }
        catch(SignatureException e)
        {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        }
        catch(Exception e)
        {
            throw new SGCryptoException(e);
        }
    }

    public void engineUpdate(byte data[], int off, int len)
            throws SGCryptoException
    {
        try
        {
            sign.update(data, off, len);
        }
        catch(SignatureException e)
        {
            throw new SGCryptoException("sg.signer.failUpdate", e);
        }
        catch(Exception e)
        {
            throw new SGCryptoException(e);
        }
    }
}
