package com.ellazo.android.exp.fido.rp.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ellazo.android.exp.fido.authenticator.kfido.Auth_CMP;
import com.ellazo.android.exp.fido.authenticator.kfido.BioInfoCMPUtil;
import com.ellazo.android.exp.fido.client.CmpCallback;
import com.ellazo.android.exp.fido.client.FIDOCMPClientActivity;
import com.ellazo.android.exp.fido.client.FidoClientHelper;
import com.ellazo.android.exp.fido.client.FidoNetwork;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

import java.util.HashMap;

/**
 * CMP 설정 제어(PKCS#12->Bio) Class <br><br>
 */	
public class KICACmpProcess {
	/**
	 * Static and shared across instances; each asynchronous call replaces it, so only the latest
	 * request's adapter receives the result.
	 */
	public static CmpCallback mCMPCallback;
	private String cmpIp = null;
	private int cmpPort = 0;
	private Context context = null;
	private String randomBase64 = null;
	KICACallbackResult callback;
	
	/**
	 * CMP 설정 제어 기본 생성자
	 * @param context 컨택스트 정보
	 * @param callback 콜백 Event Listener
	 */
	public KICACmpProcess(Context context, KICACallbackResult callback) {
		this.context = context;
    	this.callback = callback;
    }

	/**
	 * CMP 설정 제어 생성자
	 * @param context 컨택스트 정보
	 * @param callback 콜백 Event Listener
	 * @param cmpIP CMP 정보 설정 IP
	 * @param cmpPort CMP 정보 설정 Port
	 */
	public KICACmpProcess(Context context, KICACallbackResult callback, String cmpIP, int cmpPort) {
        this.cmpIp = cmpIP;
        this.cmpPort = cmpPort;
        this.context = context;
    	this.callback = callback;
    }
	
