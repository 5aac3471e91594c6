package com.cyritro.pot.smart.ui.login;

import android.view.View;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.CertificateManager;

/**
 * <PRE>
 * BIO 로그인
 * </PRE>
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener{
	/**
	 * Declared without a value, so as a blank static final it must be assigned exactly once in a
	 * static initializer of this class, and it cannot be reassigned afterwards.
	 */
	private static final String TAG;

	///////////////////////////////////
	// 화면 요소들 :: 시작 //
	///////////////////////////////////
	private IrisPreview irisPreview;
	
	////////////////////////////////////
	// 화면 요소들 :: 끝 //
	////////////////////////////////////
	
	////////////////////////////////////
	// 필드 변수들 :: member variable //
	////////////////////////////////////
	
	/** 점유 변수 시작 **/
	/**
	* BIO 사용자 ID
	*/
	private String bioUserId;

	/**
	 * 암호화 전문
	 */
	private String cipherData;
	
	/**
	 * 인증서 인증 타입 (홍채 or 개인정보)
	 */
	private String authType;
	
	/** BIO CertManager **/
	private CertificateManager authenticator2 = null;
	/** 점유 변수 끝 **/
}
