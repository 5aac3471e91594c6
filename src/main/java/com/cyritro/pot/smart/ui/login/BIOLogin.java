/*
 * Drives a biometric certificate login screen. onCreate starts a chain of server calls: requestKey
 * stores the server time to be signed and the keypad key, requestBioType sets authType, and
 * initializeCertificate loads the first stored certificate before autoBioLogin may start from
 * saved preferences. A KicaAuthHelper path and a BioAuthHelper path each check the fingerprint or
 * iris, sign bioUserId and hand the result to sendCertLoginRequest, whose reply updates
 * preferences, session and navigation. Keypad passwords return through onActivityResult to
 * re-register or issue certificates. Fields such as authType, certificate, certSerial and
 * authStarted carry state between these asynchronous callbacks.
 */
package com.cyritro.pot.smart.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;

import decoder.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BIO 로그인 페이지
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    private static final String TAG = BIOLogin.class.getSimpleName();

    /**
     * Keypad request code whose password result goes to requestBioLogin. It is used when the KICA
     * check reports code 1404 or 3012, or when the KICA certificate file exists but holds no
     * certificate at index 0.
     */
    private static final int REQUEST_BIO_LOGIN = 101;
    /**
     * Keypad request code whose password result goes to requestBioAuthentication, which leads to
     * issuing a new certificate. It is used by the register button, by a missing KICA certificate
     * file and by the general expiry message.
     */
    private static final int REQUEST_BIO_AUTH = 1022;

    /**
     * Assigned only in initViews when the device supports iris and stays null otherwise;
     * resultCallback checks it for null before closing the preview.
     */
    private IrisPreview irisPreview;
    /**
     * Loading overlay and its frame animation, both set at the end of initViews; showLoading and
     * hideLoading do nothing until loadingView is set.
     */
    private View loadingView;
    private AnimationDrawable loadingAnimation;

    /**
     * Read from the launching intent. When true, finishWithRedirect opens no page at all and only
     * closes this one.
     */
    private boolean loginInProgress;
    private boolean cancelled;
    /**
     * Whether the chosen authenticator is usable. checkBioSupport sets it for the KICA path and
     * initBioAuthenticator for the other path; processBioAuth does nothing while it is false, and
     * handleBioAction shows the not-supported message instead of starting the KICA check.
     */
    private boolean authStarted = false;
    private boolean keyReceived;

    /**
     * KICA FIDO helper. initializeCertificate creates it and checkBioSupport replaces it right
     * after, while startBioAuth and requestBioAuthentication create one only if it is still null.
     */
    private KicaAuthHelper authenticator;
    /**
     * Helper for the non-KICA path, created by initBioAuthenticator with resultCallback as its
     * listener; processBioAuth, requestBioLogin and the iris cancel button all call it, so they
     * need that setup to have run.
     */
    private BioAuthHelper bioManager = null;
    /** BIO CertManager **/
    private CertificateManager bioCertManager = null;

    /**
     * The certificate used for login, either a KICACertificateInfo or an SCertificate.
     * tryBioLogin, isCertificateValid and initBioAuthenticator branch on its runtime type, and
     * null means no certificate was loaded.
     */
    private Object certificate = null;

    /**
     * These three display strings hold the subject common name, the issuer label and a fixed
     * prefix plus the expiry date. storeKicaCertificate or its SCertificate counterpart fills
     * them, and showCertificateList puts them on screen.
     */
    private String cachedUserId;
    private String cachedDeviceId;
    private String cachedCertName;
    /** 로그인 서명 원문 ("/" + 서버시간) */
    private String bioUserId;
    /**
     * JSON object text from the launching intent. sendCertLoginRequest copies each of its keys
     * into the login payload, and null skips that copy.
     */
    private String bioDeviceKey;
    /**
     * Page link from the launching intent. When it is set, finishWithRedirect opens it as a native
     * page instead of following the server redirect, subject to the session check there.
     */
    private String intentValue;
    /**
     * Secure keypad key. It comes first from requestKey's response and is passed to the keypad
     * activity, is then replaced by the value the keypad returns, and is sent alongside the
     * password by requestBioLogin and requestBioAuthentication.
     */
    private String keypadKeyValue;
    /**
     * Holds the subject DN of the loaded certificate. resultCallback signs with it only when it is
     * non-empty.
     */
    private String certSerial;
    /** 인증서 인증 타입 (홍채 or 지문) */
    private String authType;
    private String pageParam;
    private String extraValue;
    private String caCert;
    /**
     * Cipher data of the keypad password as taken from the keypad result, not the typed text. It
     * is sent as PWD and set to null when the keypad returns without RESULT_OK.
     */
    private String password;

    public BIOLogin() {
    }

    /**
     * Step callback for KICA step 3, which processBioAuth starts. On success it signs bioUserId
     * with the registered certificate and hands the signature to returnResult. On failure it shows
     * a dialog, except for code 999, which returns with no dialog.
     */
    private  KicaAuthHelper.StepCallback authCallback = new KicaAuthHelper.StepCallback () {

        @Override
        public void onStepResult(int what, BioAgentResult result) {

            // Hides the overlay that processBioAuth showed, before any dialog below appears.
            if (BIOLogin.this.isLoadingShown()) {
                BIOLogin.this.hideLoading();
            }

            KICAFIDOResult fidoRes = result.getFidoResult();

            // For a non-zero code, 3012 shows the status-changed text, 999 ends without a dialog,
            // and any other code shows the library's own description.
            if(fidoRes.getErrorCode() != 0) {
                if (fidoRes.getErrorCode() == 3012) {
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            BIOLogin.this.getString(R.string.bio_status_changed), null);
                }
                else if(fidoRes.getErrorCode() == 999)
                {
                    return;
                }
                else {
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            fidoRes.getDescription(), null);
                }
            }
            else {
                // isError starts true, so any path that does not reach a successful signature,
                // including an exception, ends in the error dialog.
                String dialogMsg = "";
                boolean isError = true;

                Intent returnIntent = new Intent();

                // Sign with the registered certificate of the bio user
                try {
                    // Signs the server time text held in bioUserId. getSignData then turns the
                    // result into the string sent as the sign extra.
                    KICAFIDOResult signRes = authenticator.getSignedData(bioUserId);
                    if (signRes.getErrorCode() == 0) {
                        String signedResult = authenticator.getSignData(signRes);
                        Logger.w(TAG, "signedData received");
                        returnIntent.putExtra("extra_bio_cert_sign_result", signedResult);
                        isError = false;
                    }
                    else {
                        dialogMsg = String.format(BIOLogin.this.getString(R.string.bio_message_format),
                                signRes.getErrorCode(), signRes.getDescription());
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                if(false == isError) {
                    returnResult(returnIntent, result);
                }
                else {
                    // The message is empty only when signing threw before a code could be
                    // formatted.
                    if (dialogMsg.isEmpty()) {
                        dialogMsg = "알수 없는 오류 입니다.";
                    }

                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            dialogMsg, null);
                }
            }
        }
    };

    /**
     * Listener for BioAuthHelper operations started through bioManager by processBioAuth or
     * requestBioLogin. On success it signs bioUserId with the certificate named by certSerial and
     * sends the login. On failure it shows the event message, except for the suppressed codes
     * below.
     */
    private BioAuthHelper.BioResultListener resultCallback = new BioAuthHelper.BioResultListener() {
        @Override
        public void onBioResult(String bioType, int status, int errorCode, String eventMsg, AuthenticateResult authResult) {
            if (BIOLogin.this.isLoadingShown()) {
                BIOLogin.this.hideLoading();
            }

            // irisPreview is null on devices without iris support, so it is checked before the
            // preview is closed.
            if(irisPreview != null)
            {
                irisPreview.showIrisView(false);
                irisPreview.hideLoadingView();
            }

            if (errorCode == 0) {
                Intent returnIntent = new Intent();

                try {
                    // With no certificate subject DN the result is returned without a signature
                    // extra. The receiver must therefore allow the sign result to be absent.
                    if (certSerial != null && certSerial.length() > 0) {
                        // Signs the server time text with the certificate identified by the stored
                        // subject DN.
                        String result = bioCertManager.signData(certSerial, bioUserId);
                        returnIntent.putExtra("extra_bio_cert_sign_result", result);
                        Logger.d(TAG, "SPassOperation.SPassCallback signedData received");
                    }

                    // authResult is an AuthenticateResult, so sendCertLoginRequest fills the SVC
                    // fields from it and adds the service id and the app signature digest.
                    returnResult(returnIntent, authResult);
                } catch (Exception e) {
                    // Any signing failure shows the generic message for code 255 and closes the
                    // page once the user confirms it.
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            BiometricErrorMessages.getBiometricMessage(authType, 255),
                            new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            BIOLogin.this.finish();
                        }
                    });
                }
            }
            else {
                // Error code 4 for iris and 8 for fingerprint are not shown to the user
                if(bioType.equals("Iris")) {
                    if(errorCode != 4) {
                        CommonAlertDialog.showOkDialog(BIOLogin.this, eventMsg, null);
                    }
                }

                else if(bioType.equals("Fingerprint")) {
                    if(errorCode != 8) {
                        CommonAlertDialog.showOkDialog(BIOLogin.this, eventMsg, null);
                    }
                }
            }
        }
    };

    /**
     * Reads the keypad result. It indexes the returned TransKeyResult list by sequence number,
     * then walks the sequence numbers listed in the returned request JSON and returns the cipher
     * data of the last one with a result, or an empty string when none match. It also replaces
     * keypadKeyValue with the value the keypad returned. Malformed JSON throws JSONException,
     * which onActivityResult turns into a retry prompt. With a single listed sequence number, that
     * entry's cipher data is the result.
     */
    @SuppressLint("UseSparseArrays")
    private String extractCipherData(Intent intent) throws JSONException {

        String data = "";
        ArrayList<TransKeyResult> keyResults = intent.getParcelableArrayListExtra(StringDecoder.decode("\u541a7DH9>|(X.:S4IL.c,/DUw#Pn=O8,tYt5YkC"));
        keypadKeyValue = intent.getStringExtra(StringDecoder.decode("\u481awxmK7MQ2[C(ZfA7E*QA7MHVmMzf0fsuw2U"));

        String aliaseValue = intent.getStringExtra(StringDecoder.decode("\u4a16#S{sCcB|3/JpY;VW7R=AU7K46_$[6+8{;nG$"));
        JSONObject json = new JSONObject(aliaseValue);

        // Index the keypad results by sequence number
        Map<Integer, TransKeyResult> resultMap = new HashMap<Integer, TransKeyResult>();
        for(TransKeyResult r : keyResults) {
            // A later result with the same sequence number replaces an earlier one in the map.
            resultMap.put(r.mSeqNo, r);
        }

        JSONArray aliases = json.getJSONArray(StringDecoder.decode("\u553aSqsPjAg.!^"));
        for ( int i=0; i<aliases.length(); i++ ){
            int seqNo = aliases.getJSONObject(i).getInt(StringDecoder.decode("\u3f52)?CXgqplY;"));
            TransKeyResult r = resultMap.get(seqNo);
            if(r != null) {
                // Each match overwrites data, so only the last matching entry in the listed order
                // survives.
                data = r.mCipherData;
            }
        }
        return data;

    }

    /**
     * Navigates after a successful login and then always closes the page. While loginInProgress is
     * true, nothing is opened. Otherwise intentValue wins unless the getLogin2ChYn flag equals the
     * fixed value; code 1003, or any code other than 1005, opens nothing. For example, code 1005
     * with no intentValue and a URL containing SCLGN0020 opens PopupWebActivity, while any other
     * 1005 URL goes to the web page.
     */
    private void finishWithRedirect(int returnCode, String returnRedirectUrl) {
        if (!loginInProgress) {
            if (intentValue != null
                    && !StringDecoder.decode("\u4551,-A").equals(SessionManager.getInstance()
                    .getLogin2ChYn())) {
                NativePageLink.startNativePage(this, new PageInfo(intentValue));
            } else if (returnCode != 1003) {
                if (returnCode == 1005) {
                    // returnRedirectUrl must be non-null for code 1005, since contains is called
                    // on it directly.
                    if (returnRedirectUrl.contains("SCLGN0020")) {
                        openPopupWeb(returnRedirectUrl);

                    } else {
                        goWebUsingReturnUrl(returnRedirectUrl);
                    }
                }
            }
        }

        // Reached on every path, including right after starting another page.
        finish();
    }


    /**
     * Builds the certificate login payload from the sign result in callerIntent plus phone,
     * version and push token fields. It adds the authenticator's service fields according to the
     * result's runtime type, merges the extra JSON from the launching intent, and posts everything
     * to LOGIN_URL. The reply goes to handleLoginResponse.
     */
    private void sendCertLoginRequest(Intent callerIntent, Object authResult) {
        String signData = callerIntent.getStringExtra(StringDecoder.decode("\u5204rw72Hxu$Nn@n[p:=/!XWC5NSEsUI:v)4g@"));
        // Also reached from resultCallback when certSerial was empty, since no sign extra is added
        // then, so such a login closes the page without a request.
        if (signData == null) {
            finish();
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("_CERT_SIGN", signData);
            payload.put("EMP_NO", "");
            payload.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(this));
            payload.put("CUR_APP", "POT");
            payload.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(this));
            payload.put("MCN_UNQ_INF_ID", Util.getPushToken(this));

            // A null authResult, as passed from onActivityResult for other request codes, leaves
            // every SVC field out of the payload.
            if (authResult != null) {
                if (authResult instanceof BioAgentResult) {
                    // The KICA result sends empty app id and hash values, while the branch below
                    // sends the service id and this package's signature digest.
                    BioAgentResult kicaResult = (BioAgentResult) authResult;
                    payload.put("SVC_USER_ID", kicaResult.getSvcUserId());
                    payload.put("SVC_EVENT_ID", kicaResult.getSvcEventId());
                    payload.put("SVC_AUTH_TYPE", kicaResult.getSvcAuthType());
                    payload.put("SVC_AUTH_TOKEN", kicaResult.getSvcAuthToken());
                    payload.put("SVC_APP_ID", "");
                    payload.put("SVC_APP_CERT_HASH", "");

                } else if (authResult instanceof AuthenticateResult) {
                    AuthenticateResult spResult = (AuthenticateResult) authResult;
                    payload.put("SVC_USER_ID", spResult.getSvcUserId());
                    payload.put("SVC_EVENT_ID", spResult.getSvcEventId());
                    payload.put("SVC_AUTH_TYPE", spResult.getSvcAuthType());
                    payload.put("SVC_AUTH_TOKEN", spResult.getSvcAuthToken());
                    payload.put("SVC_APP_ID", BioConfig.getServiceId());
                    payload.put("SVC_APP_CERT_HASH",
                            DeviceUtil.getSignatureDigest(this, getPackageName()));
                }
            }

            // extra parameters kept as a JSON string are copied into the request; "target" is URL-encoded
            if (bioDeviceKey != null) {
                // If this text is malformed, the JSONException is caught below, so the fields from
                // this point on are missing from the payload, which is still sent.
                JSONObject extraObj = new JSONObject(bioDeviceKey);
                Iterator<String> keys = extraObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("target")) {
                        try {
                            // For example, a target of a/b?x=1 is sent as a%2Fb%3Fx%3D1.
                            payload.put(key, URLEncoder.encode(extraObj.getString(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // getString also returns non-string JSON values as text, so numbers and
                        // booleans are copied as strings.
                        payload.put(key, extraObj.getString(key));
                    }
                }
            }

            // These two fields are written after the merge, so they replace any keys with the same
            // name that came from the extra JSON.
            payload.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this));
            payload.put("BIO_CERT_USE", "Y");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        // The request goes out even when building the payload failed partway.
        new NetworkRequest(this).requestJson(
                Constants.LOGIN_URL,
                StringDecoder.decode("\u5825|i1$WJ3,Z&Kjw"),
                StringDecoder.decode("\u5158fRPMLrPzra"),
                payload,
                new JSONResponseHandler(this) {
                    @Override
                    public void onReceive(String invokeId, String action, int result, String url, JSONObject json) {
                        handleLoginResponse(invokeId, action, result, url, json);
                    }
                });
    }

    /**
     * Makes a KICA certificate the current one and fills the three display fields from it;
     * certSerial gets its subject DN.
     */
    private void storeKicaCertificate(KICACertificateInfo certInfo) {
        certificate = certInfo;
        cachedUserId = authenticator.getCommonName(certInfo);
        cachedDeviceId = authenticator.getIssuerName(certInfo);
        cachedCertName = StringDecoder.decode("\u5313!f]:dZ!?;{ldT(") + authenticator.getExpireDate(certInfo);
        certSerial = certInfo.getSubjectDN();
    }

    /**
     * Does the same as storeKicaCertificate for an SCertificate, reading the names through certMgr
     * and the subject DN from the wrapped X.509 certificate.
     */
    private void storeSamsungCertificate(SCertificate spCert, CertificateManager certMgr) {
        certificate = spCert;
        cachedUserId = certMgr.getCommonName(spCert);
        cachedDeviceId = certMgr.getIssuerLabel(spCert);
        cachedCertName = StringDecoder.decode("\u3557ur7:%}z>1cLrE~") + certMgr.formatExpiry(spCert);
        certSerial = spCert.getCertificate().getSubjectDN().getName();
    }

    /**
     * Second step of certificate issuance. It sends STEP 2 with either the authenticator's service
     * fields, for a KICA result, or the device id, service id and signature digest, for any other
     * value such as the status string from startBioAuth. On 0000 it tells the user registration is
     * ready and closes the page on confirm. A null argument only hides loading, and other response
     * codes leave the page as it is.
     */
    private void requestBioAuth(Object obj) {
        if(obj == null) {
            hideLoading();
            return;
        }

        JSONObject data = new JSONObject();
        try {
            if(obj instanceof BioAgentResult) {
                BioAgentResult result = (BioAgentResult)obj;
                data.put("SVC_USER_ID", result.getSvcUserId());
                data.put("SVC_EVENT_ID", result.getSvcEventId());
                data.put("SVC_AUTH_TYPE", result.getSvcAuthType());
                data.put("SVC_AUTH_TOKEN", result.getSvcAuthToken());
                data.put("SVC_APP_ID", "");
                data.put("SVC_APP_CERT_HASH", "");
                // The KICA branch takes its DEVICE_ID from the combined Android and device id, and
                // the other branch from DeviceUtil.
                data.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this ));
            } else {
                data.put("DEVICE_ID", DeviceUtil.getDeviceId(this));
                data.put("SVC_APP_ID", BioConfig.getServiceId());
                data.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(this, this.getPackageName()));
            }

            // Sent on both branches, together with the fixed step number.
            data.put("OITST_SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this));
            data.put("STEP", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest network = new NetworkRequest(this);
        network.requestJson(StringDecoder.decode("\u4e05jaE>Gvk|vOMn-"), data, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String trCode, String code, int message, String redirectUrl, JSONObject response) {
                if ("0000".equals(code)) {
                    CommonAlertDialog.showOkDialog(BIOLogin.this, getString(R.string.bio_ready_for_main), new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int index) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the path in PopupWebActivity with SITE_DOMAIN_URL prepended. CLEAR_TOP finishes any
     * activities that sit above an existing instance of it.
     */
    private void openPopupWeb(String url) {
        Intent intent = new Intent(this, PopupWebActivity.class);
        intent.putExtra(StringDecoder.decode("\u533fWfxV.08QGmF;E"), Constants.SITE_DOMAIN_URL + url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Handles the certificate login reply, acting only on 0000. Message 1007 hands the login to
     * the web view. Any other message records which biometric method logged in, stores the
     * session, clears both certificate serial values, and then runs PushAgreeController or
     * redirects directly.
     */
    private void handleLoginResponse(String svcCode, String resultCode, int message, String redirectUrl, JSONObject response) {
        try {
            if ("0000".equals(resultCode)) {
                if(message == 1007 ) {
                    // 웹뷰로 로그인처리
                    goWebUsingReturnUrl(redirectUrl, response);
                } else {
                    // authType must be non-null here. Exactly one of the three preference flags
                    // becomes Y and the other two N, and an unknown type changes none of them.
                    if(authType.equals("Iris")) {
                        WooriPrefs.putBIOIrisLoginUse(this, "Y");
                        WooriPrefs.putBIOFingerprintLoginUse(this, "N");
                        WooriPrefs.putBIOKICAFingerprintLoginUse(this, "N");
                    } else if(authType.equals("Fingerprint")) {
                        WooriPrefs.putBIOIrisLoginUse(this, "N");
                        WooriPrefs.putBIOFingerprintLoginUse(this, "Y");
                        WooriPrefs.putBIOKICAFingerprintLoginUse(this, "N");
                    } else if(authType.equals("Fingerprint_KICA")) {
                        WooriPrefs.putBIOIrisLoginUse(this, "N");
                        WooriPrefs.putBIOFingerprintLoginUse(this, "N");
                        WooriPrefs.putBIOKICAFingerprintLoginUse(this, "Y");
                    }
                    SessionManager.getInstance().setLoginSession(this, response);
                    SessionManager.getInstance().setCertSerial("");
                    SessionManager.getInstance().setCertSerialHex("");

                    // The push agreement step runs only when the smart flag is Y and the
                    // getLogin2ChYn flag is not Y. Its callback supplies the code and URL passed
                    // to finishWithRedirect.
                    if ("Y".equals(SessionManager.getInstance().getSmartYn()) && !"Y".equals(SessionManager.getInstance().getLogin2ChYn())) {
                        final PushAgreeController pushAgree = new PushAgreeController(this);
                        pushAgree.start(message, redirectUrl, response, new PushAgreeController.ResultCallback() {
                            @Override
                            public void onResult(int resCode, String url) {
                                finishWithRedirect(resCode, url);
                            }
                        });
                    } else {
                        finishWithRedirect(message, redirectUrl);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Issues a certificate from the server's reply once the user has passed a biometric check. It
     * reads four string fields, parses one of them as the int passed last to the issuance call,
     * and picks the helper by AUTHENTICATOR, which falls back to a fixed value when absent. The
     * KICA helper reissues or requests depending on another field, and the other branch prepares
     * and runs CertificateManager. Missing fields throw JSONException, and a non-numeric value
     * throws NumberFormatException.
     */
    private void startBioAuth(JSONObject resJson) throws JSONException {
        if (resJson != null) {
            String identifier = resJson.getString(StringDecoder.decode("\u5a3d!Boq^j&kZK[Kzp"));
            String secret = resJson.getString(StringDecoder.decode("\u4515O:h[DD^>sS:"));
            String userId = resJson.getString(StringDecoder.decode("\u534b=drEd^=qU5S$A|"));
            String iapType = resJson.getString(StringDecoder.decode("\u3143F|%Eud&z%w/mB."));
            String authenticatorUse;
            try {
                // Only AUTHENTICATOR is optional, because getString throws when a key is absent
                // and the catch supplies the default.
                authenticatorUse = resJson.getString("AUTHENTICATOR");
            } catch (JSONException e) {
                authenticatorUse = StringDecoder.decode("\u5120~~C0,jo");
            }

            if (authenticatorUse.equals(StringDecoder.decode("\u561c/PI~Rp&b&PzM*T4Tr%}6z"))) {
                if (authenticator == null) {
                    authenticator = new KicaAuthHelper(mContext);
                }

                String republished = resJson.getString(StringDecoder.decode("\u4706;J/lQQj%W,J"));
                if(StringDecoder.decode("\u4306@88i").equals(republished)) {
                    // Both KICA calls take the same arguments; success moves on to requestBioAuth
                    // with the KICA result, and failure shows the library's description.
                    authenticator.reissueCertificate(new KicaAuthHelper.ResultCallback() {
                        @Override
                        public void onResult(BioAgentResult result) {
                            KICAFIDOResult fidoResult = result.getFidoResult();
                            if (fidoResult.getErrorCode() == 0) {
                                requestBioAuth(result);
                            } else {
                                CommonAlertDialog.showOkDialog(BIOLogin.this, fidoResult.getDescription());
                            }
                        }
                    }, userId,iapType,identifier,Integer.parseInt(secret));
                } else {
                    authenticator.requestCertificate(new KicaAuthHelper.ResultCallback() {
                        @Override
                        public void onResult(BioAgentResult result) {
                            KICAFIDOResult fidoResult = result.getFidoResult();
                            if(fidoResult.getErrorCode() == 0) {
                                requestBioAuth(result);
                            } else {
                                CommonAlertDialog.showOkDialog(BIOLogin.this, fidoResult.getDescription());
                            }
                        }
                    }, userId,iapType,identifier,Integer.parseInt(secret));
                }
            } else {
                if(bioCertManager == null) {
                    bioCertManager = new CertificateManager(mContext);
                }
                bioCertManager.prepareIssue(userId,iapType,identifier,Integer.parseInt(secret));
                bioCertManager.startTask(new CertificateManager.CertificateCallback2() {
                    @Override
                    public void onResult(int requestCode, int resultCode, String resultMessage, String additionalMessage) {
                        if(resultCode == 0) {
                            // Passes the status as a String, so requestBioAuth takes its non-KICA
                            // branch.
                            requestBioAuth(String.valueOf(resultCode));
                        } else {
                            CommonAlertDialog.showOkDialog(BIOLogin.this,
                                    String.format(getString(R.string.bio_message_format), resultCode, resultMessage));
                        }
                    }
                });
            }
        }
    }

    /**
     * 지문/홍채 로그인 가능 여부 확인
     * true 이면 로그인 가능
     */
    private boolean tryBioLogin(boolean isIris) {
        boolean valid = true;
        // A KICA certificate supports fingerprint only, so an iris request is refused with a
        // message.
        if (certificate instanceof KICACertificateInfo) {
            if (isIris) {
                CommonAlertDialog.showOkDialog(this, getString(R.string.bio_certificate_not_support_iris_type), null);
                valid = false;
            }
        } else if (certificate instanceof SCertificate) {
            // For an SCertificate, authType is compared with fixed type values, and a mismatch
            // shows the not-supported message for the kind of button that was pressed.
            if ((!isIris && authType == StringDecoder.decode("\u593cA7iiH%")) || (isIris && authType == StringDecoder.decode("\u5458W5l3[>8!jVm5y0#"))) {
                int msgId = isIris ? R.string.bio_certificate_not_support_iris_type : R.string.bio_certificate_not_support_finger_type;
                CommonAlertDialog.showOkDialog(this, getString(msgId), null);
                valid = false;
            }
        } else {
            // No certificate is loaded, so neither login kind can proceed.
            CommonAlertDialog.showOkDialog(this, getString(R.string.bio_not_exist_certificate), null);
            valid = false;
        }
        return valid; // 로그인 가능
    }

    /**
     * Returns the same calendar day at 23:59:59 in the default time zone. The six-field
     * Calendar.set does not clear milliseconds, so 10:15:30.250 becomes 23:59:59.250.
     */
    private Date endOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.set(year, month, day, 23, 59, 59);
        return c.getTime();
    }

    /**
     * Starts login for the given type, which is always authType when called from
     * checkCertificateExpiry. One value runs the KICA check (step 1) and continues to
     * processBioAuth for a registered user, sending codes 1404 and 3012 to the keypad for
     * re-registration. Two other values set up BioAuthHelper and go straight to processBioAuth.
     * Any other value does nothing.
     */
    private void handleBioAction(String actionId) {
        if (actionId.equals(StringDecoder.decode("\u372bfLI~17Z},?Aay?LkeBzv1!:+"))) {
            showLoading();

            // authStarted comes from checkBioSupport, and false means the device or certificate
            // check failed there.
            if (authStarted) {
                authenticator.start(1, new KicaAuthHelper.StepCallback() {
                    @Override
                    public void onStepResult(int step, BioAgentResult result) {
                        hideLoading();
                        Logger.d(TAG, "requestBioLogin BIO_CHECK_ID Result : " + result.toString());
                        Logger.d(TAG, "requestBioLogin BIO_CHECK_ID getErrorCode() : " + result.getFidoResult().getErrorCode());

                        if (result.getFidoResult().getErrorCode() == 0) {
                            Logger.d(TAG, "requestBioLogin isRegistedUserID() : " + authenticator.isRegisteredUser());
                            //서버에 등록된 사용자 인지 확인한다.
                            if (authenticator.isRegisteredUser()) {
                                //해당 사용자의 certificate 가 유효한 상태인지 로그로 남긴다.
                                Logger.d(TAG, "requestBioLogin isAvailable  : " + isCertificateValid());

                                //로그인 처리 시작
                                processBioAuth();

                            } else {
                                CommonAlertDialog.showOkDialog(BIOLogin.this, getString(R.string.bio_not_exist_certificate));
                            }
                        } else if (result.getFidoResult().getErrorCode() == 1404) {
                            // Both 1404 and 3012 lead to the keypad with REQUEST_BIO_LOGIN after
                            // the user confirms, which re-registers the fingerprint once the
                            // password is verified.
                            CommonAlertDialog.showOkDialog(BIOLogin.this, getString(R.string.bio_kica_finger_service_code_reg), new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int code) {
                                    startSecurityCardTransKey(REQUEST_BIO_LOGIN);
                                }
                            });
                        } else if (result.getFidoResult().getErrorCode() == 3012) {
                            String message = String.format(getString(R.string.bio_message_format), result.getFidoResult().getErrorCode(), getString(R.string.bio_kica_finger_changed_reg));
                            CommonAlertDialog.showOkDialog(BIOLogin.this, message, new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int code) {
                                    startSecurityCardTransKey(REQUEST_BIO_LOGIN);
                                }
                            });
                        } else {
                            String message = String.format(getString(R.string.bio_message_format), result.getFidoResult().getErrorCode(), result.getFidoResult().getDescription());
                            CommonAlertDialog.showOkDialog(BIOLogin.this, message);
                        }
                    }
                });
            } else {
                hideLoading();
                authStarted = false;
                CommonAlertDialog.showOkDialog(this, getString(R.string.bio_login_not_supported_device), null);
            }
        } else if (actionId.equals(StringDecoder.decode("\u3b271BKOayw"))
                || actionId.equals(StringDecoder.decode("\u5351E1nQftTk9a/K81p"))) {
            // initBioAuthenticator may leave authStarted false, and processBioAuth then does
            // nothing.
            initBioAuthenticator();
            processBioAuth();
        }
    }

	/**
	 * First server call of the page. It stores the server time as the data to sign and the keypad
	 * key, then continues with requestBioType. A non-0000 code or a missing field closes the page.
	 * requestBioLogin calls it again after a KICA password check, which reruns the whole
	 * certificate setup.
	 */
	private void requestKey() {
		Logger.d(TAG, StringDecoder.decode("\u4243Oik9i3W0g46kJ[Ed<A6+F!Z-l-*"));

		keyReceived = false;
		NetworkRequest req = new NetworkRequest(this);
		req.requestJson(StringDecoder.decode("\u3c2eD-|%Jybbn%{?5%"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String url, String resultCode,
								  int remainGridCount, String message, JSONObject body) {
				if ("0000".equals(resultCode)) {
					try {
						// 서버시간 추출
						String fullTime = body.getString("SERVER_TIME");
						// The server time is the data signed for the login, kept with a leading
						// slash, so "20240101" is stored as "/20240101".
						bioUserId = "/".concat(fullTime);
						// 키패드 키값 추출
						keypadKeyValue = body.getString("SEC_KEYPAD_KEYVAL");
						// 생체인증 종류 조회
						requestBioType();
						// Returns so that the success path does not reach finish below.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
		});
	}

	/**
	 * Asks the server which biometric type this device uses, identifying the device by the
	 * combined Android and device id, and sets authType before loading certificates. A failed code
	 * or a missing field ends here with no message.
	 */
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
						// is Fingerprint_KICA. An unknown code leaves authType unchanged, and if it
						// is still null, no certificate is loaded.
						if ("01".equals(type)) {
							authType = "Fingerprint";
						} else if ("02".equals(type)) {
							authType = "Iris";
						} else if ("03".equals(type)) {// KICA분기
							authType = "Fingerprint_KICA";
						}
						if (authType != null) {
							initializeCertificate();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Unlike the other requests, this one passes HOST_URL and the path separately.
		req.requestJson(host, path, null, json, handler);
	}

	/**
	 * Loads the certificate for authType. The KICA type builds a new helper, sends the user to the
	 * keypad when the file or the first certificate is missing, and otherwise stores it and checks
	 * device support. The other two types take the first entry from CertificateManager and stop
	 * without a message when there is none. autoBioLogin runs only after a certificate was stored,
	 * and a SecurityException is only printed.
	 */
	private void initializeCertificate() {
		Logger.d(TAG, StringDecoder.decode("\u562b}%(0B72E)D;j.<SC_Qe8NF7KrRQt2:iS*DM3pcW;8K}C#:|}YQ.r1BIt") + authType);
		try {
			if ("Fingerprint_KICA".equals(authType)) {
				authenticator = new KicaAuthHelper(this);
				Logger.d(TAG, "initializeCertificate() isExistCertFile() : " + authenticator.hasCertFile());
				if (authenticator.hasCertFile() == false) {
					CommonAlertDialog.showOkDialog(this, R.string.bio_kica_finger_renew_step_1, new CommonAlertDialog.Callback() {
						@Override
						public void onClick(int which) {
							// With no KICA certificate file, the user is sent to security card
							// entry with request code REQUEST_BIO_AUTH. A file that exists but has no
							// certificate at index 0 uses REQUEST_BIO_LOGIN instead.
							startSecurityCardTransKey(REQUEST_BIO_AUTH);
						}
					});
					return;
				} else {
					KICACertificateInfo cert = authenticator.getCertificate(0);
					if (cert == null) {
						CommonAlertDialog.showOkDialog(this, getString(R.string.bio_kica_finger_renew_reg), new CommonAlertDialog.Callback() {
							@Override
							public void onClick(int which) {
								startSecurityCardTransKey(REQUEST_BIO_LOGIN);
							}
						});
						return;
					} else {
						storeKicaCertificate(cert);
						// checkBioSupport replaces authenticator and sets authStarted, which
						// handleBioAction reads later.
						checkBioSupport();
						showCertificateList();
					}
				}
			} else if ("Fingerprint".equals(authType) || "Iris".equals(authType)) {
				CertificateManager manager = new CertificateManager(this);
				// A null or empty list ends setup without any message, and autoBioLogin is not
				// reached.
				if (manager.listCertificates() != null && manager.listCertificates().size() != 0) {
					// Only the first entry is used, and the cast requires it to be an
					// SCertificate.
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
			autoBioLogin();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs KICA step 2 and, on success, synchronizes the link data. Every outcome except code 999
	 * ends in a dialog that closes the page when confirmed, and 999 closes it at once.
	 */
	private void registerFingerprint() {
		Logger.d(TAG, StringDecoder.decode("\u3753v+dp?Dg2d%zSf!zzEZ1kYs<yV[uUq7gv"));

		showLoading();
		authenticator.start(2,
				new KicaAuthHelper.StepCallback() {
					@Override
					public void onStepResult(int type, BioAgentResult result) {
						hideLoading();

						if (result.getFidoResult().getErrorCode() == 0) {
							KICAFIDOResult cmpLinkResult = authenticator
									.syncCmpLinkData();

							if (cmpLinkResult.getErrorCode() == 0) {

								CommonAlertDialog.showOkDialog(
										BIOLogin.this,
										getString(R.string.bio_kica_finger_renew_reg_s),
										new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							} else {
								String msg = String
										.format(getString(R.string.bio_message_format),
												cmpLinkResult.getErrorCode(),
												cmpLinkResult.getDescription());

								CommonAlertDialog.showOkDialog(BIOLogin.this,
										msg, new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							}

						} else {
							if (result.getFidoResult().getErrorCode() == 999) {
								finish();
							} else {

								String msg = String
										.format(getString(R.string.bio_message_format),
												result.getFidoResult()
														.getErrorCode(), result
														.getFidoResult()
														.getDescription());

								CommonAlertDialog.showOkDialog(BIOLogin.this,
										msg, new CommonAlertDialog.Callback() {
											@Override
											public void onClick(int which) {
												finish();
											}
										});
							}
						}
					}
				});
	}

	/**
	 * Shows the certificate row filled from the cached strings, or hides it when no certificate is
	 * stored.
	 */
	private void showCertificateList() {
		Logger.d(TAG, StringDecoder.decode("\u3904sQB}h+BX+o#?ap?ay5Jr^+*VRwe+"));
		View llCertInfo = findViewById(R.id.ll_cert_list);

		if (certificate == null) {
			llCertInfo.setVisibility(View.GONE);
		} else {
			llCertInfo.setVisibility(View.VISIBLE);
			TextView tvSubject = (TextView) findViewById(R.id.tv_item_subject);
			tvSubject.setText(cachedUserId);
			TextView tvIssuer = (TextView) findViewById(R.id.tv_item_issuer);
			tvIssuer.setText(cachedDeviceId);
			TextView tvExpired = (TextView) findViewById(R.id.tv_item_expired);
			tvExpired.setText(cachedCertName);
		}

	}

    /**
     * Starts login without a tap when a saved preference matches a fixed value. The flags are
     * checked in a fixed order, KICA fingerprint, then iris, then fingerprint, so only the first
     * match runs; each still passes tryBioLogin and the expiry check.
     */
    private void autoBioLogin() {
        if (StringDecoder.decode("\u534bc_8").equals(WooriPrefs.getBIOKICAFingerprintLoginUse(this))) {
            if (tryBioLogin(false)) {
                checkCertificateExpiry();
            }
        } else if (StringDecoder.decode("\u4238E63").equals(WooriPrefs.getBIOIrisLoginUse(this))) {
            if (tryBioLogin(true)) {
                checkCertificateExpiry();
            }
        } else if (StringDecoder.decode("\u3b22Y/l").equals(WooriPrefs.getBIOFingerprintLoginUse(this))) {
            if (tryBioLogin(false)) {
                checkCertificateExpiry();
            }
        }
    }

    /**
     * Starts login through handleBioAction while the certificate is valid. Otherwise it shows an
     * expiry message chosen by authType.
     */
    private void checkCertificateExpiry() {
        if (isCertificateValid()) {
            handleBioAction(authType);
            return;
        }
        String expiredMessage;
        // One fixed type value gets the iris expiry text, and every other type gets the general
        // one.
        if (authType.equals(StringDecoder.decode("\u5311YOf3V@")))
            expiredMessage = getString(R.string.bio_iris_expired_certificate);
        else
            expiredMessage = getString(R.string.bio_expired_certificate);

        // Only the general expiry message gets a follow-up action on confirm
        if (!TextUtils.isEmpty(expiredMessage))
            CommonAlertDialog.showOkDialog(this, expiredMessage,
                    expiredMessage.equals(getString(R.string.bio_expired_certificate)) ? new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int action) { startSecurityCardTransKey(REQUEST_BIO_AUTH); }
                    } : null);
    }

    /**
     * Reads three launch extras; absent extras leave loginInProgress false and the two strings
     * null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        loginInProgress = intent.getBooleanExtra(StringDecoder.decode("\u3f40@re~r3>ae#*(d<LQoIJYWPP"), false);
        intentValue = intent.getStringExtra(StringDecoder.decode("\u5a10aR!aN]P.JXZNEralC^vFYwen8H)#S+/"));
        bioDeviceKey = intent.getStringExtra(StringDecoder.decode("\u370b.AA0dCAPf#;LClspDGufDkDcxjs}J<<C"));
    }

    /**
     * Starts the actual biometric check, but only while authStarted is true. One type runs KICA
     * step 3 with authCallback. The others go through bioManager, which reports a non-zero state
     * as a message and otherwise opens the iris preview or the loading overlay by type before
     * starting operation 5. Results arrive in authCallback or resultCallback.
     */
    private void processBioAuth() {
        if (authStarted) {
            if (authType.equals(StringDecoder.decode("\u3a3dePT<MBF^P}^ir<T<B]Q~h<3"))) {
                showLoading();
                authenticator.start(3, authCallback);
            } else {
                // Progress display stays with this page's own overlay or iris preview rather than
                // the helper's.
                bioManager.setShowProgress(false);

                int error = bioManager.getState();
                if (error != 0) {
                    CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(error), null);
                } else {
                    if (authType.equals(StringDecoder.decode("\u4221Oos.me2"))) {
                        irisPreview.showIrisView(true);
                        irisPreview.showLoadingView();

                        // Attaches the preview surface to the helper before the operation starts.
                        bioManager.setView(irisPreview.getIrisPreview());
                    } else if (authType.equals(StringDecoder.decode("\u373arnM;vk)vVXhS~~m<y"))) {
                        showLoading();
                    }

                    bioManager.startOperation(authType, 5);
                }
            }
        }
    }

	/**
	 * Checks the KICA path. It replaces the helper, sets authStarted from FIDO availability for
	 * one type, and then requires a loadable certificate at index 0. Every failure sets
	 * authStarted false and shows a dialog; for other types authStarted keeps its previous value.
	 */
	private void checkBioSupport() {
		authenticator = new KicaAuthHelper(this);
		if (authType.equals(StringDecoder.decode("\u4d0aRC>v=gHlOQ4{29Rue@cl1b"))) {
			authStarted = authenticator.isAvailableFido();
		}
		if (authStarted) {
			try {
				final List<?> reList = authenticator.loadCertificates();
				if (reList == null || authenticator.getCertificate(0) == null) {
					authStarted = false;
					CommonAlertDialog.showOkDialog(this, getString(R.string.bio_not_exist_certificate), null);
				}
			} catch (final Exception e) {
				authStarted = false;
				CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
			}
		} else {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, getString(R.string.bio_login_not_supported_device), null);
		}
	}

	/**
	 * Sets up BioAuthHelper for iris or fingerprint and decides authStarted. A failed construction
	 * shows message 1 or 2010. An unsupported or disabled authenticator shows a device message and
	 * returns, leaving authStarted as the readiness check set it. When ready, it creates a
	 * CertificateManager and requires a loaded SCertificate, else it shows message 2015.
	 */
	private void initBioAuthenticator() {
		try {
			bioManager = new BioAuthHelper(this, authType, resultCallback);
		} catch (final PassUnsupportedException e) {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
			return;
		} catch (final SecurityException e) {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(2010), null);
			return;
		}

		// One type uses isIrisReady, and every other type uses checkAuthenticatorAvailable with
		// authType.
		if (authType.equals(StringDecoder.decode("\u344cIOQ&)Il"))) {
			authStarted = bioManager.isIrisReady();
			if (!bioManager.isAuthenticatorSupported(StringDecoder.decode("\u3b20;Tv|GX&"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_support_iris_type), null);
				return;
			}
			if (!bioManager.isAuthenticatorEnabled(StringDecoder.decode("\u3a020-5H.Qj"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_enabled_iris_type), null);
				return;
			}
		} else {
			authStarted = bioManager.checkAuthenticatorAvailable(authType);
			if (!bioManager.isAuthenticatorSupported(StringDecoder.decode("\u5851$3]oJrsOb0qwbXG"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_support_fingerprint_type), null);
				return;
			}
			if (!bioManager.isAuthenticatorEnabled(StringDecoder.decode("\u4543*Y?D-KgD!~=6;Je:"))) {
				CommonAlertDialog.showOkDialog(this, getString(R.string.device_not_enabled_fingerprint_type), null);
				return;
			}
		}

		if (authStarted) {
			bioCertManager = new CertificateManager(this);
			// A KICA certificate also fails here, since only an SCertificate can be signed through
			// bioCertManager.
			if (certificate == null || !(certificate instanceof SCertificate)) {
				authStarted = false;
				CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(2015), null);
			}

		} else {
			authStarted = false;
			CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(1), null);
		}
	}


	

	/**
	 * Sets up the title bar and click listeners, shows the iris row and the first finger image
	 * only when the device supports iris, and picks up the loading view and its animation.
	 */
	private void initViews() {
		final TopNavigationBar tabBar = (TopNavigationBar) this.findViewById(R.id.ll_top_navigation_bar);
		tabBar.setBarType(-3);
		tabBar.setTitle(R.string.login_bio_login);
		tabBar.showLoginButton(103);

		this.findViewById(R.id.ll_bio_iris_login).setOnClickListener(this);
		this.findViewById(R.id.ll_bio_finger_login).setOnClickListener(this);
		this.findViewById(R.id.btn_bio_register).setOnClickListener(this);

		final LinearLayout irisLoginLayout = (LinearLayout) findViewById(R.id.ll_bio_iris_login);
		final View irisLine = findViewById(R.id.v_bio_iris_line);
		final ImageView fingerLogin1 = (ImageView) findViewById(R.id.iv_bio_finger_login_1);
		final ImageView fingerLogin2 = (ImageView) findViewById(R.id.iv_bio_finger_login_2);

		final boolean isIrisAuthEnabled = DeviceUtil.isAuthenticatorSupported(mContext, StringDecoder.decode("\u4d09Z|Cpt|*"));
		if (isIrisAuthEnabled) {
			irisLoginLayout.setVisibility(View.VISIBLE);
			irisLine.setVisibility(View.VISIBLE);


			fingerLogin1.setVisibility(View.VISIBLE);
			fingerLogin2.setVisibility(View.GONE);

			irisPreview = (IrisPreview) this.findViewById(R.id.ll_iris_view);
			// Cancel stops the running identification and closes the preview. It calls bioManager,
			// so it needs initBioAuthenticator to have created one.
			final View cancelBtn = irisPreview.findViewById(R.id.btn_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					bioManager.cancelIdentify();
					irisPreview.showIrisView(false);
				}
			});
		} else {
			irisLoginLayout.setVisibility(View.GONE);
			irisLine.setVisibility(View.GONE);
			fingerLogin1.setVisibility(View.GONE);

			fingerLogin2.setVisibility(View.VISIBLE);
		}

		loadingView = this.findViewById(R.id.rl_loading_view);

		final ImageView loadingIV = (ImageView) this.findViewById(R.id.iv_loading);
		// The ImageView's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		loadingAnimation = (AnimationDrawable) loadingIV.getBackground();
	}

    /**
     * Registration path after the keypad. It sends the password cipher, the keypad key and an
     * AUTH_TYPE code, and on 0000 runs a biometric check followed by startBioAuth with the server
     * reply. A failed code hides loading and closes the page. Iris has no branch after 0000, so
     * nothing more happens for it.
     */
    private void requestBioAuthentication() {
        JSONObject json = new JSONObject();
        try {
            json.put("PWD", password);
            json.put("SEC_KEYPAD_KEYVAL", keypadKeyValue);
            json.put("CUR_APP", "POT");
            json.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(BIOLogin.this));
            json.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(BIOLogin.this));
            json.put("MCN_UNQ_INF_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(BIOLogin.this));
            String AT;
            // The codes are Fingerprint 1 and Iris 2, and anything else gives 3, so
            // Fingerprint_KICA sends AUTH_TYPE 3.
            if (authType.equals("Fingerprint")) {
                AT = "1";
            } else if (authType.equals("Iris")) {
                AT = "2";
            } else {
                AT = "3";
            }
            json.put("AUTH_TYPE", AT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest req = new NetworkRequest(BIOLogin.this);
        req.requestJson(StringDecoder.decode("\u3f27C6Aqz{9:ZR8St-"), json, new JSONResponseHandler(BIOLogin.this) {
            @Override
            public void onReceive(String action, String resultCode, int resultCnt, String resultMessage, final JSONObject result) {
                if ("0000".equals(resultCode)) {
                    if (authType.equals("Fingerprint")) {
                        try {
                            // A separate helper runs this check, so its listener receives the
                            // result instead of resultCallback.
                            new BioAuthHelper(BIOLogin.this, authType, new BioAuthHelper.BioResultListener() {
                                @Override
                                public void onBioResult(String filterId, int spassCode, int errorCode, String errorMessage, AuthenticateResult spassResult) {
                                    if (errorCode == 0) {
                                        Logger.d(BIOLogin.TAG, "SPASS Authentication Result : " + spassResult.toString());
                                        try {
                                            // result is the server's reply, held as final, and it
                                            // carries the issuance fields that startBioAuth reads.
                                            BIOLogin.this.startBioAuth(result);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        CommonAlertDialog.showOkDialog(BIOLogin.this, String.format(BIOLogin.this.getString(R.string.bio_message_format), errorCode, errorMessage));
                                    }
                                }
                            }).startOperation(authType, 3);
                        } catch (PassUnsupportedException e) {
                            e.printStackTrace();
                        }
                    } else if (authType.equals("Fingerprint_KICA")) {
                        if (authenticator == null) {
                            authenticator = new KicaAuthHelper(BIOLogin.this);
                        }
                        // KICA step 2 comes before issuance. Code 999 closes the page at once, and
                        // other errors close it after the dialog.
                        authenticator.start(2, new KicaAuthHelper.StepCallback() {
                            @Override
                            public void onStepResult(int userId, final BioAgentResult result2) {
                                Logger.d(BIOLogin.TAG, "BioAgent Result : " + result2.toString());
                                if (result2.getFidoResult().getErrorCode() == 0) {
                                    try {
                                        BIOLogin.this.startBioAuth(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (result2.getFidoResult().getErrorCode() == 999) {
                                    BIOLogin.this.finish();
                                } else {
                                    CommonAlertDialog.showOkDialog(BIOLogin.this, String.format(BIOLogin.this.getString(R.string.bio_message_format), result2.getFidoResult().getErrorCode(), result2.getFidoResult().getDescription()), new CommonAlertDialog.Callback() {
                                        @Override
                                        public void onClick(int whichButton) {
                                            BIOLogin.this.finish();
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    BIOLogin.this.hideLoading();
                    BIOLogin.this.finish();
                }
            }
        });
    }

    /**
     * Re-registration path after the keypad verifies the password. Fingerprint then starts
     * operation 3 on bioManager, whose result reaches resultCallback, and Fingerprint_KICA
     * restarts the setup chain through requestKey. Any other type, or a failed code, hides loading
     * and closes the page.
     */
    private void requestBioLogin() {
        JSONObject req = new JSONObject();
        try {
            req.put("PWD", password);
            req.put("SEC_KEYPAD_KEYVAL", keypadKeyValue);
            req.put("CUR_APP", "POT");
            req.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
            req.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
            req.put("SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest request = new NetworkRequest(mContext);
        request.requestJson(StringDecoder.decode("\u3607/L<fW6=ZE>#TLy"), req, new JSONResponseHandler(BIOLogin.this) {
            @Override
            public void onReceive(String action, String resultCode, int resultCnt, String resultMessage, JSONObject result) {
                if ("0000".equals(resultCode)) {
                    if (authType.equals("Fingerprint")) {
                        bioManager.startOperation("Fingerprint", 3);
                        return;
                    }
                    if (authType.equals("Fingerprint_KICA")) {
                        BIOLogin.this.requestKey();
                        return;
                    }
                    Logger.e(BIOLogin.TAG, "UnExpected authenticate type : " + authType);
                }
                BIOLogin.this.hideLoading();
                BIOLogin.this.finish();
            }
        });
    }

    /**
     * Writes a fixed value to each of the three login-method preferences that autoBioLogin reads.
     */
    private void saveBioLoginPrefs() {
        WooriPrefs.putBIOIrisLoginUse(BIOLogin.this, StringDecoder.decode("\u311bi}#"));
        WooriPrefs.putBIOFingerprintLoginUse(BIOLogin.this, StringDecoder.decode("\u560c{kH"));
        WooriPrefs.putBIOKICAFingerprintLoginUse(BIOLogin.this, StringDecoder.decode("\u5834.EV"));
    }

    /**
     * True when the certificate's expiry is after midnight today. For example, a KICA expiry of
     * day D read at 15:00 on day D gives D 23:59:59, which is after D 00:00, so the result is
     * true. An unparsable date, an unknown type or no certificate gives false. For an
     * SCertificate, notAfter is compared exactly, so one expiring later today is also valid.
     */
    private boolean isCertificateValid() {
        // 유효기간 검사
        Date date = truncateToDay(new Date());
        if (certificate instanceof KICACertificateInfo) {
            String notAfter = ((KICACertificateInfo) certificate).getValidityNotAfter();
            // The date pattern comes from a string resource, and a mismatch gives a ParseException
            // that leaves the result false.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.bio_kica_date_new_format));
            Date validityNotAfter = null;
            try {
                validityNotAfter = simpleDateFormat.parse(notAfter);
                validityNotAfter = endOfDay(validityNotAfter);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (validityNotAfter != null) {
                if (validityNotAfter.after(date)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (certificate instanceof SCertificate) {
            Date validityNotAfter = ((SCertificate) certificate).getCertificate().getNotAfter();
            if (validityNotAfter != null) {
                if (validityNotAfter.after(date)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 앱 서명 인증서의 SHA1 해시로 FacetId를 만들어 로그로 남긴다.
     */
    public void logAppKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first signing certificate is used.
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate binary = (X509Certificate) certFactory.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not just its public key.
            byte[] publicKey = md.digest(binary.getEncoded());
            // Unpadded Base64 of the 20-byte SHA-1 digest is 27 characters long.
            String facetId = "android:apk-key-hash:" + Base64.encodeToString(publicKey, Base64.NO_WRAP | Base64.NO_PADDING);
            Logger.d(TAG, "FacetId: " + facetId);
        } catch (Exception ignore) {
        }
    }

    public void showLoading() {
        // Does nothing until initViews has set loadingView.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            // INVISIBLE keeps the overlay's layout space while hiding it.
            loadingView.setVisibility(View.INVISIBLE);
            loadingAnimation.stop();
        }
    }

    public boolean isLoadingShown() {
        // False before the view exists; otherwise it uses View.isShown, which also requires every
        // ancestor to be visible.
        return (loadingView != null) ? loadingView.isShown() : false;
    }

    @Override
    public void finish() {
        // Each finish call on this page goes through this override and closes without a transition
        // animation.
        super.finish();
        Logger.d(TAG, StringDecoder.decode("\u3954G}nn$vZHcOv2u"));
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Logger.d(TAG, StringDecoder.decode("\u3744()IP=~+wwnY$%C+-1$MD(vkn>=>+1$Jt@I]$@^)]gu.") + requestCode + StringDecoder.decode("\u5451]KUk=.MCcnZ>mv9foB") + resultCode + StringDecoder.decode("\u4156CzfQgd{{*St") + intent);

        // Keypad results for the two bio request codes carry the password. Any other request code
        // with RESULT_OK is treated as a signature result and sent to login without authenticator
        // fields.
        if (requestCode == REQUEST_BIO_LOGIN || requestCode == REQUEST_BIO_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The entered password is set before either request is sent; a JSONException
                    // leaves the earlier value in place.
                    password = extractCipherData(intent);
                    if (requestCode == REQUEST_BIO_LOGIN) {
                        requestBioLogin();
                    } else {
                        requestBioAuthentication();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 결과 해석에 실패하면 같은 요청 코드로 다시 입력받는다.
                    CommonAlertDialog.showOkDialog(this, R.string.alert_transkey_error_msg, new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            // Reopens the keypad with the same request code, so the retry returns
                            // to the same path.
                            startSecurityCardTransKey(requestCode);
                        }
                    });
                }

            } else {
                // A cancelled or failed biometric result clears the password and closes the page.
                password = null;
                finish();
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {

                Logger.d(TAG, "onActivityResult, signature success");
                sendCertLoginRequest(intent, null);
            }
        }
    }

    /**
     * 생체 인증과 인증서 서명이 끝나면 서명 결과(extra_bio_cert_sign_result)로 인증서 로그인을 요청한다.
     */
    private void returnResult(Intent signResult, Object result) {
        sendCertLoginRequest(signResult, result);
    }

    /**
     * The same calendar day at 00:00:00.000 in the default time zone.
     */
    private Date truncateToDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 로그인 비밀번호를 보안 키패드로 받는다. 결과는 onActivityResult 의 requestCode 로 돌아온다.
     */
    private void startSecurityCardTransKey(int requestCode) {
        // A single password keypad with sequence number 0, lower-case QWERTY, taking 4 to 15
        // characters and showing the entered length.
        TransKeyParam param = new TransKeyParam();
        param.mSeqNo = 0;
        param.mSecuType = TransKeyParam.SECU_TYPE_PASSWORD;
        param.mInputId = "0";
        param.mKeypadType = TransKeyParam.TYPE_QWERTY_LOWER;
        param.mLabelName = getString(R.string.login_user_pw_label);
        param.mHint = "";
        param.mMinLength = 4;
        param.mMaxLength = 15;
        param.mIsShowInputLength = true;
        ArrayList<TransKeyParam> params = new ArrayList<TransKeyParam>();
        params.add(param);

        JSONObject request = new JSONObject();
        try {
            // Lists sequence number 0 under KEYPADS, matching the single keypad param above.
            request.put("KEYPADS", new JSONArray().put(new JSONObject().put("SEQ_NO", param.mSeqNo)));
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        Intent intent = new Intent(this, SecurityCardTransKeyActivity.class);
        intent.putExtra("extra_transkey_param_array", params);
        intent.putExtra("extra_transkey_request_json", request.toString());
        // Passes the current keypadKeyValue, which is still null if requestKey has not answered
        // yet.
        intent.putExtra("extra_transkey_secure_key", keypadKeyValue);
        intent.putExtra("extra_transkey_title", getString(R.string.login_bio_login));
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bio_login);

        readIntentExtras();
        // initViews must run before any callback that touches loadingView or irisPreview.
        initViews();
        logAppKeyHash();
        // 서버시간과 키패드 키 -> 생체인증 종류 -> 인증서 -> 자동 생체 로그인
        requestKey();
    }

    @Override
    public void onClick(View v) {
        // Both login rows check the certificate kind and expiry before starting login, and the
        // register button goes straight to the keypad for a new certificate.
        switch (v.getId()) {
            case R.id.ll_bio_iris_login:
                if (tryBioLogin(true)) {
                    checkCertificateExpiry();
                }
                break;
            case R.id.ll_bio_finger_login:
                if (tryBioLogin(false)) {
                    checkCertificateExpiry();
                }
                break;
            case R.id.btn_bio_register:
                startSecurityCardTransKey(REQUEST_BIO_AUTH);
                break;
            default:
                break;
        }
    }
}
