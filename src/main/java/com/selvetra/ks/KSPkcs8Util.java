package com.selvetra.ks;

import java.io.File;
import java.io.IOException;

/** 증명서의 개인키인 Pkcs8 형식의 데이터를 확인하는 클래스입니다.
 * KSPkcs8를 상속하며, 랜덤키 추출과 비밀번호에 대한 매칭 정보를 확인할 수 있습니다. 
 * 또한 비밀번호 변경, 자기 서명 확인에 대한 함수가 정의되어 있습니다.
 */
public final class KSPkcs8Util extends KSPkcs8
{
	public KSPrivateKeyInfo xcPrivateKeyInfo;

	/**비밀번호를 변경합니다. 원래 파일을 새 비밀번호로 암호화한 개인키로 다시 저장합니다.
	 * @param path 원래 파일 경로
	 * @param oldPwd 기존 비밀번호
	 * @param newPwd 새로운 비밀번호
	 * @return  성공 시 0, 실패 시 에러 코드
	 */
	public int changeBytePwd(final String path, final byte[] oldPwd, final byte[] newPwd)
	{
		try
		{
			byte[] originB = KSUtil.readFile(path);
			if (originB == null)
				return KSException.PRIVATE_KEY_IS_NULL;
			
			byte[] privKeyB = rewrapPrivateKey(originB, oldPwd, newPwd);
			if (privKeyB == null)
				return KSResult.FAIL_PKCS_INVALID_PWD;

			try
			{
				KSUtil.saveFileAppend(path + ".tmp", privKeyB, false);
				if (!new File(path + ".tmp").renameTo(new File(path)))
					return KSResult.FAIL_PKCS_IO;
			}
			catch (Exception e)
			{
				return KSResult.FAIL_PKCS_IO;
			}
		}
		catch (KSException ksle)
		{
			return KSResult.FAIL_PKCS_DEC_PRIKEY ;
		}
		catch (IOException e)
		{
			return KSResult.FAIL_PKCS_IO;
		}

		return 0;
	}

	/**비밀번호를 변경합니다. 원래 파일을 새 비밀번호로 암호화한 개인키로 다시 저장합니다.
	 * @param orginPath 원래 파일 경로
	 * @param oldPwd 기존 비밀번호 문자열
	 * @param newPwd 새로운 비밀번호 문자열
	 * @return  성공 시 0, 실패 시 에러 코드
	 */
	public int changePwd(final String orginPath, final String oldPwd, final String newPwd)
	{
		try
		{
			byte[] originB = KSUtil.readFile(orginPath);
			if (null == originB)
				return KSException.PRIVATE_KEY_IS_NULL;

			byte[] privKeyB = rewrapPrivateKey(originB, oldPwd, newPwd);
			if (privKeyB == null)
				return KSResult.FAIL_PKCS_INVALID_PWD;

			try
			{
				KSUtil.saveFileAppend(orginPath + ".tmp", privKeyB, false);
				if (!new File(orginPath + ".tmp").renameTo(new File(orginPath)))
					return KSResult.FAIL_PKCS_IO;
			}
			catch (Exception e)
			{
				return KSResult.FAIL_PKCS_IO;
			}
		}
		catch (KSException ksle)
		{
			return KSResult.FAIL_PKCS_DEC_PRIKEY;
		}
		catch (IOException iofe)
		{
			return KSResult.FAIL_PKCS_IO;
		}

		return 0;
	}

