package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

/**
 * API 사용자가 JCE API를 쉽게 사용할 수 있도록 제공하는 Wrapper API
 *
 * @see Signature(JCE API)
 */
public class JCEWrapperSigner extends SignerSPI
{
    private static Logger log = LoggerFactory.getInstance().getLogger(JCEWrapperSigner.class);

    protected Signature sign = null;
    protected String algorithm = "SHA1withRSA";

    String providerName;

    public JCEWrapperSigner(String algo)
    {
        algorithm = algo;
    }

    /**
     * 개인키와 서명 알고리즘의 호환성을 체크한다.
     *
     * @param privatekey
     */
    private void checkAlgorithm(PrivateKey privatekey)
    {
        // The key and algorithm match only if the key's algorithm name appears inside the
        // signature name. For example, "RSA" appears in "SHA256withRSA".
        if ((algorithm == null) || (algorithm.length() < 1))
        {
            throw new IllegalArgumentException("illegal signature algorithm!");
        }
        if (algorithm.indexOf(privatekey.getAlgorithm()) == -1)
        {
            throw new IllegalArgumentException("'" + algorithm
                    + "' algorithm is not matched with private key algorithm '"
                    + privatekey.getAlgorithm() + "'.");
        }
    }

    /**
     * 서명 결과를 버리고 Signature 객체를 초기 상태로 되돌린다.
     */
    public void engineDoFinal()
    {
        // Signing and discarding the result resets the Signature state. Errors, including a null
        // sign field, are ignored.
        try
        {
            sign.sign();
        }
        catch (Exception e) {}
    }

    /**
     * 지정된 개인키와 알고리즘, 원문데이터를 이용하여 전자서명값을 생성할 Signature 객체를 준비한다.
     *
     * @param privateKey 개인키
     * @see Signature#initSign(PrivateKey privateKey)
     * @throws SGCryptoException
     */
    public void engineInit(SGPrivateKey privateKey) throws SGCryptoException
    {
        if (!(privateKey instanceof JCEWrapperPrivateKey))
        {
            throw new SGCryptoException("invalid PrivateKey Object keyType: "
                    + privateKey.getKeyType());
        }

        JCEWrapperPrivateKey jPri = (JCEWrapperPrivateKey)privateKey;

        // providerName is stored before delegating so that the PrivateKey overload uses the key's
        // provider.
        providerName = jPri.getProviderName();

        engineInit(jPri.getPrivateKey());
    }

    /**
     * 지정된 개인키, 인증서, 서명 알고리즘, 원문데이터를 이용하여 전자서명값을 생성할 Signature 객체를 준비한다.
     *
     * @param privateKey 개인키
     * @param certificate 인증서
     * @throws SGCryptoException
     *
     * @see Signature#initSign(PrivateKey privateKey)
     */
    public void engineInit(SGPrivateKey privateKey, SGCertificate certificate) throws SGCryptoException
    {
        // The certificate is not used by this implementation.
        engineInit(privateKey);
    }

    /**
     * 지정된 개인키로 전자서명값을 생성할 Signature 객체를 준비한다.
     *
     * @param privatekey 개인키
     * @throws SGCryptoException
     *
     * @see Signature#initSign(PrivateKey privateKey)
     */
    public void engineInit(PrivateKey privatekey) throws SGCryptoException
    {
        checkAlgorithm(privatekey);

        try
        {
            // Security.getProvider returns null for an unregistered name, and that case falls to
            // the default-provider retry below.
            sign = (providerName == null)
            ? Signature.getInstance(algorithm)
            : Signature.getInstance(algorithm, Security.getProvider(providerName));
        }
        catch (Exception e)
        {
            // A failed provider-specific lookup is retried once with the default providers. Only a
            // second failure is reported.
            try
            {
                sign = Signature.getInstance(algorithm);
            }
            catch (NoSuchAlgorithmException e2)
            {
                // NOTE:
                // 지정한 시스템에 잘못된 Provider나 Algorithm이 등록되어 있는 것으로 추정되는
                // 문제로 NoSuchProviderException을 발생시킨다.
                throw new SGCryptoException("sg.common.noSuchAlgorithm",
                        new NoSuchProviderException("cannot find algorithm '"
                        + algorithm + "' with provider '" + providerName + "'."));
            }
        }

        try
        {

            sign.initSign(privatekey);
        }
        catch (InvalidKeyException e)
        {
            throw new SGCryptoException("sg.common.invalidKey", e);
        }
    }

    /**
     * Signature 객체를 해제한다.
     */
    public void engineReset()
    {
        // After a reset, sign or update calls fail until engineInit is called again.
        sign = null;
    }


    /**
     * 전자서명값을 생성한다.
     * @return 전자서명값
     */
    public byte[] engineSign() throws SGCryptoException
    {
        try
        {
            return sign.sign();
        }
        catch (SignatureException s)
        {
            throw new SGCryptoException("sg.signer.failSign", s);
        }
        catch (Exception e)
        {
            // Calling sign before engineInit causes a NullPointerException, which this catch wraps
            // in SGCryptoException.
            throw new SGCryptoException(e);
        }
    }

    /**
     * 전자서명 값 생성에 사용할 서명 원문을 추출한다.
     *
     * @param aInput 서명 원문
     * @see Signature#update(byte[])
     * @throws SGCryptoException
     */
    public void engineUpdate(byte[] aInput) throws SGCryptoException
    {
        try
        {
            sign.update(aInput);
        }
        catch (SignatureException s)
        {
            throw new SGCryptoException("sg.signer.failUpdate", s);
        }
        catch (Exception e)
        {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 전자서명 값 생성에 사용할 서명 원문을 추출한다.
     *
     * @param aInput 서명원문이 되어야할 값
     * @param aOffset 서명원문 데이터의 시작 위치
     * @param aInputLen 서명원문 데이터의 길이
     */
    public void engineUpdate(byte[] aInput, int aOffset, int aInputLen) throws SGCryptoException
    {
        try
        {
            sign.update(aInput, aOffset, aInputLen);
        }
        catch (SignatureException s)
        {
            throw new SGCryptoException("sg.signer.failUpdate", s);
        }
        catch (Exception e)
        {
            throw new SGCryptoException(e);
        }
    }
}
