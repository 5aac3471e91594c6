package com.ellazo.android.exp.fido.rp.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerSecurity;
import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.client.FIDOClientActivity;
import com.ellazo.android.exp.fido.client.FidoNetwork;
import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;

import java.util.Hashtable;

/**
 * 등록 요청 클래스 사용자가 특정 FIDO등록관련 기능을 하는 클래스입니다.
 * 
 *
 */
public class KICARegistration {

	/**
	 * Must be an Activity, because the do methods cast it to start the client screen.
	 */
	private Context context = null;
	KICACallbackResult callback = null;

	private int fidoType = RPCommonCode.KICA_FIDO;
	String postData = null;

	private String reqUrl = null;
	private String resUrl = null;
	/**
	 * Static and replaced on every do call, so only the most recently started operation receives
	 * client results.
	 */
	public static ResultListener mOperationCallback;

	/**
	 * Both timeouts are in milliseconds: 30 * 1000 is 30 seconds.
	 */
	private int connTimeout = 30 * 1000;
	private int readTimeout = 30 * 1000;
	
	private boolean useDialog = false;
	

	/**
	 * FIDO 등록 관련 초기 세팅 함수
	 * 
	 * @param context  FIDO 관련 Activity
	 * 
	 * @param callback FIDO 결과 처리 Callback
	 * 
	 * @param reqURL 등록 초기 데이터 요청 URL
	 * 
	 * @param resURL 등록 결과 데이터 전달 URL
	 * 
	 */
	public KICARegistration(Context context, KICACallbackResult callback,
			String reqURL, String resURL) {

		this.context = context;
		this.callback = callback;

		this.reqUrl = reqURL;
		this.resUrl = resURL;

		// Clears the shared seed so a new session never reuses one left from a previous flow.
		FidoNetwork.seed = null;
	}

	/**
	 * 등록 및 인증 시 Dialog 창 띄우는 기능 제거 기능.
	 */
	public void disUseWaitDialog()
	{
		// Setting this true adds the useDialog extra; when false the extra is not sent at all.
		useDialog = true;
	}
	
	/**
	 * 공인인증서 DN 정보를 포함한 등록 프로세스 수행 
	 * @param contextKey 반드시 필요한 map 정보
	 */
	public void doRegistCertDN(Hashtable<String, String> contextKey)
	{
		// Results from this flow come back through RegistrationStatusCallback, which reports them
		// with the DEREG request code.
		mOperationCallback = new RegistrationStatusCallback(KICARegistration.this);
		
		// Any caller-supplied authType is replaced with "100"; the map passed in is changed in
		// place.
		if(contextKey.containsKey("authType")) contextKey.remove("authType");
			
		contextKey.put("authType", "100");
		
		
		Intent it = new Intent(context, FIDOClientActivity.class);
		it.putExtra("fidoType", fidoType);
		// 요청 코드
		it.putExtra("opCode", KICARequestCode.REQCODE_type_BLACK);
		// 기본 등록에 필요한 정보
		it.putExtra("contextKey", contextKey);
		
		it.putExtra("conTimeOut", connTimeout);
		it.putExtra("readTimeOut", readTimeout);
		it.putExtra("reqURL", reqUrl);
		it.putExtra("resURL", resUrl);
		
		if(useDialog)
			it.putExtra("useDialog", useDialog);
	
		((Activity) context).startActivity(it);
		((Activity) context).overridePendingTransition(0, 0); 
	}
	
