package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.Context;
import android.os.Message;

import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.util.Hex;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * FIDO Authenticator 연동용 Class 입니다.
 * ===
 * CMP 기반의 <i>인증서 발급, 재발급, 갱신, 폐지</i> 및 Signed Data 생성을 처리합니다.<br><br>
 * 반환 결과는 <i>RESULT_CODE</i> 와 <i>RESULT_MESSAGE</i> 의 값의 조합이며 정의된 상수를 확인할 수 있습니다.
 */
public class Auth_CMP {
	
	/**
	 * RESULT_CODE, RESULT_MESSAGE 상수
	 */
	public static final String KEY_CODE = "RESULT_CODE";
	/**
	 * Result keys shared by every map this class returns; a code of "0" means success, any 8xxx
	 * code names the failing operation.
	 */
	public static final String KEY_MESSAGE = "RESULT_MESSAGE";
	public static final String KEY_RANDOM = "RESULT_RANDOM";
	public static final String CODE_UNMATCHED_SEED = "8009";
	public static final String CODE_ERROR_NOT_CERT = "8007";
	public static final String CODE_CMP_LINK = "8008";
	public static final String CODE_SIGNEDDATA = "8006";
	public static final String CODE_CMP_UPDATE = "8003";
	public static final String CODE_CMP_ISSUE = "8001";
	public static final String CODE_CMP_REISSUE = "8002";
	public static final String CODE_CMP_REVOKE = "8004";
	public static final String CODE_CERTINFO = "8005";
	
	public static final String MSG_UNMATCHED_SEED = "발급 된 비밀번호와 일치 하지 않습니다.";
	public static final String MSG_ERROR_NOT_CERT = "등록 된 인증서가 없습니다.";
	
	byte[] rseedData = null;
	
	BioInfoCMPUtil bioInfoUtil = null;
	UserInfo userInfo = null;
	int cmpType = 0;
	HashMap<String, String> resultMap = null;
	ResultCallback callback = null;
	private ResultHandler handler = null;
	String lastMessage = "";
	
	private int keySize = 2048;
	
	/**
	 * Takes the text after "CN=" up to the next comma. Uppercase is matched only at the start of
	 * the DN; elsewhere the lowercase form is searched. If the CN is the last component there is
	 * no comma, substring throws and "" is returned.
	 */
	private static String extractCommonName(String subjectDN) {
		String commonName = "";
		try {
			int startIdx = subjectDN.indexOf("CN=");
			// When neither form is found, indexOf gives -1 and the start becomes 2, so the result
			// is a slice from index 2 rather than an error.
			if(startIdx == 0) {
				startIdx = subjectDN.indexOf("CN=") + 3;
			} else {
				startIdx = subjectDN.indexOf("cn=") + 3;
			}
			int endIdx = subjectDN.indexOf(",",startIdx);
			commonName = subjectDN.substring(startIdx, endIdx);
		} catch(Exception e) {
			return "";
		}
		return commonName;
	}
	
