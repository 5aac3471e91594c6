/*
 * Logs in with an IC-card certificate. The steps run in order: the SCCOM0071 request for the
 * server time, then a CertSimpleListScreen signing activity, then the login request, then optional
 * push agreement, and finally routing. Each step starts only after the previous one succeeds. Any
 * failure, cancellation or non-"0000" code finishes the activity. loginJsonParam, onlyLogin and
 * targetNativePage are read once from the launch intent. They are forwarded to the certificate
 * list and reused when the login request is built and when routing after login.
 */
package com.cyritro.pot.smart.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.smart.common.util.SystemUtil;

import runtime.support.internal.shared.common.base.module.layer.part.piece.unit.block.segment.section.portion.region.zone.area.field.domain.scope.sphere.realm.level.tier.stage.step.phase.grade.rank.order.group.set.batch.bundle.pack.kit.suite.series.chain.link.node.branch.leaf.root.stem.trunk.bough.twig.shoot.bud.seed.kernel.strings.StringDecoder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IC 카드 인증서 로그인. 서버시간("/" + SERVER_TIME)을 원문으로 IC 카드 인증서만 쓰는 인증서 목록에서 서명한 뒤,
 * 인증서 로그인과 같은 요청에 IC_CERT_USE=Y 를 붙여 로그인하고 로그인 이후 흐름(PushAgreeController)으로 넘긴다.
 */
public class ICLogin extends SmartPageActivity {

	/**
	 * The request code that onActivityResult matches to accept a signature.
	 */
	private static final int REQUEST_CERT_SIGN = 1000;

	/**
	 * Caller-supplied JSON whose keys are merged into the login request. It may be null.
	 */
	private String loginJsonParam;
	/**
	 * When true, a successful login only closes this screen and opens nothing else.
	 */
	private boolean onlyLogin;
	/**
	 * A native page to open after login. It takes priority over a 1005 return URL.
	 */
	private String targetNativePage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_select);

		Intent intent = getIntent();
		loginJsonParam = intent.getStringExtra("extra_login_json_param");
		onlyLogin = intent.getBooleanExtra("extra_only_login", false);
		targetNativePage = intent.getStringExtra("extra_target_native_page");

		new NetworkRequest(mContext).requestJson("SCCOM0071", null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject rootDataBox) {
				if (!"0000".equals(returnCd)) {
					finish();
					return;
				}
				try {
					startCertList("/" + rootDataBox.getString("SERVER_TIME"));
				} catch (JSONException e) {
					Logger.e(TAG, e.getMessage(), e);
					finish();
				}
			}
		});
	}

	/**
	 * 인증서 비밀번호 대신 IC 카드 인증서로만 서명하는 인증서 목록을 연다.
	 */
	private void startCertList(String signInput) {
		// One secure-keypad field is described: a lowercase QWERTY password of 8 to 56 characters
		// with its length shown. mUseICCert is set to "Y".
		TransKeyParam param = new TransKeyParam();
		param.mSeqNo = 0;
		param.mSecuType = "C";
		param.mInputId = "0";
		param.mKeypadType = TransKeyParam.TYPE_QWERTY_LOWER;
		param.mLabelName = getString(R.string.string_cert_password);
		param.mHint = getString(R.string.string_cert_password_hint);
		param.mMinLength = 8;
		param.mMaxLength = 56;
		param.mIsShowInputLength = true;
		param.mUseICCert = "Y";
		ArrayList<TransKeyParam> params = new ArrayList<TransKeyParam>();
		params.add(param);

		Intent intent = new Intent(mContext, CertSimpleListScreen.class);
		// The caller's login context is forwarded so the list screen receives the same options
		// this screen was given.
		intent.putExtra("extra_cert_list_type", 2);
		intent.putExtra("extra_data_for_cert_sign", signInput);
		intent.putExtra("extra_transkey_param_array", params);
		intent.putExtra("extra_login_json_param", loginJsonParam);
		intent.putExtra("extra_only_login", onlyLogin);
		intent.putExtra("extra_target_native_page", targetNativePage);
		startActivityForResult(intent, REQUEST_CERT_SIGN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing data intent or a missing signature is treated like a cancel.
		String signed = data == null ? null : data.getStringExtra("extra_transkey_result_sign");
		// Any other request code, any result other than RESULT_OK or a null signature finishes the
		// screen.
		if (requestCode == REQUEST_CERT_SIGN && resultCode == Activity.RESULT_OK && signed != null) {
			requestLogin(signed);
		} else {
			finish();
		}
	}

	private void requestLogin(String signed) {
		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("_CERT_SIGN", signed);
			paramJson.put("EMP_NO", "");
			paramJson.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
			paramJson.put("CUR_APP", "POT");
			paramJson.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
			paramJson.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext));
			// Caller keys are copied after the base fields, so they replace them. For example, a
			// CUR_APP key in loginJsonParam overrides "POT". Each value is stored in its string
			// form.
			if (loginJsonParam != null) {
				JSONObject loginJson = new JSONObject(loginJsonParam);
				Iterator<String> keys = loginJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					paramJson.put(key, loginJson.getString(key));
				}
			}
			// These two are put after the merge, so caller JSON cannot override them.
			paramJson.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
			paramJson.put("IC_CERT_USE", "Y");
		} catch (JSONException e) {
			// On a JSON error the request below is still sent with the fields put so far.
			Logger.e(TAG, e.getMessage(), e);
		}

		// The request goes to LOGIN_URL with the two StringDecoder values and the built
		// parameters.
		new NetworkRequest(mContext).requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u4c26(vtLn0~LNNoEd"), StringDecoder.decode("\u3b07/9&1AQ33*7Z"),
				paramJson, new JSONResponseHandler(this) {
					@Override
					public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject rootDataBox) {
						if (!"0000".equals(returnCd)) {
							finish();
							return;
						}
						// Action 1007 opens the return URL with the data box and finishes nothing.
						// It stores no login session.
						if (actionCd == 1007) {
							goWebUsingReturnUrl(returnUrl, rootDataBox);
							return;
						}
						SessionManager sessionManager = SessionManager.getInstance();
						// A session parse error is logged, and routing goes ahead anyway.
						try {
							sessionManager.setLoginSession(mContext, rootDataBox);
						} catch (JSONException e) {
							Logger.e(TAG, e.getMessage(), e);
						}
						// Push agreement runs only when smartYn is "Y" and login2ChYn is not "Y".
						// Its callback may pass a different action code and URL to routing.
						if ("Y".equals(sessionManager.getSmartYn()) && !"Y".equals(sessionManager.getLogin2ChYn())) {
							new PushAgreeController(ICLogin.this).start(actionCd, returnUrl, rootDataBox, new PushAgreeController.ResultCallback() {
								@Override
								public void onResult(int actionCode, String url) {
									routeAfterLogin(actionCode, url);
								}
							});
						} else {
							routeAfterLogin(actionCd, returnUrl);
						}
					}
				});
	}

	/**
	 * 로그인 뒤 목적 화면(native) 또는 돌아갈 웹 페이지(1005)를 열고 닫는다.
	 */
	private void routeAfterLogin(int actionCode, String returnUrl) {
		// With onlyLogin set, routing skips both targets and only finishes.
		if (!onlyLogin) {
			if (targetNativePage != null) {
				NativePageLink.startNativePage(mContext, new PageInfo(targetNativePage));
			} else if (actionCode == 1005) {
				goWebUsingReturnUrl(returnUrl);
			}
		}
		// Reached on every path, so the login screen always closes after routing.
		finish();
	}
}
