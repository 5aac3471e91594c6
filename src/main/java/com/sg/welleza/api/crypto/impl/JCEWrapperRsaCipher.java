package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;
import com.sg.welleza.api.key.impl.RAWCertificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * API 사용자가 JCE API를 쉽게 사용할 수 있도록 제공하는 Wrapper API
 *
 * @see Cipher(JCE API)
 */
public class JCEWrapperRsaCipher extends RsaCipherSPI
{
    /**
     * The algorithm names listed here are not referenced anywhere in this class.
     */
    private static final String asCipherAlgo[] = { "RSA", "RSA-OAEPv2_1" };

    protected Cipher cipher;

    protected String algorithm = "RSA";
    protected String providerName;

    public JCEWrapperRsaCipher()
    {
    }

    /**
     * Cipher 객체을 생성한다.
     *
     * @param algo 암복호화 알고리즘 문자열
     *
     */
    public JCEWrapperRsaCipher(String algo)
    {
        algorithm = algo;
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param in 암복호화되어야할 값
     * @param offset 입력값의 시작 위치
     * @param len 입력값의 전체 길이
     * @return 암호화 또는 복호화된 정보
     *
     */
    public byte[] engineDoFinal(byte[] in, int offset, int len)
    {
        // A cipher that was never initialized raises NullPointerException here. The two checked
        // failures are rethrown without being declared.
        try
        {
            return cipher.doFinal(in, offset, len);
        }
        catch (IllegalBlockSizeException e)
        {
            throw sneakyThrow(new SGCryptoException("sg.cipher.wrongBlockSize", e));
        }
        catch (BadPaddingException e)
        {
            throw sneakyThrow(new SGCryptoException("sg.common.noSuchPadding", e));
        }
    }

    /**
     * 지정된 개인키를 암복호화를 위해 설정한다.
     *
     * @param cipherMode Cipher 모드
     * @param pri 개인키 객체
     *
     * @throws SGCryptoException
     *
     * @see Cipher#init(int,Key)
     */
    public void engineInit(int cipherMode, SGPrivateKey pri) throws SGCryptoException
    {
        try
        {
            // Only JCEWrapperPrivateKey carries the provider name and the JCE PrivateKey, so other
            // key types are rejected.
            if (!(pri instanceof JCEWrapperPrivateKey))
            {
                throw new SGCryptoException("invalid PrivateKey Object keyType: " + pri.getKeyType());
            }

            // The provider name is stored in a field so that a later engineInit(PublicKey) uses
            // the same provider.
            providerName = ((JCEWrapperPrivateKey)pri).getProviderName();
            PrivateKey privatekey = ((JCEWrapperPrivateKey)pri).getPrivateKey();

            cipher = getCipher(algorithm, providerName);

            // Any mode other than ENCRYPT_MODE is treated as decryption.
            int cmode = (cipherMode == Cipher.ENCRYPT_MODE) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

            cipher.init(cmode, privatekey);
        }
        catch (NoSuchAlgorithmException e)
        {
            Object[] objs = new Object[1];
            objs[0] = algorithm;
            throw new SGCryptoException("sg.cipher.invalidAlgorithm", objs, e);
        }
        catch (NoSuchPaddingException e)
        {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
        catch (InvalidKeyException e)
        {
            throw new SGCryptoException("sg.cipher.invalidPrivateKey", e);
        }
        catch (Exception e)
        {
            throw new SGCryptoException("sg.cipher.decryptInitFail", e);
        }
    }

    /**
     * 지정된 공개키를 암복호화를 위해 설정한다.
     *
     * @param oCert 인증서 객체
     *
     * @see Cipher#init(int,Key)
     */
    public void engineInit(SGCertificate oCert)
    {
        try
        {
            // Any certificate that is not a RAWCertificate throws ClassCastException here, which
            // is not caught.
            PublicKey pukey = ((RAWCertificate)oCert).getPublicKey();
            engineInit(pukey);
        }
        catch (SGException e)
        {
            SGCryptoException ce = new SGCryptoException("sg.cipher.encryptInitFail", e);
            ce.initCause(e);
            throw sneakyThrow(ce);
        }
    }

    /**
     * 지정된 개인키를 암복호화를 위해 설정한다.
     *
     * @param pri 개인키 객체
     * @throws SGCryptoException
     *
     * @see Cipher#init(int,Key)
     */
    public void engineInit(SGPrivateKey pri) throws SGCryptoException
    {
        // A private key given without a mode defaults to decryption.
        engineInit(Cipher.DECRYPT_MODE, pri);
    }

    /**
     * 지정된 공개키를 암복호화를 위해 설정한다.
     *
     * @param puKey 공개키
     *
     * @see Cipher#init(int,Key)
     */
    public void engineInit(PublicKey puKey) throws SGCryptoException
    {
        try
        {
            // providerName is null unless a private key was initialized on this instance first.
            if (providerName == null)
            {
                cipher = Cipher.getInstance(algorithm);
            }
            else
            {
                cipher = Cipher.getInstance(algorithm, providerName);
            }

            // A public key is always used for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, puKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            Object[] objs = new Object[1];
            objs[0] = algorithm;
            throw sneakyThrow(new SGCryptoException("sg.cipher.invalidAlgorithm", objs, e));
        }
        catch (NoSuchProviderException e)
        {
            throw sneakyThrow(new SGCryptoException("sg.common.noSuchProvider", e));
        }
        catch (InvalidKeyException e)
        {
            throw sneakyThrow(new SGCryptoException("sg.common.invalidPublicKey", e));
        }
        catch (Exception e)
        {
            throw sneakyThrow(new SGCryptoException("sg.cipher.encryptInitFail", e));
        }
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param input 암복호화되어야할 값
     * @param offset 입력값의 시작 위치
     * @param len 입력값의 전체 길이
     *
     * @return 암호화 또는 복호화된 정보
     *
     * @see Cipher#update(byte[],int,int)
     * @throws SGCryptoException
     */
    public byte[] engineUpdate(byte[] input, int offset, int len) throws SGCryptoException
    {
        // Unlike engineDoFinal, this method checks for a missing cipher and reports it as a
        // module-initialization failure.
        if (cipher == null)
        {
            throw new SGCryptoException("sg.cipher.moduleInitFail");
        }

        try
        {
            byte result[] = cipher.update(input, offset, len);

            return result;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new SGCryptoException("sg.common.arrayIndexOutOfBounds", e);
        }
        catch (Exception e)
        {
            throw new SGCryptoException("sg.cipher.updateFail", e);
        }
    }

    /**
     * 지정된 암복호화 방식의 Cipher 객체를 생성한다.
     *
     * @param sAlgoName 암복호화 알고리즘 이름
     *
     * @return cipher 객체
     *
     * @see Cipher#getInstance(String,String)
     */
    Cipher getCipher(String sAlgoName, String sProviderName) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        Cipher cipher = null;

        try
        {
            // If lookup fails with a named provider, it falls back to the default providers. The
            // fallback passes null, so recursion stops after one retry.
            if(sProviderName == null)
            {
                cipher = Cipher.getInstance(sAlgoName);
            }
            else
            {
                cipher = Cipher.getInstance(sAlgoName, sProviderName);
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            if (sProviderName == null)
            {
                throw nsae;
            }
            else
            {
                // NOTE:
                // JCE API에서는 지정한 암호화알고리즘이 존재하지 않을 경우
                // Provider를 지정해 주었을때 NoSuchAlgorithmException가 발생함.
                // 이때의 경우 기본 Provider(SUN JCE 모듈등)에서 다시 알고리즘을 조회해 보고
                // 모듈을 획득할 수 있는지 확인한다.
                return getCipher(sAlgoName, null);
            }
        }
        catch (NoSuchProviderException nspe)
        {
            return getCipher(sAlgoName, null);
        }

        return cipher;
    }

  // 검사 예외를 throws 선언 없이 그대로 다시 던진다.
  @SuppressWarnings("unchecked")
  private static  <T extends Throwable> RuntimeException sneakyThrow(java.lang.Throwable e) throws T 
  {
    throw (T)e;
  }
}
