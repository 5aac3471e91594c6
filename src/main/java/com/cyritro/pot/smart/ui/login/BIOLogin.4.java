package com.cyritro.pot.smart.ui.login;
import android.content.Intent;
import android.view.View;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import protection.strings.StringDecoder;
import org.json.JSONException;
import org.json.JSONObject;

public class BIOLogin extends SmartPageActivity implements View.OnClickListener {
    private static final String TAG;

    private String bioUserId;
    private String bioDeviceKey;
    private String authType;

    private String certSerial;

    private CertificateManager authenticator2 = null;
    private KicaAuthHelper authenticator;

    /**
     * Second registration step: builds the "STEP" = "2" payload and posts it; a null result only
     * clears the loading indicator and sends nothing.
     */
    private void requestBioAuth(Object obj) {
        if(obj == null) {
            hideLoading();
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // A BioAgentResult comes from the KicaAuthHelper path and carries the service user,
            // event, auth type and token, with empty app id and cert hash. Any other object (the
            // CertificateManager path passes the result code as a string) is used only as a
            // marker, and the payload takes the device id, service id and signing digest instead.
            if(obj instanceof BioAgentResult) {
                BioAgentResult result = (BioAgentResult)obj;
                data.put("SVC_USER_ID", result.getSvcUserId());
                data.put("SVC_EVENT_ID", result.getSvcEventId());
                data.put("SVC_AUTH_TYPE", result.getSvcAuthType());
                data.put("SVC_AUTH_TOKEN", result.getSvcAuthToken());
                data.put("SVC_APP_ID", "");
                data.put("SVC_APP_CERT_HASH", "");
                data.put("DEVICE_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this ));
            } else {
                data.put("DEVICE_ID", DeviceUtil.getDeviceId(this));
                data.put("SVC_APP_ID", BioConfig.getServiceId());
                data.put("SVC_APP_CERT_HASH", DeviceUtil.getSignatureDigest(this, this.getPackageName()));
            }

            data.put("OITST_SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this));
            data.put("STEP", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest network = new NetworkRequest(this);
        network.requestJson(StringDecoder.decode("\u4e05jaE>Gvk|vOMn-"), data, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String trCode, String code, int message, String redirectUrl, JSONObject response) {
                // Only "0000" gets a reaction; any other code leaves the screen as it is, with no
                // dialog from this handler.
                if ("0000".equals(code)) {
                    CommonAlertDialog.showOkDialog(BIOLogin.this, getString(R.string.bio_ready_for_main), new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int index) {
                            // The screen closes only after the user confirms the dialog.
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void openPopupWeb(String url) {
        Intent intent = new Intent(this, PopupWebActivity.class);
        intent.putExtra(StringDecoder.decode("\u533fWfxV.08QGmF;E"), Constants.SITE_DOMAIN_URL + url);
        // CLEAR_TOP reuses an existing PopupWebActivity in the task rather than stacking a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void handleLoginResponse(String svcCode, String resultCode, int message, String redirectUrl, JSONObject response) {
        try {
            if ("0000".equals(resultCode)) {
                // Message 1007 hands the login to the web view; the biometric flags and session
                // below are left untouched in that case.
                if(message == 1007 ) {
                    // 웹뷰로 로그인처리
                    goWebUsingReturnUrl(redirectUrl, response);
                } else {
                    // Exactly one of the three biometric flags ends up "Y". An authType not among
                    // these three leaves all flags as they were. authType must be non-null here,
                    // or equals throws.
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
                    // The certificate serials are blanked, so this session carries no certificate
                    // serial.
                    SessionManager.getInstance().setCertSerial("");
                    SessionManager.getInstance().setCertSerialHex("");

                    // Push agreement runs only when SmartYn is "Y" and Login2ChYn is not "Y". Its
                    // callback may replace the message code and redirect URL passed to
                    // finishWithRedirect.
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
     * Does nothing when resJson is null. A missing required key, or a non-numeric secret in
     * Integer.parseInt, throws to the caller before any helper starts.
     */
    private void startBioAuth(JSONObject resJson) throws JSONException {
        if (resJson != null) {
            String identifier = resJson.getString(StringDecoder.decode("\u5a3d!Boq^j&kZK[Kzp"));
            String secret = resJson.getString(StringDecoder.decode("\u4515O:h[DD^>sS:"));
            String userId = resJson.getString(StringDecoder.decode("\u534b=drEd^=qU5S$A|"));
            String iapType = resJson.getString(StringDecoder.decode("\u3143F|%Eud&z%w/mB."));
            String authenticatorUse;
            // Only the authenticator key is optional; when it is absent, a fixed default chooses
            // the branch.
            try {
                authenticatorUse = resJson.getString("AUTHENTICATOR");
            } catch (JSONException e) {
                authenticatorUse = StringDecoder.decode("\u5120~~C0,jo");
            }

            if (authenticatorUse.equals(StringDecoder.decode("\u561c/PI~Rp&b&PzM*T4Tr%}6z"))) {
                // Helpers are created lazily and kept, so repeated calls reuse the same instance.
                if (authenticator == null) {
                    authenticator = new KicaAuthHelper(mContext);
                }

                String republished = resJson.getString(StringDecoder.decode("\u4706;J/lQQj%W,J"));
                // The republished flag decides between reissuing and first-time issuing; both
                // share the same arguments and result handling.
                if(StringDecoder.decode("\u4306@88i").equals(republished)) {
                    authenticator.reissueCertificate(new KicaAuthHelper.ResultCallback() {
                        @Override
                        public void onResult(BioAgentResult result) {
                            KICAFIDOResult fidoResult = result.getFidoResult();
                            // Error code 0 means success and continues to step 2; any other code
                            // shows the library description and stops.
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
                if(authenticator2 == null) {
                    authenticator2 = new CertificateManager(mContext);
                }
                // prepareIssue must come before startTask, which runs with the values set here.
                authenticator2.prepareIssue(userId,iapType,identifier,Integer.parseInt(secret));
                authenticator2.startTask(new CertificateManager.CertificateCallback2() {
                    @Override
                    public void onResult(int requestCode, int resultCode, String resultMessage, String additionalMessage) {
                        if(resultCode == 0) {
                            // The result code, always "0" here, is passed only so the non-null,
                            // non-BioAgentResult branch of requestBioAuth is taken.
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
}