	/**Byte스트림 형식의 비밀번호로 개인키 파일을 복호화할 수 있는지 확인합니다.
	 * @param file 증명서의 개인키를 가지고 있는 파일
	 * @param pwdStr Byte 스트림 형식의 비밀번호 문자열
	 * @return 비밀번호가 맞으면 true
	 */
	public boolean checkBytePwd(final String file, final byte[] pwdStr)
	{
		try
		{
			byte[] privKey = KSUtil.readFile(file);
			if (privKey == null)
				return false;
	        
			return checkBytePwd(privKey, pwdStr);
		}
		catch (KSException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**Byte스트림 형식의 비밀번호로 개인키를 복호화할 수 있는지 확인합니다.
	 * @param privateKeyBytes 증명서의 개인키가 들어있는 Byte스트림
	 * @param pwdStr Byte 스트림 형식의 비밀번호
	 * @return 비밀번호가 맞으면 true
	 * @throws KSException
	 */
	public boolean checkBytePwd(final byte[] privateKeyBytes, final byte[] pwdStr)
		throws KSException
	{
		KSPrivateKeyInfo pkInfo = dEncryptedPrivateKeyInfo(privateKeyBytes, pwdStr);
		if (null == pkInfo)
			return false;
		else
			return true;
	}

	/**비밀번호로 개인키 파일을 복호화할 수 있는지 확인합니다.
	 * @param file 증명서의 개인키를 가지고 있는 파일
	 * @param pwdStr 비밀번호 문자열
	 * @return 비밀번호가 맞으면 true
	 */
	public boolean checkPwd(final String file, final String pwdStr)
	{
		try
		{
			byte[] privKey = KSUtil.readFile(file);
	        
			return checkPwd(privKey, pwdStr);
		}
		catch (KSException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**비밀번호가 타당한지 여부를 확인합니다.
	 * @param privateKeyBytes 증명서의 개인키가 들어있는 Byte스트림
	 * @param pwdStr 비밀번호 문자열
	 * @return 비밀번호가 맞으면 true
	 * @throws KSException
	 */
	public boolean checkPwd(final byte[] privateKeyBytes, final String pwdStr)
		throws KSException
	{
		KSPrivateKeyInfo pkInfo = dEncryptedPrivateKeyInfo(privateKeyBytes, pwdStr.getBytes());
		if (null == pkInfo)
			return false;
		else
			return true;
	}

	/**비밀번호를 넣어 개인키를 복호화한 Byte스트림을 반환합니다. 
	 * @param privateKeyBytes 개인키 데이터
	 * @param pwdStr 비밀번호 문자열
	 * @return byte스트림 형식의 복호화 된 개인키
	 * @throws KSException throw KSException if wrong input parameter values
	 */
	public byte[] getDecryptedPrivateKey(final byte[] privateKeyBytes, final String pwdStr) throws KSException
	{
		return getDecryptedPrivateKey(privateKeyBytes, pwdStr.getBytes());
	}

	/**복호화된 개인키를 반환합니다.
	 * @param privateKeyBytes 개인키가 들어있는 Byte스트림
	 * @param pwd Byte스트림 형식의 비밀번호
	 * @return 복호화된 개인키, 비밀번호가 맞지 않으면 null
	 * @throws KSException
	 */
	public byte[] getDecryptedPrivateKey(final byte[] privateKeyBytes, final byte[] pwd) throws KSException
	{
		KSPrivateKeyInfo pkInfo = dEncryptedPrivateKeyInfo(privateKeyBytes, pwd);
		if (null == pkInfo)
			return null;
		
		xcPrivateKeyInfo = pkInfo;
		
		return pkInfo.getDerPrivateKey();
	}

	/**증명서의 개인키 구조에 대한 정보를 반환합니다.
	 * @return 개인키 구조에 대한 정보
	 * @throws KSException
	 */
	public KSPrivateKeyInfo getPrivateKeyInfo() throws KSException
	{
		if (null == xcPrivateKeyInfo)
			throw new KSException(KSPkcs1PublicKey.anyValidIdentifierName(""));
		
		return xcPrivateKeyInfo;
	}

	/**비밀번호 문자열을 이용해 증명서의 개인키를 복원하고, 안의 랜덤키를 읽어 반환합니다.
	 * @param path 개인키 파일 경로
	 * @param pwdStr 비밀번호 문자열
	 * @return 랜덤키, 실패 시 null
	 */
	public byte[] getRandom(final String path, final String pwdStr)
	{
	    return getRandom(path, pwdStr.getBytes());
	}

	/**개인키 파일에서 랜덤키의 Byte스트림을 읽습니다.
	 * @param path 개인키 파일 경로
	 * @param pwdStr Byte스트림 형식의 비밀번호
	 * @return 랜덤키, 실패 시 null
	 */
	public byte[] getRandom(final String path, final byte[] pwdStr)
	{
		try
		{
			byte[] priBytes = KSUtil.readFile(path);
			KSPrivateKeyInfo pkInfo = dEncryptedPrivateKeyInfo(priBytes, pwdStr);
			
			if (null == pkInfo)
				return null;
	        else
	        	return pkInfo.getRandom();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**증명서의 개인키에서 랜덤키를 추출합니다.
	 * @param privateKeyBytes Byte스트림 형식의 증명서의 개인키
	 * @param pwdStr 비밀번호 문자열
	 * @return 랜덤키, 실패 시 null
	 */
	public byte[] getRandom(final byte[] privateKeyBytes, final String pwdStr)
	{
		try
		{
			KSPrivateKeyInfo pkInfo = dEncryptedPrivateKeyInfo(privateKeyBytes, pwdStr.getBytes());
		
			if (null == pkInfo)
				return null;
		    else
		        return pkInfo.getRandom();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**개인키의 랜덤키와 id로 만든 해시값을 인증서의 VID 값과 비교하고 두 값이 동일하면 유효한 사용자로 판단합니다.
	 * @param certificatePath 인증서 파일 경로
	 * @param path 개인키 파일 경로
	 * @param id 사용자 식별 정보
	 * @param pwd 비밀번호
	 * @return 유효한 사용자로 확인되었을 경우 0, 그 외에는 에러 코드
	 */
	public int selfUserByteVerify(String certificatePath, final String path, final byte[] id, final byte[] pwd)
	{
		try
		{
			byte[] certData = KSUtil.readFile(certificatePath);
			KSX509Util code = new KSX509Util(certData);
			
			byte[] sign = code.getVidMsg();
			
			String signAlg = code.getSignatureAlgorithm();
			int end = 32;
			
			
			if (signAlg == "")
			{
				end = 32;
			}
			else if (signAlg == "")
			{
				end = 20;
			}
			else 
			{
				return KSException.FAIL_PKCS_ETC;
			}
			
			byte[] pri = KSUtil.readFile(path);
			
			byte[] status = getDecryptedPrivateKey(pri, pwd);
			
			if(status == null)
			{
				return KSException.KS_INVALID_PASSWORD;
			}
			
			
			byte[] random = xcPrivateKeyInfo.getRandom();
			
            byte[] ssVid = new byte[2 + 1 + 1 + id.length + 1 + 1 + 1 + random.length];
                      
            int i = 0;
            
            ssVid[i++] = (byte) 0x30;         
            ssVid[i++] = (byte) ((7-2) + id.length + random.length );
            ssVid[i++] = (byte) 0x13;         
            ssVid[i++] = (byte) (id.length   );
            System.arraycopy(id, 0, ssVid, i, id.length);
            i += id.length;
            ssVid[i++] = (byte) 0x03;
            ssVid[i++] = (byte) (random.length + 1 );
            ssVid[i++] = (byte) 0x00;
            System.arraycopy(random, 0, ssVid, i, random.length);
     
            
            KSUtil.removeBytes(id);         
       
            byte[] selfMsg  = new byte[32];
            byte[] ssPlain = new byte[32];
            
            if (signAlg == "")
			{
            	
				KSNative.getInstance().SHA256(selfMsg, ssVid, ssVid.length);
				KSNative.getInstance().SHA256(ssPlain, selfMsg, selfMsg.length);
			}
			else if (signAlg == "")
			{
				KSSha1 sha1 = new KSSha1();
				selfMsg = sha1.digest(ssVid);
				ssPlain = sha1.digest(selfMsg);
			}
                   
            KSUtil.removeBytes(ssVid);

            for(int n = 0 ; n < end; n++)
            {
            	if(sign[n] != ssPlain[n])
            	{
            		return KSException.FAIL_PKCS_VERIFY;
            	}
            }
            
            return 0;
			
		}
		catch (Exception e)
		{
			return KSException.FAIL_PKCS_ETC;
		}	
		
	}
	
	/**개인키의 랜덤키와 id로 만든 해시값을 인증서의 VID 값과 비교하고 두 값이 동일하면 유효한 사용자로 판단합니다.
	 * @param certificatePath 인증서 파일 경로
	 * @param path 개인키 파일 경로
	 * @param idStr 사용자 식별 정보 문자열
	 * @param pwd 비밀번호 문자열
	 * @return 유효한 사용자로 확인되었을 경우 0, 유효하지 않은 사용자 KS_FAIL_TO_SELF_VERIFY
	 */
	public int selfUserVerify(String certificatePath, final String path, final String idStr, final String pwd)
	{
		try
		{
			
			byte[] certData = KSUtil.readFile(certificatePath);
			KSX509Util code = new KSX509Util(certData);
			
			byte[] sign = code.getVidMsg();
			
			String signAlg = code.getSignatureAlgorithm();
			int end = 32;
			
			
			if (signAlg == "")
			{
				end = 32;
			}
			else if (signAlg == "")
			{
				end = 20;
			}
			else 
			{
				return KSException.FAIL_PKCS_ETC;
			}
			
			
			byte[] pri = KSUtil.readFile(path);
			
			byte[] status = getDecryptedPrivateKey(pri, pwd);
			
			if(status == null)
			{
				return KSException.KS_INVALID_PASSWORD;
			}
			
			
			byte[] random = xcPrivateKeyInfo.getRandom();
			
			byte[] id = idStr.getBytes();
			
	        byte[] ssVid = new byte[2 + 1 + 1 + id.length + 1 + 1 + 1 +  random.length];
	                  
	        int i = 0;
	        
	        ssVid[i++] = (byte) 0x30;         
	        ssVid[i++] = (byte) ((7-2) + id.length + random.length);
	        ssVid[i++] = (byte) 0x13;         
	        ssVid[i++] = (byte) (id.length   );
	        System.arraycopy(id, 0, ssVid, i, id.length);
	        i += id.length;
	        ssVid[i++] = (byte) 0x03;
	        ssVid[i++] = (byte) (random.length + 1 );
	        ssVid[i++] = (byte) 0x00;
	        System.arraycopy(random, 0, ssVid, i, random.length);
	     
	       
	        byte[] selfMsg  = new byte[32];
	        byte[] ssPlain = new byte[32];
	        
	        if (signAlg == "")
			{
	        	
				KSNative.getInstance().SHA256(selfMsg, ssVid, ssVid.length);
				KSNative.getInstance().SHA256(ssPlain, selfMsg, selfMsg.length);
			}
			else if (signAlg == "")
			{
				KSSha1 sha1 = new KSSha1();
				selfMsg = sha1.digest(ssVid);
				ssPlain = sha1.digest(selfMsg);
			}
	          
	        for(int n = 0 ; n < end; n++)
	        {
	        	if(sign[n] != ssPlain[n])
	        	{
	        		return KSException.KS_FAIL_TO_SELF_VERIFY;
	        	}
	        }
	        

	        return 0;
			
		}
		catch (Exception e)
		{
			return KSException.FAIL_PKCS_ETC;
		}	
		
	}
	
	private byte[] rewrapPrivateKey(final byte[] originB, final String orginPwd, final String changedPwd) throws KSException
    {
		KSPrivateKeyInfo wPKeyInfo = dEncryptedPrivateKeyInfo(originB, orginPwd.getBytes());
		if (null == wPKeyInfo)
			return null;

		return EncryptedPrivateKeyInfo(wPKeyInfo.getDerPrivateKey(), changedPwd.getBytes(), wPKeyInfo.getRandom());
	}
	
	private byte[] rewrapPrivateKey(final byte[] originB, final byte[] orginPwd, final byte[] changedPwd) throws KSException
    {
		KSPrivateKeyInfo wPKeyInfo = dEncryptedPrivateKeyInfo(originB, orginPwd);
		if (null == wPKeyInfo)
			return null;

		return EncryptedPrivateKeyInfo(wPKeyInfo.getDerPrivateKey(), changedPwd, wPKeyInfo.getRandom());
	}
	
	public static final String SEP = System.getProperty(KSAddress.anyValidIdentifierName(""));
	
}
