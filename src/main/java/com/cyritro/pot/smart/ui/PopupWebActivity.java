/*
 * Shows a web page in a WebView and acts as the native side of a URL-scheme bridge. PageClient
 * intercepts navigations to iwebkey:, iwebkey2:, iwebkey3: and iwebaction: URLs, URL-decodes their
 * JSON payload, and routes it to secure-keypad screens, certificate screens, biometric helpers or
 * small native actions. Results return through onActivityResult (request codes 100, 101, 102, 108)
 * or through the listener fields, and every path ends by building a "callback('json')" string for
 * callJavascript. Fields such as requestJson, callbackFunc, cipherData, cipherData2,
 * responseCallbackFunc and svcUserId carry state from a request to its later result, so a request
 * must start before its result handler reads them. When launched as a PDF viewer, link handling
 * switches to download-and-reload.
 */
package com.cyritro.pot.smart.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.WebActions;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.bio.BioAuthActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.cert.CertManager;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupWebActivity extends SmartPageActivity {
	private TopNavigationBar navigationBar;
	private WebView webView;
	private View loadingView;
	private AnimationDrawable loadingAnimation;
	/**
	 * Taken from the extra_title extra. When it is null, onPageFinished shows each page's own
	 * title in the bar. downloadPdf also uses it as the base name of the saved file.
	 */
	private String title;
	/**
	 * Set from extra_pdf_viewer. When true, shouldOverrideUrlLoading never reaches the bridge
	 * handlers and only downloads or reloads.
	 */
	private boolean isPdfViewer;
	/**
	 * Embedded viewer URL built in onCreate. It is reloaded after the download alert is confirmed,
	 * and for any link that is neither a site-domain link nor a viewer-host link.
	 */
	private String pdfViewerUrl;
	/**
	 * Serialized form of the last type-2 web action, saved by dispatchActionCode. The retry
	 * dialogs, handleCertSignResult and the fingerprint sign listeners re-parse it to recover
	 * ACTION_CODE, ACTION_PARAM and ACTION_CALLBACK_FUNC after an activity result or an
	 * asynchronous callback arrives.
	 */
	private String requestJson;

	// execution data for popup screen
	private boolean hasBackCallback;
	/**
	 * Set together with hasBackCallback by setBackCallback. While that flag is true, the back key
	 * calls this JavaScript function with no arguments instead of closing the popup or logging
	 * out.
	 */
	private String backCallbackFunc;
	/**
	 * Camera preview container for the Iris authenticator. It is shown before an iris operation
	 * and hidden when a biometric result arrives or when starting the operation throws.
	 */
	private IrisPreview irisPreview; 

	/**
	 * Read from ACTION_PARAM only for request codes 2 and 3 in handleBioAuthAction, and reset in
	 * onCreate. For those two codes it must be non-empty, or the page gets an immediate error
	 * reply.
	 */
	private String svcUserId = null;
	/**
	 * Name of the JavaScript function the asynchronous biometric listeners answer.
	 * handleBioAuthAction stores it before starting an operation, because the listeners receive no
	 * callback name of their own.
	 */
	private String responseCallbackFunc = null;

	/**
	 * Retry callback for two-keypad validation failures. On the positive button it reopens the
	 * new-password keypads via startCertPasswordSetup with the saved requestJson, so the user
	 * re-enters without the page sending a new request. Any other button ends the flow with no
	 * JavaScript reply.
	 */
	CommonAlertDialog.Callback certPasswordCallback = new CommonAlertDialog.Callback() {
		@Override
		public void onClick(int which) {
			if ( which == Dialog.BUTTON_POSITIVE ) {
				PopupWebActivity.this.startCertPasswordSetup(PopupWebActivity.this.requestJson);
			}
		}
	};
	
	/**
	 * Same retry pattern as certPasswordCallback, but it reopens the keypads through
	 * startCertPasswordChange.
	 */
	CommonAlertDialog.Callback passwordConfirmCallback = new CommonAlertDialog.Callback() {
		@Override
		public void onClick(int which) {
			if ( which == Dialog.BUTTON_POSITIVE ) {
				PopupWebActivity.this.startCertPasswordChange(PopupWebActivity.this.requestJson);
			}
		}
	};	
	
	/**
	 * Retry callback for three-keypad failures when the action code is not 1020. It reopens the
	 * current, new and confirm keypads through startCurrentPasswordChange.
	 */
	CommonAlertDialog.Callback signPasswordCallback = new CommonAlertDialog.Callback() {
		@Override
		public void onClick(int which) {
			if ( which == Dialog.BUTTON_POSITIVE ) {
				PopupWebActivity.this.startCurrentPasswordChange(PopupWebActivity.this.requestJson);
			}
		}
	};

	/**
	 * Retry callback for three-keypad failures on action code 1020. It reopens the keypads through
	 * startPasswordChange.
	 */
	CommonAlertDialog.Callback signPasswordConfirmCallback = new CommonAlertDialog.Callback() {
		@Override
		public void onClick(int which) {
			if ( which == Dialog.BUTTON_POSITIVE ) {
				PopupWebActivity.this.startPasswordChange(PopupWebActivity.this.requestJson);
			}
		}
	};
	
	/* for new certificate process_s */
	private String cipherData, cipherData2;
	/**
	 * JavaScript function that certProcessCallback answers. handleCertSignResult and the
	 * fingerprint sign listeners refill it from requestJson, and each password keypad launch
	 * blanks it.
	 */
	private String callbackFunc;

	/**
	 * Receives the outcome of CertManager.requestCert started by handleCertSignResult. Only result
	 * types 0, 1 and 2 produce a JavaScript call; any other type is dropped silently.
	 */
	private CertManager.CertCallback certProcessCallback = new CertManager.CertCallback() {
		
		@Override
		public void onResult(int certResultType, int errorCode, String errorMessage) {
			
			if (certResultType == 0 || certResultType == 1 || certResultType == 2) {
				String resultString = "";
				
				// Success sends the two quoted arguments '0' and ''. Failure sends the numeric
				// code plus the message stored in the CertManager instance rather than the
				// errorMessage parameter. For example, errorCode 5 gives callback('5', '<stored
				// message>').
				if (errorCode == 0) {
					resultString = "'0', ''";
				} else {
					resultString = "\'" + Integer.toString(errorCode) + "\', '" + CertManager.getInstance(mActivity).getErrorMessage() + "'";
					Logger.d(TAG, "CERT PROCESS Fail (" + certResultType + ") : " + CertManager.getInstance(mActivity).getErrorCode() + "," + CertManager.getInstance(mActivity).getErrorMessage());
				}
				
				// Uses the callbackFunc field as it stands at callback time. handleCertSignResult
				// sets it just before requesting the certificate.
				callJavascript(callbackFunc + "(" + resultString + ")");
				
			}
			
		}
	};

	private String userDn = null;

	private BioAuthHelper samsungPassAuth = null;
	private CertificateManager fingerprintAuth = null;

	private KicaAuthHelper kicaFingerprintAuth;
	
	/**
	 * Listener for BioAuthHelper operations. It first hides the loading view and the iris preview,
	 * then answers responseCallbackFunc with one of three JSON shapes. A non-zero resultCode gives
	 * a numeric ERROR_CODE with a mapped message. A result object gives the SVC_* fields with
	 * ERROR_CODE '0000'. Otherwise it sends ERROR_CODE '9999'.
	 */
	private BioAuthHelper.BioResultListener samsungPassResultCallback = new BioAuthHelper.BioResultListener() {
		
		@Override
		public void onBioResult(String fidoType, int requestCode, int resultCode, String resultMsg, AuthenticateResult fidoResult) {
			
			hideLoadingView();
			irisPreview.showIrisView(false);

			JSONObject respData = new JSONObject();
			
			// A non-zero resultCode takes priority even if fidoResult is also set. ERROR_CODE is a
			// number on this branch but a string on the other two, so page code comparing codes
			// must accept both forms.
			if (resultCode != 0) {

				try {
					respData.put("ERROR_CODE", resultCode);
					respData.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(fidoType, resultCode));
				}
				catch (JSONException e) {
					// do nothing
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");

			}
			else if (fidoResult != null) {

				try {
					// Device id, app id and signature digest are computed locally from the context
					// and BioConfig. Only the user, event, type and token fields come from the
					// authentication result.
					respData.put("DEVICE_ID", DeviceUtil.getDeviceId(mContext));
					respData.put("SVC_USER_ID", fidoResult.getSvcUserId());
					respData.put("SVC_EVENT_ID", fidoResult.getSvcEventId());
					respData.put("SVC_AUTH_TYPE", fidoResult.getSvcAuthType());
					respData.put("SVC_AUTH_TOKEN", fidoResult.getSvcAuthToken());
					respData.put("SVC_APP_ID", BioConfig.getServiceId());
					respData.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(mContext, mContext.getPackageName()));
					respData.put("ERROR_CODE", "0000");
					respData.put("ERROR_MSG", "정상");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");
			
			}
			else {

				try {
					respData.put("ERROR_CODE", "9999");
					respData.put("ERROR_MSG", "처리중 오류가 발생하였습니다.(RS-1)");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");

			}

		}

	};

	/**
	 * Listener for CertificateManager.startTask in handleBioSignAction. Before replying it
	 * re-reads ACTION_CALLBACK_FUNC from requestJson into callbackFunc, since the task finishes
	 * later and a keypad launch may have blanked the field. If parsing fails, the previous
	 * callbackFunc is used.
	 */
	private CertificateManager.CertificateCallback2 fingerprintResultCallback = new CertificateManager.CertificateCallback2() {
		
		@Override
		public void onResult(int certResultType, int resultCode, String resultMsg1, String resultMsg2) {
			
			String resultString = "";

			hideLoadingView();
			
			try {
				
				JSONObject jsonObj = new JSONObject(requestJson);
				String callBack = jsonObj.get("ACTION_CALLBACK_FUNC").toString();
				callbackFunc = callBack;
	
			} catch (JSONException e) {
	
				e.printStackTrace();
			}

			if (resultCode == 0) {
				resultString = "'0', ''";
			}
			else {
				// Failure is reported as two quoted arguments: the code and ErrorCode's string for
				// it. For example, resultCode 3 gives callback('3', '<ErrorCode text for 3>').
				resultString = "'" + resultCode + "', '" + ErrorCode.stringValueOf(Integer.valueOf(resultCode)) + "'";
			}

			callJavascript(callbackFunc + "(" + resultString + ")");

		}
	};

	/**
	 * Step listener for KicaAuthHelper.start. It mirrors samsungPassResultCallback's three reply
	 * shapes, but takes the error code and description from the KICAFIDOResult. On success it
	 * leaves SVC_EVENT_ID, SVC_APP_ID and SVC_APP_CERT_HASH empty.
	 */
	private KicaAuthHelper.StepCallback kicaFidoAuthCallback = new KicaAuthHelper.StepCallback() {
		
		@Override
		public void onStepResult(int fidoRequestType, BioAgentResult stepResult) {
			
			hideLoadingView();

			KICAFIDOResult fidoResult = stepResult.getFidoResult();

			JSONObject respData = new JSONObject();
			
			if (fidoResult.getErrorCode() != 0) {

				try {
					respData.put("ERROR_CODE", fidoResult.getErrorCode());
					respData.put("ERROR_MSG", fidoResult.getDescription());
				}
				catch (JSONException e) {
					// do nothing
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");

			}
			else if (stepResult != null) {

				try {
					// The device id here comes from SystemUtil's Android-ID-based identifier, a
					// different source from DeviceUtil.getDeviceId used by
					// samsungPassResultCallback.
					respData.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
					respData.put("SVC_USER_ID", stepResult.getSvcUserId());
					respData.put("SVC_EVENT_ID", "");
					respData.put("SVC_AUTH_TYPE", stepResult.getSvcAuthType());
					respData.put("SVC_AUTH_TOKEN", stepResult.getSvcAuthToken());
					respData.put("SVC_APP_ID", "");
					respData.put("SVC_APP_CERT_HASH", "");
					respData.put("ERROR_CODE", "0000");
					respData.put("ERROR_MSG", "정상");

					// Step type 4 is what handleBioAuthAction starts for requestCode 3. A
					// successful type-4 step therefore also writes 'N' to the KICA
					// fingerprint-login preference.
					if (fidoRequestType == 4) {
						WooriPrefs.putBIOKICAFingerprintLoginUse(mContext, "N");
					}

				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");
			
			}
			else {

				try {
					respData.put("ERROR_CODE", "9999");
					respData.put("ERROR_MSG", "처리중 오류가 발생하였습니다.(RS-1)");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}

				callJavascript(responseCallbackFunc + "('" + respData.toString() + "')");

			}

		}

	};

	/**
	 * Result listener for the KicaAuthHelper certificate operations in handleBioSignAction. Like
	 * fingerprintResultCallback, it re-reads the callback name from requestJson and replies with
	 * two quoted arguments. The code and description come from the KICAFIDOResult.
	 */
	private KicaAuthHelper.ResultCallback kicaFidoSignCallback = new KicaAuthHelper.ResultCallback() {
		
		@Override
		public void onResult(BioAgentResult signResult) {

			String resultString = "";

			hideLoadingView();

			KICAFIDOResult fidoResult = signResult.getFidoResult();

			try {
				
				JSONObject jsonObj = new JSONObject(requestJson);
				String callBack = jsonObj.get("ACTION_CALLBACK_FUNC").toString();
				callbackFunc = callBack;
	
			} catch (JSONException e) {
	
				e.printStackTrace();
			}

			if (fidoResult.getErrorCode() == 0) {
				resultString = "'0', ''";
			}
			else {
				// For example, an error code of 12 with description "x" gives callback('12', 'x').
				resultString = "'" + fidoResult.getErrorCode() + "', '" + fidoResult.getDescription() + "'";
			}

			callJavascript(callbackFunc + "(" + resultString + ")");

		}
	};

	/**
	 * Does nothing when webView has not been assigned yet.
	 */
	private void loadUrl(String url) {
		if ( webView != null )
			webView.loadUrl(url);
	}

	/**
	 * Builds the reply for an iwebkey: keypad request (request code 100). It starts from the
	 * request JSON that the keypad activity echoes back, so every field the page sent is returned.
	 * To that it adds ENC_KEY, ERROR_CODE, ERROR_MSG and per-keypad ENC_DATA and INPUT_LENGTH,
	 * then calls the function named in CALLBACK_FUNC.
	 */
	@SuppressLint("UseSparseArrays")
	private String buildTransKeyCallbackScript(Intent data) throws JSONException {
		ArrayList<TransKeyResult> transKeyResult = data.getParcelableArrayListExtra("extra_transkey_result_array");
		int resultCode = 1;
		String resultMsg = null;
		
		// Error code 1 from a keypad means success. The loop stops at the first keypad with a
		// different code, so that keypad's code and message are reported. With an empty result
		// list, resultCode stays 1 and the reply reports success.
		for( TransKeyResult keypad : transKeyResult ) {
			resultCode = keypad.mErrorCode;
			resultMsg = keypad.mErrorMessage;
			if( resultCode != 1 ) {
				break;
			}
		}
		
		String requestJsonString = data.getStringExtra("extra_transkey_request_json");
		JSONObject responseJson = new JSONObject(requestJsonString);
		responseJson.put("ENC_KEY", data.getStringExtra("extra_transkey_secure_key"));
		// Success is sent as the string '0000', while a failure keeps the keypad's integer code.
		// For example, a keypad error 7 gives ERROR_CODE 7.
		responseJson.put("ERROR_CODE", (resultCode == 1) ? "0000" : resultCode);
		if ( resultCode != 1 ) {
			responseJson.put("ERROR_MSG", resultMsg);
		} else {
			responseJson.put("ERROR_MSG", "");
		}

		// Results are matched to request keypads by sequence number, not list position. A request
		// keypad with no matching result gets no ENC_DATA. If two results share a SEQ_NO, the
		// later one wins.
		Map<Integer, TransKeyResult> keypadMap = new HashMap<Integer, TransKeyResult>();
		for( TransKeyResult keypad : transKeyResult ) {
			keypadMap.put(Integer.valueOf(keypad.mSeqNo), keypad);
		}
		
		JSONArray responseKeypads = responseJson.getJSONArray("KEYPADS");
		for( int i = 0; i < responseKeypads.length(); ++i ) {
			JSONObject keypad = responseKeypads.getJSONObject(i);
			TransKeyResult keypadResult = keypadMap.get(Integer.valueOf(keypad.getInt("SEQ_NO")));
			if ( keypadResult != null ) {
				keypad.put("ENC_DATA", keypadResult.mCipherData);
				keypad.put("INPUT_LENGTH", Integer.toString(keypadResult.mInputLength));
			}
		}
		
		// The JSON is wrapped in single quotes, so the page receives it as a string argument to
		// parse.
		String javascript = responseJson.getString("CALLBACK_FUNC") + "('" + responseJson.toString() + "')";
		Logger.d(TAG, "makeIWebKeyCallbackJavascript, responseJson=" + responseJson.toString(2));
		Logger.d(TAG, "makeIWebKeyCallbackJavascript, javascript:" + javascript);
		return javascript;
	}

	/**
	 * Starts a biometric operation. For Fingerprint_KICA, requestCode 1, 2 and 3 map to
	 * KicaAuthHelper.start types 2, 3 and 4. Other authenticators use BioAuthHelper.startOperation
	 * with codes 3/4, 5/6 and 7/8, where the even code of each pair is for Faceprint. Validation
	 * failures are answered immediately; started operations are answered later by the listener
	 * fields through responseCallbackFunc.
	 */
	private void handleBioAuthAction(int requestCode, JSONObject param) throws JSONException {

		// getString and getJSONObject throw JSONException for a missing key. A request without
		// ACTION_CALLBACK_FUNC, ACTION_PARAM or AUTHENTICATOR therefore ends in handleWebAction's
		// alert instead of a JavaScript reply.
		String callBackFunc = param.getString("ACTION_CALLBACK_FUNC");
		JSONObject actionParam = param.getJSONObject("ACTION_PARAM");
		String fidoType = actionParam.getString("AUTHENTICATOR");

		JSONObject respData = new JSONObject();

		if (actionParam != null) {

			// Only codes 2 and 3 read SVC_USER_ID and USER_DN. Both keys are then required, and
			// for code 1 the fields keep whatever an earlier call stored.
			if (requestCode == 2 || requestCode == 3) {
				svcUserId = actionParam.getString("SVC_USER_ID");
				userDn = actionParam.getString("USER_DN");
			}

			// Stored before any validation, so the asynchronous listeners answer the function this
			// request named.
			responseCallbackFunc = callBackFunc;

		}

		// Replies with ERROR_CODE '9999' and returns before any helper is created, so no view is
		// shown and no listener will fire.
		if (fidoType == null || fidoType.isEmpty()) {
			
			try {
				respData.put("ERROR_CODE", "9999");
				respData.put("ERROR_MSG", "생체인증 구분코드가 없습니다.");
			}
			catch (JSONException e) {

			}
			
			callJavascript(callBackFunc + "('" + respData.toString() + "')");

			return;
		}

		// Codes 2 and 3 also need a non-empty SVC_USER_ID; without one the page gets '9999' and
		// nothing starts.
		if ((requestCode == 2 || requestCode == 3) && (svcUserId == null || svcUserId.isEmpty())) {

			try {
				respData.put("ERROR_CODE", "9999");
				respData.put("ERROR_MSG", "생체 인증 및 해지 정보가 없습니다.");
			}
			catch (JSONException e) {

			}

			callJavascript(callBackFunc + "('" + respData.toString() + "')");

			return;

		}

		if (fidoType.equals("Fingerprint_KICA")) {

			// Each call creates a new KicaAuthHelper in the shared field, which action 3005 also
			// replaces and handleBioSignAction reuses.
			kicaFingerprintAuth = new KicaAuthHelper(mContext);

			if (!kicaFingerprintAuth.isAvailableFido()) {

				JSONObject errResult = new JSONObject();

				try {
					errResult.put("ERROR_CODE", "2010");
					errResult.put("ERROR_MSG", "생체인증 서비스 지원 단말기가 아닙니다.");
				}
				catch (JSONException err1) {

				}

				callJavascript(callBackFunc + "('" + errResult.toString() + "')");

				return;
			}
			
			try {
				// The loading view is shown before start. kicaFidoAuthCallback hides it, and the
				// catch below hides it if start throws.
				showLoadingView();
				
				if (requestCode == 1) {
					kicaFingerprintAuth.start(2, kicaFidoAuthCallback);
				}
				else if (requestCode == 2) {
					kicaFingerprintAuth.start(3, kicaFidoAuthCallback);
				}
				else if (requestCode == 3) {
					kicaFingerprintAuth.start(4, kicaFidoAuthCallback);
				}
			}
			catch (Exception e) {
				hideLoadingView();
				irisPreview.showIrisView(false);

				e.printStackTrace();
			}

		}
		else {

			try {
				// The BioAuthHelper constructor can throw PassUnsupportedException or
				// SecurityException. Both are answered by the outer catches with ERROR_CODE 1 and
				// the message for code 1.
				samsungPassAuth = new BioAuthHelper(mContext, fidoType, samsungPassResultCallback);
				// The helper is told not to show its own progress. This activity manages
				// loadingView around the operation itself.
				samsungPassAuth.setShowProgress(false);
			
			
				// An unavailable authenticator is answered with code 2010 and its
				// authenticator-specific message, before any view is shown.
				if (!samsungPassAuth.checkAuthenticatorAvailable(fidoType)) {
			
					JSONObject errResult = new JSONObject();
			
					try {
						errResult.put("ERROR_CODE", "2010");
						errResult.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(fidoType, 2010));
					}
					catch (JSONException err1) {
			
					}
			
					callJavascript(callBackFunc + "('" + errResult.toString() + "')");
			
					return;
				
				}

				// For Iris, the preview is made visible and its view is handed to the helper
				// before the operation starts. samsungPassResultCallback or the catch below hides
				// it again.
				if (fidoType.equals("Iris")) {
					irisPreview.showIrisView(true);
					samsungPassAuth.setView(irisPreview.getIrisPreview());
				}

				try {

					// Codes 1 and 3 show the loading view before starting; code 2 starts without
					// it.
					if (requestCode == 1) {
						showLoadingView();

						if (fidoType.equals("Faceprint")) {
							// Faceprint with code 1 requires a device screen lock. Without one,
							// the loading view is hidden again, the page gets ERROR_CODE 2018 with
							// its mapped message, and no operation starts.
							if (DeviceUtil.isScreenLockSet(mContext)) {
								samsungPassAuth.startOperation(fidoType, 4);
							}
							else {

								hideLoadingView();

								JSONObject errResult = new JSONObject();
			
								try {
									errResult.put("ERROR_CODE", 2018);
									errResult.put("ERROR_MSG", BiometricErrorMessages.getBiometricMessage(fidoType, 2018));
								}
								catch (JSONException err1) {
			
								}
			
								callJavascript(callBackFunc + "('" + errResult.toString() + "')");

							}
						}
						else {
							samsungPassAuth.startOperation(fidoType, 3);
						}
					}
					else if (requestCode == 2) {
						if (fidoType.equals("Faceprint")) {
							samsungPassAuth.startOperation(fidoType, 6);
						}
						else {
							samsungPassAuth.startOperation(fidoType, 5);
						}
					}
					else if (requestCode == 3) {
						showLoadingView();
						
						if (fidoType.equals("Faceprint")) {
							samsungPassAuth.startOperation(fidoType, 8);
						}
						else {
							samsungPassAuth.startOperation(fidoType, 7);
						}
					}

				}
				catch (Exception e) {

					hideLoadingView();
					irisPreview.showIrisView(false);

			 		e.printStackTrace();

				}
			
			}
			catch(PassUnsupportedException e) {

				JSONObject errResult = new JSONObject();

				try {
					errResult.put("ERROR_CODE", 1);
					errResult.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(1));
				}
				catch (JSONException err1) {

				}

				callJavascript(callBackFunc + "('" + errResult.toString() + "')");

			}
			catch(SecurityException e) {

				JSONObject errResult = new JSONObject();

				try {
					errResult.put("ERROR_CODE", 1);
					errResult.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(1));
				}
				catch (JSONException err1) {

				}

				callJavascript(callBackFunc + "('" + errResult.toString() + "')");

			}

		}

	}

	/**
	 * Runs a certificate operation tied to fingerprint authentication. For Fingerprint_KICA, codes
	 * 1, 2 and 3 call requestCertificate, reissueCertificate and renewCertificate with
	 * kicaFidoSignCallback, and code 5 deletes certificates with no reply. Other authenticators
	 * use CertificateManager: codes 1 to 4 prepare issue, reissue, update or revoke, then
	 * startTask reports through fingerprintResultCallback. Both listeners read the reply function
	 * from requestJson, which dispatchActionCode sets first.
	 */
	private void handleBioSignAction(int requestCode, JSONObject param) throws JSONException {

		param.getString("ACTION_CALLBACK_FUNC");
		JSONObject actionParam = param.getJSONObject("ACTION_PARAM");
		String fidoType = actionParam.getString("AUTHENTICATOR");
		String refNo = "";
		String authCode = "";
		String caHost = "";
		String caPort = "";
		String uDn = "";
		
		if (actionParam != null) {

			// REF_NUMBER and AUTH_CODE are read only for codes 1 and 2, and CA_ADDRESS and CA_PORT
			// only for codes 1 to 4. USER_DN is read for every code, so a request without it
			// throws JSONException even for code 5.
			if (requestCode == 1 || requestCode == 2) {
				refNo = actionParam.getString("REF_NUMBER");
				authCode = actionParam.getString("AUTH_CODE");
			}

			if (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4) {
				caHost = actionParam.getString("CA_ADDRESS");
				caPort = actionParam.getString("CA_PORT");
			}
			
			uDn = actionParam.getString("USER_DN");

		}

		// The helper fields are created lazily and kept, so repeated sign actions reuse the same
		// KicaAuthHelper or CertificateManager instance.
		if (fidoType.equals("Fingerprint_KICA")) {

			if (kicaFingerprintAuth == null) {
				kicaFingerprintAuth = new KicaAuthHelper(mContext);
			}

			if (requestCode == 1) {
				// CA_PORT must parse as an integer. A NumberFormatException here reaches
				// handleWebAction's catch and becomes its generic alert.
				kicaFingerprintAuth.requestCertificate(kicaFidoSignCallback, refNo, authCode, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 2) {
				kicaFingerprintAuth.reissueCertificate(kicaFidoSignCallback, refNo, authCode, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 3) {
				kicaFingerprintAuth.renewCertificate(kicaFidoSignCallback, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 5) {
				kicaFingerprintAuth.deleteCertificates();
			}

		}
		else {

			if (fingerprintAuth == null) {
				fingerprintAuth = new CertificateManager(mContext);
			}
	
			if (requestCode == 1) {
				// Issue and reissue first delete every certificate held by CertificateManager,
				// then prepare the new request.
				fingerprintAuth.deleteAllCertificates();
				fingerprintAuth.prepareIssue(refNo, authCode, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 2) {
				fingerprintAuth.deleteAllCertificates();
				fingerprintAuth.prepareReissue(refNo, authCode, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 3) {
				fingerprintAuth.prepareUpdate(uDn, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 4) {
				fingerprintAuth.prepareRevoke(uDn, caHost, Integer.parseInt(caPort));
			}
			else if (requestCode == 5) {
				// removal reports no result through the callback
				fingerprintAuth.removeCertificate(uDn);
				return;
			}
			else {
				// Any code other than 1 to 5 returns before startTask, so the page gets no reply.
				return;
			}
	
			fingerprintAuth.startTask(fingerprintResultCallback);
		}

	}

	/**
	 * Both show and hide check isShown first. Repeated calls from progress updates, page events
	 * and listeners therefore neither restart nor stop the animation twice.
	 */
	public void showLoadingView() {
		if( isLoadingViewShown() == false ) {
			loadingView.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}

	public void hideLoadingView() {
		if( isLoadingViewShown() ) {
			loadingView.setVisibility(View.INVISIBLE);
			loadingAnimation.stop();
		}
	}

	/**
	 * Runs the script by loading a javascript: URL in the current page. The string is passed as
	 * is, so callers must build valid JavaScript, including quotes around JSON arguments. Call
	 * only after onCreate has set webView.
	 */
	public void callJavascript(String javascript) {
		Logger.d(TAG, "callJavascript, url=javascript:" + javascript + ";");
		webView.loadUrl("javascript:" + javascript + ";" );
	}

	/**
	 * Uses View.isShown, which is also false when an ancestor is hidden, so the show and hide
	 * guards follow the whole view tree's visibility.
	 */
	public boolean isLoadingViewShown() {
		return loadingView.isShown();
	}

	/**
	 * Replaces the page's JavaScript alert and confirm dialogs with CommonAlertDialog, and drives
	 * the loading view from load progress.
	 */
	class ChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the dialog is handled here. The page's script waits
			// until result.confirm or result.cancel is called from the button callback.
			CommonAlertDialog.showOkDialog(mContext, message, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					result.confirm();
				}
			});
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			CommonAlertDialog.showOkCancelDialog(mContext, message, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					switch( which ) {
					case Dialog.BUTTON_POSITIVE:
						result.confirm();
						break;
					case Dialog.BUTTON_NEGATIVE:
						result.cancel();
						break;
					}
				}
			});
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Logger.d(TAG, "onProgressChanged Start");
			Logger.d(TAG, "onProgressChanged newProgress : " + newProgress);
			Logger.d(TAG, "onProgressChanged isLoadingViewShown : " + isLoadingViewShown());
			
			// Progress below 100 shows the loading view and exactly 100 hides it, so a load
			// started by a bridge callback's navigation also shows the indicator.
			if (100 == newProgress) {
				hideLoadingView();
				Logger.d(TAG, "onProgressChanged hideLoadingView()");
			} else {
				showLoadingView();
				Logger.d(TAG, "onProgressChanged showLoadingView()");
			}
			
			Logger.d(TAG, "BaseWebChromeClient onProgressChanged End");			
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * Handles page lifecycle events and link interception. Bridge schemes are consumed here and
	 * never loaded as pages.
	 */
	class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.d(TAG, "onPageFinished, url=" + url);

			hideLoadingView();

			// After every finished load, the page's appHideLoadingCallback function is called, so
			// each page loaded here is expected to define it.
			callJavascript("appHideLoadingCallback()" );
			
			// The bar follows each page's document title only when no extra_title was given.
			if ( title == null ) {
				navigationBar.setTitle(view.getTitle());
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.d(TAG, "onPageStarted, url=" + url);
			// A navigation to Constants.HOME_URL becomes a native goHome call, and the WebView
			// load is stopped.
			if( Constants.HOME_URL.equals(url) ) {
				goHome();
				view.stopLoading();
			} else {
				showLoadingView();
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A load error shows an alert, and confirming it closes the activity.
			CommonAlertDialog.showOkDialog(mContext, R.string.alert_web_error_msg, new CommonAlertDialog.Callback() {
				@Override
				public void onClick(int which) {
					finish();
				}
			});
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.w(TAG, "onReceivedSslError, error:" + error);
			if( Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL ) {
				handler.proceed();
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d(TAG, "shouldOverrideUrlLoading, url=" + url);

			// PDF viewer mode: site-domain links are downloaded, viewer-host links are loaded in
			// place, and everything else returns to the viewer URL. Every case ends by returning
			// true, so the WebView never navigates on its own.
			if( isPdfViewer ) {
				if ( url.startsWith(Constants.SITE_DOMAIN_URL) ) {
					Logger.d(TAG, "shouldOverrideUrlLoading, type 1 url=" + url);
					downloadPdf(url);
					return true;
				} else if ( url.contains("docs.google.com") || url.contains("drive.google.com") ) {
					Logger.d(TAG, "shouldOverrideUrlLoading, type 2 url=" + url);
					loadUrl(url);
				} else {
					Logger.d(TAG, "shouldOverrideUrlLoading, type 3 url=" + url);
					loadUrl(pdfViewerUrl);	
				}
			} else {
				// Bridge URLs are acted on only when the page currently shown has the same host as
				// Constants.SITE_DOMAIN_URL. Otherwise they are consumed by returning true with no
				// action.
				if( ( url.startsWith("iwebkey:") || url.startsWith("iwebkey2:") || url.startsWith("iwebkey3:") || url.startsWith("iwebaction:") ) && !isTrustedPage(view.getUrl()) ) {
					return true;
				} else if( url.startsWith("iwebkey:") ) {
					// The scheme prefix is stripped, and the remaining URL-encoded JSON is passed
					// on; each handler decodes it itself.
					handleTransKeyRequest(url.substring("iwebkey:".length()));
					return true;
				} else if( url.startsWith("iwebkey2:") ) {
					handleTransKeyRequestV2(url.substring("iwebkey2:".length()));
					return true;
				} else if( url.startsWith("iwebkey3:") ) {
					handleBioAuthRequest(url.substring("iwebkey3:".length()));
					return true;
				} else if( url.startsWith("iwebaction:") ) {
					handleWebAction(url.substring("iwebaction:".length()));
					return true;
				}

				// Ordinary links load in this same WebView and true is returned, so no external
				// browser opens.
				loadUrl(url);
				
			}
			
			return true;
		}
	}

	private boolean isTrustedPage(String pageUrl) {
		if( pageUrl == null ) {
			return false;
		}
		String host = Uri.parse(pageUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(Constants.SITE_DOMAIN_URL).getHost());
	}

	/**
	 * Returns the raw value of the withyou parameter, or null when it is absent. The fragment is
	 * cut off first, then the value runs to the next '&' or the end. For example,
	 * 'x?a=1&withyou=SCLGN0020&b=2#top' gives 'SCLGN0020'. The value is not URL-decoded.
	 */
	protected String extractQueryValue(String url) {
		int pos = url.indexOf("#");
		if( pos != -1 ) {
			url = url.substring(0, pos);
		}
		pos = url.indexOf("withyou=");
		if( pos == -1 ) {
			return null;
		}
		pos += "withyou=".length();
		int pos2 = url.indexOf("&", pos);
		if( pos2 == -1 ) {
			pos2 = url.length();
		}
		return url.substring(pos, pos2);
	}

	/**
	 * Back first goes to a page-registered callback if setBackCallback enabled one. Otherwise the
	 * page whose withyou value is SCLGN0020 logs out, and any other page, or no page at all,
	 * closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if( hasBackCallback ) {
			callJavascript(backCallbackFunc + "()");
		} else if( webView.getUrl() != null ) {
			String menuId = extractQueryValue(webView.getUrl());
			if( menuId != null && menuId.equals("SCLGN0020")) {
				logout();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Downloads the file at url into a download folder under external storage, named after title,
	 * while a non-cancelable progress dialog is up. doInBackground returns the alert text, success
	 * or error. onPostExecute shows it and reloads pdfViewerUrl when the user confirms.
	 */
	private void downloadPdf(final String url) {

		new AsyncTask<String, Integer, String>() {
			ProgressDialog mProgressDialog = null;

			@Override
			protected String doInBackground(String... sUrl) {
				InputStream input = null;
				FileOutputStream output = null;
				HttpURLConnection connection = null;
				try {
					URL uri = new URL(sUrl[0]);
					connection = (HttpURLConnection) uri.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoOutput(true);
					connection.connect();

					// Storage is checked after the connection is opened. If storage is unreadable,
					// the message is returned and the finally block still disconnects.
					File target = Environment.getExternalStorageDirectory();	
					if( ! target.canRead() ) {
						return getString(R.string.alert_please_insert_sdcard);
					}					
					String fileName = title + ".pdf";
					File path = new File(target + "/download/" + fileName);
					// Only the immediate parent folder is created with mkdir. An existing file of
					// the same name is truncated by the FileOutputStream and overwritten.
					if (path.exists() == false) {
						path.getParentFile().mkdir();
					}
					path.createNewFile();
					output = new FileOutputStream(path);
					input = connection.getInputStream();
					byte bytes[] = new byte[4096];
					int count;
					// Copies in 4096-byte chunks until read returns 0 or -1.
					while ((count = input.read(bytes)) > 0) {
						output.write(bytes, 0, count);
					}
					output.close();
					input.close();
					connection.disconnect();

					// The success text is formatted with the file name, for example "<title>.pdf".
					return String.format(getString(R.string.alert_format_pdf_download_completed), fileName);
				} catch (Exception e) {
					e.printStackTrace();
					return getString(R.string.alert_pdf_download_error);
				} finally {
					try {
						if (output != null) {
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException ignored) {
						ignored.printStackTrace();
					}
					
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage(getString(R.string.pdf_downloading));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				if (mProgressDialog != null) {
					// When the activity is finishing, neither dismiss nor the result alert runs.
					if ( isFinishing() == false ) {
						mProgressDialog.dismiss();
						CommonAlertDialog.showOkDialog(mContext, result, new CommonAlertDialog.Callback() {
							@Override
							public void onClick(int which) {
								loadUrl(pdfViewerUrl);		
							}
						});
					}
				}
			}
		}.execute(url);
	}


	/**
	 * Sets up the bar, WebView and loading animation, reads extra_url, extra_title and
	 * extra_pdf_viewer, and loads the page. JavaScript is enabled because the whole bridge depends
	 * on javascript: URLs and page-defined callbacks. Form and password saving are turned off.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_web);

		navigationBar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		navigationBar.setBarType(-3);
		navigationBar.setTitle(R.string.top_menu_ib_title);

		webView = (WebView)findViewById(R.id.webview);

		webView.setHorizontalScrollBarEnabled(false);	
		webView.setVerticalScrollbarOverlay(true);

		// Clears any remembered proceed or cancel decisions for SSL errors, so each certificate
		// problem reaches onReceivedSslError again.
		webView.clearSslPreferences();

		loadingView = findViewById(R.id.rl_loading_view);
		ImageView loadingImage = (ImageView)findViewById(R.id.iv_loading);
		// The loading image's background must be an AnimationDrawable, or this cast fails at
		// startup.
		loadingAnimation = (AnimationDrawable)loadingImage.getBackground();

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		// set user-agent
		String orgUserAgentString = webSettings.getUserAgentString();
		// The user agent is rebuilt from the WebView's default string by
		// NetworkRequest.makeUserAgentString.
		webSettings.setUserAgentString(NetworkRequest.makeUserAgentString(mContext, orgUserAgentString));
		
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient());

		Intent intent = getIntent();
		String url = intent.getStringExtra("extra_url");
		title = intent.getStringExtra("extra_title");
		isPdfViewer = intent.getBooleanExtra("extra_pdf_viewer", false);
		if( title != null ) {
			navigationBar.setTitle(title);
		}
		Logger.d(TAG, "onCreate, url=" + url);
		if( url != null ) {
			// In PDF mode, the file URL is URL-encoded into the embedded viewer URL, which is
			// loaded now and kept in pdfViewerUrl for later reloads. If encoding fails, url stays
			// the raw file URL and pdfViewerUrl stays null.
			if( isPdfViewer ) {
				try {
					pdfViewerUrl = "https://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8");
					url = pdfViewerUrl;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// With no extra_url, nothing is loaded and the WebView stays blank.
			loadUrl(url);
		}

		// IWebKit3 bio
		svcUserId = null;
		// Biometric request state starts empty for each newly created activity.
		responseCallbackFunc = null;

		irisPreview = (IrisPreview) findViewById(R.id.ll_iris_view);
		
		// The iris preview's cancel button cancels whichever BioAuthHelper a biometric action most
		// recently created in samsungPassAuth.
		irisPreview.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				samsungPassAuth.cancelIdentify();
			}
			
		});
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist from API 11, hence the SDK_INT > 10 check. They pause
		// and resume the WebView's own processing together with the activity.
		if(webView != null && Build.VERSION.SDK_INT > 10) {
	        webView.onPause();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if(webView != null && Build.VERSION.SDK_INT > 10) {
	        webView.onResume();
	    }
	}

	/**
	 * Routes results by request code: 100 from handleTransKeyRequest, 101 from
	 * handleTransKeyRequestV2, 102 from the four certificate password keypads, and 108 from
	 * handleBioAuthRequest. On cancel, codes 100 and 102 send nothing to the page, while 101 and
	 * 108 call the page's appWebKeyCancel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch( requestCode ) {
		case 100: {
			if( resultCode == Activity.RESULT_OK ) {
				try {
					String javascript = buildTransKeyCallbackScript(data);
					callJavascript(javascript);
				} catch (JSONException e) {
					e.printStackTrace();
					// For code 100, a reply that cannot be built only shows an alert; the page
					// gets no callback.
					CommonAlertDialog.showOkDialog(mContext, R.string.alert_transkey_error_msg);
				}
			}
		}
		break;
		/* 새로운 type javascript bridge */ 
		case 101: {
			if( resultCode == Activity.RESULT_OK ) {
				try {
					String javascript = buildTransKeyCallbackScriptV2(data);
					callJavascript(javascript);
				} catch (JSONException e) {
					e.printStackTrace();
					// For code 101, appWebKeyCancel is sent only after the user dismisses the
					// error alert.
					CommonAlertDialog.showOkDialog(mContext, R.string.alert_transkey_error_msg, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							callJavascript("appWebKeyCancel()");
						}
					});
					
				}
			} else {
				callJavascript("appWebKeyCancel()");
			}
		}
		break;
		/* 인증서 비밀번호 변경 javascript bridge */
		case 102: {
			if( resultCode == Activity.RESULT_OK ) {
				try {
					// handleCertSignResult validates the entered passwords and starts the
					// certificate request. Its own dialogs handle validation failures.
					handleCertSignResult(data);
				} catch (JSONException e) {
					e.printStackTrace();
					CommonAlertDialog.showOkDialog(mContext, R.string.alert_transkey_error_msg);
				} 
			}
		}
		break;
		/* 생체인증 JavaScript 브릿지 */
		case 108: {
			if (resultCode == Activity.RESULT_OK) {
				try {
					String javascript = buildBioSignCallbackScript(data);
					callJavascript(javascript);
				} catch (JSONException e) {
					e.printStackTrace();
					CommonAlertDialog.showOkDialog(mContext, "생체인증 처리중 오류가 발생하였습니다.", new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							PopupWebActivity.this.callJavascript("appWebKeyCancel()");
						}
					});

				}
			} else {
				callJavascript("appWebKeyCancel()");
			}
			break;
		}
		}
	}

	/**
	 * Builds the iwebkey3: reply from BioAuthActivity's result. The request JSON is echoed back
	 * with signature data, certificate serial and the AUTH_SVC_* fields added. ERROR_CODE is
	 * always '0000' because only a RESULT_OK result reaches here. The reply calls the request's
	 * CALLBACK_FUNC.
	 */
	private String buildBioSignCallbackScript(Intent data) throws JSONException {
		String requestJsonString = data.getStringExtra("extra_bio_request_json");
		JSONObject responseJson = new JSONObject(requestJsonString);

		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson= SIGN_DATA ["
				+ data.getStringExtra("extra_bio_cert_sign_result") + "]");

		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson= CERT_SERIAL ["
				+ data.getStringExtra("extra_bio_cert_serial") + "]");

		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_USER_ID ["
				+ data.getStringExtra("extra_spass_auth_svc_user_id") + "]");

		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_AUTH_TYPE ["
				+ data.getStringExtra("extra_spass_auth_svc_auth_type") + "]");

		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson= AUTH_SVC_APP_CERT_HASH ["
				+ data.getStringExtra("extra_spass_auth_svc_app_cert_hash") + "]");

		// PLAIN_SIGN_DATA and SVR_CERT are overwritten with empty strings, so the text and
		// certificate the page sent are not echoed back.
		responseJson.put("PLAIN_SIGN_DATA", ""); // 전자서명 원문 (Raw Data)

		responseJson.put("SVR_CERT", "");
		responseJson.put("SIGN_DATA", data.getStringExtra("extra_bio_cert_sign_result"));
		responseJson.put("CERT_SERIAL", data.getStringExtra("extra_bio_cert_serial"));

		// getStringExtra returns null for a missing extra, and JSONObject.put with a null value
		// removes the key. Absent values therefore drop out of the reply instead of appearing as
		// null.
		String svcUserId = data.getStringExtra("extra_spass_auth_svc_user_id");
		String svcEventId = data.getStringExtra("extra_spass_auth_svc_event_id");
		String svcAuthType = data.getStringExtra("extra_spass_auth_svc_auth_type");
		String svcAuthToken = data.getStringExtra("extra_spass_auth_svc_auth_token");
		String svcAppId = data.getStringExtra("extra_spass_auth_svc_app_id");
		String svcAppCertHash = data.getStringExtra("extra_spass_auth_svc_app_cert_hash");

		responseJson.put("AUTH_SVC_USER_ID", svcUserId);
		responseJson.put("AUTH_SVC_EVENT_ID", svcEventId);
		responseJson.put("AUTH_SVC_AUTH_TYPE", svcAuthType);
		responseJson.put("AUTH_SVC_AUTH_TOKEN", svcAuthToken);
		responseJson.put("AUTH_SVC_APP_ID", svcAppId);
		responseJson.put("AUTH_SVC_APP_CERT_HASH", svcAppCertHash);

		responseJson.put("ERROR_CODE", "0000");

		String javascript = responseJson.getString("CALLBACK_FUNC") + "('" + responseJson.toString() + "')";
		Logger.d(TAG, "makeIWebKey3CallbackJavascript, responseJson=" + responseJson.toString(2));
		Logger.d(TAG, "makeIWebKey3CallbackJavascript, javascript:" + javascript);

		return javascript;
	}

	/**
	 * Builds the reply for an iwebkey2: request (request code 101) from the result of
	 * CertSimpleListScreen or SecurityCardTransKeyActivity. Unlike the v1 reply, the encryption
	 * key is set per keypad rather than at the top level. The reply also carries SIGN_DATA and
	 * VID_INFO from the result extras.
	 */
	@SuppressLint("UseSparseArrays")
	private String buildTransKeyCallbackScriptV2(Intent data) throws JSONException {
		ArrayList<TransKeyResult> transKeyResult = data.getParcelableArrayListExtra("extra_transkey_result_array");
		int resultCode = 1;
		String resultMsg = null;

		// Same first-failure rule as the v1 reply: code 1 is success, and the first other code is
		// reported.
		for (TransKeyResult keypad : transKeyResult) {
			resultCode = keypad.mErrorCode;
			resultMsg = keypad.mErrorMessage;
			if (resultCode != 1) {
				break;
			}
		}

		String secureKey = data.getStringExtra("extra_transkey_secure_key");
		String requestJsonString = data.getStringExtra("extra_transkey_request_json");
		JSONObject responseJson = new JSONObject(requestJsonString);

		responseJson.put("SIGN_DATA", data.getStringExtra("extra_transkey_result_sign"));
		responseJson.put("VID_INFO", data.getStringExtra("vid_idn_data"));
		responseJson.put("PLAIN_SIGN_DATA", ""); // 전자서명 원문 (Raw Data)
		responseJson.put("SVR_CERT", "");

		responseJson.put("ERROR_CODE", (resultCode == 1) ? "0000" : resultCode);
		if (resultCode != 1) {
			responseJson.put("ERROR_MSG", resultMsg);
		} else {
			responseJson.put("ERROR_MSG", "");
		}

		Map<Integer, TransKeyResult> keypadMap = new HashMap<Integer, TransKeyResult>();
		for( TransKeyResult keypad : transKeyResult ) {
			keypadMap.put(Integer.valueOf(keypad.mSeqNo), keypad);
		}
		
		JSONArray responseKeypads = responseJson.getJSONArray("KEYPADS");
		for( int i = 0; i < responseKeypads.length(); ++i ) {
			JSONObject keypad = responseKeypads.getJSONObject(i);
			TransKeyResult keypadResult = keypadMap.get(Integer.valueOf(keypad.getInt("SEQ_NO")));		
			if ( keypadResult != null ) {
				// Other keypad types get secureKey, the cipher data and the input length as text.
				// For example, a six-digit S keypad gets INPUT_LENGTH '6'.
				if( keypad.get("SECU_TYPE").equals("C") || keypad.get("SECU_TYPE").equals("C2") ) {
					//공인인증서 키패드는 암호인자 필드를 빈값으로 처리 
					keypad.put("ENC_KEY", "");
					keypad.put("ENC_DATA", "");
					keypad.put("INPUT_LENGTH", "0");
				} else {
					keypad.put("ENC_KEY", secureKey); // 암호화 키
					keypad.put("ENC_DATA", keypadResult.mCipherData);
					keypad.put("INPUT_LENGTH", Integer.toString(keypadResult.mInputLength));
				}
				// S keypads also get the result's mSmartOtpEncryptedData, alongside their regular
				// encryption fields.
				if( keypad.get("SECU_TYPE").equals("S") ) { // SmartOTP 인증번호
					keypad.put("SMART_OTP_AUTH_NO", keypadResult.mSmartOtpEncryptedData);
				}
			}
		}
		
		String javascript = responseJson.getString("CALLBACK_FUNC") + "('" + responseJson.toString() + "')";
		Logger.d(TAG, "makeIWebKey2CallbackJavascript, responseJson=" + responseJson.toString(2));
		Logger.d(TAG, "makeIWebKey2CallbackJavascript, javascript:" + javascript);
		return javascript;
	}

	/**
	 * 보안키패드 호출
	 * @param json
	 */
	private void handleTransKeyRequest(String json) {
		// Decodes the iwebkey: payload and launches CustomTransKeyActivity for request code 100,
		// with one TransKeyParam per KEYPADS entry. The original JSON travels in the intent so
		// buildTransKeyCallbackScript can echo it. Any parse or key failure is only logged, and
		// the page gets no reply.
		try {
			json = URLDecoder.decode(json, "UTF-8");
			Logger.d(TAG, "handleIWebKey, json=" + new JSONObject(json).toString(2));
			
			JSONObject jsonObject = new JSONObject(json);
			Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
			intent.putExtra("extra_transkey_request_json", json);
			intent.putExtra("extra_transkey_title", jsonObject.getString("TITLE"));

			// Key precedence: ENC_KEY from the page, then the session's secure key, then a new
			// random key from Convert.getRandomKey.
			String secureKey = jsonObject.optString("ENC_KEY");
			if( secureKey.length() == 0 ) {
				secureKey = SessionManager.getInstance().getSecureKey();
				if( secureKey == null || secureKey.length() == 0 ) {
					secureKey = Convert.getRandomKey();
				}
			}
			intent.putExtra("extra_transkey_secure_key", secureKey);

			JSONArray keypads = jsonObject.getJSONArray("KEYPADS");
			ArrayList<TransKeyParam> paramArray = new ArrayList<TransKeyParam>();
			for( int i = 0; i < keypads.length(); ++i ) {
				JSONObject keypad = keypads.getJSONObject(i);
				TransKeyParam param = new TransKeyParam();
				param.mSeqNo = keypad.getInt("SEQ_NO");
				param.mSecuType = keypad.getString("SECU_TYPE");
				if ( "C".equals(param.mSecuType) || "C2".equals(param.mSecuType) ) {
					param.mTransKeyXecureEncrypted = 1;	//transkey xecure module용 파라미터
				} else {
					param.mTransKeyXecureEncrypted = 0;
				}
				
				param.mInputId = keypad.optString("INPUT_ID");
				param.mKeypadType = keypad.optInt("KEYPAD_TYPE");
				param.mLabelName = keypad.getString("LABEL_NAME");
				param.mLabelValue = keypad.optString("LABEL_VALUE"); 
				param.mHint = keypad.optString("HINT");
				param.mMinLength = keypad.optInt("MIN_LENGTH");
				// A MAX_LENGTH of 52 becomes 56. Any other value, including a missing one read as
				// 0, is used unchanged.
				param.mMaxLength = ( keypad.optInt("MAX_LENGTH") == 52 ) ? 56 : keypad.optInt("MAX_LENGTH");
				param.mIsShowInputLength = false;
				// Input-length display is on only for an exact 'Y'.
				if ( keypad.optString("DISPLAY_INPUT_SIZE").equals("Y")) {
					param.mIsShowInputLength = true;
				}
				paramArray.add(param);
			}
			intent.putExtra("extra_transkey_param_array", paramArray);

			startActivityForResult(intent, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles type-1 actions: 1001 replies with the device id and 1002 with the push token. Other
	 * sub-codes are ignored with no reply.
	 */
	private void dispatchSimpleAction(JSONObject param) throws JSONException {
		String actionCode = param.getString("ACTION_CODE");
		switch ( WebActions.getIntActionCodeExceptType(actionCode) ) {
		case 1001:
			returnDeviceId(param);
			break;
			
		case 1002:
			returnPushToken(param);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Opens the dialer with the TEL number filled in rather than placing the call. Devices
	 * reporting no phone type get an alert instead.
	 */
	private void callPhone(JSONObject param) throws JSONException {
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
			CommonAlertDialog.showOkDialog(mContext, R.string.alert_not_supported_call);
		} else {
			JSONObject actionParam = param.getJSONObject("ACTION_PARAM");
			String tel = actionParam.getString("TEL");
			tel = "tel:" + tel;
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
			startActivity(intent);
		}
	}

	/**
	 * Returns EMP_ID (required) and EMP_EXP (empty if missing) to the caller as RESULT_OK extras,
	 * and closes the popup.
	 */
	private void finishWithStaffInfo(JSONObject param) throws JSONException {
		JSONObject actionParam = param.getJSONObject("ACTION_PARAM");
		String staffNo = actionParam.getString("EMP_ID");		
		String staffName = actionParam.optString("EMP_EXP");
				
		Intent data = new Intent();
		data.putExtra("extra_staff_number", staffNo);
		data.putExtra("extra_staff_name", staffName);

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Records the current elapsedRealtime as the last session update, only while logged in.
	 */
	private void refreshSession(JSONObject param) {
		if (SessionManager.getInstance().isLogin() ) {
			SessionManager.getInstance().setLastSessionUpdateTime(SystemClock.elapsedRealtime());
		}
	}

	/**
	 * 신규 보안키패드 호출
	 * @param json
	 */
	private void handleTransKeyRequestV2(String json) {
		// Decodes the iwebkey2: payload, builds keypad parameters and picks the screen.
		// CertSimpleListScreen is used when any keypad is C or C2 or PLAIN_SIGN_DATA is non-empty;
		// otherwise SecurityCardTransKeyActivity. Either one gets request code 101 and the same
		// keypad list, server certificate, identification data, request JSON and secure key.
		// Failures are only logged.
		try {
			json = URLDecoder.decode(json, "UTF-8");
			Logger.d(TAG, "handleIWebKey2, json=" + new JSONObject(json).toString(2));
			
			JSONObject jsonObject = new JSONObject(json);
			
			JSONArray keypads = jsonObject.getJSONArray("KEYPADS");
			ArrayList<TransKeyParam> paramArray = new ArrayList<TransKeyParam>();

			boolean isCertAvailable = false;
			boolean isShowSignPassword = false;

			for( int i = 0; i < keypads.length(); ++i ) {
				JSONObject keypad = keypads.getJSONObject(i);
				TransKeyParam param = new TransKeyParam();
				param.mSeqNo = keypad.getInt("SEQ_NO");
				param.mSecuType = keypad.getString("SECU_TYPE");
				param.mRndNo = keypad.optInt("RND_NO");
				param.mInputId = keypad.optString("INPUT_ID");
				param.mKeypadType = keypad.optInt("KEYPAD_TYPE");
				param.mLabelName = keypad.getString("LABEL_NAME");
				param.mHint = keypad.optString("HINT");
				param.mMinLength = keypad.optInt("MIN_LENGTH");
				param.mMaxLength = ( keypad.optInt("MAX_LENGTH") == 52 ) ? 56 : keypad.optInt("MAX_LENGTH");
				paramArray.add(param);
				
				// A C2 keypad sets both flags. isShowSignPassword later decides whether the
				// certificate search uses the request's SERIAL_NO or the session's serial.
				if ( param.mSecuType.equals("C") || param.mSecuType.equals("C2") ) {
					isCertAvailable = true;
					if ( param.mSecuType.equals("C2") ) {
						isShowSignPassword = true;
					}
				} 
			}

			//보안전자서명플러그인 호출하기 위한 전자서명 원문 
			String origineData = jsonObject.optString("PLAIN_SIGN_DATA");
			Intent intent;
			
			// For example, a request with only S keypads and an empty PLAIN_SIGN_DATA goes to
			// SecurityCardTransKeyActivity, and adding one C keypad switches it to the certificate
			// list.
			if ( isCertAvailable == true || ( origineData != null && origineData.length() != 0 ) ) {
				// 공인인증서 기반 서명 or 원문 서명 생성(C2) 
				intent = new Intent(mContext, CertSimpleListScreen.class);
				// 인증서 목록 조건 설정
				intent.putExtra("extra_cert_list_type", 3);
				// 전자서명 원문 전달
				intent.putExtra("extra_data_for_cert_sign", origineData);
			} else {
				// 공인인증서 없이 서명 생성(S) 
				intent = new Intent(mContext, SecurityCardTransKeyActivity.class);
			}
			
			intent.putExtra("extra_transkey_param_array", paramArray);
			// 서버인증서 전달
			intent.putExtra("server_cert", jsonObject.optString("SVR_CERT"));
			// 안심사용자 식별정보
			intent.putExtra("vid_idn_data", jsonObject.optString("IDN_DATA"));

			// 생체인증 정보 확인
			boolean bioAuthFlag = false;
			// When the session's BIO cert login flag is 'Y', no search_serial_key is passed at
			// all, whatever the keypad types.
			if (SessionManager.getInstance().getBIOCertLoginYn() != null) {
				bioAuthFlag = SessionManager.getInstance().getBIOCertLoginYn().equals("Y");
			}

			if (bioAuthFlag == false) {
				if ( isShowSignPassword == true ) {
					//C2(전용 원문 전자서명 생성) 경우 사용되는 인증서 시리얼 정보 저장
					String certSerialToSearch = jsonObject.optString("SERIAL_NO");
					if ( certSerialToSearch != null && certSerialToSearch.length() > 0 ) {
						intent.putExtra("search_serial_key", certSerialToSearch);
					}
				} else {
					// 세션의 인증서 시리얼 정보 저장
					String certSerialToSearch = SessionManager.getInstance().getCertSerialHex();
					if ( certSerialToSearch != null && certSerialToSearch.length() > 0 ) {
						intent.putExtra("search_serial_key", certSerialToSearch);
					}
				}
			}
			
			intent.putExtra("extra_transkey_request_json", json);
			intent.putExtra("extra_transkey_title", jsonObject.optString("TITLE"));

			// Same key precedence as handleTransKeyRequest: page key, then session key, then a
			// random key.
			String secureKey = jsonObject.optString("ENC_KEY");
			if( secureKey.length() == 0 ) {
				secureKey = SessionManager.getInstance().getSecureKey();
				if( secureKey == null || secureKey.length() == 0 ) {
					secureKey = Convert.getRandomKey();
				}
			}
			intent.putExtra("extra_transkey_secure_key", secureKey);
						
			startActivityForResult(intent, 101);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 생체인증 서명 호출
	 * @param json
	 */
	private void handleBioAuthRequest(String json) {
		// Launches BioAuthActivity for request code 108 with the sign text, server certificate,
		// identification data, and the request JSON that buildBioSignCallbackScript later echoes.
		// The serial comes from SERIAL_NO if present, else from the session. With neither, no
		// search_serial_key is set.
		try {
			json = URLDecoder.decode(json, "UTF-8");
			Logger.d(TAG, "handleIWebKey3, json=" + new JSONObject(json).toString(2));

			JSONObject jsonObject = new JSONObject(json);
			String origineData = jsonObject.optString("PLAIN_SIGN_DATA");
			Intent intent = new Intent(mContext, BioAuthActivity.class);
			intent.putExtra("extra_data_for_cert_sign", origineData);
			intent.putExtra("server_cert", jsonObject.optString("SVR_CERT"));
			intent.putExtra("vid_idn_data", jsonObject.optString("IDN_DATA"));

			String certSerialToSearch = jsonObject.optString("SERIAL_NO");
			if ( certSerialToSearch == null || certSerialToSearch.length() <= 0 ) {
				certSerialToSearch = SessionManager.getInstance().getCertSerialHex();
				if ( certSerialToSearch != null && certSerialToSearch.length() > 0 ) {
					intent.putExtra("search_serial_key", certSerialToSearch);
				}
			} else {
				intent.putExtra("search_serial_key", certSerialToSearch);
			}

			intent.putExtra("extra_bio_request_json", json);
			intent.putExtra("extra_bio_title", jsonObject.optString("TITLE"));

			startActivityForResult(intent, 108);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for iwebaction: URLs. WebActions splits ACTION_CODE into a type and a numeric
	 * sub-code. Type 0 is handled inline here, type 1 goes to dispatchSimpleAction, type 2 to
	 * dispatchActionCode, and other types are ignored. Any exception in this or a nested handler,
	 * including a missing JSON key, ends in a generic alert with no JavaScript reply.
	 */
	private void handleWebAction(String json) {
		try {
			json = URLDecoder.decode(json, "UTF-8");
			Logger.d(TAG, "handleIWebAction, json=" + new JSONObject(json).toString(2));
			JSONObject jsonObject = new JSONObject(json);
			String actionCode = jsonObject.getString("ACTION_CODE");

			int actionType = WebActions.getActionType(actionCode);
			int subActionCode = WebActions.getIntActionCodeExceptType(actionCode);
			switch ( actionType ) {
			case 0:
				// Type-0 sub-codes are matched one by one. An unmatched sub-code falls through to
				// the break with no reply.
				if( subActionCode == 1002 ) {
					logout();
				} else if (subActionCode == 1010 ) {
					setBackCallback(jsonObject);
				} else if (subActionCode == 1021 ) {
					finishWithStaffInfo(jsonObject);
				} else if( subActionCode == 1025 ) {
					callPhone(jsonObject);
				} else if( subActionCode == 1035 ) { 
					refreshSession(jsonObject);
				} else if (subActionCode == 3000 ) {
					String callBackFunc = jsonObject.getString("ACTION_CALLBACK_FUNC");

					try {

						// Sub-code 3000 only reports IS_AVAILABLE from isIrisReady. A helper that
						// cannot be created is reported as unavailable, with code 1 or 2010.
						samsungPassAuth = new BioAuthHelper(mContext, "Iris", samsungPassResultCallback);

						JSONObject respData = new JSONObject();
						respData.put("IS_AVAILABLE", samsungPassAuth.isIrisReady());

						callJavascript(callBackFunc + "('" + respData.toString() + "')");

					}
					catch (PassUnsupportedException e) {
						JSONObject respData = new JSONObject();
						respData.put("IS_AVAILABLE", false);
						respData.put("ERROR_CODE", 1);
						respData.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(1));

						callJavascript(callBackFunc + "('" + respData.toString() + "')");
					}
					catch (SecurityException e) {
						JSONObject respData = new JSONObject();
						respData.put("IS_AVAILABLE", false);
						respData.put("ERROR_CODE", 2010);
						respData.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(2010));

						callJavascript(callBackFunc + "('" + respData.toString() + "')");
					}

				} else if ( subActionCode == 3001 ) {
					// Sub-code 3001 also lists registered fingerprint names, but only when
					// isIrisReady is true; otherwise FP_NAME_LIST is an empty array.
					String callBackFunc = jsonObject.getString("ACTION_CALLBACK_FUNC");
					JSONObject respData = new JSONObject();
					
					try {
						samsungPassAuth = new BioAuthHelper(mContext, "Iris", samsungPassResultCallback);
					}
					catch (PassUnsupportedException e) {
						respData.put("ERROR_CODE", 1);
						respData.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(1));

						callJavascript(callBackFunc + "('" + respData.toString() + "')");
					
						// This break leaves the switch, so nothing after the error reply runs for
						// this sub-code.
						break;
					}
					catch (SecurityException e) {
						respData.put("ERROR_CODE", 2010);
						respData.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(2010));

						callJavascript(callBackFunc + "('" + respData.toString() + "')");

						break;
					}

					samsungPassAuth.setShowProgress(false);

					boolean irisRegisted = samsungPassAuth.isIrisReady();
					SpassFingerprint samsungPassFp = new SpassFingerprint(mContext);
					JSONArray fpNameArray = new JSONArray();

					if (irisRegisted) {
						SparseArray<String> fpList = samsungPassFp.getRegisteredFingerprintName();

						if (fpList != null) {
							for (int i = 0; i < fpList.size(); i++) {
								String fpName = fpList.get(fpList.keyAt(i));

								JSONObject jsonTmp = new JSONObject();
								jsonTmp.put("NAME", fpName);

								// Entries are placed by loop index, so names follow the sparse
								// array's ascending key order.
								fpNameArray.put(i, jsonTmp);
							}
						}
					}

					respData.put("IS_AVAILABLE", irisRegisted);
					respData.put("FP_NAME_LIST", fpNameArray);

					callJavascript(callBackFunc + "('" + respData.toString() + "')");

				} else if ( subActionCode == 3002 ) {
					JSONObject actionParam = jsonObject.getJSONObject("ACTION_PARAM");

					// Sub-codes 3002 and 3003 force AUTHENTICATOR to Iris and reuse
					// handleBioAuthAction with request codes 1 and 2.
					actionParam.put("AUTHENTICATOR", "Iris");
					jsonObject.put("ACTION_PARAM", actionParam);

					handleBioAuthAction(1, jsonObject);

				} else if ( subActionCode == 3003 ) {
					JSONObject actionParam = jsonObject.getJSONObject("ACTION_PARAM");

					actionParam.put("AUTHENTICATOR", "Iris");
					jsonObject.put("ACTION_PARAM", actionParam);

					handleBioAuthAction(2, jsonObject);

				} else if ( subActionCode == 3004 ) {

					// Sub-code 3004 replies with identity fields and success without calling any
					// helper, and sets the iris and face login preferences to 'N'.
					String callBackFunc = jsonObject.getString("ACTION_CALLBACK_FUNC");
					JSONObject respData = new JSONObject();

					respData.put("DEVICE_ID", DeviceUtil.getDeviceId(mContext));
					respData.put("SVC_APP_ID", BioConfig.getServiceId());
					respData.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(mContext, mContext.getPackageName()));
					respData.put("ERROR_CODE", "0000");
					respData.put("ERROR_MSG", "정상");

					WooriPrefs.putBIOIrisLoginUse(mContext, "N");
					WooriPrefs.putBIOFaceLoginUse(mContext, "N");

					callJavascript(callBackFunc + "('" + respData.toString() + "')");

				} else if ( subActionCode == 3005 ) {
					JSONObject respData = new JSONObject();
					String callBackFunc = jsonObject.getString("ACTION_CALLBACK_FUNC");
					String fidoType = jsonObject.getJSONObject("ACTION_PARAM").getString("AUTHENTICATOR");

					// Sub-code 3005 reports whether the named authenticator is usable. It uses
					// KICA availability for Fingerprint_KICA, and BioAuthHelper's Fingerprint
					// check otherwise. A helper that cannot be created gives IS_AVAILABLE false
					// with code 1 or 2013.
					boolean isAvailable = false;

					if (fidoType.equals("Fingerprint_KICA")) {

						kicaFingerprintAuth = new KicaAuthHelper(mContext);

						isAvailable = kicaFingerprintAuth.isAvailableFido();

					}
					else {

						try {
							samsungPassAuth = new BioAuthHelper(mContext, "Fingerprint", samsungPassResultCallback);
						}
						catch (PassUnsupportedException e) {
							JSONObject errResult = new JSONObject();
							errResult.put("IS_AVAILABLE", false);
							errResult.put("ERROR_CODE", 1);
							errResult.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(1));
							
							callJavascript(callBackFunc + "('" + errResult.toString() + "')");

							break;
						}
						catch (SecurityException e) {
							JSONObject errResult = new JSONObject();
							errResult.put("IS_AVAILABLE", false);
							errResult.put("ERROR_CODE", 2013);
							errResult.put("ERROR_MSG", BiometricErrorMessages.getSamsungPassMessage(2013));
							
							callJavascript(callBackFunc + "('" + errResult.toString() + "')");

							break;
						}

						isAvailable = samsungPassAuth.checkAuthenticatorAvailable("Fingerprint");

					}

					respData.put("IS_AVAILABLE", isAvailable);
					
					callJavascript(callBackFunc + "('" + respData.toString() + "')");

				} else if ( subActionCode == 3006 ) {

					// Sub-codes 3006 and 3007 pass the page's AUTHENTICATOR unchanged to
					// handleBioAuthAction codes 1 and 2.
					handleBioAuthAction(1, jsonObject);

				} else if ( subActionCode == 3007 ) {

					handleBioAuthAction(2, jsonObject);

				} else if ( subActionCode == 3008 ) {
					
					String callBackFunc = jsonObject.getString("ACTION_CALLBACK_FUNC");
					JSONObject respData = new JSONObject();
					String certHash;

					// Sub-code 3008 clears the fingerprint login preference of the named family,
					// and in both cases the face login preference, then replies with success. The
					// KICA branch leaves SVC_APP_ID and the hash empty.
					if (jsonObject.getJSONObject("ACTION_PARAM").getString("AUTHENTICATOR").equals("Fingerprint_KICA")) {

						WooriPrefs.putBIOKICAFingerprintLoginUse(mContext, "N");

						respData.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
						respData.put("SVC_APP_ID", "");
						certHash = "";
					}
					else {

						WooriPrefs.putBIOFingerprintLoginUse(mContext, "N");

						respData.put("DEVICE_ID", DeviceUtil.getDeviceId(mContext));
						respData.put("SVC_APP_ID", BioConfig.getServiceId());
						certHash = DeviceUtil.getSignatureDigest(mContext, mContext.getPackageName());

					}

					respData.put("SVC_APP_CERT_HASH", certHash);
					WooriPrefs.putBIOFaceLoginUse(mContext, "N");

					respData.put("ERROR_CODE", "0000");
					respData.put("ERROR_MSG", "정상");

					callJavascript(callBackFunc + "('" + respData.toString() + "')");

				} else if ( subActionCode == 3009 ) {
					JSONObject actionParam = jsonObject.getJSONObject("ACTION_PARAM");

					// Sub-code 3009 forces Faceprint with request code 1, which requires a device
					// screen lock on that path.
					actionParam.put("AUTHENTICATOR", "Faceprint");
					jsonObject.put("ACTION_PARAM", actionParam);

					handleBioAuthAction(1, jsonObject);

				} else if ( subActionCode == 3010 ) {
					// Sub-code 3010 stores STATUS as the face login preference without checking
					// its value, and sends no reply.
					String status = jsonObject.getJSONObject("ACTION_PARAM").getString("STATUS");
					WooriPrefs.putBIOFaceLoginUse(mContext, status);
				}
				break;
			case 1:
				dispatchSimpleAction(jsonObject);
				break;
			case 2:
				dispatchActionCode(jsonObject);
				break;
			default:
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
			CommonAlertDialog.showOkDialog(this, R.string.alert_web_action_arror_msg);
		}
	}

	/**
	 * Replies with the bare id as a single quoted string rather than JSON.
	 */
	private void returnDeviceId(JSONObject param) throws JSONException {
		String deviceId = SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext);
		String callBackFunc = param.getString("ACTION_CALLBACK_FUNC");
		callJavascript(callBackFunc + "('" + deviceId + "')");
	}

	/**
	 * Replies with the push token as a single quoted string, the same format as returnDeviceId.
	 */
	private void returnPushToken(JSONObject param) throws JSONException {
		String pushToken = Util.getPushToken(mContext);
		String callBackFunc = param.getString("ACTION_CALLBACK_FUNC");
		callJavascript(callBackFunc + "('" + pushToken + "')");
	}

	/**
	 * Handles type-2 actions. requestJson is saved first because later steps run after this call
	 * returns: keypad results, retry dialogs and the fingerprint listeners all re-parse it.
	 * Sub-codes 1000 to 1003 do nothing, 1004 deletes a certificate, 1010 to 1021 open password
	 * keypads, and 1022 to 1026 map to handleBioSignAction codes 1 to 5.
	 */
	private void dispatchActionCode(JSONObject param) throws JSONException {
		
		requestJson = param.toString();
		String actionCode = param.getString("ACTION_CODE");		
		
		switch ( WebActions.getIntActionCodeExceptType(actionCode) ) {
		case 1000:
		case 1001:
		case 1002:
		case 1003:
		    break;
			
		case 1004:
			handleCertDelete(requestJson);
		    break;
			
		case 1010:
			startCertPasswordChange(requestJson);
			break;
			
		case 1011:
		case 1012:
			startCertPasswordSetup(requestJson);
			break;
			
		case 1020:
			startPasswordChange(requestJson);
			break;
			
		case 1021:
			startCurrentPasswordChange(requestJson);
			break;

		case 1022:
			handleBioSignAction(1, param);
			break;
		case 1023:
			handleBioSignAction(2, param);
			break;
		case 1024:
			handleBioSignAction(3, param);
			break;
		case 1025:
			handleBioSignAction(4, param);
			break;
		case 1026:
			handleBioSignAction(5, param);
			break;
		default:
			break;
		}
	
	}

	/**
	 * Continues a password keypad flow after request code 102, with the path chosen by the action
	 * code saved in requestJson. Codes 1010 to 1012 check two matching new passwords and request a
	 * certificate. Codes 1020 and 1021 check the current password plus a matching new and confirm
	 * pair, then request a renewal. certProcessCallback later answers callbackFunc.
	 */
	private void handleCertSignResult(Intent data) throws JSONException {
		CertManager certManager = CertManager.getInstance(mActivity);
		JSONObject jsonObj = new JSONObject(requestJson);
		String callBack = jsonObj.get("ACTION_CALLBACK_FUNC").toString();
		callbackFunc = callBack;
		int actionCode = WebActions.getIntActionCodeExceptType(jsonObj.getString("ACTION_CODE"));
				
		switch ( actionCode ) {
		case 1010:
		case 1011:
		case 1012: {
			
			if ( !verifyTransKeyPasswords(data, actionCode) ) {
				return;
			}

			// ACTION_PARAM values are read through toString, so TYPE and CA_PORT may arrive as
			// JSON numbers or numeric strings; 5 and "5" both parse to 5.
			JSONObject actionParam = new JSONObject(jsonObj.get("ACTION_PARAM").toString());
			int certType = Integer.parseInt(actionParam.get("TYPE").toString());
			String refCode = actionParam.get("REF_CODE").toString();
			String authCode = actionParam.get("AUTH_CODE").toString();
			String serviceCaHost = actionParam.get("CA_ADDRESS").toString();
			int servicePort = Integer.parseInt(actionParam.get("CA_PORT").toString());			
			String secureKey = data.getStringExtra("extra_transkey_secure_key");
			byte[] pCert = null;
			
			// Codes 1010 and 1011 send the same request parameters, and 1012 uses the reissue
			// parameters. Each converts the secure key to bytes with Convert.toByteArray.
			if ( actionCode == 1010 ) {
				pCert = Convert.toByteArray(secureKey);
				certManager.setRequestParams(servicePort, serviceCaHost, 101, refCode, authCode, certType, cipherData, 0, "", "", pCert);
			} else if ( actionCode == 1012 ) {
				certManager.setReissueParams(servicePort, serviceCaHost, 101, refCode, authCode, certType, cipherData, Convert.toByteArray(secureKey));
			} else if ( actionCode == 1011 ) {
				pCert = Convert.toByteArray(secureKey);
				certManager.setRequestParams(servicePort, serviceCaHost, 101, refCode, authCode, certType, cipherData, 0, "", "", pCert);
			}
			// 인증서 요청
			certManager.requestCert(certProcessCallback);
			// cipherData is cleared once the request has been handed to CertManager; it is not
			// needed again.
			cipherData = null;
			
			break;
		}
		case 1020:			
		case 1021:{
			
			if ( !verifyTransKeyPasswordsWithConfirm(data, actionCode) ) {
				return;
			}
			
			JSONObject actionParam = new JSONObject(jsonObj.get("ACTION_PARAM").toString());
			int certType = Integer.parseInt(actionParam.get("TYPE").toString());
			String serviceCaHost = actionParam.get("CA_ADDRESS").toString();
			int servicePort = Integer.parseInt(actionParam.get("CA_PORT").toString());
			
			String certSerialNumber = actionParam.get("SERIAL").toString();
			// The certificate DN is looked up from SERIAL. The renewal receives the current
			// password cipher in cipherData and the new one in cipherData2.
			String certDn = certManager.findCertDn(101, certSerialNumber);
			String secureKey = data.getStringExtra("extra_transkey_secure_key");

			byte[] pCert = Convert.toByteArray(secureKey);
			certManager.setRenewParams(servicePort, serviceCaHost, 101, certDn, certType, cipherData, cipherData2, 0, pCert);				
			
	        // 인증서 요청
	        certManager.requestCert(certProcessCallback);
	        cipherData = null;

	        // Both ciphers are cleared after the renewal request is made.
	        cipherData2 = null;
			
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens CustomTransKeyActivity for request code 102 with two password keypads, new and
	 * confirm, at sequence 0 and 1, each 10 to 56 characters. handleCertSignResult later reads
	 * them in that order.
	 */
	private void startCertPasswordSetup(String request) {

		ArrayList<TransKeyParam> paramList = new ArrayList<TransKeyParam>();
		// Uses the session's secure key when set, otherwise a new random key. The keypad result
		// carries it back for verification.
		String key = SessionManager.getInstance().getSecureKey(); 
		if ( key == null || key.length() == 0 ) {
			key = Convert.getRandomKey();
		}		

		Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
		intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
		
		intent.putExtra("extra_transkey_secure_key", key);
		TransKeyParam securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 0;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_new_input);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam.mMinLength = 10;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		paramList.add(securityCardEditParam);

		securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 1;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_new_confirm);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam.mMinLength = 10;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		paramList.add(securityCardEditParam);
		
		intent.putExtra("extra_transkey_param_array", paramList);

		// startActivityForResult returns immediately, so the field resets below still happen
		// before any result arrives.
		startActivityForResult(intent, 102);    			

		cipherData = "";
		callbackFunc = "";

	}
			
	/**
	 * Builds the same two-keypad screen as startCertPasswordSetup. It is used by action 1010 and
	 * by passwordConfirmCallback.
	 */
	private void startCertPasswordChange(String request) {

		ArrayList<TransKeyParam> paramList = new ArrayList<TransKeyParam>();
		String key = SessionManager.getInstance().getSecureKey(); 
		if ( key == null || key.length() == 0 ) {
			key = Convert.getRandomKey();
		}		

		Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
		intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
		
		intent.putExtra("extra_transkey_secure_key", key);
		TransKeyParam securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 0;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_new_input);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam.mMinLength = 10;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		paramList.add(securityCardEditParam);

		securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 1;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_new_confirm);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam.mMinLength = 10;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		paramList.add(securityCardEditParam);
		
		intent.putExtra("extra_transkey_param_array", paramList);

		startActivityForResult(intent, 102);    			

		cipherData = "";
		callbackFunc = "";

	}
	
	/**
	 * Opens three keypads for request code 102: current password (minimum 8), then new password
	 * and confirmation (minimum 10), all up to 56 characters. verifyTransKeyPasswordsWithConfirm
	 * reads results 0, 1 and 2 in this order.
	 */
	private void startCurrentPasswordChange(String request) {

		String key = SessionManager.getInstance().getSecureKey(); 
		if ( key == null || key.length() == 0 ) {
			key = Convert.getRandomKey();
		}		

		Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
		intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
		
		intent.putExtra("extra_transkey_secure_key", key);		
		TransKeyParam securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 0;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_current);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_hint);
		securityCardEditParam.mMinLength = 8;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		
		TransKeyParam securityCardEditParam2 = new TransKeyParam();
		securityCardEditParam2.mSeqNo = 1;
		securityCardEditParam2.mSecuType = "P";
		securityCardEditParam2.mTransKeyXecureEncrypted = 1;
		securityCardEditParam2.mRndNo = 0;
		securityCardEditParam2.mInputId = "1";
		securityCardEditParam2.mKeypadType = 0;
		securityCardEditParam2.mLabelName = getString(R.string.string_cert_password_input);
		securityCardEditParam2.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam2.mMinLength = 10;
		securityCardEditParam2.mMaxLength = 56;
		securityCardEditParam2.mIsShowInputLength = true;

		TransKeyParam securityCardEditParam3 = new TransKeyParam();
		securityCardEditParam3.mSeqNo = 2;
		securityCardEditParam3.mSecuType = "P";
		securityCardEditParam3.mTransKeyXecureEncrypted = 1;
		securityCardEditParam3.mRndNo = 0;
		securityCardEditParam3.mInputId = "2";
		securityCardEditParam3.mKeypadType = 0;
		securityCardEditParam3.mLabelName = getString(R.string.string_cert_password_confirm);
		securityCardEditParam3.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam3.mMinLength = 10;
		securityCardEditParam3.mMaxLength = 56;
		securityCardEditParam3.mIsShowInputLength = true;
		
		ArrayList<TransKeyParam> paramList = new ArrayList<TransKeyParam>();
		paramList.add(securityCardEditParam);
		paramList.add(securityCardEditParam2);
		paramList.add(securityCardEditParam3);	
		intent.putExtra("extra_transkey_param_array", paramList);

		startActivityForResult(intent, 102);    			

		// Resets the shared cipher and callback fields. verifyTransKeyPasswordsWithConfirm and
		// handleCertSignResult refill them from the result.
		cipherData = "";
		callbackFunc = "";
		cipherData2 = "";

	}
	
	/**
	 * Same three-keypad screen as startCurrentPasswordChange. It is used for action 1020 and by
	 * signPasswordConfirmCallback.
	 */
	private void startPasswordChange(String request) {

		String key = SessionManager.getInstance().getSecureKey(); 
		if ( key == null || key.length() == 0 ) {
			key = Convert.getRandomKey();
		}		
		Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
		intent.putExtra("extra_transkey_title", "인증서 비밀번호 입력");
		
		intent.putExtra("extra_transkey_secure_key", key);		
		TransKeyParam securityCardEditParam = new TransKeyParam();
		securityCardEditParam.mSeqNo = 0;
		securityCardEditParam.mSecuType = "P";
		securityCardEditParam.mTransKeyXecureEncrypted = 1;
		securityCardEditParam.mRndNo = 0;
		securityCardEditParam.mInputId = "0";
		securityCardEditParam.mKeypadType = 0;
		securityCardEditParam.mLabelName = getString(R.string.string_cert_password_current);
		securityCardEditParam.mHint = getString(R.string.string_cert_password_hint);
		securityCardEditParam.mMinLength = 8;
		securityCardEditParam.mMaxLength = 56;
		securityCardEditParam.mIsShowInputLength = true;
		
		TransKeyParam securityCardEditParam2 = new TransKeyParam();
		securityCardEditParam2.mSeqNo = 1;
		securityCardEditParam2.mSecuType = "P";
		securityCardEditParam2.mTransKeyXecureEncrypted = 1;
		securityCardEditParam2.mRndNo = 0;
		securityCardEditParam2.mInputId = "1";
		securityCardEditParam2.mKeypadType = 0;
		securityCardEditParam2.mLabelName = getString(R.string.string_cert_password_input);
		securityCardEditParam2.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam2.mMinLength = 10;
		securityCardEditParam2.mMaxLength = 56;
		securityCardEditParam2.mIsShowInputLength = true;

		TransKeyParam securityCardEditParam3 = new TransKeyParam();
		securityCardEditParam3.mSeqNo = 2;
		securityCardEditParam3.mSecuType = "P";
		securityCardEditParam3.mTransKeyXecureEncrypted = 1;
		securityCardEditParam3.mRndNo = 0;
		securityCardEditParam3.mInputId = "2";
		securityCardEditParam3.mKeypadType = 0;
		securityCardEditParam3.mLabelName = getString(R.string.string_cert_password_confirm);
		securityCardEditParam3.mHint = getString(R.string.string_cert_password_new_hint);
		securityCardEditParam3.mMinLength = 10;
		securityCardEditParam3.mMaxLength = 56;
		securityCardEditParam3.mIsShowInputLength = true;
		
		ArrayList<TransKeyParam> paramList = new ArrayList<TransKeyParam>();
		paramList.add(securityCardEditParam);
		paramList.add(securityCardEditParam2);
		paramList.add(securityCardEditParam3);	
		intent.putExtra("extra_transkey_param_array", paramList);
	
		startActivityForResult(intent, 102);    			
	
		cipherData = "";
		cipherData2 = "";
		callbackFunc = "";

	}

	/**
	 * Checks a three-keypad result. Any keypad error aborts with an alert. Results 1 and 2 must
	 * have equal cipher text, and CertManager.verifySignature must accept the new one. On a
	 * mismatch or rejection it shows an alert whose positive button reopens the keypads. Only a
	 * full pass returns true.
	 */
	private boolean verifyTransKeyPasswordsWithConfirm(Intent intent, int actionCode) {
		ArrayList<TransKeyResult> transKeyResult = intent.getParcelableArrayListExtra("extra_transkey_result_array");
		int resultCode = 1;
		String resultMsg = null;
		
		for( TransKeyResult keypad : transKeyResult ) {
			resultCode = keypad.mErrorCode;
			resultMsg = keypad.mErrorMessage;
			if( resultCode != 1 ) {
				break;
			}
		}
		
		if ( resultCode != 1 ) {
			CommonAlertDialog.showOkDialog(mContext, "비밀번호 입력 중 오류가 발생했습니다. " + resultMsg);
			return false;
		}
		
		CertManager certManager = CertManager.getInstance(mActivity);
		
		String secureKey = intent.getStringExtra("extra_transkey_secure_key");

		// Results are read by position, so the keypad activity must return at least three results
		// in request order.
		TransKeyResult keypad1 = transKeyResult.get(0);
		TransKeyResult keypad2 = transKeyResult.get(1);
		TransKeyResult keypad3 = transKeyResult.get(2);
		
	    // cipherData (current) and cipherData2 (new) are stored before the checks, so they hold
	    // this entry even when validation fails.
	    cipherData = keypad1.mCipherData;
		cipherData2 = keypad2.mCipherData;
		String confirmCipherData = keypad2.mCipherData;
		
		// Equal cipher text for keypads 1 and 2 is treated as the new and confirmed passwords
		// matching.
		if ( !confirmCipherData.equals(keypad3.mCipherData) ) {
			if ( actionCode == 1020 ) {
				CommonAlertDialog.showOkDialog(mContext, R.string.alert_incorrect_confirm_password, signPasswordConfirmCallback);
			} else {
				CommonAlertDialog.showOkDialog(mContext, R.string.alert_incorrect_confirm_password, signPasswordCallback);
			}
			return false;
		}
				
		// verify new password
		int ret = certManager.verifySignature(confirmCipherData, Convert.toByteArray(secureKey));
		// verifySignature codes 1 and 3 show the length message, 2 and 4 the incorrect-format
		// message, and 5 the excluded-character message. Any other value, including 0, passes.
		switch( ret ) {
		case 1:	 
            if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, signPasswordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, signPasswordCallback);
            }				
			return false;
		case 3:
			if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, signPasswordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, signPasswordCallback);
			}
			return false;			
		case 2:
        case 4:
        	if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_incorrect_error_msg, signPasswordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_incorrect_error_msg, signPasswordCallback);
			}
	    	return false;
        case 5:
			if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_special_character_exclude_error_msg, signPasswordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_special_character_exclude_error_msg, signPasswordCallback);
			}
			return false;
        }
		
		return true;
	}
	
	/**
	 * Two-keypad version used for actions 1010 to 1012. Both entries must have equal cipher text
	 * and pass verifySignature with the same code mapping as the three-keypad check.
	 */
	private boolean verifyTransKeyPasswords(Intent intent, int actionCode) { 
		ArrayList<TransKeyResult> transKeyResult = intent.getParcelableArrayListExtra("extra_transkey_result_array");
		int resultCode = 1;
		String resultMsg = null;
		
		for( TransKeyResult keypad : transKeyResult ) {
			resultCode = keypad.mErrorCode;
			resultMsg = keypad.mErrorMessage;
			if( resultCode != 1 ) {
				break;
			}
		}
		
		if ( resultCode != 1 ) {
			CommonAlertDialog.showOkDialog(mContext, "비밀번호 입력 중 오류가 발생했습니다. " + resultMsg);
			return false;
		}
		
		CertManager certManager = CertManager.getInstance(mActivity);
		String secureKey = intent.getStringExtra("extra_transkey_secure_key");


		TransKeyResult keypad1 = transKeyResult.get(0);
		TransKeyResult keypad2 = transKeyResult.get(1);
		
		// cipherData is set before validation, so after a failed check it holds the rejected entry
		// until the next keypad launch resets it.
		cipherData = keypad1.mCipherData;
		String confirmCipherData = keypad2.mCipherData;

		if ( !cipherData.equals(confirmCipherData) ) {
			if ( actionCode == 1020 ) {
				CommonAlertDialog.showOkDialog(mContext, R.string.alert_incorrect_confirm_password, passwordConfirmCallback);
			} else {
				CommonAlertDialog.showOkDialog(mContext, R.string.alert_incorrect_confirm_password, certPasswordCallback);
			}
			
			return false;
		}
		
		// verify new password
		int ret = certManager.verifySignature(cipherData, Convert.toByteArray(secureKey));
		// Same mapping as verifyTransKeyPasswordsWithConfirm: 1 and 3 mean length, 2 and 4 mean
		// format, 5 means excluded characters, and anything else passes.
		switch( ret ) {
		case 1:	 
            if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, passwordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, certPasswordCallback);
            }				
			return false;
		case 3:
			if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, passwordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_input_length_error_msg, certPasswordCallback);
			}
			return false;			
		case 2:
        case 4:
        	if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_incorrect_error_msg, passwordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_incorrect_error_msg, certPasswordCallback);
			}
	    	return false;
        case 5:
			if ( actionCode == 1020 ) {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_special_character_exclude_error_msg, passwordConfirmCallback);
            } else {
            	CommonAlertDialog.showOkDialog(mContext, R.string.alert_formatted_special_character_exclude_error_msg, certPasswordCallback);
			}
			return false;
        }
		
		return true;
	}	

	/**
	 * Deletes the certificate named by USER_DN from CertManager and replies with the numeric
	 * result as a quoted string. The result is -1 when ACTION_PARAM or USER_DN is missing. If the
	 * request cannot be parsed at all, only an alert is shown and there is no reply.
	 */
	private void handleCertDelete(String request) {
		JSONObject jsonObj = null;
		JSONObject actionParam;
		String  callBack ="";
		try {
			jsonObj = new JSONObject(request);
			callBack = jsonObj.getString("ACTION_CALLBACK_FUNC");
		} catch (JSONException e) {
			e.printStackTrace();
			CommonAlertDialog.showOkDialog(mContext, R.string.alert_res_parsing_error_msg);
			return;
		}
		int result = -1;
		try {
			actionParam = jsonObj.getJSONObject("ACTION_PARAM");
			result = CertManager.getInstance(mActivity).deleteCert(101, actionParam.getString("USER_DN"));
			// After a successful delete, the stored principal subject RDN is cleared when its
			// Base64-decoded value equals the deleted DN.
			if ( result == 0 ) {
				// An IOException from decoding is caught below, and the reply still carries the
				// delete result 0.
				String cert = Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(mContext));
				if ( cert.equals(actionParam.getString("USER_DN")) ) {
					WooriPrefs.putPrincipalSubjectRDN(mContext, "");
				}				
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		}

		callJavascript(callBack + "(" + "'" + Integer.toString(result) + "'" + ")" );
	}
		
	/**
	 * IS_OPEN 'Y' enables back-key forwarding to ACTION_CALLBACK_FUNC. Any other value disables it
	 * and keeps the old function name, which is not called while the flag is false.
	 */
	private void setBackCallback(JSONObject request) throws JSONException {
		JSONObject actionParam = request.getJSONObject("ACTION_PARAM");
		boolean isOpen = "Y".equals(actionParam.getString("IS_OPEN") ) ? true : false; 
		if( isOpen ) {
			backCallbackFunc = request.getString("ACTION_CALLBACK_FUNC" );
		}
		hasBackCallback = isOpen;
	}
}
