package com.cyritro.pot.smart.ui.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import decoder.StringDecoder;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {
	protected String mEncKey;
	private String mServerData;
	private boolean mKeypadEnable;
	private JSONObject mLoginData;
	private EditText mIdInput;
	private TextView mIdErrorMsg;
	private EditText mAdvisorStaffInput;
	private TextView mAdvisorStaffNameText;
	private EditText mBirthDateInput;
	private TextView mBirthDateErrorMsg;

	/**
	 * Returns 0 when every check passes, otherwise the code of the first failing field; checks run
	 * in order, so an empty ID hides all later errors.
	 */
	private int validateInputValues() {
		if (mIdInput.getText().length() == 0) {
			mIdInput.requestFocus();
			return 1; // id.length
		} else if (mIdErrorMsg.length() == 0) {
			return 2; // id.text
		} else if (mKeypadEnable && mBirthDateInput.length() != 6) {
			mBirthDateInput.requestFocus();
			return 4; // 생년월일
		} else if (mAdvisorStaffInput.getText().length() > 0 && mAdvisorStaffInput.getText().length() < 8) {
			return 3; // 소속점
		}

		return 0;

	}

	private void requestSecureKeypadKey() {
		NetworkRequest request = new NetworkRequest(mContext);
		request.requestJson(StringDecoder.decode("\u5a54GvfL16kiOTYto"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String serviceId, String resultCode, int statusCode, String resultMessage,
					JSONObject json) {
				if ("0000".equals(resultCode)) {
					mSecureKeypadKeyValue = json.optString("SEC_KEYPAD_KEYVAL");
					mSecureKeyTimer = new Timer();
					// 세션 시간이 지나면 보안 키 만료를 알리며 화면을 다시 연다
					mSecureKeyTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							IDLogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// CLEAR_TOP with SINGLE_TOP brings back the existing login
									// screen when it is on the stack, and the extra tells it the
									// secure key has expired.
									Intent intent = new Intent(mContext, IDLogin.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtra("extra_secure_key_valid_time_exceed", true);
									IDLogin.this.startActivity(intent);
								}
							});
						}
					}, StartingInfo.getInstance().mSessionTime * 1000 * 60);
				} else {
					// Without a keypad key the screen cannot take input, so it closes.
					IDLogin.this.finish();
				}
			}
		});
	}

	private void requestEncKey() {
		NetworkRequest request = new NetworkRequest(mContext);
		request.requestJson(StringDecoder.decode("\u3d44%E4mrhxj.nmM:M"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String serviceId, String resultCode, int statusCode, String resultMessage,
					JSONObject json) {
				IDLogin login;
				String encKey;
				// On any result code other than "0000" mEncKey is set to null, and onEncKeyLoaded
				// still runs in both cases.
				if ("0000".equals(resultCode)) {
					login = IDLogin.this;
					encKey = json.optString("ENC_KEY");
				} else {
					login = IDLogin.this;
					encKey = null;
				}
				login.mEncKey = encKey;
				IDLogin.this.onEncKeyLoaded();
			}
		});
	}

}
