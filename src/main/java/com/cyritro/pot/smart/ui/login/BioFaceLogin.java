/*
 * Runs a face biometric login on a screen that has no controls of its own. On creation it reads
 * navigation extras from the launching intent and starts a face authentication through
 * BioAuthHelper. A successful result is stored in authResult and then a key is requested. The key
 * reply calls finishSlientLogin, which builds the login parameters from that result and from
 * device data and posts them to the login URL. The login reply either opens a page from the return
 * URL, stores the session (possibly passing through PushAgreeController first), or simply closes
 * the activity.
 */
package com.cyritro.pot.smart.ui.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.StringDecoder;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BioFaceLogin extends SmartPageActivity implements View.OnClickListener {

    /**
     * Tag used for every Logger call in this class.
     */
    private static final String logTag = StringDecoder.decode("\u3949/z_N~;8jZk$!@u}@+z");

    /**
     * When true, navigateAfterAuth opens nothing and only finishes the activity. It comes from a
     * boolean intent extra that defaults to false.
     */
    private boolean skipNavigation;

    /**
     * Receives the outcome of the face authentication started in doLoginBio. A nonzero errorCode
     * shows the message BiometricErrorMessages maps for that code and closes the screen on OK. An
     * errorCode of 0 with a null result is also treated as an error, because finishSlientLogin
     * reads the service fields from authResult.
     */
    private BioAuthHelper.BioResultListener authListener = new BioAuthHelper.BioResultListener() {
        @Override
        public void onBioResult(String loginType, int type, int errorCode, String authResponse, AuthenticateResult result) {
            if (errorCode != 0) {
                CommonAlertDialog.showOkDialog(mContext, BiometricErrorMessages.getBiometricMessage(loginType, errorCode), new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        finish();
                    }
                });
            } else {
                if (result != null) {
                    // Stored before fetchEncKey so that finishSlientLogin, reached from the key
                    // reply, can read the token fields.
                    authResult = result;
                    fetchEncKey();
                } else {
                    CommonAlertDialog.showOkDialog(mContext, "처리중 오류가 발생하였습니다.(RS-1)", new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * Key from the key request reply, used only to encrypt the device unique id. It is null when
     * the reply code is not 0000, and it is reset to null at the end of finishSlientLogin.
     */
    protected String encKey;
    private AuthenticateResult authResult;
    private String pendingUrl;
    /**
     * Optional native page name from the intent. When present it takes priority over the return
     * URL in navigateAfterAuth.
     */
    private String nativePage;

    public BioFaceLogin() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bio_face_login);
        // The security helper is launched only when the startup info reports it as available.
        if (StartingInfo.getInstance().isEversafeAvailable()) {
            Logger.d(logTag, StringDecoder.decode("\u5748jtT6~8=g#X+4$^{]/S:z<DN=@)YW"));
            EversafeHelper.getInstance().launch();
        }
        readIntentExtras();
        // Passing zero animation resources suppresses the enter transition; finish does the same
        // for the exit transition.
        overridePendingTransition(0, 0);
        // Cleared before authentication starts; only the listener's success branch sets it again.
        authResult = null;
        doLoginBio();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Empty override, so the superclass behaviour on focus changes does not run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests are ignored on API level 26.
        if (Build.VERSION.SDK_INT != 26) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result is only logged; no state changes here.
        if (resultCode == RESULT_OK) {
            Logger.d(logTag, "onActivityResult, signature success");
        }
    }

    @Override
    public void finish() {
        super.finish();
        Logger.d(logTag, StringDecoder.decode("\u4b0e#X#~?L&{#"));
        overridePendingTransition(0, 0);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        skipNavigation = intent.getBooleanExtra(StringDecoder.decode("\u5037q=c&(|UcYMG%I1;6z6UAp%"), false);
        nativePage = intent.getStringExtra(StringDecoder.decode("\u5622>~aMs,i-gC@+lHrV-cDUUjF7Gb&vqCI"));
        pendingUrl = intent.getStringExtra(StringDecoder.decode("\u4840]PdT6-]{)|R7iKX@%>ZDL/g1(R!We("));
    }

    /**
     * Creates the helper for the Faceprint authenticator and starts operation 6 when that
     * authenticator is enabled. Construction failures are handled separately:
     * PassUnsupportedException shows the message for code 1, SecurityException shows the message
     * for code 2010, and both return before any operation starts. A disabled authenticator also
     * maps to 2010. Any exception thrown while starting shows a fixed message. Every dialog closes
     * the activity on OK.
     */
    private void doLoginBio() {
        BioAuthHelper bioAuthHelper;
        try {
            bioAuthHelper = new BioAuthHelper(mContext, "Faceprint", authListener);
        } catch (PassUnsupportedException e) {
            CommonAlertDialog.showOkDialog(mContext, BiometricErrorMessages.getBiometricMessage(StringDecoder.decode("\u480f&y,>s5Wy$^;@g"), 1), new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    finish();
                }
            });
            return;
        } catch (SecurityException e) {
            CommonAlertDialog.showOkDialog(mContext, BiometricErrorMessages.getBiometricMessage(StringDecoder.decode("\u4d50<OQ{wfW-mS}m}"), 2010), new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    finish();
                }
            });
            return;
        }
        try {
            bioAuthHelper.setShowProgress(false);
            if (bioAuthHelper.isAuthenticatorEnabled("Faceprint")) {
                bioAuthHelper.startOperation("Faceprint", 6);
            } else {
                CommonAlertDialog.showOkDialog(mContext, BiometricErrorMessages.getBiometricMessage("Faceprint", 2010), new CommonAlertDialog.Callback() {
                    @Override
                    public void onClick(int which) {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            CommonAlertDialog.showOkDialog(mContext, StringDecoder.decode("\u324c[e;|KrE<ry#Iqf;NoCdgeOX|I;HG&ATID-Po&G>bM9YdI%9h%XGB<NufiK!AlM)e&-[u&q"), new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Requests a key without parameters. The handler continues to finishSlientLogin whatever the
     * reply code is, so login proceeds without the encrypted id when no key arrives.
     */
    private void fetchEncKey() {
        NetworkRequest req = new NetworkRequest(mContext);
        req.requestJson(StringDecoder.decode("\u4440L3Wed][&t]*U^"), null, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
                // For example, a reply with code 0000 and an ENC_KEY field stores that value. A
                // missing field yields an empty string from optString, which finishSlientLogin
                // skips the same way as null.
                if ("0000".equals(returnCd)) {
                    encKey = response.optString("ENC_KEY");
                } else {
                    encKey = null;
                }
                BioFaceLogin.this.finishSlientLogin();
            }
        });
    }

    /**
     * Builds the login request from the stored authentication result (user, event, auth type and
     * token), the app identity (service id and the signature digest of this package) and device
     * data, then sends it to Constants.LOGIN_URL. It must run after authResult is set.
     */
    public void finishSlientLogin() {
        JSONObject params = new JSONObject();
        try {
            // Request type BFP and biometric code 06 are fixed values for this face login.
            params.put("LOGIN_REQ_TYPE", "BFP");
            params.put("DEVICE_ID", DeviceUtil.getDeviceId(mContext));
            params.put("BIOAUT_DIS_CD", "06");
            params.put("SVC_USER_ID", authResult.getSvcUserId());
            params.put("SVC_EVENT_ID", authResult.getSvcEventId());
            params.put("SVC_AUTH_TYPE", authResult.getSvcAuthType());
            params.put("SVC_AUTH_TOKEN", authResult.getSvcAuthToken());
            params.put("SVC_APP_ID", BioConfig.getServiceId());
            params.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(mContext, mContext.getPackageName()));
            params.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
            params.put("CUR_APP", "POT");
            params.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
            params.put("MCN_UNQ_INF_ID", WooriPrefs.getGCMRegistraionID(mContext));
            // The same unique id fills two fields and, when a key exists, an encrypted third.
            params.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
            params.put("SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
            // The encrypted id is added only for a non-empty key; with a null or empty key the
            // request is sent without it.
            if (encKey != null && encKey.length() > 0) {
                AES256Cipher cipher = AES256Cipher.getInstance();
                try {
                    cipher.setKey(encKey);
                    params.put("_COM_SMT_UNIQUEID_ENC", cipher.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext)));
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage(), e);
            finish();
        }
        NetworkRequest req = new NetworkRequest(mContext);
        String url = Constants.LOGIN_URL;
        String pageId = StringDecoder.decode("\u3254KVDT#KVR@Cf6N[");
        req.requestJson(url, pageId, StringDecoder.decode("\u3606n;~~Jn)dxJM"), params, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
                try {
                    // toString(2) indents the logged response by two spaces. It can throw
                    // JSONException, which is caught below and closes the screen.
                    Logger.d(logTag, "onReceive, pageId:" + pageId + ", returnCd:" + returnCd
                            + ",actionCd:" + actionCd + ", returnUrl:" + returnUrl + ", response:"
                            + (response == null ? "" : response.toString(2)));
                    // Return code 0000 means success; any other code just closes the screen.
                    // Action code 1007 goes straight to the return URL with the response, before
                    // any session is stored.
                    if ("0000".equals(returnCd)) {
                        if (actionCd == 1007) {
                            BioFaceLogin.this.goWebUsingReturnUrl(returnUrl, response);
                        } else {
                            SessionManager session = SessionManager.getInstance();
                            // The session is populated from the response before its flags are read
                            // on the next line.
                            session.setLoginSession(mContext, response);
                            // When getSmartYn is Y and getLogin2ChYn is not Y, PushAgreeController
                            // runs first and its callback supplies the code and URL used for
                            // navigation. Otherwise the server's action code and return URL are
                            // used directly.
                            if ("Y".equals(session.getSmartYn()) && !"Y".equals(session.getLogin2ChYn())) {
                                new PushAgreeController(BioFaceLogin.this).start(actionCd, returnUrl, response, new PushAgreeController.ResultCallback() {
                                    @Override
                                    public void onResult(int code, String url) {
                                        navigateAfterAuth(code, url);
                                    }
                                });
                            } else {
                                navigateAfterAuth(actionCd, returnUrl);
                            }
                        }
                    } else {
                        BioFaceLogin.this.finish();
                    }
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage(), e);
                    BioFaceLogin.this.finish();
                }
            }
        });
        // Cleared once the parameters are built, so the key is not kept on the activity after this
        // request.
        encKey = null;
    }

    /**
     * Decides where to go after login, then always finishes this activity. Nothing opens when
     * skipNavigation is set. A native page from the intent wins unless the session's getLogin2ChYn
     * equals the fixed decoded value. Otherwise only action code 1005 opens a URL: a URL
     * containing SCLGN0020 goes to the popup web screen, and any other URL goes to
     * goWebUsingReturnUrl. Other codes, for example 1003, open nothing.
     */
    private void navigateAfterAuth(int actionCode, String returnUrl) {
        if (!skipNavigation) {
            if (nativePage != null && !StringDecoder.decode("\u4944zHd").equals(SessionManager.getInstance().getLogin2ChYn())) {
                PageInfo page = new PageInfo(nativePage);
                NativePageLink.startNativePage(mContext, page);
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
     * Opens the popup web screen with the site domain prefixed to the relative return URL.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of that screen in
     * the task.
     */
    private void openPopupWeb(String returnUrl) {
        Intent intent = new Intent(mContext, PopupWebActivity.class);
        intent.putExtra(StringDecoder.decode("\u4440L%f]5vLL#BET1"), Constants.SITE_DOMAIN_URL + returnUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