	/**
	 * CMP 서버와의 통신을 통해 인증서를 발급, 재발급, 갱신, 폐지하거나 PKCS 데이터를 연동합니다.<br>
	 * 처리 결과는 <i>ResultCallback</i> 으로 반환 됩니다.
	 * 
	 * @param context 		android Context
	 * @param idn 		 	사용자 식별정보
	 * @param fip 		 	CMP 서버 Address
	 * @param fipPort 	 	CMP 서버 Port
	 * @param authNo		인가코드 (발급, 재발급 시 사용)
	 * @param referenceNo	참조번호 (발급, 재발급 시 사용)
	 * @param type 			CMP 처리 타입
	 * <ul>
	 * <li> 1 </li> 인증서 발급
	 * <li> 2 </li> 인증서 재발급
	 * <li> 3 </li> 인증서 갱신
	 * <li> 4 </li> 인증서 폐지
	 * <li> 5 </li> PKCS 데이터 연동
	 * </ul>
	 * @param callback     	ResultCallback implements for process result
	 */
	public void cmpProcess(Context context, String idn, String fip, int fipPort, String authNo, String referenceNo, int type, ResultCallback callback) {
		
		// Stored DID data is cleared before any branch runs, including type 5 and unknown types.
		BioInfoCMPUtil database = new BioInfoCMPUtil(context);
		database.delDID();
		
		//결과 처리를 위한 클래스 선언
		this.callback = callback;
		this.cmpType = type;
		// The handler is created before any branch because type 5 posts to it directly and the
		// other types hand it to their worker task.
		handler = new ResultHandler(this);
		resultMap = new HashMap<String, String>();
		lastMessage = "";
		
		// PKCS 데이터 연동은 CMP 통신 없이 처리
		if(cmpType == 5) {
			BioInfoCMPUtil cmpTask = new BioInfoCMPUtil(context);
			try {
				// rseedData must be set through setRSEEDData beforehand; otherwise the field is
				// still null here.
				cmpTask.linkDataWithDB(rseedData, idn);
			} catch (Exception e) {
				lastMessage = e.toString();
			}
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			return;
		}
		
		userInfo = new UserInfo();
		CMPConnection cmpConnection = new CMPConnection(fip, fipPort);
		
		//신규 or 재발급만 기본정보 필요
		if(cmpType == 1 || cmpType == 2) {
			userInfo.setReferNumber(referenceNo);
			userInfo.setAuthCode(authNo);
			userInfo.setIdn("");
		}
		
		SGKeyPairGenerator instanceSign = SGKeyPairGenerator.getInstance(0);
		// A fresh signing key pair of keySize bits (2048) is generated on the calling thread
		// before the task starts, so every CMP request carries a new key.
		userInfo.setSignKeyPair(instanceSign.initialize(0, keySize, null).generateKeyPair());
		bioInfoUtil = new BioInfoCMPUtil(cmpConnection, context);
		
		// Types outside 1–5 generate a key pair but start no task, so the callback is never
		// called.
		switch(cmpType) {
			case 1 :
				InitializeTask initializeTask = new InitializeTask(this, handler, idn);
				initializeTask.start();
				break;
			case 2 :
				RecoveryTask recoveryTask = new RecoveryTask(this, handler, idn);
				recoveryTask.start();
				break;
			case 3 :
				UpdateTask updateTask = new UpdateTask(this, handler, idn);
				updateTask.start();
				break;
			case 4 :
				RevocationTask revocationTask = new RevocationTask(this, handler);
				revocationTask.start();
				break;
		}
	}
	
	/**
	 * Same flow as the overload above, but each step uses the keyPairType-aware task or link
	 * variant.
	 */
	public void cmpProcess(Context context, String idn, String fip, int fipPort, String authNo, String referenceNo, int type, ResultCallback callback, String keyPairType) {
		
		BioInfoCMPUtil database = new BioInfoCMPUtil(context);
		database.delDID();
		
		//결과 처리를 위한 클래스 선언
		this.callback = callback;
		this.cmpType = type;
		handler = new ResultHandler(this);
		resultMap = new HashMap<String, String>();
		lastMessage = "";
		
		// PKCS 데이터 연동은 CMP 통신 없이 처리
		if(cmpType == 5) {
			BioInfoCMPUtil cmpTask = new BioInfoCMPUtil(context);
			try {
				cmpTask.linkDataWithDB(rseedData, idn, keyPairType);
			} catch (Exception e) {
				lastMessage = e.toString();
			}
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			return;
		}
		
		userInfo = new UserInfo();
		CMPConnection cmpConnection = new CMPConnection(fip, fipPort);
		
		//신규 or 재발급만 기본정보 필요
		if(cmpType == 1 || cmpType == 2) {
			userInfo.setReferNumber(referenceNo);
			userInfo.setAuthCode(authNo);
			userInfo.setIdn("");
		}
		
		SGKeyPairGenerator instanceSign = SGKeyPairGenerator.getInstance(0);
		userInfo.setSignKeyPair(instanceSign.initialize(0, keySize, null).generateKeyPair());
		bioInfoUtil = new BioInfoCMPUtil(cmpConnection, context);
		
		switch(cmpType) {
			case 1 :
				InitializeWithPairTask initializeTask = new InitializeWithPairTask(this, handler, idn, keyPairType);
				initializeTask.start();
				break;
			case 2 :
				RecoveryWithPairTask recoveryTask = new RecoveryWithPairTask(this, handler, idn, keyPairType);
				recoveryTask.start();
				break;
			case 3 :
				UpdateWithPairTask updateTask = new UpdateWithPairTask(this, handler, idn, keyPairType);
				updateTask.start();
				break;
			case 4 :
				RevocationWithPayloadTask revocationTask = new RevocationWithPayloadTask(this, handler, keyPairType);
				revocationTask.start();
				break;
		}
	}
	
