package com.cyritro.pot.smart.ui.login;

import android.view.View;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import decoder.StringDecoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that picks a biometric method from the server and loads the matching stored
 * certificate. The flow is requestKey, then requestBioType, then initializeCertificate, and each
 * step starts only from the previous step's success callback.
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {
	private static final String TAG;

	private String serverTime;
	private String caCert;
	private boolean keyReceived;
	private KicaAuthHelper authenticator;
	private IrisPreview irisPreview;
	private String bioType;
	private Object bioDeviceKey = null;
	private CertificateManager certManager = null;

	private void requestKey() {
		Logger.d(TAG, StringDecoder.decode("\u4243Oik9i3W0g46kJ[Ed<A6+F!Z-l-*"));

		// This is reset before each key request. The shown code sets it to false and never sets it
		// to true.
		keyReceived = false;
		NetworkRequest req = new NetworkRequest(this);
		req.requestJson(StringDecoder.decode("\u3c2eD-|%Jybbn%{?5%"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String url, String resultCode,
								  int remainGridCount, String message, JSONObject body) {
				// Only the result code "0000" continues the flow. Any other code, or a missing
				// field in the body, falls through to finish() and closes the screen.
				if ("0000".equals(resultCode)) {
					try {
						// 서버시간 추출
						String fullTime = body.getString("SERVER_TIME");
						// The server time is kept with a leading slash, so "20240101" is stored as
						// "/20240101".
						serverTime = "/".concat(fullTime);
						// 키패드 키값 추출
						keypadKeyValue = body.getString("SEC_KEYPAD_KEYVAL");
						// 생체인증 종류 조회
						requestBioType();
						// Returning here skips the finish() below, so the screen stays open only
						// when both fields were parsed.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		});
	}

	private void requestBioType() {
		Logger.d(TAG, StringDecoder.decode("\u3d59<VWFA6x7NLhpz8[)F;GR.G:WABGi+Ur"));

		JSONObject json = new JSONObject();
		try {
			json.put("CUR_APP", "POT");

			json.put("MCN_UNQ_INF_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this));
		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage(), e);
		}

		NetworkRequest req = new NetworkRequest(this);
		String host = Constants.HOST_URL;
		String path = StringDecoder.decode("\u552f[zP5=Mb6#]g|C");
		JSONResponseHandler handler = new JSONResponseHandler(this) {
			@Override
			public void onReceive(String url, String resultCode,
								  int remainGridCount, String message, JSONObject body) {
				if ("0000".equals(resultCode)) {
					try {
						String type = body.getString("BIO_TYPE"); // KICA-지문 : 03
						Logger.d(TAG, "BIO_TYPE : " + type);
						// The codes map to types as follows: 01 is Fingerprint, 02 is Iris, and 03
						// is Fingerprint_KICA. An unknown code leaves bioType unchanged, and if it
						// is still null, no certificate is loaded.
						if ("01".equals(type)) {
							bioType = "Fingerprint";
						} else if ("02".equals(type)) {
							bioType = "Iris";
						} else if ("03".equals(type)) {// KICA분기
							bioType = "Fingerprint_KICA";
						}
						if (bioType != null) {
							initializeCertificate();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		req.requestJson(host, path, null, json, handler);
	}

	private void initializeCertificate() {
		Logger.d(TAG, StringDecoder.decode("\u562b}%(0B72E)D;j.<SC_Qe8NF7KrRQt2:iS*DM3pcW;8K}C#:|}YQ.r1BIt") + bioType);
		try {
			if ("Fingerprint_KICA".equals(bioType)) {
				authenticator = new KicaAuthHelper(this);
				Logger.d(TAG, "initializeCertificate() isExistCertFile() : " + authenticator.hasCertFile());
				if (authenticator.hasCertFile() == false) {
					CommonAlertDialog.showOkDialog(this, R.string.bio_kica_finger_renew_step_1, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							// With no KICA certificate file, the user is sent to security card
							// entry with request code 1022. A file that exists but has no
							// certificate at index 0 uses code 101 instead.
							startSecurityCardTransKey(1022);
						}
					});
					return;
				} else {
					KICACertificateInfo cert = authenticator.getCertificate(0);
					if (cert == null) {
						CommonAlertDialog.showOkDialog(this, getString(R.string.bio_kica_finger_renew_reg), new CommonAlertDialog.Callback() {
							@Override
							public void onClick(int which) {
								startSecurityCardTransKey(101);
							}
						});
						return;
					} else {
						storeKicaCertificate(cert);
						showCertificateList();
					}
				}
			} else if ("Fingerprint".equals(bioType) || "Iris".equals(bioType)) {
				CertificateManager manager = new CertificateManager(this);
				// Only the first Samsung certificate is used. When the list is empty, the method
				// returns without any message and auto login is not started.
				if (manager.listCertificates() != null && manager.listCertificates().size() != 0) {
					SCertificate cert = (SCertificate) manager.listCertificates().get(0);
					storeSamsungCertificate(cert, manager);
					showCertificateList();
				} else {
					return;
				}
			} else {
				CommonAlertDialog.showOkDialog(this, getString(R.string.bio_not_exist_certificate), null);
				return;
			}
			// This is reached only after a certificate was stored and the list was shown, because
			// every other branch returns first.
			autoBioLogin();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

}
