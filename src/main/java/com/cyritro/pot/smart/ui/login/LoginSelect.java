/*
 * Picks a login method when opened, launches the matching login screen, and for certificate and
 * bank-sign logins stays open to take back the signed result and post it to the login endpoint.
 * onCreate works out a type code from the intent, the incoming login JSON, stored settings or
 * installed certificates, and startLoginByType maps that code to a screen. Certificate login runs
 * startCertList, then onActivityResult with request 1000, then fetchEncKey, then
 * requestSignedLogin. Bank-sign login returns with request 1004 into requestBankSignLogin. Both
 * login responses store the session, may show a one-time notice and the push-agreement step, and
 * end in routeAfterLogin, which finishes the activity.
 */
package com.cyritro.pot.smart.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortevia.xecure.util.CertRecord;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.cert.CertManager;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import runtime.support.internal.shared.common.base.module.layer.part.piece.unit.block.segment.section.portion.region.zone.area.field.domain.scope.sphere.realm.level.tier.stage.step.phase.grade.rank.order.group.set.batch.bundle.pack.kit.suite.series.chain.link.node.branch.leaf.root.stem.trunk.bough.twig.shoot.bud.seed.kernel.strings.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.or.ixrirel.bankey.messenger.AppToAppDefine;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LoginSelect extends SmartPageActivity {
	private static final String logTag = StringDecoder.decode("\u3639Y5/$[+zH,1{a945eE");
	/**
	 * Raw JSON text from the launching intent; it is passed on to every login screen and its keys
	 * are merged into the login request parameters.
	 */
	private String loginJsonParam = null;
	/**
	 * When true, routeAfterLogin only finishes this activity and opens no follow-up page.
	 */
	private boolean onlyLogin;
	/**
	 * Page id opened natively after a successful login, unless onlyLogin is set or the session's
	 * two-channel flag matches the decoded value.
	 */
	private String targetNativePage = null;

	// 창 포커스를 얻었을 때 인증서 목록 화면을 시작하기 위한 플래그
	private boolean pendingCertList = false;
	
	/**
	 * Key fetched from the server just before the signed login request; it is used once to encrypt
	 * the device id and is set back to null right after the request is sent.
	 */
	protected String encKey = null;

	/**
	 * Shared last step of both login responses and of the push-agreement callback. With onlyLogin
	 * it does nothing but finish. A native target page wins over any URL. Otherwise only action
	 * code 1005 opens a page: a returnUrl containing "SCLGN0020" opens in the popup web screen,
	 * and any other returnUrl goes through the inherited web routing. Every path ends in finish().
	 */
	private void routeAfterLogin(int actionCode, String returnUrl) {
		if (!onlyLogin) {
			if (targetNativePage != null && !StringDecoder.decode("\u564aa&f").equals(SessionManager.getInstance().getLogin2ChYn())) {
				PageInfo pageInfo = new PageInfo(targetNativePage);
				NativePageLink.startNativePage(mContext, pageInfo);
			} else if (actionCode != 1003 && actionCode == 1005) {
				if (returnUrl.indexOf("SCLGN0020") != -1) {
					openPopupWeb(returnUrl);
				} else {
					goWebUsingReturnUrl(returnUrl);
				}
			}
		}

		finish();
	}

	/**
	 * Builds the login parameters from the signed data returned by the certificate list screen and
	 * posts them. With no signature in the result it finishes at once and clears the key.
	 */
	private void requestSignedLogin(Intent i) {
		String signString = i.getStringExtra(StringDecoder.decode("\u3c59?MLg~2[yMxWgizU@:O||QAlh6|iiA%O[r5=<X"));
		if (signString == null) {
			finish();
			encKey = null;
			return;
		}

		JSONObject paramJson = new JSONObject();
		try {
			paramJson.put("_CERT_SIGN", signString);
			paramJson.put("EMP_NO", "");
			paramJson.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
			paramJson.put("CUR_APP", "POT");
			paramJson.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
			paramJson.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext));
			// Merge step: keys from the incoming login JSON are copied after the fixed fields, so
			// a key such as CUR_APP in that JSON replaces the value set above. Only "target" is
			// URL-encoded, so {"target":"a b/c"} is sent as "a+b%2Fc", while other values are
			// copied unchanged.
			if (loginJsonParam != null) {
				JSONObject bOb = new JSONObject(loginJsonParam);

				Iterator<String> it = bOb.keys();
				String SNo;
				while (it.hasNext()) {
					SNo = it.next();
					if (SNo.equals("target")) {
						try {
							paramJson.put(SNo, URLEncoder.encode(bOb.getString(SNo), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						paramJson.put(SNo, bOb.getString(SNo));
					}
				}
			}

			// Written after the merge, so the device id always replaces any "_COM_SMT_UNIQUEID"
			// key carried in the login JSON.
			paramJson.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

			if (i.getStringExtra("extra_force_ic_cert_login") != null && "Y".equals(i.getStringExtra("extra_force_ic_cert_login"))) {
				paramJson.put("IC_CERT_USE", "Y");
			}	

			// An empty or null key skips the encrypted copy of the device id, and an encryption
			// failure is only printed, so the request is still sent without it.
			if (encKey != null && encKey.length() > 0 ) {
				AES256Cipher aes256Cipher = AES256Cipher.getInstance();
				try {
					aes256Cipher.setKey(encKey);
					paramJson.put("_COM_SMT_UNIQUEID_ENC", aes256Cipher.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage(), e);
		}

		// Network actions //
		NetworkRequest networkRequest = new NetworkRequest(mContext);
		networkRequest.requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u4c26(vtLn0~LNNoEd"), StringDecoder.decode("\u3b07/9&1AQ33*7Z"),
				paramJson, new JSONResponseHandler(this) {
					@Override
					public void onReceive(String pageId, String returnCd,
							int actionCd, String returnUrl,
							JSONObject rootDataBox) {
						try {
							Logger.d(logTag, "onReceive, pageId:" + pageId
									+ ", returnCd:" + returnCd + ",actionCd:"
									+ actionCd + ", returnUrl:" + returnUrl
									+ ", response:"
									+ (rootDataBox == null ? "" : rootDataBox.toString(2)));

							// Any return code other than "0000" closes this activity with no
							// message, which ends the login attempt.
							if (!"0000".equals(returnCd)) {
								finish();
								return;
							}

							// Action code 1007 routes to the returned URL together with the
							// response data, and returns before the login session is stored.
							if (actionCd == 1007) {
								goWebUsingReturnUrl(returnUrl, rootDataBox);
								return;
							}

							SessionManager sMgr = SessionManager.getInstance();
							sMgr.setLoginSession(mContext, rootDataBox);
							// The push-agreement step runs only when the session's smart flag is
							// "Y" and its two-channel flag is not "Y"; every other session goes
							// straight to routing.
							if ("Y".equals(sMgr.getSmartYn())
									&& !"Y".equals(sMgr.getLogin2ChYn())) {
								// The notice is shown only once: the stored flag is set when the
								// user taps OK, and only then does the push-agreement step begin.
								// The message comes from the response, or from the app's string
								// resource when the response has none.
								if (SessionManager.getInstance().isDigtalOtpUser() && !WooriPrefs.getIsDigtalOtpUserNotice(mContext)) {
									String noticeMessage = rootDataBox.optString("DIGTAL_OTP_USER_NOTICE_MESSAGE", mContext.getString(R.string.string_digital_otp_notice));
									CommonAlertDialog.showOkDialog(mContext, noticeMessage, new CommonAlertDialog.Callback() {
										
										@Override
										public void onClick(int buttonId) {
											WooriPrefs.putIsDigtalOtpUserNotice(mContext, true);
											PushAgreeController controller = new PushAgreeController(LoginSelect.this);
											controller.start(actionCd, returnUrl, rootDataBox, new PushAgreeController.ResultCallback() {
												
												@Override
												public void onResult(int actionCode, String returnUrl) {
													routeAfterLogin(actionCode, returnUrl);
												}
											});
										}
									});
								} else {
									PushAgreeController controller = new PushAgreeController(LoginSelect.this);
									controller.start(actionCd, returnUrl, rootDataBox, new PushAgreeController.ResultCallback() {
										
										@Override
										public void onResult(int actionCode, String returnUrl) {
											routeAfterLogin(actionCode, returnUrl);
										}
									});
								}
								
							} else {

								routeAfterLogin(actionCd, returnUrl);
							}

						} catch (JSONException e) {
							Logger.e(logTag, e.getMessage(), e);
						}
					}
				});
		// 요청 후 메모리 상의 암호화 키 데이터를 삭제한다.
		encKey = null;
	}

	/**
	 * Turns a relative return URL into a full one by prefixing the site domain, then opens it in
	 * the popup web screen, clearing any screens above an existing instance.
	 */
	private void openPopupWeb(String url) {
		String tmpUrl = Constants.SITE_DOMAIN_URL + url;
		Intent i = new Intent(mContext, PopupWebActivity.class);
		i.putExtra(StringDecoder.decode("\u523d!ekJw1TdgqfxA"), tmpUrl);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Runs between the certificate signature result and the login request. On "0000" it keeps
	 * ENC_KEY, which becomes an empty string when the field is missing, so the length check in
	 * requestSignedLogin skips encryption. On failure the key is null. Either way the login
	 * request is still made with the same result intent.
	 */
	private void fetchEncKey(Intent i) {
		NetworkRequest req = new NetworkRequest(mContext);
		req.requestJson(StringDecoder.decode("\u4b18D}49:BFCOClQV"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject rootDataBox) {
				if ("0000".equals(returnCd)) {
					encKey = rootDataBox.optString("ENC_KEY");
				} else {
					encKey = null;
				}
				requestSignedLogin(i);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();

		// 닫을 때 전환 애니메이션을 사용하지 않음
		overridePendingTransition(0, 0);
	}

	/**
	 * Only two results keep this activity alive: an OK for request 1000, which goes through
	 * fetchEncKey, and an OK for request 1004, which goes to the bank-sign request. A cancel, or
	 * any other request code, ends in finish().
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(logTag, StringDecoder.decode("\u4e15oN&L_/6me#|keWGB&9Q") + requestCode);

		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.d(logTag, "onActivityResult, signature success");
				fetchEncKey(data);
				return;
			}
		} else if (requestCode == 1004) {
			if (resultCode == Activity.RESULT_OK) {
				Logger.d(logTag, "onActivityResult, banksign success");
				requestBankSignLogin(data);
				return;
			}
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_select);

		// When the startup flag asks for the check and the security app is not running, the code
		// tries to start it and shows an alert instead of any login screen. A start result of 101
		// picks the other message and closes the app on OK; any other result sends the user home.
		if (StartingInfo.getInstance().isV3RunningCheck()) {
			if (!V3Interface.getInstance(mContext).isV3MobileRunning()) {
				final int v3Result = 
						V3Interface.getInstance(mContext).startV3MobilePlus(StringDecoder.decode("\u3215O!dKuhV]i(2Uvm~]|PDf[OL6GV"));
				int messageId = R.string.alert_v3_not_running;
				if (v3Result == 101) {
					messageId = R.string.alert_v3_not_installed_msg;

				}

				CommonAlertDialog.showOkDialog(mContext, messageId,
						new CommonAlertDialog.Callback() {

							@Override
							public void onClick(int buttonId) {
								if (v3Result == 101) {
									finishApp();
								} else {
									goHome();
								}

							}
						});
				return;
			}
		}

		Intent intent = getIntent();

		loginJsonParam = intent.getStringExtra(StringDecoder.decode("\u3834fhE9A{qaHxWx]5bOYYEO^hB{,f:pO<BJ"));	
		onlyLogin = intent.getBooleanExtra(StringDecoder.decode("\u4003|g[}J80xX(azc61b76aw7[5"), false); // when true, return back after login process
		targetNativePage = intent.getStringExtra(StringDecoder.decode("\u3b0czAM[ar1o30cp{zSKVea0aH_<M:Caf;Mb=i"));

		int SimpleLogin = intent.getIntExtra(StringDecoder.decode("\u3117VVx?,dceLzNR0M^=$_=Mdfy+"), -1);
		Logger.d(logTag, StringDecoder.decode("\u3105p5Wpd%n]us<q(Z]MMQ]h&!]2q2v(ID") + loginJsonParam);
		Logger.d(logTag, StringDecoder.decode("\u3433+-xJokzlNE3>Rcj,bwSOqN@2q2C1T-") + onlyLogin);
		Logger.d(logTag, StringDecoder.decode("\u3250XimR~+@MlClqRm3k{)8fR)fpoK]O)J") + targetNativePage);
		Logger.d(logTag, StringDecoder.decode("\u46191d(rJ_Z+JY(lq?K569pjb<QJ>|&^") + SimpleLogin);

		// Integrated login processing //
		if (loginJsonParam != null) {
			try {
				JSONObject loginDataJson = new JSONObject(loginJsonParam);
				if (loginDataJson.optString("USER_ID").length() > 0) {
					SimpleLogin = 100;
				} else if ("Y".equals(loginDataJson.optString("IS_CERT_LOGIN"))) {
					SimpleLogin = 101;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 사용자가 설정한 간편인증 가져오기
		 */
		if (SimpleLogin == -1) {
			String setLogin = WooriPrefs.getSettingSimpleLogin(mContext);
			if (!"".equals(setLogin)) {
				if (StringDecoder.decode("\u4e4d!6A/").equals(setLogin)) {
					SimpleLogin = 100;
				} else if (StringDecoder.decode("\u4000~!cO*%").equals(setLogin)) {
					SimpleLogin = 102;
				} else if (StringDecoder.decode("\u4c4cX9}p").equals(setLogin)) {
					SimpleLogin = 103;
				} else if (StringDecoder.decode("\u4848[8DF").equals(setLogin)) {
					SimpleLogin = 104;
				} else if (StringDecoder.decode("\u3351,+3|C:").equals(setLogin)) {
					SimpleLogin = 101;
				} else if (StringDecoder.decode("\u480c{W&UJACYB!nvwIw!").equals(setLogin)) {
					if (StartingInfo.getInstance().isBankSignAvailable()) {
						SimpleLogin = 105;
					} else {
						SimpleLogin = -1;
					}
				}
			}
		}
		/**
		 * 간편인증 수단이 없을 경우.
		 * 1. 최초 사용자.
		 * 2. 저장되지 않은 로그인 수단.
		 */
		if (SimpleLogin == -1) {
			
			SimpleLogin = hasCertificate() ? 101 : 100;
			
			String isIris = WooriPrefs.getBIOIrisLoginUse(this);
			String isFingerPrint = WooriPrefs.getBIOFingerprintLoginUse(this);
			String isBioKicaFingerprint = WooriPrefs.getBIOKICAFingerprintLoginUse(this);
			
			if(isIris.equals(StringDecoder.decode("\u4e41Scp")) || isFingerPrint.equals("Y") ||
					isBioKicaFingerprint.equals("Y"))
				SimpleLogin = 104;
		}

		Logger.d(logTag, StringDecoder.decode("\u4505qDu*N|huvuS*l79t6M|N(,*$[8Og") + SimpleLogin);

		// The startup flag decides whether the helper is launched before any login screen starts.
		if(StartingInfo.getInstance().isEversafeAvailable()) {
			Logger.d(logTag, StringDecoder.decode("\u3d44h!-)m)F(0=YY~U):Fb$Hx0D4w6:Ww)"));
			EversafeHelper.getInstance().launch();
		}
		
		startLoginByType(SimpleLogin);

		overridePendingTransition(0, 0); // 실행 부분에서의 애니메이션을 없앤다
	}

	/**
	 * Lists certificates of type 101 for the startup organisation id and returns true at the first
	 * one whose first field differs from the decoded value. An empty list, or a list where every
	 * record matches that value, returns false.
	 */
	public boolean hasCertificate() {
		CertManager mgr = CertManager.getInstance(mContext);
		String orgId = StartingInfo.getInstance().mOID;
		for (CertRecord record : mgr.listCertsByType(101, orgId, "")) {
			if (StringDecoder.decode("\u522eDOv").equals(record.getValue(0))) {
				continue;
			}

			return true;
		}
		return false;
	}

	/**
	 * Starts the deferred certificate flow only once the window has focus, so the list screen is
	 * not launched while this activity is still coming up.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && pendingCertList) {
			startCertList();
		}
	}

	/**
	 * The pending flag is cleared before the request, so later focus changes do not start a second
	 * request. The server time from a "0000" response becomes the sign input, for example "/"
	 * followed by the SERVER_TIME value. The list screen is opened for result 1000 with the same
	 * login extras. Any other return code finishes.
	 */
	private void startCertList() {
		pendingCertList = false;

		NetworkRequest req = new NetworkRequest(mContext);
		req.requestJson(StringDecoder.decode("\u4138o4}g(F(7I[*KG"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject rootDataBox) {
				if ("0000".equals(returnCd)) {
					try {
						String signInput = "/" + rootDataBox.getString("SERVER_TIME");
						Intent intent = new Intent(mContext, CertSimpleListScreen.class);
						intent.putExtra("extra_cert_list_type", 2);
						intent.putExtra("extra_data_for_cert_sign", signInput);
						intent.putExtra("extra_login_json_param", loginJsonParam);
						intent.putExtra("extra_only_login", onlyLogin); // when true, return back after login process
						intent.putExtra("extra_target_native_page", targetNativePage);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Codes 100, 102, 103 and 104 and any unknown code start their screen with the shared extras,
	 * then finish this activity. Code 105 and code 101 with a certificate keep it open to take a
	 * later result.
	 */
	private void startLoginByType(int type) {
		Intent i;
		switch (type) {

		case 104:
			i = new Intent(mContext, BIOLogin.class);
			break;
			
		case 100:
			i = new Intent(mContext, IDLogin.class);
			break;

		case 102:
			i = new Intent(mContext, PINLogin.class);
			break;
			
		case 103:
			i = new Intent(mContext, ICLogin.class);
			break;

		case 105:
			i = new Intent(mContext, BankSignLogin.class);
			// Bank sign is the only path that passes a length, fixed here at 35. It is started for
			// result 1004 and returns without finish(), so onActivityResult can send the signed
			// data.
			int codeLength = 35;
			i.putExtra(StringDecoder.decode("\u3945OchaLYaQhcD,f(.7*6a%E(vuiYHje"), codeLength);
			i.putExtra(StringDecoder.decode("\u3258&lO_#G+C&_R&tifUatD[i{;D&1IbXH}IW"), loginJsonParam);
			i.putExtra(StringDecoder.decode("\u5005qiR,ZKmRe^[$MOw~0~mUI$"), onlyLogin); // when true,
			// return back
			// after login
			// process
			i.putExtra(StringDecoder.decode("\u3959V:]{:Gr^p;,AwQ-Q]lQX6?J[mV;:bjV(m~"), targetNativePage);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, 1004);
			return;
			
		case 101:
			// With a usable certificate the list screen is not opened here; the pending flag hands
			// the work to onWindowFocusChanged, which first fetches the server time needed for
			// signing.
			if (hasCertificate()) {
				pendingCertList = true;
				return;
			}

			// Without a usable certificate the list screen is opened directly, with no sign input,
			// and this activity finishes, so no signed result ever comes back here.
			i = new Intent(mContext, CertSimpleListScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(StringDecoder.decode("\u3f4cMrohSiSN8DMa9s[K9S)]/0]>t>[[>l="), loginJsonParam);
			i.putExtra(StringDecoder.decode("\u3d1516N/#AfYPPNGm-XlQFS(8>A"), onlyLogin); // when true,
			// return back
			// after login
			// process
			i.putExtra(StringDecoder.decode("\u4722~.}Bl5L)*q3T9,LFU&8KR4,:$zD0X,:6!"), targetNativePage);
			i.putExtra(StringDecoder.decode("\u433f98bFhi1Gw8b.nLjD,<AHj<M>JUPu"), 2);
			i.putExtra(StringDecoder.decode("\u542f^D2[?Hg[f_]i(gY*?00yoSqcx"), true);
			startActivity(i);
			finish();
			return;

		default:
			i = new Intent(mContext, IDLogin.class);
			break;
		}
		// setFlags replaces any flags set earlier on this intent.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(StringDecoder.decode("\u4633kgO32=}K#7EG)lk7n~IGE74t^OzR0="), loginJsonParam);
		i.putExtra(StringDecoder.decode("\u4b3e92@5D50Mk8|i[)zhy,nRh!"), onlyLogin); // when true, return back after login process
		i.putExtra(StringDecoder.decode("\u4334wA*;[hG~MO9*.$a!pY.z!UAs*O-%;Y|y<"), targetNativePage);
		startActivity(i);
		finish();
	}

	/**
	 * Same request and response flow as requestSignedLogin, but the signature and random number
	 * come from the bank-sign result and are URL-encoded. A missing signature finishes at once.
	 * Encoding failures are swallowed, leaving that field out.
	 */
	private void requestBankSignLogin(Intent i) {
		String signString = i.getStringExtra(AppToAppDefine.SIGNEDDOC);
		if (signString == null) {
			finish();
			return;
		}

		JSONObject paramJson = new JSONObject();
		try {
			try {
				paramJson.put("_CERT_SIGN", URLEncoder.encode(signString, "UTF-8"));
			} catch (Exception e) {

			}
			paramJson.put("EMP_NO", "");
			paramJson.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
			paramJson.put("CUR_APP", "POT");
			paramJson.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
			paramJson.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext));
			try {
				paramJson.put("_RANDOM_NUM", URLEncoder.encode(i.getStringExtra(AppToAppDefine.RANDOMNUM), "UTF-8"));
			} catch (Exception e) {

			}
			// The merge comes after _CERT_SIGN and _RANDOM_NUM, so keys with those names in the
			// login JSON would replace them; "target" alone is URL-encoded.
			if (loginJsonParam != null) {
				JSONObject bOb = new JSONObject(loginJsonParam);

				Iterator<String> it = bOb.keys();
				String SNo;
				while (it.hasNext()) {
					SNo = it.next();
					if (SNo.equals("target")) {
						try {
							paramJson.put(SNo, URLEncoder.encode(bOb.getString(SNo), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						paramJson.put(SNo, bOb.getString(SNo));
					}
				}
			}

			paramJson.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

			if (i.getStringExtra("extra_force_ic_cert_login") != null && "Y".equals(i.getStringExtra("extra_force_ic_cert_login"))) {
				paramJson.put("IC_CERT_USE", "Y");
			}

			// Only fetchEncKey sets this key, so here it holds whatever value is left in the field
			// when this method runs.
			if (encKey != null && encKey.length() > 0) {
				AES256Cipher aes256Cipher = AES256Cipher.getInstance();
				try {
					aes256Cipher.setKey(encKey);
					paramJson.put("_COM_SMT_UNIQUEID_ENC", aes256Cipher.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			Logger.e(logTag, e.getMessage(), e);
		}

		// Network actions //
		NetworkRequest networkRequest = new NetworkRequest(mContext);
		networkRequest.requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u504f75a@AYmK%]^!r"), StringDecoder.decode("\u45559~q!c1F*6?v"),
				paramJson, new JSONResponseHandler(this) {
					@Override
					public void onReceive(String pageId, String returnCd,
										  int actionCd, String returnUrl,
										  JSONObject rootDataBox) {
						try {
							Logger.d(logTag, "onReceive, pageId:" + pageId
									+ ", returnCd:" + returnCd + ",actionCd:"
									+ actionCd + ", returnUrl:" + returnUrl
									+ ", response:"
									+ (rootDataBox == null ? "" : rootDataBox.toString(2)));

							// The response handling below is the same as in requestSignedLogin: a
							// code other than "0000" finishes, 1007 routes without a session, and
							// the smart and two-channel flags decide whether the notice and
							// push-agreement steps run before routeAfterLogin.
							if (!"0000".equals(returnCd)) {
								finish();
								return;
							}

							if (actionCd == 1007) {
								goWebUsingReturnUrl(returnUrl, rootDataBox);
								return;
							}

							SessionManager sMgr = SessionManager.getInstance();
							sMgr.setLoginSession(mContext, rootDataBox);
							if ("Y".equals(sMgr.getSmartYn())
									&& !"Y".equals(sMgr.getLogin2ChYn())) {
								if (SessionManager.getInstance().isDigtalOtpUser() && !WooriPrefs.getIsDigtalOtpUserNotice(mContext)) {
									String noticeMessage = rootDataBox.optString("DIGTAL_OTP_USER_NOTICE_MESSAGE", mContext.getString(R.string.string_digital_otp_notice));
									CommonAlertDialog.showOkDialog(mContext, noticeMessage, new CommonAlertDialog.Callback() {

										@Override
										public void onClick(int buttonId) {
											WooriPrefs.putIsDigtalOtpUserNotice(mContext, true);
											PushAgreeController controller = new PushAgreeController(LoginSelect.this);
											controller.start(actionCd, returnUrl, rootDataBox, new PushAgreeController.ResultCallback() {

												@Override
												public void onResult(int actionCode, String returnUrl) {
													routeAfterLogin(actionCode, returnUrl);
												}
											});
										}
									});
								} else {
									PushAgreeController controller = new PushAgreeController(LoginSelect.this);
									controller.start(actionCd, returnUrl, rootDataBox, new PushAgreeController.ResultCallback() {

										@Override
										public void onResult(int actionCode, String returnUrl) {
											routeAfterLogin(actionCode, returnUrl);
										}
									});
								}

							} else {

								routeAfterLogin(actionCd, returnUrl);
							}

						} catch (JSONException e) {
							Logger.e(logTag, e.getMessage(), e);
						}
					}
				});
	}
}
