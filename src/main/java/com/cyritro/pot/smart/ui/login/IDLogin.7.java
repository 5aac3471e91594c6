package com.cyritro.pot.smart.ui.login;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import strings.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID로그인 화면
 */

public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private static final String TAG;

	private JSONObject mExtraData;

	/** 로그인 정보 */
	protected String userId;
	private String userId2;
	private String password;
	private boolean mIsDepKeyPadUsage;

	private EditText idInput; // 아이디 입력창
	private View idLayout;
	private TextView idErrorText;
	private View keyboardLayout;
	private EditText advisorStaffInput; // 자문역 사번
	private TextView advisorStaffNameText; // 자문역 이름
	private EditText birthDateInput; // 생년월일
	private TextView birthDateText;
	private View birthDateHintView;

	private View hintView; // 힌트 화면
	private View extraLayout;

	/** 추가 입력 영역 표시 토글 */
	private void toggleExtraLayout() {
		if(extraLayout.getVisibility() == View.VISIBLE) {
			extraLayout.setVisibility(View.GONE);
		} else {
			extraLayout.setVisibility(View.VISIBLE);
		}
	}

	/** 키보드 숨기기 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(StringDecoder.decode("\u3527EjrCqp,R+qc<~w*q^y"));
		imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
	}

	/** 로그인 요청 */
	public void requestLogin(){
		int errorCode = validateInput();
		if(errorCode != 0){
			showInputAlert(errorCode);
			return;
		}

		JSONObject dataInfo = new JSONObject();

		try {
			if(mExtraData!=null){
				Iterator<String> iterator = mExtraData.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Only the "target" value is URL-encoded as UTF-8; all other extra keys are
					// copied unchanged. Keys set further down overwrite extra keys with the same
					// name.
					if(key.equals("target")){
						try {
							dataInfo.put(key, URLEncoder.encode(mExtraData.getString(key), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
						dataInfo.put(key, mExtraData.getString(key));
					}
				}
			}

			dataInfo.put("USER_ID", idInput.getText().toString());
			dataInfo.put("PWD", password); // 보안자판 사용시
			dataInfo.put("TWO_ERR_RELOGIN_YN", mIsDepKeyPadUsage ? "Y" : "N"); // 입력오류 2회 여부(2회이면 Y 아니면 N)
			if(mIsDepKeyPadUsage){
				dataInfo.put("PSBZ_NO", birthDateInput.getText().toString()); // 생년월일
			}
			dataInfo.put("SEC_KEYPAD_KEYVAL", userId2);
			dataInfo.put("EMP_NO", advisorStaffInput.getText().toString()); // 직원번호

			dataInfo.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
			dataInfo.put("CUR_APP", "POT");
			dataInfo.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));

			dataInfo.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext)); // Push Token
			dataInfo.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

			// The encrypted unique ID is added only when userId is non-empty; a cipher failure
			// leaves just the plain _COM_SMT_UNIQUEID in the request.
			if(userId != null && userId.length() > 0){
				final AES256Cipher aes = AES256Cipher.getInstance();

				try {
					aes.setKey(userId);
					String encUniqueId = aes.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
					dataInfo.put("_COM_SMT_UNIQUEID_ENC", encUniqueId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage(), e);
		}

		NetworkRequest mPageRequest = new NetworkRequest(mContext);
		// The login request is sent asynchronously; userId is cleared at the end of this method,
		// so the callback must not rely on it.
		mPageRequest.requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u5044hu(/]A2JT-+:;"), StringDecoder.decode("\u3f052/%;888&uph"), dataInfo, new JSONResponseHandler(this){

			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
				try {
					Logger.d(TAG, "onReceive, pageId:" + pageId + ", returnCd:" + returnCd + ",actionCd:" + actionCd +", returnUrl:" + returnUrl +", response:" + (response == null ? "" : response.toString(2)));

					// Only "0000" counts as success; any other code resets the input, and
					// "SCLGN0005_17" also turns on the extra birth-date step.
					if("0000".equals(returnCd)) {
						// Action code 1007 skips session setup and opens the return URL directly.
						if(actionCd == 1007){
							goWebUsingReturnUrl(returnUrl, response);
						}
						else {
							SessionManager sessionManager = SessionManager.getInstance();
							sessionManager.setLoginSession(mContext, response);

							// The notice and push-consent steps run only when getSmartYn is "Y"
							// and getLogin2ChYn is not "Y"; otherwise navigation happens at once.
							if("Y".equals(sessionManager.getSmartYn()) && !"Y".equals(sessionManager.getLogin2ChYn())) {

								// 디지털 OTP 사용자인 경우 공지 팝업 1회 노출
								if(SessionManager.getInstance().isDigtalOtpUser() && !WooriPrefs.getIsDigtalOtpUserNotice(mContext)) {
									// The message from the server takes priority; the bundled
									// string is used only when the key is absent.
									String message = response.optString("DIGTAL_OTP_USER_NOTICE_MESSAGE", mContext.getString(R.string.string_digital_otp_notice));
									CommonAlertDialog.showOkDialog(mContext, message, new CommonAlertDialog.Callback() {
										@Override
										public void onClick(int which) {
											WooriPrefs.putIsDigtalOtpUserNotice(mContext, true);

											// 디지털 OTP 사용자 공지 이후 Push동의 창 노출
											new PushAgreeController(IDLogin.this).start(actionCd, returnUrl, response, new PushAgreeController.ResultCallback() {
												@Override
												public void onResult(int actionCd, String returnUrl) {
													go(actionCd, returnUrl);
												}
											});
										}
									});
								} else {
									// Push동의 창 노출
									new PushAgreeController(IDLogin.this).start(actionCd, returnUrl, response, new PushAgreeController.ResultCallback() {
										@Override
										public void onResult(int actionCd, String returnUrl) {
											go(actionCd, returnUrl);
										}
									});
								}

							} else {
								go(actionCd, returnUrl);
							}
						}
					} else {
						// 로그인 실패시 입력 초기화
						resetInput();

						// 2회 입력 오류 처리 : 추가 입력 영역 노출
						if("SCLGN0005_17".equals(returnCd)) {
							// After the second input error, later requests send TWO_ERR_RELOGIN_YN
							// as "Y" and include PSBZ_NO from the birth-date field.
							keyboardLayout.setVisibility(View.VISIBLE);
							mIsDepKeyPadUsage = true;
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, e.getMessage(), e);
				}
			}
		});

		// Cleared so that the next request does not reuse it as the key for the encrypted unique
		// ID unless it is set again.
		userId = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, StringDecoder.decode("\u390ai;WCSIML8iNLqM_FLI!(fGHOLCh#DBM=)6#>mmmS|K3") + requestCode + StringDecoder.decode("\u4d16@{W1rRH,eLF4Ec{U^4") + resultCode + StringDecoder.decode("\u414a#Chg:fcc;6K") + data);
		switch (requestCode) {
			// 보안 자판에서 리턴
			case 0:
				if (resultCode == Activity.RESULT_OK){
					// If the list holds several results, the last one determines both the password
					// and the masked length.
					final ArrayList<TransKeyResult> arrTransKeyResult = data.getParcelableArrayListExtra("extra_transkey_result_array");

					for (final TransKeyResult transKeyResult : arrTransKeyResult) {
						Logger.d(TAG, StringDecoder.decode("\u4c05QQF(J<1tp$$pAB=6ISD6)!1DYC(JKmdmJ,N89xPr-tk6ZZSD)!"));
						password = transKeyResult.mCipherData;

						// 비밀번호 마스킹 표시
						setMaskedInput(transKeyResult.mInputLength, idErrorText, hintView);
					}
				}
				else{
					// 입력 초기화
					resetInput();
				}

				break;

			// 자문역 선택에서 리턴
			case 1:
				if (resultCode == Activity.RESULT_OK){
					// 자문역 선택
					String empNo = data.getStringExtra("extra_staff_number");
					advisorStaffInput.setText(empNo);

					String empNm = data.getStringExtra("extra_staff_name");
					advisorStaffNameText.setText(empNm);

					// null이 아닌경우 힌트레이아웃을 보지 않도록 한다.
					updateHintVisibility(empNm, idLayout);
					advisorStaffNameText.requestFocus(); // 자문역 영역으로 포커스 이동
				}

				break;

			default:
				break;
		}
	}


}
