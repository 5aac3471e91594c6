package com.cyritro.pot.smart.ui.login;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.strings.StringDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that signs in with biometrics: a server call whose result code gates a local
 * fingerprint check, with a separate validity check on the stored certificate.
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    private static final String TAG;

    private String bioDeviceKey;
    private String bioUserId;
    private String authType;
    private String keypadKeyValue;
    private String password;
    private View loadingView;
    private AnimationDrawable loadingAnimation;
    private Object certificate = null;

    /**
     * Builds the request with the password, keypad value and device identifiers, then runs a local
     * biometric check only when the server answers "0000"; any other code hides loading and closes
     * the screen.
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
            // Any authType other than "Fingerprint" or "Iris", including "Fingerprint_KICA", is
            // sent as "3". A null authType throws here, outside the JSONException catch.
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
                            // The server result is captured so startBioAuth receives it only after
                            // the local check succeeds.
                            new BioAuthHelper(BIOLogin.this, authType, new BioAuthHelper.BioResultListener() {
                                @Override
                                public void onBioResult(String filterId, int spassCode, int errorCode, String errorMessage, AuthenticateResult spassResult) {
                                    if (errorCode == 0) {
                                        Logger.d(BIOLogin.TAG, "SPASS Authentication Result : " + spassResult.toString());
                                        try {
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
                        // The helper is created once and reused if this response is handled again.
                        if (authenticator == null) {
                            authenticator = new KicaAuthHelper(BIOLogin.this);
                        }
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
                    // A failed server step hides loading before finishing so the animation does
                    // not outlive the screen.
                    BIOLogin.this.finish();
                }
            }
        });
    }

    /**
     * Same credential fields as requestBioAuthentication but with SMTPH_MCN_ID in place of
     * MCN_UNQ_INF_ID and no AUTH_TYPE.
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
                // On "0000" the fingerprint path starts the operation and the KICA path requests a
                // security key, each returning early; an unknown type is logged and falls through
                // to close the screen, the same as a non-"0000" result.
                if ("0000".equals(resultCode)) {
                    if (authType.equals("Fingerprint")) {
                        authenticator2.startOperation("Fingerprint", 3);
                        return;
                    }
                    if (authType.equals("Fingerprint_KICA")) {
                        BIOLogin.this.requestSecurityKey();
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
     * Writes all three biometric-login flags in one place so they are set together.
     */
    private void saveBioLoginPrefs() {
        WooriPrefs.putBIOIrisLoginUse(BIOLogin.this, StringDecoder.decode("\u311bi}#"));
        WooriPrefs.putBIOFingerprintLoginUse(BIOLogin.this, StringDecoder.decode("\u560c{kH"));
        WooriPrefs.putBIOKICAFingerprintLoginUse(BIOLogin.this, StringDecoder.decode("\u5834.EV"));
    }

    /**
     * Returns true only when a certificate exists and its expiry falls after the start of today; a
     * null or unrecognised certificate type returns false.
     */
    private boolean isCertificateValid() {
        // 유효기간 검사
        Date date = truncateToDay(new Date());
        if (certificate instanceof KICACertificateInfo) {
            String notAfter = ((KICACertificateInfo) certificate).getValidityNotAfter();
            // The date pattern comes from a resource, so it must match the format
            // getValidityNotAfter returns or parsing fails and the certificate counts as invalid.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.bio_kica_date_new_format));
            Date validityNotAfter = null;
            try {
                validityNotAfter = simpleDateFormat.parse(notAfter);
                // Stretching the expiry to the end of its day keeps a certificate valid through
                // its last day; e.g. an expiry of 10 March becomes 10 March 23:59, still after 10
                // March 00:00.
                validityNotAfter = endOfDay(validityNotAfter);
            } catch (ParseException e) {
                // A parse failure leaves validityNotAfter null, which is treated as expired.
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
            // Unlike the KICA path, this expiry is not extended to end of day and is compared at
            // its exact time.
            Date validityNotAfter = ((SCertificate) certificate).getCertificate().getNotAfter();
            if (validityNotAfter != null) {
                if (validityNotAfter.after(date)) {
                    return true;
                }
            }
        }
        return false;
    }
}
