package com.ellazo.android.exp.fido.authenticator.local.wrapper;

/**
 * Kica Authenticator 의 비동기 인증 작업(등록/인증)의 결과를 전달하기 위해서 사용되는 콜백 인터페이스
 */
public interface Authenticate_Callback
{
	/**
	 * 등록작업을 수행하는 도중 발생하는 이벤트를 처리하기 위해 사용되는 콜백 메소드<br>
	 * 클라이언트를 위한 메시지를 반환한다.
	 *
	 * @param bFinish 지문등록 상태, 성공(true)/실패(false)
	 * @param message 지문등록 메시지
	 */
	void onResultRegister(boolean bFinish, final String message);

	/**
	 * 인증작업을 수행한 결과를 전달하기 위해 사용되는 콜백 메소드<br>
	 *
	 * @param bSuccess 결과, 성공(true)/실패(false)
	 * @param message 결과 메시지
	 */
	void onResultVerify(boolean bSuccess, final String message);

}
