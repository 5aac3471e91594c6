package com.cyritro.pot.smart.ui.login;

import android.content.Intent;
import android.view.View;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.smart.common.util.SystemUtil;

import stringguard.StringDecoder;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that backs a certificate login with a biometric result from one of two SDKs, then
 * hands the outcome back to the web session.
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    private static final String TAG;

    private String pageParam;
    private String bioDeviceKey;
    private boolean loginInProgress;
    private String intentValue;
    private KicaAuthHelper authenticator;
    private String certSerial;
    private String cachedUserId;
    private String cachedDeviceId;
    private String cachedCertName;
    private String extraValue;

    /**
     * Holds whichever certificate was last stored, so it may be a KICACertificateInfo or an
     * SCertificate; callers must check the type before casting.
     */
    private Object certificate = null;

    private void finishWithRedirect(int returnCode, String returnRedirectUrl) {
        // While a login request is still running, no page is opened and the activity only
        // finishes.
        if (!loginInProgress) {
            // A stored intent value takes priority over the return code, unless the session's
            // login-channel flag equals the decoded marker.
            if (intentValue != null
                    && !StringDecoder.decode("\u4551,-A").equals(SessionManager.getInstance()
                    .getLogin2ChYn())) {
                NativePageLink.startNativePage(this, new PageInfo(intentValue));
            } else if (returnCode != 1003) {
                if (returnCode == 1005) {
                    // A return URL naming SCLGN0020 opens as a popup, and any other URL reloads
                    // the main web view.
                    if (returnRedirectUrl.contains("SCLGN0020")) {
                        openPopupWeb(returnRedirectUrl);

                    } else {
                        goWebUsingReturnUrl(returnRedirectUrl);
                    }
                }
            }
        }

        // Reached on every branch, so this screen always closes after one redirect decision.
        finish();
    }


    private void sendCertLoginRequest(Intent callerIntent, Object authResult) {
        // Without the signed data there is nothing to send, so the screen closes without a
        // request.
        String signData = callerIntent.getStringExtra(StringDecoder.decode("\u5204rw72Hxu$Nn@n[p:=/!XWC5NSEsUI:v)4g@"));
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

            // A null or unrecognised result sends the request without any SVC_ fields.
            if (authResult != null) {
                if (authResult instanceof BioAgentResult) {
                    BioAgentResult kicaResult = (BioAgentResult) authResult;
                    payload.put("SVC_USER_ID", kicaResult.getSvcUserId());
                    payload.put("SVC_EVENT_ID", kicaResult.getSvcEventId());
                    payload.put("SVC_AUTH_TYPE", kicaResult.getSvcAuthType());
                    payload.put("SVC_AUTH_TOKEN", kicaResult.getSvcAuthToken());
                    // The KICA path sends empty app ID and signature hash, while the Samsung path
                    // fills both.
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
                // Copied keys can overwrite any field set above, but the fixed fields written
                // after this loop are set last and win.
                JSONObject extraObj = new JSONObject(bioDeviceKey);
                Iterator<String> keys = extraObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("target")) {
                        try {
                            // With "UTF-8" the encoding exception cannot occur in practice, so a
                            // failure here only drops the "target" key.
                            payload.put(key, URLEncoder.encode(extraObj.getString(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        payload.put(key, extraObj.getString(key));
                    }
                }
            }

            payload.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(this));
            payload.put("BIO_CERT_USE", "Y");

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        new NetworkRequest(this).requestJson(
                Constants.LOGIN_URL,
                StringDecoder.decode("\u5825|i1$WJ3,Z&Kjw"),
                StringDecoder.decode("\u5158fRPMLrPzra"),
                payload,
                new JSONResponseHandler(this) {
                    @Override
                    public void onReceive(String invokeId, String action, int result, String url, JSONObject json) {
                        // The response is handed to the shared login handler with the same
                        // arguments it received.
                        handleLoginResponse(invokeId, action, result, url, json);
                    }
                });
    }

    /**
     * Caches the display fields taken from the KICA certificate; the authenticator must already be
     * set.
     */
    private void storeKicaCertificate(KICACertificateInfo certInfo) {
        certificate = certInfo;
        cachedUserId = authenticator.getCommonName(certInfo);
        cachedDeviceId = authenticator.getIssuerName(certInfo);
        cachedCertName = StringDecoder.decode("\u5313!f]:dZ!?;{ldT(") + authenticator.getExpireDate(certInfo);
        // certSerial actually holds the subject DN, not a serial number.
        certSerial = certInfo.getSubjectDN();
    }

    /**
     * Same caching as the KICA version, but for a Samsung Pass certificate, read through the
     * certificate manager.
     */
    private void storeSamsungCertificate(SCertificate spCert, CertificateManager certMgr) {
        certificate = spCert;
        cachedUserId = certMgr.getCommonName(spCert);
        cachedDeviceId = certMgr.getIssuerLabel(spCert);
        cachedCertName = StringDecoder.decode("\u3557ur7:%}z>1cLrE~") + certMgr.formatExpiry(spCert);
        certSerial = spCert.getCertificate().getSubjectDN().getName();
    }
}
