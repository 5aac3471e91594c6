/*
 * Encrypts or decrypts with RSA through the ZenveTia_advance Cipher, using OAEP padding when the
 * name is RSA-OAEPv2_1. An engineInit overload creates and initialises the cipher: the public-key
 * overloads use mode 1 and the private-key overloads use mode 2 or the given mode, and
 * engineUpdate and engineDoFinal then feed it. A certificate is first turned into a public key,
 * and a private-key wrapper must be an NPKIPrivateKey or a RAWPrivateKey. Methods whose signatures
 * declare no exceptions still throw SGCryptoException through sneakyThrow.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.api.key.impl.RAWPrivateKey;
import com.sg.welleza.api.util.SGUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.NoSuchPaddingException;

/**
 * RSA cipher on the ZenveTia_advance provider. Only "RSA" and "RSA-OAEPv2_1" are listed as
 * supported names.
 */
public class NPKIRsaCipher extends RsaCipherSPI {
    /**
     * isValidAlgorithm treats these names as supported, matching them with exact, case-sensitive
     * equals.
     */
    private static final String asCipherAlgo[] = {
        "RSA", "RSA-OAEPv2_1"
    };
    /**
     * Every engineInit creates this cipher anew; it is null until the first init, and engineUpdate
     * reports that case as moduleInitFail.
     */
    protected Cipher cipher;
    protected String algorithm;

    private boolean isValidAlgorithm(String algorithm)
    {
        boolean isValidAlgo = false;
        for(int i = 0; i < asCipherAlgo.length; i++)
            if(this.algorithm.equals(asCipherAlgo[i]))
                isValidAlgo = true;

        return isValidAlgo;
    }

    /**
     * Defaults to plain RSA.
     */
    public NPKIRsaCipher()
    {
        algorithm = "RSA";
    }

    /**
     * The name is handed unchanged to Cipher.getInstance at init time, so an unknown name fails
     * only then, as sg.cipher.invalidAlgorithm.
     */
    public NPKIRsaCipher(String algorithm)
    {
        this.algorithm = algorithm;
    }

    /**
     * Needs the cipher from an earlier engineInit. Block-size and padding errors become
     * SGCryptoException, which sneakyThrow rethrows because this signature declares no exceptions.
     */
    public byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
    {
        try
        {
            try
            {
                return cipher.doFinal(input, inputOffset, inputLen);
            }
            catch(IllegalBlockSizeException e)
            {
                throw new SGCryptoException("sg.cipher.wrongBlockSize", e);
            }
            catch(BadPaddingException e)
            {
                throw new SGCryptoException("sg.common.noSuchPadding", e);
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * An opmode of 1 is passed on as 1 and every other value as 2; engineInit(SGPrivateKey) calls
     * this method with 2. For RSA-OAEPv2_1, OAEP padding is set after getInstance and before init,
     * so the cipher is initialised with that padding. Failures not matched by an earlier catch are
     * reported as sg.cipher.decryptInitFail.
     */
    public void engineInit(int opmode, SGPrivateKey key)
            throws SGCryptoException
    {
        try
        {
            PrivateKey ak;
            
            if(key instanceof NPKIPrivateKey)
                ak = ((NPKIPrivateKey)key).getPrivateKey();
            else if(key instanceof RAWPrivateKey)
                ak = ((RAWPrivateKey)key).getPrivateKey();
            else
                throw new SGCryptoException("invalid PrivateKey Object keyType: " + key.getKeyType());

            cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
            if(algorithm.equals("RSA-OAEPv2_1"))
                cipher.engineSetPadding("OAEP");
            cipher.init((opmode == 1) ? 1 : 2, ak);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", new Object[] {
                algorithm
            }, e);
        }
        catch(NoSuchProviderException e)
        {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        }
        catch(NoSuchPaddingException e)
        {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
        catch(InvalidKeyException e)
        {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", e);
        }
        catch(Exception e)
        {
            throw new SGCryptoException("sg.cipher.decryptInitFail", e);
        }
    }

    /**
     * A RAWCertificate supplies its public key directly, and any other certificate is
     * ASN.1-decoded from its encoding to read the key. engineInit(PublicKey) then performs the
     * mode 1 initialisation.
     */
    public void engineInit(SGCertificate cert)
    {
        try
        {
            try
            {
                PublicKey ak;
                if(cert instanceof RAWCertificate)
                    ak = ((RAWCertificate)cert).getPublicKey();
                else
                    ak = SGUtil.getAsn1Decode(cert.getEncoded()).getPublicKey();
                engineInit(ak);
            }
            catch(SGException e)
            {
                SGCryptoException e0 = new SGCryptoException("sg.cipher.encryptInitFail", e);
                e0.initCause(e);
                throw e0;
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public void engineInit(SGPrivateKey key)
            throws SGCryptoException
    {
        engineInit(2, key);
    }

    /**
     * Always initialises in mode 1 with the public key; a key that the provider rejects is
     * reported as sg.common.invalidPublicKey.
     */
    public void engineInit(PublicKey pub)
    {
        try
        {
            try
            {
                cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
                if(algorithm.equals("RSA-OAEPv2_1"))
                    cipher.engineSetPadding("OAEP");
                cipher.init(1, pub);
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new SGCryptoException("sg.cipher.invalidAlgorithm", new Object[] {
                    algorithm
                }, e);
            }
            catch(NoSuchProviderException e)
            {
                throw new SGCryptoException("sg.common.noSuchProvider", e);
            }
            catch(NoSuchPaddingException e)
            {
                throw new SGCryptoException("sg.common.noSuchPadding", e);
            }
            catch(InvalidKeyException e)
            {
                throw new SGCryptoException("sg.common.invalidPublicKey", e);
            }
            catch(Exception e)
            {
                throw new SGCryptoException("sg.cipher.encryptInitFail", e);
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * A missing cipher is reported before any call is made. An ArrayIndexOutOfBoundsException, for
     * example from an offset plus a length that runs past the array, is reported as
     * arrayIndexOutOfBounds, and any other failure as updateFail.
     */
    public byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
            throws SGCryptoException
    {
        if(cipher == null)
            throw new SGCryptoException("sg.cipher.moduleInitFail");
        try
        {
            return cipher.update(input, inputOffset, inputLen);
        }
        catch(ArrayIndexOutOfBoundsException ex)
        {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", ex);
        }
        catch(Exception e)
        {
            throw new SGCryptoException("sg.cipher.updateFail", e);
        }
    }

    // Rethrows a checked exception from methods whose overridden signature declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original checked exception escapes unchanged. The RuntimeException return type lets
        // callers write throw sneakyThrow(t), which ends the code path for the compiler.
        throw (T) thrown;
    }

}
