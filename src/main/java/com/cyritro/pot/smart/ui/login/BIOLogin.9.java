package com.cyritro.pot.smart.ui.login;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;

import stringcrypt.StringDecoder;

public class BIOLogin extends SmartPageActivity implements View.OnClickListener {
    private static final String TAG;

    private BioAuthHelper bioManager = null;
    private KicaAuthHelper authenticator;
    private AnimationDrawable animDrawable;
    private View view;

    private IrisPreview irisPreview;

    private String intentValue;
    private String bioUserId;
    private String bioDeviceKey;
    private String cipherData;
    private String authType;

    private String cachedUserId;

    private boolean loginInProgress;
    private boolean authStarted = false;

    /**
     * Preferences are checked in a fixed order (KICA fingerprint, iris, fingerprint) and only the
     * first match is used. Iris passes true to tryBioLogin; both fingerprint kinds pass false.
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
     * A valid certificate goes straight to handleBioAction; otherwise an expiry message picked by
     * authType is shown.
     */
    private void checkCertificateExpiry() {
        if (isCertificateValid()) {
            handleBioAction(authType);
            return;
        }
        String expiredMessage;
        if (authType.equals(StringDecoder.decode("\u5311YOf3V@")))
            expiredMessage = getString(R.string.bio_iris_expired_certificate);
        else
            expiredMessage = getString(R.string.bio_expired_certificate);

        // Only the general expiry message gets a follow-up action on confirm
        if (!TextUtils.isEmpty(expiredMessage))
            CommonAlertDialog.showOkDialog(this, expiredMessage,
                    expiredMessage.equals(getString(R.string.bio_expired_certificate)) ? new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int action) { invokeAuthCert(1022); }
                    } : null);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        // Defaults to false when the extra is absent; string extras left unset stay null.
        loginInProgress = intent.getBooleanExtra(StringDecoder.decode("\u3f40@re~r3>ae#*(d<LQoIJYWPP"), false);
        intentValue = intent.getStringExtra(StringDecoder.decode("\u5a10aR!aN]P.JXZNEralC^vFYwen8H)#S+/"));
        bioDeviceKey = intent.getStringExtra(StringDecoder.decode("\u370b.AA0dCAPf#;LClspDGufDkDcxjs}J<<C"));
    }

    private void processBioAuth() {
        // Does nothing until authentication has been marked as started.
        if (authStarted) {
            // A constant naming the KICA flow runs through authenticator with its own callback;
            // all other types go through bioManager, whose state must be checked first.
            if (authType.equals(StringDecoder.decode("\u3a3dePT<MBF^P}^ir<T<B]Q~h<3"))) {
                showLoading();
                authenticator.start(3, authCallback);
            } else {
                bioManager.setShowProgress(false);

                int error = bioManager.getState();
                // A nonzero state means the biometric manager is unusable; its error code is
                // turned into a message and authentication is not started.
                if (error != 0) {
                    CommonAlertDialog.showOkDialog(this, BiometricErrorMessages.getSamsungPassMessage(error), null);
                } else {
                    if (authType.equals(StringDecoder.decode("\u4221Oos.me2"))) {
                        irisPreview.showIrisView(true);
                        irisPreview.showLoadingView();

                        // The iris preview is shown and handed to bioManager before
                        // startOperation, so the camera output has a view to draw into.
                        bioManager.setView(irisPreview.getIrisPreview());
                    } else if (authType.equals(StringDecoder.decode("\u373arnM;vk)vVXhS~~m<y"))) {
                        showLoading();
                    }

                    bioManager.startOperation(authType, 5);
                }
            }
        }
    }

}
