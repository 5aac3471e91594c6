/*
 * Verifies signatures through the ZenveTia_advance Signature class, using the algorithm named at
 * construction. An engineInit overload creates the signature object and sets it to verify with a
 * public key, taken either directly or from an NPKICertificate. engineUpdate feeds in the signed
 * data and engineVerify checks the signature bytes against it. Provider and key problems are
 * reported as SGCryptoException, and other failures as SGException.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import zenvetia.core.javax.crypto.Signature;

/**
 * Signature verifier on the ZenveTia_advance provider. One of the engineInit methods must run
 * before update or verify.
 */
public class NPKISignVerifier extends SignVerifierSPI
{
    private static Logger log = LoggerFactory.getInstance().getLogger(com.sg.welleza.api.crypto.impl.NPKISignVerifier.class);
    
    /**
     * Every engineInit replaces this object, and it is null until the first one. Before init,
     * update and verify fail with SGException, and reset does nothing.
     */
    protected Signature sign = null;
    /**
     * The only constructor assigns the given name, so this default is always replaced.
     */
    protected String algorithm = "SHA1withRSA";

    public NPKISignVerifier(String algorithm)
    {
        this.algorithm = algorithm;
    }

    /**
     * The certificate must be an NPKICertificate; any other type throws ClassCastException inside
     * the try, which is reported as sg.verifier.failInit.
     */
    public void engineInit(SGCertificate cert)
            throws SGException
    {
        try
        {
            NPKICertificate edCert = (NPKICertificate)cert;
            PublicKey pub = edCert.getPublicKey();
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
            sign.initVerify(pub);
        }
        catch(NoSuchProviderException e)
        {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        }
        catch(InvalidKeyException e)
        {
            throw new SGCryptoException("sg.common.invalidKey", e);
        }
        catch(Exception e)
        {
            throw new SGException("sg.verifier.failInit", e);
        }
    }

    public void engineInit(PublicKey pub)
            throws SGException
    {
        try
        {
            sign = Signature.getInstance(algorithm, "ZenveTia_advance");
            sign.initVerify(pub);
        }
        catch(NoSuchProviderException e)
        {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        }
        catch(InvalidKeyException e)
        {
            throw new SGCryptoException("sg.common.invalidKey", e);
        }
        catch(Exception e)
        {
            throw new SGException("sg.verifier.failInit", e);
        }
    }

    public void engineReset()
    {
        try
        {
            // The result and any exception are dropped; the verify call is made only for its
            // effect on the signature object's state.
            sign.verify("".getBytes());
        }
        catch(Exception ignore) { }
    }

    public void engineUpdate(byte data[])
            throws SGException
    {
        // A null array is skipped without error; the overload that takes an offset has no such
        // check.
        if(data == null)
            return;
        try
        {
            sign.update(data);
        }
        catch(SignatureException e)
        {
            throw new SGCryptoException("sg.verifier.failUpdate", e);
        }
        catch(Exception e)
        {
            throw new SGException(e);
        }
    }

    public void engineUpdate(byte data[], int off, int len)
            throws SGException
    {
        try
        {
            sign.update(data, off, len);
        }
        catch(SignatureException e)
        {
            throw new SGCryptoException("sg.verifier.failUpdate", e);
        }
        catch(Exception e)
        {
            throw new SGException(e);
        }
    }

    /**
     * Returns false for a signature that does not match. An exception from the provider is
     * reported as sg.verifier.failVerify.
     */
    public boolean engineVerify(byte signedData[])
            throws SGException
    {   
        boolean isVerified;
        try
        {
            isVerified = sign.verify(signedData);
        }
        catch(Exception e)
        {
            throw new SGException("sg.verifier.failVerify", e);
        }

        // The debug output holds only the signature in Base64 and the result, never the signed
        // data.
        if(log.isDebugEnabled()) {
            log.debug("signedData : " + Base64.encode(signedData));
            log.debug("isVerified : " + isVerified);
            }
            
        return isVerified;
    }
}