	/**
	 * 저장된 인증서를 Delete 합니다. 
	 * 
	 * @param context android Context
	 */
	public void deleteCerts(Context context) {
		BioInfoCMPUtil bioInfoCMP = new BioInfoCMPUtil(context);
		bioInfoCMP.deleteCerts();
	}
	
	/**
	 * 발급된 인증서중 사인 인증서 기본 정보만 추출합니다.
	 * 
	 * @param context android Context
	 * @return 결과 코드와 JSON 형태의 인증서 정보(또는 에러메시지)를 담은 HashMap 객체
	 */
	public HashMap<String, String> getCertificateInfo(Context context) {
		HashMap<String, String> result = new HashMap<String, String>();
		KICACertificateInfo certInfo = null;
		CmpCertDbHelper certdb = CmpCertDbHelper.getInstance(context);
		// The SG library is initialised before the certificate factory is used.
		SGAPI.init();
		try {
			byte[] bdata = certdb.getSignCert();
			// A missing or empty stored signing certificate returns 8007 without parsing.
			if(bdata == null || bdata.length <= 0) {
				result.put(KEY_CODE, CODE_ERROR_NOT_CERT);
				result.put(KEY_MESSAGE, MSG_ERROR_NOT_CERT);
				return result;
			}
			
			SGCertificate certificate = SGCertificateFactory.getInstance().generateCertificate(bdata);
			certInfo = new KICACertificateInfo();
			String subjectDN = null;
			// Each field is read in its own try so that one unreadable attribute leaves that field
			// unset instead of failing the whole result.
			try {
				subjectDN = certificate.getSubjectDN();
				if(subjectDN != null)
					certInfo.setSubjectDN(subjectDN);
			} catch(Exception e) {}
			try {certInfo.setIssuer(certificate.getIssuerDN());} catch(Exception e){}

			try {certInfo.setValidityNotBefore(certificate.getStartDate());} catch(Exception e){}
			try {certInfo.setValidityNotAfter(certificate.getEndDate());} catch(Exception e){}
			try {certInfo.setPolicyID(certificate.getExtension().getPolicyOid());} catch(Exception e){}
			
			if(subjectDN != null) {
				try {certInfo.setSubjectCN(extractCommonName(subjectDN));} catch(Exception e){}
			}
			
			/* Subject DN 의 O= 값을 발급기관으로 설정 */
			if(subjectDN != null) {
				try {
					// Same parsing rule as extractCommonName, applied to "O=": uppercase only at
					// the start, lowercase elsewhere, ending at the next comma.
					int issIndex = subjectDN.indexOf("O=");
					if(issIndex == 0)
						issIndex = subjectDN.indexOf("O=") + 2;
					else
						issIndex = subjectDN.indexOf("o=") + 2;
					
					int endIssIndex = subjectDN.indexOf(",", issIndex);
					certInfo.setSubjectIssuer(subjectDN.substring(issIndex, endIssIndex));
				} catch(Exception e) {}
			}
			
			try {certInfo.setSignCert(bdata);} catch(Exception e){}
			try {
				String sNo = certificate.getSerialNumber();
				if(sNo != null) {
					// The serial arrives as a decimal string and is re-encoded as hex of its
					// two's-complement bytes, e.g. "255" gives bytes 00 FF and so "00ff"; the sign
					// byte is kept.
					BigInteger bi = new BigInteger(sNo);
					byte[] bSN = bi.toByteArray();
					String sHexSN = Hex.encode(bSN);
					certInfo.setSerialNumber(sHexSN);
				}
			} catch(Exception e) {}

			try {certInfo.setVid(certificate.getCertVID());} catch(Exception e){}
			try {certInfo.setVirtualIDinVID(certificate.getCertVirtualID());} catch(Exception e){}

			
			// Success puts the JSON certificate info in RESULT_MESSAGE rather than a text message.
			result.put(KEY_CODE, "0");
			result.put(KEY_MESSAGE, certInfo.toJSON());
		} catch (Exception e) {
			e.printStackTrace();
			result.put(KEY_CODE, CODE_CERTINFO);
			result.put(KEY_MESSAGE, e.getLocalizedMessage());
			return result;
		}
		
		return result;		
	}
	