	/**
	 * PKCS#12 인증서(PFX) 파일의 연결 정보를 보유한다.
	 * @param pfxPath 연결할 PKCS#12 Path
	 */
	public void cmpLinkData(String pfxPath) {
		if(!this.isExistCertFile(pfxPath)) {
			KICAFIDOResult fidoResult = new KICAFIDOResult(KICAFIDOResult.CODE_CMP_NOT_EXIST_PKCS,
					"\uc694\uccad \ud55c \uc704\uce58\uc5d0 PKCS#12 \ub370\uc774\ud130\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
			this.callback.onCMPResult(fidoResult);
			return;
		}
		// Type 5 is sent as cmpType, marking this PKCS#12 request as a link rather than an issue;
		// the IP, port, auth code and reference number are left unset.
		this.cmpProcess(pfxPath, null, null, 5);
	}

	/**
	 * PKCS#12 인증서(PFX) 파일의 연결 정보를 보유한다.(동기식 처리)
	 * @param context 컨택스트 정보
	 * @param pfxPath 연결할 PKCS#12 Path
	 */
	public KICAFIDOResult cmpLinkDataSync(Context context, String pfxPath) {
		this.context = context;
		KICAFIDOResult result;
		if(!this.isExistCertFile(pfxPath)) {
			result = new KICAFIDOResult(KICAFIDOResult.CODE_CMP_NOT_EXIST_PKCS,
					"\uc694\uccad \ud55c \uc704\uce58\uc5d0 PKCS#12 \ub370\uc774\ud130\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
			return result;
		}

		// Linking needs the seed set by an earlier FIDO registration or authentication; it is
		// cleared by deleteCerts and by the authentication and deregistration constructors.
		if(FidoNetwork.seed==null) {
			result = new KICAFIDOResult(KICAFIDOResult.CODE_CMP_RSEED_NULL,
					"FIDO \ub4f1\ub85d \ub610\ub294 \uc778\uc99d\uc744 \uc9c4\ud589\ud574\uc8fc\uc138\uc694.");
			return result;
		}

		HashMap<String, String> cmpResult;
		Auth_CMP auth_CMP = new Auth_CMP();
		auth_CMP.setRSEEDData(FidoNetwork.seed);
			
		Context ctx = context;
		TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String did = new BioInfoCMPUtil(context).getDID();
		
		try {
			// Device id fallback order: telephony id, then stored DID, then
			// FidoClientHelper.deviceId. If none is available the method returns null rather than
			// a result object. A SecurityException from getDeviceId, for example when permission
			// is missing, skips straight to the DID step.
			if( telephonyManager.getDeviceId()==null ) {
				if(did==null) {
					if(FidoClientHelper.deviceId==null) {
						return null;
					} else {
						cmpResult = auth_CMP.linkPKCSDataSync(this.context, pfxPath, FidoClientHelper.deviceId);
					}
				} else {
					cmpResult = auth_CMP.linkPKCSDataSync(this.context, pfxPath, did);
				}
			} else {
				cmpResult = auth_CMP.linkPKCSDataSync(this.context, pfxPath);
			}
		} catch( SecurityException e) {
			if(did==null) {
				if(FidoClientHelper.deviceId==null) {
					return null;
				} else {
					cmpResult = auth_CMP.linkPKCSDataSync(this.context, pfxPath, FidoClientHelper.deviceId);
				}
			} else {
				cmpResult = auth_CMP.linkPKCSDataSync(this.context, pfxPath, did);
			}
		}
		// Only a code equal to CODE_CMP_LINK counts as success and is mapped to code 0. Any other
		// code must parse as an int, or parseInt throws. A missing RESULT_CODE throws
		// NullPointerException here.
		if( cmpResult.get("RESULT_CODE").equals(Auth_CMP.CODE_CMP_LINK) ) {
			try{
				result = new KICAFIDOResult(0, cmpResult.get("RESULT_MESSAGE"));
			}catch(Exception e) {
				e.printStackTrace();
				result = new KICAFIDOResult(Integer.parseInt(cmpResult.get("RESULT_CODE")), cmpResult.get("RESULT_MESSAGE"));
			}
		} else {
    	    Log.e("RPApi","ErrorCode : "+cmpResult.get("RESULT_CODE"));
    	    Log.e("RPApi","ErrorMSG  : "+cmpResult.get("RESULT_MESSAGE"));

			result = new KICAFIDOResult(Integer.parseInt(cmpResult.get("RESULT_CODE")), cmpResult.get("RESULT_MESSAGE"));
		}

		return result;
	}

	
	/**
	 * CMPActivity 호출
	 * @param pfxPath
	 * @param cmpAuthCode
	 * @param cmpRefNum
	 */
	public void cmpProcess(String pfxPath, String cmpAuthCode, String cmpRefNum, int cmpPfxType) {
		mCMPCallback = new CmpResultAdapter(this);
		
        Intent intent = new Intent(this.context, FIDOCMPClientActivity.class);
        intent.putExtra("cmpCertPath", pfxPath);//인증서 pfx 경로
        intent.putExtra("cmpIP", this.cmpIp);//CMP IP
        intent.putExtra("cmpPort", this.cmpPort);//CMP Port
        intent.putExtra("cmpAuthCode", cmpAuthCode);//CMP 인증코드
        intent.putExtra("cmpRefNum", cmpRefNum);//CMP 참조번호
        intent.putExtra("cmpType", cmpPfxType);//발급용, 연결용 P12 구분
        // Request types used here: 71 runs the PKCS#12 process, 72 fetches certificate info, and
        // 73 produces a signature.
        intent.putExtra("cmpReqType", 71);
        ((Activity)this.context).startActivity(intent);
        ((Activity)this.context).overridePendingTransition(0,0);
	}

	/**
	 * 사용 가능한 인증서 정보를 제거한다.
	 */
	public void deleteCerts() {
		Auth_CMP auth = new Auth_CMP();
		auth.deleteCerts(this.context);	
		BioInfoCMPUtil util = new BioInfoCMPUtil(this.context);
		util.delDID();
		// Clearing the seed means later sync link and sign calls fail until FIDO runs again.
		FidoNetwork.seed = null;
	}
	
	/**
	 * 사용 가능한 인증서 정보를 반환한다.(동기식)
	 * @param context 컨택스트 정보
	 * @return KICACertificateInfo 인증서 정보
	 */
	public KICACertificateInfo getCertificateInfo(Context context) {
		this.context = context;
		HashMap<String, String> cmpResult = new HashMap<String, String>();
		Auth_CMP auth_CMP = new Auth_CMP();
		cmpResult = auth_CMP.getCertificateInfo(this.context);

		KICACertificateInfo certInfo = null;

		// Success is a result code equal to "0". On any other outcome the method logs the error
		// and returns null.
		if( "0".equals(cmpResult.get("RESULT_CODE")) ) {
			try {
				certInfo = KICACertificateInfo.fromJSON(cmpResult.get("RESULT_MESSAGE"));
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
    	    Log.e("RPApi","ErrorCode : "+cmpResult.get("RESULT_CODE"));
    	    Log.e("RPApi","ErrorMSG  : "+cmpResult.get("RESULT_MESSAGE"));
		}

		return certInfo;
	}

    /**
     * CMPActivity 호출(사용 가능한 인증서 정보 반환)
     */
	public void getCertificateInfo() {
		mCMPCallback = new CertificateInfoAdapter(this);
		
        Intent intent = new Intent(this.context, FIDOCMPClientActivity.class);
        intent.putExtra("cmpReqType", 72);
		((Activity) this.context).startActivity(intent);
		((Activity) this.context).overridePendingTransition(0, 0);
	}

	/**
	 * 난수값(Base64 Encoding)을 반환한다.
	 * @return String 난수값(Base64 Encoding String)
	 */
	public String getRandomBase64() {
		return randomBase64;
	}
	
	/**
	 * CMPActivity 호출(전자서명값 얻기:전자서명값은 CallbackResult에 리턴)
	 * @param toBeSignedData 전자서명 대상 문자열
	 */
	public void getSignedData(String toBeSignedData) {
		mCMPCallback = new SignedDataAdapter(this);
		
        Intent intent = new Intent(this.context, FIDOCMPClientActivity.class);
        intent.putExtra("cmpReqType", 73);
        intent.putExtra("tobeData", toBeSignedData);
        ((Activity) this.context).startActivity(intent);
        ((Activity) this.context).overridePendingTransition(0, 0);
	}
	
	/**
	 * 전자서명값을 반환한다.(동기식 처리)
	 * @param toBeSignedData 전자서명 대상 문자열
	 */
	public KICAFIDOResult getSignedDataBase64(Context context, String toBeSignedData) {
		this.context = context;
		HashMap<String, String> cmpResult = new HashMap<String, String>();
		KICAFIDOResult result;
		Auth_CMP auth_CMP = new Auth_CMP();
		// The seed is passed even when null; unlike cmpLinkDataSync, this method does not check it
		// first.
		auth_CMP.setRSEEDData(FidoNetwork.seed);
		Context ctx = context;

		TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		BioInfoCMPUtil util = new BioInfoCMPUtil(context);
		String did = util.getDID();

		try {
			if( telephonyManager.getDeviceId()==null ) {
				if(did==null) {
					if(FidoClientHelper.deviceId==null) {
						return null;
					} else {
						cmpResult = auth_CMP.getSignedData(this.context, toBeSignedData, FidoClientHelper.deviceId);
					}
				} else {
					cmpResult = auth_CMP.getSignedData(this.context, toBeSignedData, did);
				}
			} else {
				cmpResult = auth_CMP.getSignedData(this.context, toBeSignedData);
			}
		} catch( SecurityException e) {
			if(did==null) {
				if(FidoClientHelper.deviceId==null) {
					return null;
				} else {
					cmpResult = auth_CMP.getSignedData(this.context, toBeSignedData, FidoClientHelper.deviceId);
				}
			} else {
				cmpResult = auth_CMP.getSignedData(this.context, toBeSignedData, did);
			}
		}
		
		// Same comparison with "0" as in getCertificateInfo. On success the DID is
		// saved, and randomBase64 is updated for getRandomBase64.
		if( "0".equals(cmpResult.get("RESULT_CODE")) ) {
			try {
				new BioInfoCMPUtil(context);
				util.saveDID();

				String signedData = cmpResult.get("RESULT_MESSAGE");
				this.randomBase64 = cmpResult.get("RESULT_RANDOM");

				result = new KICAFIDOResult(0, signedData);
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
    	    Log.e("RPApi","ErrorCode : "+cmpResult.get("RESULT_CODE"));
    	    Log.e("RPApi","ErrorMSG  : "+cmpResult.get("RESULT_MESSAGE"));

			result = new KICAFIDOResult(Integer.parseInt(cmpResult.get("RESULT_CODE")), cmpResult.get("RESULT_MESSAGE"));
		}

		return result;
	}

	/**
	 * <전용 인증서>pfx 파일 존재 여부 확인
	 * @param pfxPath 연결할 PKCS#12 Path
	 * @return boolean 파일 존재여부(true:존재, flase:미존재)
	 */
	public boolean isExistCertFile(String pfxPath) {
		Auth_CMP auth = new Auth_CMP();
		return auth.isExistCert(this.context, pfxPath);
	}

}
