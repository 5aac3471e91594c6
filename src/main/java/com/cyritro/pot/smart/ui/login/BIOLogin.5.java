package com.cyritro.pot.smart.ui.login;

import android.view.View;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;

import decoder.StringDecoder;
import java.util.Calendar;
import java.util.Date;

public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    private static final String TAG;

    private String bioUserId;
    private KicaAuthHelper authenticator;

    private String userId;
    private String certName;
    private String deviceId;

    private String authType;
    private String keypadKeyValue;

    private Object certificate = null;

    private boolean authStarted = false;
    
    /**
     * 지문/홍채 로그인 가능 여부 확인
     * true 이면 로그인 가능
     */
    private boolean tryBioLogin(boolean isIris) {
        boolean valid = true;
        if (certificate instanceof KICACertificateInfo) {
            if (isIris) {
                CommonAlertDialog.showOkDialog(this, getString(R.string.bio_certificate_not_support_iris_type), null);
                valid = false;
            }
        } else if (certificate instanceof SCertificate) {
            // A samsung certificate is rejected when its authType does not match the modality
            // requested.
            if ((!isIris && authType == StringDecoder.decode("\u593cA7iiH%")) || (isIris && authType == StringDecoder.decode("\u5458W5l3[>8!jVm5y0#"))) {
                int msgId = isIris ? R.string.bio_certificate_not_support_iris_type : R.string.bio_certificate_not_support_finger_type;
                CommonAlertDialog.showOkDialog(this, getString(msgId), null);
                valid = false;
            }
        } else {
            CommonAlertDialog.showOkDialog(this, getString(R.string.bio_not_exist_certificate), null);
            valid = false;
        }
        return valid; // 로그인 가능
    }

    /**
     * Keeps the calendar day in the default time zone and moves the time to 23:59:59. Milliseconds
     * are not cleared, so an input at 02:15:30.250 becomes 23:59:59.250.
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

    private void handleBioAction(String actionId) {
        // Only this action runs the step-1 registration check. The other two actions below skip it
        // and go straight to authentication.
        if (actionId.equals(StringDecoder.decode("\u372bfLI~17Z},?Aay?LkeBzv1!:+"))) {
            showLoading();

            if (authStarted) {
                // The callback runs once step 1 finishes. Every branch ends in either
                // processBioAuth or a dialog, so the user always sees an outcome.
                authenticator.start(1, new KicaAuthHelper.StepCallback() {
                    @Override
                    public void onStepResult(int step, BioAgentResult result) {
                        Logger.d(TAG, "requestBioLogin BIO_CHECK_ID Result : " + result.toString());
                        Logger.d(TAG, "requestBioLogin BIO_CHECK_ID getErrorCode() : " + result.getStatus().getErrorCode());

                        // Error code 0 only means the check itself succeeded. Whether the user is
                        // registered on the server is decided separately below.
                        if (result.getStatus().getErrorCode() == 0) {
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
                        } else if (result.getStatus().getErrorCode() == 1404) {
                            CommonAlertDialog.showOkDialog(BIOLogin.this, getString(R.string.bio_kica_finger_service_code_reg), new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int code) {
                                    startSecurityCardTransKey(101);
                                }
                            });
                        } else if (result.getStatus().getErrorCode() == 3012) {
                            // The code is formatted into the message so support can see it. For
                            // 3012, the fixed changed-fingerprint text replaces the server
                            // description.
                            String message = String.format(getString(R.string.bio_message_format), result.getStatus().getErrorCode(), getString(R.string.bio_kica_finger_changed_reg));
                            CommonAlertDialog.showOkDialog(BIOLogin.this, message, new CommonAlertDialog.Callback() {
                                @Override
                                public void onClick(int code) {
                                    startSecurityCardTransKey(101);
                                }
                            });
                        } else {
                            String message = String.format(getString(R.string.bio_message_format), result.getStatus().getErrorCode(), result.getStatus().getDescription());
                            CommonAlertDialog.showOkDialog(BIOLogin.this, message);
                        }
                    }
                });
            } else {
                authStarted = false;
                CommonAlertDialog.showOkDialog(this, getString(R.string.bio_login_not_supported_device), null);
            }
        } else if (actionId.equals(StringDecoder.decode("\u3b271BKOayw"))
                || actionId.equals(StringDecoder.decode("\u5351E1nQftTk9a/K81p"))) {
            // Re-initialise before authenticating, so these actions never reuse helper state left
            // over from an earlier step-1 run.
            initBioAuthenticator();
            processBioAuth();
        }
    }
}
