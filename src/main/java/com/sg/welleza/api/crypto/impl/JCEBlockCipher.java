package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.KMSecretKey;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

import zenvetia.core.javax.crypto.BadPaddingException;
import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.IllegalBlockSizeException;
import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactory;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

/**
 * API 사용자가 JCE API를 쉽게 사용할 수 있도록 제공하는 Wrapper API
 *
 * @see javax.crypto.Cipher(JCE API)
 */
public class JCEBlockCipher implements SGBlockCipher.SPI
{
    /**
     * The logger is registered under the SGBlockCipher interface class, not this class, so its
     * output appears under that name.
     */
    private static Logger log = LoggerFactory.getInstance().getLogger(SGBlockCipher.class);

    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    protected String algorithm = "SEED/CBC/PKCS5";

    protected Cipher cipher = null;
    protected int blockSize = 0;

    public JCEBlockCipher()
    {
        if(CryptoConfig.getInstance() != null)
        {
            // The configured encryption algorithm replaces the "SEED/CBC/PKCS5" default only when
            // a CryptoConfig instance exists.
            algorithm = CryptoConfig.getInstance().getCryptoInfo().getEncryptionAlg().getName();
        }
        // The Cipher is created here in the constructor, so an unusable algorithm string fails at
        // construction time rather than at first use.
        initBlockSize();
    }

    public JCEBlockCipher(String algorithm)
    {
        this.algorithm = algorithm;
        initBlockSize();
    }

    private void checkState()
    {
        if (cipher == null)
            throw new IllegalStateException("not initialized!!");
    }