	/**
	 * 등록 프로세스 수행
	 * 
	 * @param contextKey 반드시 필요한 map 정보
	 */
	public void doRegistration(Hashtable<String, String> contextKey) {

		mOperationCallback = new RegistrationCallback(KICARegistration.this);
		boolean error = false;
		
		try {
			
			// A missing userId makes trim throw, so the catch below covers the null case before
			// the null test is reached.
			if(contextKey.get("userId").trim().length() == 0 || 
					contextKey.get("userId") == null) error = true;
		} catch(Exception e) {
			
			e.printStackTrace();

			error = true;
		}
		
		// Returns early through the callback with ERROR_INVALID_PARAMETER and no client screen is
		// started.
		if(error)
		{
			KICAFIDOResult fidoResult = null;
			fidoResult = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER, "UserID를 확인해주세요.(공백이거나 비어 있습니다.)");
			this.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_REGIST, false, fidoResult);
			return;
		}
		
		Intent it = new Intent(context, FIDOClientActivity.class);
		it.putExtra("fidoType", fidoType);

		// 요청 코드 - 등록
		it.putExtra("opCode", "Reg");
		// 기본 등록에 필요한 정보
		it.putExtra("contextKey", contextKey);
		// 통신 timeout 관련 설정
		
		it.putExtra("conTimeOut", connTimeout);
		it.putExtra("readTimeOut", readTimeout);
		it.putExtra("reqURL", this.reqUrl);
		it.putExtra("resURL", resUrl);
		
		if(useDialog)
			it.putExtra("useDialog", useDialog);
		
		((Activity) context).startActivity(it);
		((Activity) context).overridePendingTransition(0, 0); 
	}


	/**
	 * 지문 상태값 비교 및 추가 의 대한 결과 값
	 * 
	 * @param pkgName
	 * <br>null이면 FIDO가 설치된 패키지명으로 자동으로 설정
	 * 
	 * <br> KICAFIDOResult.FINGER_STATE_NOT_SUPPORT_DEVICE==3010 지문을 지원하지 않는 단말기 입니다.
	 * <br> KICAFIDOResult.FINGER_STATE_NOT_REGI_STATE==3011 지문 상태값에 대한 명시적인 저장이 필요 합니다.
	 * <br> KICAFIDOResult.FINGER_STATE_CHANGED==3012 지문 상태 변경 및 추가를 감지하였습니다.
	 * <br> KICAFIDOResult.FINGER_STATE_NORMAL==3013 지문 상태가 변경 안되었습니다.
	 * 
	 * @return KICAFIDOResult
	 * <br>KICAFIDOResult.getErrorCode
	 * <br>KICAFIDOResult.getDescription
	 */
	public KICAFIDOResult getFingerState(String pkgName) {
		
		// A null package name falls back to this context's own package.
		if(pkgName == null)
			pkgName = context.getPackageName();
		

		int ret = new FingerSecurity(context).isChangeFingerState(pkgName);

		
		KICAFIDOResult r = null;

		// Any value not matched below, including unknown ones, is reported as an unsupported
		// device.
		if (ret == FingerSecurity.FINGER_STATE_NOT_REGI_STATE)
			r = new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_NOT_REGI_STATE,
					KICAFIDOResult.FINGER_NOT_REGI_STATE);

		else if (ret == FingerSecurity.FINGER_STATE_CHANGED)

			r = new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_CHANGED,
					KICAFIDOResult.FINGER_CHANGED);

		else if (ret == FingerSecurity.FINGER_STATE_NORMAL)

			r = new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_NORMAL,
					KICAFIDOResult.FINGER_NORMAL);

		else
			r = new KICAFIDOResult(
					KICAFIDOResult.FINGER_STATE_NOT_SUPPORT_DEVICE,
					KICAFIDOResult.FINGER_NOT_SUPPORT_DEVICE);

		return r;
	}

	/**
	 * 지문 인증 관련 초기 세팅 함수
	 * 
	 * @param name
	 *            지문별칭
	 * 
	 */
	public void setFingerAlias(String name)
	{
		ASMActivity.setFingerStateAlias(name);
		
	}
	

	/**
	 * 네트워크 타임 아웃을 변경하기 위한 메소드 <br>
	 * 
	 * @param conTimeout
	 *            접속 타임 아웃 값(millisecond)
	 * @param readTimeout
	 *            읽기 타임 아웃 값(millisecond)
	 */
	public void setNetworkTimeout(int conTimeout, int readTimeout) {
		this.connTimeout = conTimeout;
		this.readTimeout = readTimeout;
	}


	/**
	 * 지문 인증 UI 타입 설정
	 * 
	 * @param b
	 *            <br>true: 전체 화면 지문 인증
	 *            <br>false: 전체 화면을 설정하지 않음
	 */
	public void setVerifyFullScreenMode(boolean b)
	{
		ASMActivity.isFullScreenVerify = b;
	}
	

	/**
	 * 접근 단말 이 FIDO를 지원하는 단말여부에 대한 결과값
	 * 
	 * @return boolean <br>true: 지원 단말기, <br>false: 미지원단말기
	 * 
	 * @throws KICARPException
	 */
	public boolean isAvailableFIDO() throws KICARPException {

		// A blocked device is rejected first, then one without FIDO support, then one that cannot
		// do local verification.
		if (RPCommonUtil.isBlockedDevice())
			return false;

		boolean state = RPCommonUtil.isFidoSupported();

		if (!state)
			return state;

		if (RPCommonUtil.getLocalVerifyState(context) == KICAFIDOResult.LOCAL_VERIFY_UNABLE_DEVICE)
			return false;

		return state;
	}


	public String getPostData() {
		return postData;
	}


}
