package com.ellazo.android.exp.fido.authenticator.local.wrapper;

import android.content.Context;

import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintCallback;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintHelper;

/**
 * FIDO Authenticator 사용자 인증 장치 래퍼 클래스
 * @see Authenticate_Callback
 * @see AuthenticateCode
 */
public class Authenticate_Wrapper
{
	/** <p> 애플리케이션의 Context 개체 </p> */
	private Context context = null;
	
	/** <p> 사용자 확인 방식의 종류 </p> */
	private int userVerificationType = 0;

	/** <p> 콜백에 전달될 리스너 </p> */
	Authenticate_Callback callback = null;
	
	/** <p> 지문 시스템 대행 클래스 </p> */
	private FingerprintHelper fingerprintAuth = null;
	
	public final int AUTH_FINGER_M = 104;
	
	private boolean fullScreenMode = false;

	/** <p> 지문 등록 콜백 </p> */
	private FingerprintCallback fingerprintCallback = new AuthCallbackAdapter(this);
	
	
	/**
	 * 생성자
	 * 
	 * @param context Application Context
	 * @param callback 인증완료 결과를 콜백 받는 리스너
	 */
	public Authenticate_Wrapper(final Context context, final Authenticate_Callback callback)
	{
		this.context = context;
		this.callback = callback;
	}

    /**
     * 단말의 지문 지원 여부 및 지문 등록 여부 체크한다.
     * 그러나, 체크한 내용만 보고 등록요청을 해야하는지 인증요청을 해야하는지 알수 없기 때문에 아래와 같은 경우를 모두 조합해 본다.
     *
     * 1. 단말은 지문을 지원 하나, 지문이 등록되어있지 않은 경우
	 * 2. 단말이 지문을 지원하지 않는 경우
	 * 3. 단말이 지문을 지원하고, 이미 지문이 등록 되어있는 경우 (모든 지문 삭제가 아닌 이상, 1, 2번항목은 될수 없다.)
	 *
     * @return 인증 상태값 (STATE_NEED_REGI_AUTH : 지문 등록 필요, STATE_ABLE_USER : 지문 인증 가능, STATE_UNABLE_USER : 지문 인증 불능, INVALID_AUTH_TYPE : userVerificationType 이 지문이 아님)
     */
	public int checkAuthState()
	{
		// Only the fingerprint type is evaluated; voice, passcode and any other value fall through
		// to INVALID_AUTH_TYPE.
		if(userVerificationType == AuthenticateCode.AUTH_FINGER)
		{
			// 지문이 지원되는지 먼저 확인한다.
			if (fingerprintAuth != null)
            {
			    // Maps the helper's 100/101/102 results to the STATE_* codes; any other result
			    // breaks out and ends as INVALID_AUTH_TYPE.
			    switch(fingerprintAuth.checkFingerprintSupport()) {
                    case 101: // 지문 등록 필요
                        return AuthenticateCode.STATE_NEED_REGI_AUTH;
                    case 100: // 지문 인증 불능
                        return AuthenticateCode.STATE_UNABLE_USER;
                    case 102: // 지문 인증 가능
                        return AuthenticateCode.STATE_ABLE_USER;
                }
            }
            else
            {
				// A null helper means setUserVerificationType was not called with AUTH_FINGER, so
				// no fingerprint check is possible.
				return AuthenticateCode.STATE_UNABLE_USER;
            }
		}


		return AuthenticateCode.INVALID_AUTH_TYPE;
	}

    /**
     * 인증 식별자 조회<br>
     * Override해서 사용 할 것<br>
     *
	 * @return 인증 식별자 목록
     */
    public String[] getRegisterdName()
    {
        // Always null here, so callers must handle a null list unless a subclass overrides this.
        return null;
	}

    /**
     * 등록작업 요청하기 위해서 사용되는 메소드<br>
     * Override해서 사용 할 것
     */
    public void reqRegVerification()
    {
    	// fingerprintAuth is only created by setUserVerificationType(AUTH_FINGER), so that must
    	// run first.
    	if (userVerificationType == AuthenticateCode.AUTH_FINGER)
    		fingerprintAuth.showEnrollDialog();
    }

    /**
     * 인증작업 요청하기 위해서 사용되는 메소드<br>
     * Override해서 사용 할 것
     */
	public void reqVerify()
	{
		if (userVerificationType == AuthenticateCode.AUTH_FINGER)
			fingerprintAuth.showVerifyDialog();
	}
	
	/**
	 * 풀 스크린 모드 적용 여부 결정<br>
	 * 값 설정 시 인증장치 종류 설정 메소드보다 먼저 호출되어야 한다. (선 호출 후 설정)
	 * @param full 풀 스크린 모드의 사용 여부를 결정
	 */
	public void setFullScreenMode(boolean full)
	{
		fullScreenMode = full;
	}

    /**
     * 인증 장치의 종류 설정(지문인증, 음성인증, 패스코드인증 등) <br>
     * 값 설정 시 풀 스크린 모드 설정 메소드 후 호출되어야 한다. (선 설정 후 호출)
     * @param type 인증 장치의 종류(AuthenticateCode에 종류 목록이 선언)
     */
	public void setUserVerificationType(int type)
	{
		// The helper is built once here with the current fullScreenMode, so setFullScreenMode must
		// be called before this to take effect.
		userVerificationType = type;
		
		if(userVerificationType == AuthenticateCode.AUTH_FINGER)
		{
			fingerprintAuth = new FingerprintHelper(context, fingerprintCallback, fullScreenMode);
		}
	}
}