	/**
	 * 저장된 인증서를 통해 서명값을 생성 합니다.<br>
	 * 서명값 생성이 성공할 경우 code 값은 0 이며, Message 에 Base64 인코딩 된 서명값(signedData)을 담아 반환 합니다.<br>
	 * User Random 값이 있는 경우 RESULT_RANDOM 에 Base64 인코딩 된 값을 함께 담아 반환 합니다.<br>
	 * 
	 * @param context android Context
	 * @param challenge 서명 대상 데이터
	 * @return 에러코드와 에러메시지 정보를 담은 HashMap 객체
	 */
	public HashMap<String, String> getSignedData(Context context, String challenge) {
		HashMap<String, String> result = new HashMap<String, String>();
		byte[] signedData = null;
		BioInfoCMPUtil bioInfoCMP = new BioInfoCMPUtil(context);
		try {
			
			// Checking stored certificates first lets a missing certificate be reported as 8007
			// instead of a signing error.
			if(!bioInfoCMP.isExistCerts()) {
				result.put(KEY_CODE, CODE_ERROR_NOT_CERT);
				result.put(KEY_MESSAGE, MSG_ERROR_NOT_CERT);
				return result;
			}
			
			signedData = bioInfoCMP.doSignedData(challenge, rseedData);
			// The user random is read after signing and returned only when present.
			byte[] userRandom = bioInfoCMP.getUserRandom();
			
			if(signedData != null) {
				result.put(KEY_CODE, "0");
				result.put(KEY_MESSAGE, Base64URLHelper.encodeToString(signedData));
				if(userRandom != null) {
					result.put(KEY_RANDOM, Base64URLHelper.encodeToString(userRandom));
				}
			} else {
				result.put(KEY_CODE, CODE_SIGNEDDATA);
				result.put(KEY_MESSAGE, "signedData null..");
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			// A wrong RSEED is recognised only by the text "wrong password" in the exception and
			// reported as 8009.
			if(e.toString().contains("wrong password")) {
				result.put(KEY_CODE, CODE_UNMATCHED_SEED);
            	result.put(KEY_MESSAGE, MSG_UNMATCHED_SEED);
            } else {
				result.put(KEY_CODE, CODE_SIGNEDDATA);
				result.put(KEY_MESSAGE, e.getLocalizedMessage());
            }

		}
		
		return result;
	}
	
	public HashMap<String, String> getSignedData(Context context, String challenge, String keyPairType) {
		HashMap<String, String> result = new HashMap<String, String>();
		byte[] signedData = null;
		BioInfoCMPUtil bioInfoCMP = new BioInfoCMPUtil(context);
		try {
			
			if(!bioInfoCMP.isExistCerts()) {
				result.put(KEY_CODE, CODE_ERROR_NOT_CERT);
				result.put(KEY_MESSAGE, MSG_ERROR_NOT_CERT);
				return result;
			}
			
			signedData = bioInfoCMP.doSignedData(challenge, rseedData, keyPairType);
			byte[] userRandom = bioInfoCMP.getUserRandom();
			
			if(signedData != null) {
				result.put(KEY_CODE, "0");
				result.put(KEY_MESSAGE, Base64URLHelper.encodeToString(signedData));
				if(userRandom != null) {
					result.put(KEY_RANDOM, Base64URLHelper.encodeToString(userRandom));
				}
			} else {
				result.put(KEY_CODE, CODE_SIGNEDDATA);
				result.put(KEY_MESSAGE, "signedData null..");
			}
		} catch(Exception e) {
			e.printStackTrace();
			
			if(e.toString().contains("wrong password")) {
				result.put(KEY_CODE, CODE_UNMATCHED_SEED);
            	result.put(KEY_MESSAGE, MSG_UNMATCHED_SEED);
            } else {
				result.put(KEY_CODE, CODE_SIGNEDDATA);
				result.put(KEY_MESSAGE, e.getLocalizedMessage());
            }

		}
		
		return result;
	}
	
	/**
	 * 저장된 PKCS12 데이터가 있는지 확인합니다.
	 * 
	 * @param context android Context
	 */
	public boolean isExistCert(Context context, String pwd) {
		// pwd is passed straight to the stored PKCS12 check.
		BioInfoCMPUtil bioInfoCMP = new BioInfoCMPUtil(context);
		return bioInfoCMP.isExistPKCS12(pwd);
	}
	
	/**
	 * PKCS 데이터를 DB 와 연동하고 그 결과를 반환합니다.
	 * 
	 * @param context android Context
	 */
	public HashMap<String, String> linkPKCSDataSync(Context context, String idn) {
		// lastMessage is a field and is reset here, so text from an earlier failure cannot
		// decide the result of this call.
		resultMap = new HashMap<String, String>();
		lastMessage = "";
		BioInfoCMPUtil cmpTask = new BioInfoCMPUtil(context);
		try {
			cmpTask.linkDataWithDB(rseedData, idn);
		} catch (Exception e) {
			lastMessage = e.toString();
		}
		
		// Checks run in order: wrong password, then no certificate; anything else, including no
		// exception at all, is reported as 8008 with a success message.
		if(lastMessage.contains("wrong password")) {
        	resultMap.put(KEY_CODE, CODE_UNMATCHED_SEED);
        	lastMessage = MSG_UNMATCHED_SEED;
        } else if(lastMessage.contains(MSG_ERROR_NOT_CERT)) {
        	resultMap.put(KEY_CODE, CODE_ERROR_NOT_CERT);
        	lastMessage = MSG_ERROR_NOT_CERT;
        } else {
        	lastMessage = "linkPKCSDataSync 성공";
        	resultMap.put(KEY_CODE, CODE_CMP_LINK);
        }
		resultMap.put(KEY_MESSAGE, lastMessage);
		return resultMap;
		
	}
	
	public HashMap<String, String> linkPKCSDataSync(Context context, String idn, String keyPairType) {
		resultMap = new HashMap<String, String>();
		lastMessage = "";
		BioInfoCMPUtil cmpTask = new BioInfoCMPUtil(context);
		try {
			cmpTask.linkDataWithDB(rseedData, idn, keyPairType);
		} catch (Exception e) {
			lastMessage = e.toString();
		}
		
		if(lastMessage.contains("wrong password")) {
        	resultMap.put(KEY_CODE, CODE_UNMATCHED_SEED);
        	lastMessage = MSG_UNMATCHED_SEED;
        } else if(lastMessage.contains(MSG_ERROR_NOT_CERT)) {
        	resultMap.put(KEY_CODE, CODE_ERROR_NOT_CERT);
        	lastMessage = MSG_ERROR_NOT_CERT;
        } else {
        	lastMessage = "linkPKCSDataSync 성공";
        	resultMap.put(KEY_CODE, CODE_CMP_LINK);
        }
		resultMap.put(KEY_MESSAGE, lastMessage);
		return resultMap;
		
	}
	
	/**
	 * 서명 생성 및 PKCS 데이터 연동에 사용할 RSEED 데이터를 설정합니다.
	 * 
	 * @param data RSEED 데이터
	 */
	public void setRSEEDData(byte[] data) {
		// The array reference is kept as given and used by later signing and linking calls.
		this.rseedData = data;
	}
}
