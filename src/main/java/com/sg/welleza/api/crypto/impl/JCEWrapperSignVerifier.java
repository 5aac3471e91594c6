package com.sg.welleza.api.crypto.impl;

import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.SignVerifierSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.RAWCertificate;
import com.sg.welleza.common.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import zenvetia.core.javax.crypto.Signature;

/**
 * API 사용자가 JCE API를 쉽게 사용할 수 있도록 제공하는 Wrapper API
 *
 * @see Signature(JCE API)
 */
public class JCEWrapperSignVerifier extends SignVerifierSPI
{
  private static Logger log = LoggerFactory.getInstance().getLogger(JCEWrapperSignVerifier.class);

  protected Signature sign = null;

  protected String algorithm = "SHA1withRSA";

  public JCEWrapperSignVerifier(String algo)
  {
    algorithm = algo;
  }


  /**
   * 인증서 객체를 이용하여 전자서명 검증에 사용할 공개키를 설정한다.
   *
   * @param oCert 검증에 사용할 공개키를 포함하고 있는 인증서 객체
   * @see Signature#initVerify(PublicKey puKey)
   * @throws SGException
   */
  public void engineInit(SGCertificate oCert) throws SGException
  {
    // Only RAWCertificate exposes the public key used here.
    if(!( oCert instanceof RAWCertificate))
    {
      throw new SGCryptoException("sg.common.invalidKey");
    }

    try
    {
      PublicKey puKey = ((RAWCertificate)oCert).getPublicKey();

      // Certificate-based verification is pinned to the "ZenveTia_advance" provider, while
      // engineInit(PublicKey) uses the default providers.
      sign = Signature.getInstance(algorithm, "ZenveTia_advance");

      sign.initVerify(puKey);

    }
    catch (NoSuchProviderException e)
    {
      throw new SGCryptoException("sg.common.noSuchProvider", e);
    }
    catch (InvalidKeyException e)
    {
      throw new SGCryptoException("sg.common.invalidKey", e);
    }
    catch(java.lang.Exception e)
    {
      throw new SGException("sg.verifier.failInit", e);
    }
  }

  /**
   * 공개키를 이용하여 전자서명 검증에 사용할 공개키를 설정한다.
   *
   * @param puKey 공개키
   * @see Signature#initVerify(PublicKey puKey)
   * @throws SGException
   */
  public void engineInit(PublicKey puKey) throws SGException
  {
    try
    {
      sign = Signature.getInstance(algorithm);

      sign.initVerify(puKey);

    }
    catch (NoSuchProviderException e)
    {
      throw new SGCryptoException("sg.common.noSuchProvider", e);
    }
    catch (InvalidKeyException e)
    {
      throw new SGCryptoException("sg.common.invalidKey", e);
    }
    catch(java.lang.Exception e)
    {
      throw new SGException("sg.verifier.failInit", e);
    }
  }


    /**
     * 검증 객체의 전자서명값 검증을 위해 설정된 종류의 전자서명값 검증을 준비한다.
     *
     */
  public void engineReset()
  {
      // engineReset runs verify on an empty signature only to reset the Signature state. The
      // result and any exception are discarded.
      try {
    	  String reSetData = "";
		sign.verify(reSetData.getBytes());
	} catch (Exception e) {
		
	}
  }

  /**
   * 전자서명 값 검증에 사용할 서명 원문을 추출한다.
   *
   * @param aInput 서명원문이 되어야할 값
   * @see Signature#update(byte[])
   * @throws SGException
   */
  public void engineUpdate(byte[] aInput) throws SGException
  {
    // Null input is ignored here, while the ranged overload passes it on to Signature.update.
    if(aInput == null) return;

    try
    {
      sign.update(aInput);
    }
    catch(SignatureException s)
    {
      throw new SGCryptoException("sg.verifier.failUpdate", s);
    }
    catch(java.lang.Exception e)
    {
      throw new SGException(e);
    }
  }

  /**
   * 전자서명 값 검증에 사용할 서명 원문을 추출한다.
   *
   * @param aInput 서명원문이 되어야할 값
   * @param aOffset 서명원문 데이터의 시작 위치
   * @param aInputLen 서명원문 데이터의 길이
   * @see Signature#update(byte[], int, int)
   * @throws SGException
   */
  public void engineUpdate(byte[] aInput, int aOffset, int aInputLen) throws SGException
  {
    try
    {
      sign.update(aInput, aOffset, aInputLen);
    }
    catch(SignatureException s)
    {
      throw new SGCryptoException("sg.verifier.failUpdate", s);
    }
    catch(java.lang.Exception e)
    {
      throw new SGException(e);
    }
  }

  /**
   * 전자서명값 대상 원문의 정당성을 증명한다.
   *
   * @param aSignedData 전자서명값
   * @see Signature#verify(byte[])
   * @return 성공일때 true
   */
  public boolean engineVerify(byte[] aSignedData) throws SGException
  {
    boolean isVerified = false;

    try
    {
      // Calling verify before engineInit causes a NullPointerException, which the catch below
      // wraps as failVerify.
      isVerified = sign.verify(aSignedData);
    }
    catch(java.lang.Exception e)
    {
      throw new SGException("sg.verifier.failVerify", e);
    }

    if(log.isDebugEnabled())
    {
      // The signature value is written to the debug log in Base64.
      log.debug("signedData : " + Base64.encode(aSignedData));
      log.debug("isVerified : " + isVerified);
    }

    return isVerified;
  }
}