    /**
     * This method creates the Cipher, not just the block size, so every other method depends on it
     * having run.
     */
    private void initBlockSize()
    {
        try
        {
            // The "ZenveTia_advance" provider is required. Any failure, including a missing
            // provider, becomes a RuntimeException.
            cipher = Cipher.getInstance(algorithm, "ZenveTia_advance");
            blockSize = cipher.getBlockSize();
        }
        catch(Exception e)
        {
            throw new RuntimeException("Illegal Cipher Algorithm String", e);
        }
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @return 암호화 또는 복호화된 정보
     * @throws SGCryptoException
     *
     * @see Cipher#doFinal()
     */
    public byte[] engineDoFinal() throws SGCryptoException
    {
        // The catch clauses map exceptions to message keys differently from the ranged
        // engineDoFinal overload. IllegalBlockSizeException gets the padding key here.
        checkState();
        try
        {
            return cipher.doFinal();
        }
        catch (IllegalStateException e)
        {
            throw new SGCryptoException("sg.blockcipher.wrongBlockSize", e);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
        catch (BadPaddingException e)
        {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param buffer 암복호화하기 되는 값
     * @return 암호화 또는 복호화된 정보
     * @throws SGCryptoException
     *
     * @see Cipher#doFinal(byte[])
     */
    public byte[] engineDoFinal(byte[] buffer) throws SGCryptoException
    {
        // A null buffer throws NullPointerException here, before the cipher is checked.
        return engineDoFinal(buffer, 0, buffer.length);
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param inBuf 암복호화하기 되는 값
     * @param offset 입력값의 시작 위치
     * @param len 입력값의 전체 길이
     * @return 암호화 또는 복호화된 정보
     * @throws SGCryptoException
     *
     * @see Cipher#doFinal(byte[],int,int)
     */
    public byte[] engineDoFinal(byte[] inBuf, int offset, int len) throws SGCryptoException
    {
        checkState();
        try
        {
            // Any exception not mapped to a message key, including IllegalStateException from an
            // uninitialized cipher, is wrapped by the generic catch below.
            return cipher.doFinal(inBuf, offset, len);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new SGCryptoException("sg.blockcipher.wrongBlockSize", e);
        }
        catch (BadPaddingException e)
        {
            throw new SGCryptoException("sg.common.noSuchPadding", e);
        }
        catch (Exception e)
        {
            throw new SGCryptoException(e);
        }
    }

    /**
     * 지정된 대칭키의 익스팬션 키와 초기벡터를 이용하여, 암복호화에 사용할 초기값을 설정한다.
     *
     * @param cipherMode 암호화 또는 복호화 구분 토큰
     * @param symmetricKey 대칭키
     *
     * @throws SGCryptoException
     *
     * @see Cipher#init(int,Key)
     * @see SecretKeyFactory#getInstance(String)
     * @see SecretKeyFactory#engineGenerateSecret(KeySpec)
     * @see SecretKeySpec
     */
    public void engineInit(int cipherMode, SGSecretKey symmetricKey) throws SGCryptoException
    {
        byte[] userKey = symmetricKey.getKey();
        // Only the first "/"-separated token names the key algorithm. For "SEED/CBC/PKCS5" this is
        // "SEED". Mode and padding are ignored for the key.
        StringTokenizer token = new StringTokenizer(algorithm, "/");
        String symmetricAlgo = token.nextToken();
        try
        {         	

            SecretKeySpec sks = new SecretKeySpec(userKey, symmetricAlgo);
            SecretKey sk = SecretKeyFactory.getInstance(symmetricAlgo, "ZenveTia_advance").
                    generateSecret(sks);

            // An object array is built before the null check so the failure message can name the
            // operation. Modes other than 1 or 2 leave its element null.
            Object[] objs = new Object[1];
            if (cipherMode == 1)
            {
                objs[0] = "Encryption";
            }
            else if (cipherMode == 2)
            {
                objs[0] = "Decryption";
            }
            
            /*SG_Cipher 모듈이 설치가 안된경우*/
            if(cipher == null)
            {
            	throw new SGCryptoException("sg.blockcipher.failModuleInitialization", objs);
            }

            // A null IV means the cipher is initialized without IV parameters. A non-null IV is
            // always passed through IvParameterSpec.
            byte[] iv = symmetricKey.getIv();
            if (iv == null)
            {
                cipher.init(cipherMode, sk);
            }
            else
            {
                IvParameterSpec ivpSpec = new IvParameterSpec(iv);
                cipher.init(cipherMode, sk, ivpSpec);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SGCryptoException("sg.common.noSuchAlgorithm", e);
        }
        catch (NoSuchProviderException e)
        {
            throw new SGCryptoException("sg.common.noSuchProvider", e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new SGCryptoException("sg.common.invalidKeySpec", e);
        }
        catch (Exception e)
        {
            throw new SGCryptoException("sg.blockcipher.wrongSymmetricKey", e);
        }
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param input 암복호화 기 되는 값
     * @return 암호화 또는 복호화된 정보
     * @throws CloneNotSupportedException
     *
     * @see Cipher#update(byte[])
     */
    public byte[] engineUpdate(byte[] input) throws CloneNotSupportedException
    {
        return engineUpdate(input, 0, input.length);
    }

    /**
     * 지정된 입력값을 암호화 혹은 복호화를 한다.
     *
     * @param in 암복호화하기 되는 값
     * @param offset 입력값의 시작 위치
     * @param len 입력값의 전체 길이
     * @return 암호화 또는 복호화된 정보
     * @throws CloneNotSupportedException
     *
     * @see Cipher#update(byte[],int,int)
     */
    public byte[] engineUpdate(byte[] in, int offset, int len) throws CloneNotSupportedException
    {
        // Unlike engineDoFinal, exceptions from the provider are not wrapped here and pass
        // straight to the caller.
        checkState();
        return cipher.update(in, offset, len);
    }

    /**
     * 암복호화에 사용할 알고리즘을 반환한다.
     *
     * @return 암호화 알고리즘 문자열
     */
    public String getAlgorithm()
    {
        return algorithm;
    }

    /**
     * 지정된 대칭키 암호화 알고리즘의 블록사이즈를 반환한다.
     *
     * @return 대칭키 암호화 알고리즘의 블록사이즈
     *
     * @see Cipher#getBlockSize()
     */
    public int getBlockSize()
    {
      
        // The cached size from construction wins. The cipher is queried only when the cached size
        // is 0.
        if (blockSize > 0) return blockSize;

        checkState();
        return cipher.getBlockSize();
    }

    /**
     * 암복호화시 사용된 초기화 값을 반환한다.
     *
     * @return 초기화 값
     *
     * @see Cipher#getIV()
     */
    public byte[] getIV()
    {
        checkState();
        return cipher.getIV();
    }

    /**
     * @param inputLength 입력값의 길이
     *
     */
    public int getOutputSize(int inputLength)
    {
        checkState();
        return cipher.getOutputSize(inputLength);
    }

    /**
     * This method is intentionally empty: KMSecretKey initialization has no effect on this cipher.
     */
    public void init(int mode, KMSecretKey key)
    {
    }

    /**
     * 암복호화 객체를 리셋시킨다
     */
    public void reset()
    {
        // reset calls doFinal() only to return the cipher to its initialized state. Any
        // exception, including one caused by leftover buffered input, is discarded.
        try {
			if (cipher != null)
				cipher.doFinal();
		} catch (Exception e) {
		}
    }
    
    
}
