/*
 * Fetches the server time, then hands "/" plus that time to BankSignServiceManager as the text to
 * sign. On a failed request or a missing field the activity closes. On success this code leaves it
 * open.
 */
package com.cyritro.pot.smart.ui.login;

import android.os.Bundle;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.banksign.BankSignServiceManager;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 뱅크사인 로그인. 서버시간("/" + SERVER_TIME)을 원문으로 뱅크사인 앱에 로그인 서명을 요청한다.
 * BankSignServiceManager 가 서명문(SIGNEDDOC)과 난수(RANDOMNUM)를 결과로 돌려주고 이 화면을 닫으며,
 * LoginSelect 가 그 결과(요청코드 1004)로 로그인한다.
 */
public class BankSignLogin extends SmartPageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_select);

		new NetworkRequest(mContext).requestJson("SCCOM0071", null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject rootDataBox) {
				// Any return code other than "0000" ends the screen without a signing request.
				if (!"0000".equals(returnCd)) {
					finish();
					return;
				}
				try {
					// getString throws if SERVER_TIME is absent, which leads to the log and finish
					// below.
					String serverTime = "/" + rootDataBox.getString("SERVER_TIME");
					BankSignServiceManager.getInstance().requestBankSignLogin(BankSignLogin.this, serverTime);
				} catch (JSONException e) {
					Logger.e(TAG, e.getMessage(), e);
					finish();
				}
			}
		});
	}
}
