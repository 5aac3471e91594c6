/*
 * Runs a biometric check for a calling screen, signs data with the user's certificate, and hands
 * the outcome back through setResult. onCreate reads the request extras and picks a path by
 * authenticator type. "Fingerprint_KICA" prepares KicaAuthHelper; any other type prepares
 * BioAuthHelper and CertificateManager. Either path loads the first certificate's display texts
 * and the data to sign. initViews then shows those texts and either starts authentication at once
 * (iris, or fingerprint when cert login is "Y") or first collects a six-digit PIN on an embedded
 * keypad whose done callback starts it. spassCallback or kicaCallback receives the result, packs
 * tokens, signature, serial and PIN cipher into the result intent and finishes, while the shared
 * flag available keeps startAuthenticate from running after any failed setup.
 */
package com.cyritro.pot.smart.ui.bio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.ITransKeyActionListenerEx;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCtrl;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.SystemUtil;
import com.cyritro.smart.common.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生体認証アクティビティ (Samsung Pass / KICA FIDO)
 *
 * <p>虹彩・指紋を使用したSamsung Pass認証、またはKICA FIDO指紋認証を実行する。
 * BioAuthHelper/KicaAuthHelperの結果を受信して呼び出し元に返却する。</p>
 * <p>証明書ログインでない指紋認証時はTransKeyのPINキーパッドも表示する。</p>
 *
 */
public class BioAuthActivity extends SmartPageActivity implements OnClickListener, ITransKeyActionListener, ITransKeyActionListenerEx {

    /**
     * Log tag, the class's simple name with a "BioAuth_" prefix.
     */
    private static final String     logTag                  = "BioAuth_" + BioAuthActivity.class.getSimpleName();

    /**
     * Returned unchanged under extra_bio_request_json in both success intents, so the caller can
     * match the result to its request.
     */
    private String                      requestJson;
    private String                      title;
    private String                      searchSerialKey;

    /**
     * One of "Iris", "Fingerprint" or "Fingerprint_KICA". onCreate calls equals on it directly, so
     * the launching intent must carry extra_bio_authenticator_type.
     */
    private String      authenticatorType;
    /**
     * Stays null on the Fingerprint_KICA path and when the BioAuthHelper constructor throws.
     */
    private BioAuthHelper     spassAgent = null;
    /**
     * Created only in initKicaCertificate, so it is null on the iris and plain fingerprint paths.
     */
    private KicaAuthHelper      kicaAgent;
    /**
     * Created only once the BioAuthHelper authenticator reports available. spassCallback uses it
     * to sign dataForCertSign and look up the certificate serial.
     */
    private CertificateManager  certAgent = null;

    private ScrollView          scrollView;
    private LinearLayout        contentLayout;
    private View                dummyView;
    private View                loadingView;
    private AnimationDrawable   loadingAnimation;
    private IrisPreview         irisPreview;
    private FrameLayout         keypadContainer;

    /**
     * Text to be signed after a successful check; set to "" when the launching intent has no
     * extra_data_for_cert_sign.
     */
    private String              dataForCertSign;
    /**
     * Subject DN of the first loaded certificate; when null or empty both callbacks skip signing
     * and add no signature or serial extras.
     */
    private String              certSubjectDn;
    private String              subjectText;
    private String              issuerText;
    private String              expiryText;

    /**
     * Set by the init methods and by the availability rechecks in initViews; startAuthenticate
     * does nothing while it is false.
     */
    boolean available  = false;

    /**
     * Scroll offset recorded each time the keypad edit box is positioned.
     */
    private int                 savedScrollY;

    /**
     * Overwritten in onCreate by extra_bio_cert_login, which may be null. Only the exact value "Y"
     * skips the PIN keypad, and the callbacks use "Y".equals so null counts as the PIN path.
     */
    private String              certLogin    = "N";

    private TransKeyCtrl              transKeyCtrl;
    private TransKeyParam             transKeyParam;
    /**
     * Filled in done() from the embedded keypad. Its mCipherData is returned as
     * extra_bio_pin_enc_data on the PIN path.
     */
    private TransKeyResult            transKeyResult;
    /**
     * Taken from the launching intent and handed to the keypad as bytes; parseTransKeyResult
     * replaces it with the key returned by the security card keypad.
     */
    private String                      secureKey;
    /**
     * Key from the SCCOM0158 response, used to encrypt the device id in requestPinVerification.
     */
    private String                      encKey;
    /**
     * PIN cipher returned by the security card keypad and sent as PWD in requestPinVerification.
     */
    private String                      pinValue;
    private View                        transKeyItemView;

    /**
     * Samsung Pass認証結果コールバック。
     * 成功時はSPASSトークンをextraに設定して呼び出し元に返却、
     * エラー時はダイアログを表示する（指紋のエラーコード8は無視）。
     */
    private BioAuthHelper.BioResultListener spassCallback = new BioAuthHelper.BioResultListener() {

        // Both loading indicators are hidden first, so neither stays on screen after a success or
        // an error.
        @Override
        public void onBioResult(String type, int step, int errorCode, String message, AuthenticateResult result) {
            if (BioAuthActivity.this.isLoadingShown()) {
                BioAuthActivity.this.hideLoadingView();
            }
            if (irisPreview != null) {
                irisPreview.hideLoadingView();
            }

            // A nonzero code shows the message and then cancels. For a type other than "Iris" or
            // "Fingerprint" nothing happens and the screen stays open.
            if (errorCode != 0) {
                if (type.equals("Iris")) {
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            message,
                            new CommonAlertDialog.Callback() {

                                @SuppressWarnings("deprecation")
                                @Override
                                public void onClick(int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                } else if (type.equals("Fingerprint")) {
                    // Error code 8 returns without a dialog, so the activity stays open and no
                    // result is set.
                    if (errorCode == 8) return;

                    CommonAlertDialog.showOkDialog(
                            mContext,
                            message,
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
            } else {
                // Success: the request, type and cert-login flag are echoed back so the caller can
                // continue the flow it started.
                Intent intent = new Intent();
                intent.putExtra("extra_bio_request_json",         requestJson);
                intent.putExtra("extra_bio_authenticator_type",   authenticatorType);
                intent.putExtra("extra_bio_cert_login",           certLogin);

                // When no AuthenticateResult arrives, the four svc token extras are left out of
                // the intent.
                if (result != null) {
                    intent.putExtra("extra_spass_auth_svc_user_id",       result.getSvcUserId());
                    intent.putExtra("extra_spass_auth_svc_event_id",      result.getSvcEventId());
                    intent.putExtra("extra_spass_auth_svc_auth_type",     result.getSvcAuthType());
                    intent.putExtra("extra_spass_auth_svc_auth_token",    result.getSvcAuthToken());
                }

                Logger.d(logTag, "USE_AUTHENTICATOR : "                                + authenticatorType);
                // The result fields are logged only when an AuthenticateResult was delivered.
                if (result != null) {
                    Logger.d(logTag, "SPassOperation.SPassCallback AuthenticateResult getSvcUserId : "      + result.getSvcUserId());
                    Logger.d(logTag, "SPassOperation.SPassCallback AuthenticateResult getSvcEventId : "     + result.getSvcEventId());
                    Logger.d(logTag, "SPassOperation.SPassCallback AuthenticateResult getSvcAuthType : "    + result.getSvcAuthType());
                    // Only the token's presence is logged; its value is masked as "****".
                    Logger.d(logTag, "SPassOperation.SPassCallback AuthenticateResult getSvcAuthToken : "   + (result.getSvcAuthToken() != null ? "****" : null));
                }
                Logger.d(logTag, "SPassOperation.SPassCallback APP_ID : "                               + BioConfig.getServiceId());
                Logger.d(logTag, "SPassOperation.SPassCallback APP_CERT_HASH : "                        + DeviceUtil.getSignatureDigest(BioAuthActivity.this, getPackageName()));

                // The service id and this app's signature digest are sent with the token, computed
                // the same way as in the log lines just above.
                intent.putExtra("extra_spass_auth_svc_app_id",        BioConfig.getServiceId());
                intent.putExtra("extra_spass_auth_svc_app_cert_hash", DeviceUtil.getSignatureDigest(BioAuthActivity.this, getPackageName()));

                try {
                    // Signing happens only after the biometric success, using the first
                    // certificate chosen in initSpassAuth.
                    if (certSubjectDn != null && certSubjectDn.length() > 0) {
                        String signedData   = certAgent.signData(certSubjectDn, dataForCertSign);
                        String cerSerial    = certAgent.findSerialNumber(certSubjectDn);
                        intent.putExtra("extra_bio_cert_sign_result",  signedData);
                        intent.putExtra("extra_bio_cert_serial",       certAgent.findSerialNumber(certSubjectDn));
                        Logger.d(logTag, "SPassOperation.SPassCallback signedData : [" + signedData + "]");
                        Logger.d(logTag, "SPassOperation.SPassCallback cerSerial : [" + cerSerial + "]");
                    }
                    // The PIN cipher is attached whenever certLogin is not "Y", that is, when the
                    // PIN keypad path was taken.
                    if (authenticatorType.equals("Fingerprint") && !"Y".equals(certLogin) ) {
                        // transKeyResult is set by done(), which is what leads to
                        // startAuthenticate on the PIN path.
                        intent.putExtra("extra_bio_pin_enc_data",     transKeyResult.mCipherData);
                    }
                    // RESULT_OK is set only after signing succeeded. Any exception while signing
                    // jumps to the catch and returns a cancel instead.
                    BioAuthActivity.this.setResult(RESULT_OK, intent);
                    finish();
                } catch ( Exception e ) {
                    // The dialog text comes from BiometricErrorMessages with code 255 for the
                    // current authenticator type, and dismissing it cancels.
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            BiometricErrorMessages.getBiometricMessage(authenticatorType, 255),
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
            }
        }
    };

    /**
     * Receives the outcome of kicaAgent.start(3, kicaCallback) issued by startAuthenticate. It
     * follows the same result layout as spassCallback but signs through KicaAuthHelper.
     */
    private KicaAuthHelper.StepCallback kicaCallback = new KicaAuthHelper.StepCallback() {

        @Override
        public void onStepResult(int step, BioAgentResult result) {

            if (BioAuthActivity.this.isLoadingShown()) {
                BioAuthActivity.this.hideLoadingView();
            }

            // The FIDO error code decides the branch, and 999 is passed over silently. Example:
            // code 999 shows nothing and leaves the screen open, while any other nonzero code
            // shows the description and cancels.
            KICAFIDOResult fidoResult = result.getFidoResult();

            if (fidoResult.getErrorCode() != 0) {
                if ( fidoResult.getErrorCode() != 999 ) {
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            fidoResult.getDescription(),
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                }
            } else {
                // Stays empty unless signing returns an error, which tells a sign failure apart
                // from an exception further down.
                String message = "";

                Intent intent = new Intent();
                intent.putExtra("extra_bio_request_json",         requestJson);
                intent.putExtra("extra_bio_authenticator_type",   authenticatorType);
                intent.putExtra("extra_bio_cert_login",           certLogin);

                intent.putExtra("extra_spass_auth_svc_user_id",       result.getSvcUserId());
                // This path has no event id, app id or cert hash, so those keys are sent as empty
                // strings and the caller sees the same set of extras as on the other path.
                intent.putExtra("extra_spass_auth_svc_event_id",      "");
                intent.putExtra("extra_spass_auth_svc_auth_type",     result.getSvcAuthType());
                intent.putExtra("extra_spass_auth_svc_auth_token",    result.getSvcAuthToken());

                Logger.d(logTag, "USE_AUTHENTICATOR : "                                     + authenticatorType);
                Logger.d(logTag, "BioAgent.BioResult BioAgentResult getSvcUserId : "        + result.getSvcUserId());
                Logger.d(logTag, "BioAgent.BioResult BioAgentResult getSvcAuthType : "      + result.getSvcAuthType());
                Logger.d(logTag, "BioAgent.BioResult BioAgentResult getSvcAuthToken : "     + (result.getSvcAuthToken() != null ? "****" : null));

                intent.putExtra("extra_spass_auth_svc_app_id",        "");
                intent.putExtra("extra_spass_auth_svc_app_cert_hash", "");
                // an exception inside the try block is treated as a failure
                boolean isException = true;

                try {
                    // A second FIDO operation signs dataForCertSign, and its own error code
                    // decides whether signature and serial are added.
                    boolean signFailed = false;
                    if (certSubjectDn != null && certSubjectDn.length() > 0) {
                        String cerSerial    = kicaAgent.getCertSerialNumber(certSubjectDn);
                        KICAFIDOResult resultFido = kicaAgent.getSignedData(dataForCertSign);
                        if (resultFido.getErrorCode() == 0) {
                            String signedData   = kicaAgent.getSignData(resultFido);
                            intent.putExtra("extra_bio_cert_sign_result",  signedData);
                            intent.putExtra("extra_bio_cert_serial",       cerSerial);
                            Logger.d(logTag, "BioAgent.BioResult signedData : [" + signedData + "]");
                            Logger.d(logTag, "BioAgent.BioResult cerSerial : [" + cerSerial + "]");
                        } else {
                            // Example: a sign error with code 5 and description "x" formats
                            // bio_message_format with 5 and "x", then marks the attempt failed.
                            message = String.format(getString(R.string.bio_message_format), resultFido.getErrorCode(), resultFido.getDescription());
                            signFailed = true;
                        }
                    }
                    // Same rule as on the Samsung Pass path: the PIN cipher is attached whenever
                    // cert login is not "Y".
                    if (authenticatorType.equals("Fingerprint_KICA") && !"Y".equals(certLogin) ) {
                        intent.putExtra("extra_bio_pin_enc_data",     transKeyResult.mCipherData);
                    }
                    // Reached only when nothing threw, so an exception leaves isException true and
                    // a sign error sets it true through signFailed.
                    isException = signFailed;
                } catch ( Exception e ) {
                    e.printStackTrace();
                }

                if (isException) {
                    // An exception leaves message empty, so the fixed fallback text is shown
                    // instead.
                    if ( message.isEmpty() ) {
                        message = "알수 없는 오류 입니다.";
                    }
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            message,
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                } else {
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }

        }
    };


    /**
     * Builds the configuration intent that initViews passes to TransKeyCtrl.init for the embedded
     * PIN keypad. It maps the param's keypad type, length and hint, and adds display options that
     * depend on device and settings.
     */
    private Intent buildTransKeyIntent(TransKeyParam param) {
        Intent intent = new Intent(mContext, TransKeyActivity.class);
        intent.putExtra("mTK_keypadType",       getKeypadType(param));
        // Input type 2 when the prefs helper says typed characters should be visible, otherwise 3.
        intent.putExtra("mTK_inputType",        WooriPrefs.getTranskeyInputTextVisibility(mContext) ? 2 : 3);
        intent.putExtra("mTK_maxLength",        param.mMaxLength);
        intent.putExtra("mTK_setHint",          param.mHint);
        intent.putExtra("mTK_setHintTextSize",  18);
        intent.putExtra("mTK_cryptType",        1);

        // The random key is added only when the param asks for it; initViews sets this flag to 0,
        // so only mTK_secureKey is sent there.
        if (param.mTransKeyXecureEncrypted == 1) {
            intent.putExtra("mTK_Pbkdf_randkey", Convert.toByteArray(secureKey));
        }
        // getBytes is called without a null check, so the PIN path needs extra_transkey_secure_key
        // in the launching intent.
        intent.putExtra("mTK_secureKey", secureKey.getBytes());

        // Tablets get a reduce rate of 25, phones 0.
        if (SystemUtil.isTablet(mContext)) {
            intent.putExtra("mTK_SetEditCharReduceRate", 25);
        } else {
            intent.putExtra("mTK_SetEditCharReduceRate", 0);
        }
        intent.putExtra("mTK_UseTalkBack", true);

        // Prevent.Capture only for real
        if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL) {
            intent.putExtra("mTK_Prevent_Capture", true);
        } else {
            intent.putExtra("mTK_Prevent_Capture", false);
        }

        // カーソル表示とシフトキー無効化
        intent.putExtra("mTK_showCursor", true);
        intent.putExtra("mTK_use_custom_cursor", true);
        intent.putExtra("mTK_UseShiftOption", false);

        // Margin 6 on tablets. Phones 480 wide or less get 4 and wider phones get 2, so a 720-wide
        // phone gets 2.
        if (SystemUtil.isTablet(mContext)) {
            intent.putExtra("mTK_SetKeypadMargin", 6);
        } else {
            if (SystemUtil.getDisplayWidth(mContext) <= 480) {
                intent.putExtra("mTK_SetKeypadMargin", 4);
            } else {
                intent.putExtra("mTK_SetKeypadMargin", 2);
            }
        }

        // Auto-focus is set only for keypad type 4, which getKeypadType returns for mKeypadType 1.
        if (4 == getKeypadType(param)) {
            intent.putExtra("mTK_use_auto_focusing", WooriPrefs.getTranskeyAutoFoucs(mContext));
        }

        return intent;
    }

    /**
     * Reads the result of SecurityCardTransKeyActivity. Results are indexed by sequence number,
     * then walked in the order of the KEYPADS array of the returned request JSON. The cipher of
     * the last keypad that has a result is returned, or "" when none match. Example: one keypad
     * with SEQ_NO 1 and a result with mSeqNo 1 returns that result's mCipherData. It throws
     * JSONException when the request JSON cannot be parsed or lacks KEYPADS.
     */
    @SuppressLint("UseSparseArrays")
    private String parseTransKeyResult(Intent resultIntent) throws JSONException {
        String                      pinResult = "";
        ArrayList<TransKeyResult>   resultArray = resultIntent.getParcelableArrayListExtra("extra_transkey_result_array");
        // The secure key from the keypad replaces the field, so requestPinVerification sends the
        // key that goes with this cipher.
        secureKey                               = resultIntent.getStringExtra("extra_transkey_secure_key");
        String                      requestJson = resultIntent.getStringExtra("extra_transkey_request_json");
        JSONObject                  responseObj = new JSONObject(requestJson);
        // Two results with the same sequence number keep only the last one.
        Map<Integer, TransKeyResult> resultMap  = new HashMap<>();
        JSONArray                   keypads     = null;
        TransKeyResult              result      = null;

        for (TransKeyResult mappedResult : resultArray) {
            resultMap.put(mappedResult.mSeqNo, mappedResult);
        }

        keypads = responseObj.getJSONArray("KEYPADS");

        for (int i=0; i<keypads.length(); i++) {
            JSONObject keypad   = keypads.getJSONObject(i);
            int seqNo           = keypad.getInt("SEQ_NO");
            result              = resultMap.get(seqNo);

            if (result != null)
                pinResult = result.mCipherData;
        }

        return pinResult;
    }

    /**
     * Focuses the PIN edit box and can open the keypad with the counter reset to "0". About 100 ms
     * later it pads and scrolls the page so the box sits above the keypad, with the delay meant to
     * let the sizes read there reflect the layout after showKeypad.
     */
    private void showTransKeyEditBox(boolean showKeypad) {
        View             editBoxView            = transKeyItemView.findViewById(R.id.transkey_editbox);
        final View       focusView              = editBoxView.findViewById(R.id.focusable_view);
        final View       editBox                = editBoxView;
        TextView         lengthView             = (TextView) editBoxView.findViewById(R.id.tv_input_length);

        editBoxView.requestFocus();

        if (showKeypad) {
            transKeyCtrl.showKeypad(
                    getKeypadType(transKeyParam));
        }

        if (showKeypad) {
            lengthView.setText(
                    String.format(
                            getString(R.string.transkey_format_input_length),
                            "0"));
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final int scrollViewHeight  = scrollView.getHeight();
                final int contentHeight     = contentLayout.getHeight();
                final int keypadHeight      = keypadContainer.getHeight();
                final int scrollY           = scrollView.getScrollY();
                final int editBoxBottom     = UIUtil.getViewTop(contentLayout, focusView) + editBox.getHeight();

                savedScrollY = scrollY;

                // When content and keypad together are taller than the scroll view, the dummy view
                // grows to the keypad height plus UIUtil.pixelToDip(mContext, 20), leaving room to
                // scroll the box clear of the keypad.
                if (scrollViewHeight < contentHeight + keypadHeight) {
                    ViewGroup.LayoutParams layoutParams = dummyView.getLayoutParams();
                    layoutParams.height = keypadHeight + UIUtil.pixelToDip(mContext, 20);
                    dummyView.setLayoutParams(layoutParams);
                }

                // Example: a view 1000 high, a keypad 400 high, a box bottom at 800 and scrollY 0
                // give 600 < 800. The page then scrolls to 800 + 400 - 1000 = 200, placing the box
                // bottom at the keypad's top edge.
                if (scrollViewHeight - keypadHeight < editBoxBottom - scrollY) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, editBoxBottom + keypadHeight - scrollViewHeight);
                        }
                    });
                }
            }
        }, 100);
    }

    private int getKeypadType(TransKeyParam param) {
        // mKeypadType 1 maps to keypad type 4, and any other value maps to 5.
        return param.mKeypadType == 1 ? 4 : 5;
    }
    /**
     * KICA FIDOの利用可否を確認し、証明書情報を読み込む。
     * 利用不可時はダイアログ表示。
     */
    private void initKicaCertificate() {
        kicaAgent = new KicaAuthHelper(this);

        // onCreate calls this method only for "Fingerprint_KICA", so availability is always
        // checked here.
        if (authenticatorType.equals("Fingerprint_KICA")) {
            available = kicaAgent.isAvailableFido();
        }


        // On failure the method returns with the certificate fields still null. onCreate still
        // runs initViews afterwards, but available stays false, so startAuthenticate starts
        // nothing.
        if ( !available ) {
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    "생체인증 서비스 지원 단말기가 아닙니다.",
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            return;
        }
        List<KICACertificateInfo> certificates = null;
        KICACertificateInfo currentCert = null;
        try {
            // The certificate list is loaded first and index 0 is used. Any exception shows the
            // message for code 1 and cancels.
            certificates    = kicaAgent.loadCertificates();
            currentCert     = kicaAgent.getCertificate(0);
        }catch (Exception pe) {
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    BiometricErrorMessages.getSamsungPassMessage(1),
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            return;
        }

        // A null list or a null first certificate shows the re-enrolment text and cancels.
        if (certificates == null || currentCert == null) {
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    "생체인증서비스를 이용할 수 없습니다. 생체인증 서비스 가입 또는 해지 및 재가입 이후 다시 이용하여 주시기 바랍니다. 생체인증 서비스 가입 후 앱(삭제) 재설치 의 경우 해지 및 재가입 후 이용해 주시기 바랍니다. ",
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            return;
        } else {
            // These texts fill the certificate card in initViews, and the subject DN enables
            // signing in kicaCallback.
            certSubjectDn   = currentCert.getSubjectDN();
            subjectText = kicaAgent.getCommonName(currentCert);
            issuerText  = kicaAgent.getIssuerName(currentCert);
            expiryText  = "만료일:" + kicaAgent.getExpireDate(currentCert);

            Intent intent = getIntent();
            // Defaults to "" so the sign call never gets null; the extra is used only when it is
            // present and non-null.
            dataForCertSign     = "";
            if (intent.hasExtra("extra_data_for_cert_sign") && intent.getStringExtra("extra_data_for_cert_sign") != null) {
                dataForCertSign = intent.getStringExtra("extra_data_for_cert_sign");
            }
        }

    }
    /**
     * Samsung Pass SDKバイオ認証を初期化する。
     * 対応端末判定とSCertificate一覧を取得し、利用不可時はダイアログ表示。
     */
    private void initSpassAuth() {

        try {
            // The constructor registers spassCallback. Its two failure types show message codes 1
            // and 2010 and cancel.
            spassAgent = new BioAuthHelper(this, authenticatorType, spassCallback);
        } catch (PassUnsupportedException pue) {
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    BiometricErrorMessages.getSamsungPassMessage(1),
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            return;
        } catch (SecurityException se) {
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    BiometricErrorMessages.getSamsungPassMessage(2010),
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            return;
        }

        // Iris readiness has its own check; every other type goes through
        // checkAuthenticatorAvailable.
        if (authenticatorType.equals("Iris")) {
            available = spassAgent.isIrisReady();
        } else {
            available = spassAgent.checkAuthenticatorAvailable(authenticatorType);
        }

        if (available) {
            List<SCertificate> certificates = null;
            SCertificate currentCert = null;
            certAgent = new CertificateManager(this);
            try {
                certificates    = certAgent.listCertificates();
                // The first certificate is used; an exception while listing shows message code
                // 2010 and cancels.
                currentCert     = certAgent.getFirstCertificate(0);
            }catch (Exception pe) {
                available = false;
                CommonAlertDialog.showOkDialog(
                        mContext,
                        BiometricErrorMessages.getSamsungPassMessage(2010),
                        new CommonAlertDialog.Callback() {

                            @Override
                            public void onClick(int which) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                return;
            }

            // A null list or a null first certificate shows message code 2015 and cancels.
            if (certificates == null || currentCert == null) {
                available = false;
                CommonAlertDialog.showOkDialog(
                        mContext,
                        BiometricErrorMessages.getSamsungPassMessage(2015),
                        new CommonAlertDialog.Callback() {

                            @Override
                            public void onClick(int which) {
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                return;
            } else {
                // The subject DN comes from the X.509 certificate's getSubjectDN().getName().
                certSubjectDn   = currentCert.getCertificate().getSubjectDN().getName();
                subjectText = certAgent.getCommonName(currentCert);
                issuerText  = certAgent.getIssuerLabel(currentCert);
                expiryText  = "만료일:" + certAgent.formatExpiry(currentCert);

                Intent intent = getIntent();
                dataForCertSign     = "";
                // Same default as the other path: "" unless a non-null extra_data_for_cert_sign is
                // present.
                if (intent.hasExtra("extra_data_for_cert_sign") && intent.getStringExtra("extra_data_for_cert_sign") != null) {
                    dataForCertSign = intent.getStringExtra("extra_data_for_cert_sign");
                }
            }
        } else {
            // The authenticator is not available, so message code 1 is shown and the screen
            // cancels.
            available = false;
            CommonAlertDialog.showOkDialog(
                    mContext,
                    BiometricErrorMessages.getSamsungPassMessage(1),
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
        }
    }

    /**
     * Binds the layout and shows the certificate card, then picks the flow by authenticator type.
     * Iris starts at once. Fingerprint with cert login "Y" rechecks availability and starts. Other
     * fingerprint requests build the PIN keypad, and an unknown type cancels.
     */
    private void initViews() {
        scrollView      = (ScrollView) findViewById(R.id.sv_scroll_view);
        contentLayout   = (LinearLayout) findViewById(R.id.ll_content_view);
        dummyView       = (View) findViewById(R.id.dummy_view);

        Button closeBtn = (Button) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        loadingView         = (View) findViewById(R.id.rl_loading_view);
        loadingAnimation    = (AnimationDrawable) ((ImageView) findViewById(R.id.iv_loading)).getBackground();

        // The title extra is optional; without it the label keeps its layout text.
        if (title != null) {
            ((TextView) findViewById(R.id.tv_iris_label_name)).setText(title);
        }

        ((TextView) findViewById(R.id.tv_item_subject)).setText(subjectText);
        ((TextView) findViewById(R.id.tv_item_issuer)).setText(issuerText);
        ((TextView) findViewById(R.id.tv_item_expired)).setText(expiryText);

        // Iris: the preview's cancel button stops identification before cancelling, and
        // authentication starts immediately.
        if (authenticatorType.equals("Iris")) {
            irisPreview     = (IrisPreview) findViewById(R.id.ll_iris_view);
            irisPreview.findViewById(R.id.btn_cancel).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            spassAgent.cancelIdentify();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });

            ((TextView) findViewById(R.id.tv_iris_label_name)).setVisibility(View.VISIBLE);
            startAuthenticate();
        } else if (authenticatorType.equals("Fingerprint") || authenticatorType.equals("Fingerprint_KICA")){

            try {
                // With cert login "Y" no PIN is asked. The animated finger button is shown, and a
                // click on it calls startAuthenticate again.
                if (certLogin != null && "Y".equals(certLogin)) {
                    LinearLayout buttonSet = (LinearLayout) findViewById(R.id.btn_bio_finger_set);
                    buttonSet.setVisibility(View.VISIBLE);
                    Button      fingerBtn          = (Button) buttonSet.findViewById(R.id.btn_bio_finger);
                    fingerBtn.setOnClickListener(this);
                    ((AnimationDrawable) fingerBtn.getBackground()).start();
                    if (authenticatorType.equals("Fingerprint")) {
                        // Availability is checked again just before starting; a failure shows
                        // message code 2016 and cancels.
                        if (spassAgent != null && !spassAgent.checkAuthenticatorAvailable("Fingerprint")) {
                            available = false;
                            CommonAlertDialog.showOkDialog(
                                    this,
                                    BiometricErrorMessages.getSamsungPassMessage(2016),
                                    new CommonAlertDialog.Callback() {

                                        @Override
                                        public void onClick(int which) {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    });
                            return;
                        }
                    } else if (authenticatorType.equals("Fingerprint_KICA")) {
                        if (kicaAgent != null && !kicaAgent.isAvailableFido()) {
                            available = false;
                            CommonAlertDialog.showOkDialog(
                                    this,
                                    BiometricErrorMessages.getSamsungPassMessage(2016),
                                    new CommonAlertDialog.Callback() {

                                        @Override
                                        public void onClick(int which) {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    });
                            return;
                        }
                    }
                    // Reached only when the recheck passed; it still does nothing if setup had
                    // left available false.
                    startAuthenticate();
                } else {
                    // hide label view
                    ((TextView) findViewById(R.id.tv_iris_label_name)).setVisibility(View.GONE);

                    // Set Keypad Params
                    transKeyParam = new TransKeyParam();
                    // A six-digit numeric PIN: mKeypadType 1 maps to keypad type 4, and with min
                    // and max both 6, done() rejects shorter input.
                    transKeyParam.mSecuType                  = "P";
                    transKeyParam.mTransKeyXecureEncrypted   = 0;
                    transKeyParam.mKeypadType        = 1;
                    transKeyParam.mLabelName         = getString(R.string.bio_finger_title);
                    transKeyParam.mHint              = String.format(getString(R.string.alert_formatted_number_input_hint), "6");
                    transKeyParam.mMinLength         = 6;
                    transKeyParam.mMaxLength         = 6;
                    transKeyParam.mIsShowInputLength = true;

                    // Init
                    keypadContainer             = (FrameLayout)         findViewById(R.id.keypadContainer);
                    transKeyCtrl                = new TransKeyCtrl(mContext);
                    transKeyCtrl.setTransKeyListener((ITransKeyActionListener) this);
                    transKeyCtrl.setTransKeyListenerEx((ITransKeyActionListenerEx) this);
                    RelativeLayout keypadBallon = (RelativeLayout)      findViewById(R.id.keypadBallon);

                    ((Button)       findViewById(R.id.btn_bio_confirm)).setOnClickListener(this);
                    ((Button)       findViewById(R.id.btn_bio_cancel)).setOnClickListener(this);

                    ViewGroup transKeyContainer = (ViewGroup) findViewById(R.id.ll_transkey_container);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    transKeyContainer.setVisibility(View.VISIBLE);
                    LinearLayout okCancel = (LinearLayout) findViewById(R.id.btn_ok_cancel_set);
                    // The confirm and cancel buttons are hidden when the auto-focus preference is
                    // on and shown otherwise.
                    if (WooriPrefs.getTranskeyAutoFoucs(mContext)) {
                        okCancel.setVisibility(View.GONE);
                    } else {
                        okCancel.setVisibility(View.VISIBLE);
                    }
                    // The keypad row is inflated and placed at index 0, above the existing
                    // children of the container.
                    transKeyItemView = inflater.inflate(R.layout.item_transkey, null);
                    transKeyContainer.addView(transKeyItemView, 0);

                    TextView labelView = (TextView) transKeyItemView.findViewById(R.id.tv_label_name);
                    labelView.setText(transKeyParam.mLabelName);

                    TextView  lengthView  = (TextView) transKeyItemView.findViewById(R.id.tv_input_length);

                    if (lengthView != null) {
                        lengthView.setVisibility(View.VISIBLE);
                    }

                    View   editBoxView  = (View) transKeyItemView.findViewById(R.id.transkey_editbox);
                    EditText editText       = (EditText)editBoxView.findViewById(R.id.editText);
                    LinearLayout keylayout  = (LinearLayout)editBoxView.findViewById(R.id.keylayout);
                    HorizontalScrollView keyscroll = (HorizontalScrollView)editBoxView.findViewById(R.id.keyscroll);
                    ImageButton clearall    = (ImageButton)editBoxView.findViewById(R.id.clearall);

                    editText.setTag(Integer.valueOf(0));
                    keylayout.setTag(Integer.valueOf(0));
                    keyscroll.setTag(Integer.valueOf(0));

                    // Clicks on the edit views reopen the keypad through onClick when it is not
                    // already shown.
                    editText.setOnClickListener(this);
                    keylayout.setOnClickListener(this);
                    keyscroll.setOnClickListener(this);

                    Intent intent = buildTransKeyIntent(transKeyParam);
                    // Binds the keypad to the edit views and container; this must precede
                    // showTransKeyEditBox, which calls transKeyCtrl.showKeypad.
                    transKeyCtrl.init(intent, keypadContainer, editText, keyscroll, keylayout, clearall, keypadBallon);

                    showTransKeyEditBox(true);
                }
            } catch ( Exception e ) {
                // Any exception during setup is only printed, and the screen stays open.
                e.printStackTrace();
            }

        } else {
            // A type that matches none of the known values shows a fixed message and cancels.
            CommonAlertDialog.showOkDialog(
                    this,
                    "생체인증서비스를 이용할 수 없습니다. 생체인증 구분값이 없습니다.",
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
        }
    }

    /**
     * Starts the biometric operation for the current type, and does nothing while available is
     * false. Results come back through kicaCallback or spassCallback.
     */
    private void startAuthenticate() {

        if (available) {

            if (authenticatorType.equals("Fingerprint_KICA")) {
                kicaAgent.start(3, kicaCallback);
            } else {
                spassAgent.setShowProgress(false);
                int resultState = spassAgent.getState();

                // A nonzero agent state shows its message and finishes without setResult, so the
                // caller receives the activity's default RESULT_CANCELED.
                if (resultState != 0) {
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            BiometricErrorMessages.getSamsungPassMessage(resultState),
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    finish();
                                }
                            });
                    return;
                }

                // The iris preview is shown and its view handed to the agent before
                // startOperation. For fingerprint the loading overlay is shown, and spassCallback
                // hides it.
                if (authenticatorType.equals("Iris")) {
                    irisPreview.showIrisView(true);
                    irisPreview.showLoadingView();
                    spassAgent.setView(irisPreview.getIrisPreview());
                } else if (authenticatorType.equals("Fingerprint")) {
                    showLoadingView();
                }
                spassAgent.startOperation(authenticatorType, 5);
            }
        }
    }

    private void finishTransKeyInput() {
        transKeyCtrl.finishTransKey(true);
    }

    private void cancelAuthentication() {
        // Only the BioAuthHelper types have an identify operation to cancel here; the
        // KicaAuthHelper path just cancels.
        if (authenticatorType.equals("Iris") || authenticatorType.equals("Fingerprint")) {
            spassAgent.cancelIdentify();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Calls SCCOM0158 with no body. Code "0000" stores ENC_KEY and continues to
     * requestPinVerification; any other code finishes without setting a result.
     */
    private void requestEncryptionKey() {
        NetworkRequest networkRequest = new NetworkRequest(mContext);
        networkRequest.requestJson("SCCOM0158", null, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String requestId, String resultCode, int statusCode, String header, JSONObject resultData) {
                if ("0000".equals(resultCode)) {
                    encKey = resultData.optString("ENC_KEY");
                    requestPinVerification();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds a request JSON locally with one six-digit keypad, SEQ_NO 1, in the same KEYPADS shape
     * parseTransKeyResult reads back. It turns that JSON into TransKeyParam objects and opens
     * SecurityCardTransKeyActivity with request code 101, which onActivityResult handles.
     */
    private void launchSecurityCardKeypad() {
        try {
            JSONObject responseJson       = new JSONObject();
            responseJson.put("PLAIN_SIGN_DATA", "");
            responseJson.put("OTP_KIND", "U");
            responseJson.put("SERIAL_NO", "");
            responseJson.put("ENC_KEY", "");
            responseJson.put("SVR_CERT", "");
            responseJson.put("DEVICE_TYPE", "P");
            responseJson.put("SCRT_MNS", "O");
            responseJson.put("CALLBACK_FUNC", "");
            responseJson.put("IS_LOGIN", 0);
            responseJson.put("IDN_DATA", "");
            responseJson.put("TITLE", "생체인증(지문) PIN비밀번호");
            JSONArray keyArr    = new JSONArray();
            JSONObject key1     = new JSONObject();
            key1.put("INPUT_ID", "");
            key1.put("LABEL_NAME", "PIN비밀번호 입력");
            key1.put("HINT", "숫자 6자리");
            key1.put("RND_NO", 0);
            key1.put("MIN_LENGTH", 6);
            key1.put("MAX_LENGTH", 6);
            key1.put("KEYPAD_TYPE", 1);
            key1.put("SECU_TYPE", "O");
            key1.put("SEQ_NO", 1);
            keyArr.put(key1);
            responseJson.put("KEYPADS", keyArr);
            ArrayList<TransKeyParam> transKeyParamList  = new ArrayList<>();
            for (int i=0; i<keyArr.length(); i++) {
                JSONObject keyJson  = keyArr.getJSONObject(i);
                TransKeyParam param = new TransKeyParam();
                param.mSeqNo                        = keyJson.getInt("SEQ_NO");
                param.mSecuType                     = keyJson.getString("SECU_TYPE");
                param.mRndNo                        = keyJson.optInt("RND_NO");
                param.mInputId                      = keyJson.optString("INPUT_ID");
                param.mKeypadType                   = keyJson.optInt("KEYPAD_TYPE");
                param.mLabelName                    = keyJson.getString("LABEL_NAME");
                param.mHint                         = keyJson.optString("HINT");
                param.mMinLength                    = keyJson.optInt("MIN_LENGTH");
                // A maximum of 52 is raised to 56 and other values pass through, so the 6 here
                // stays 6.
                param.mMaxLength                    = keyJson.optInt("MAX_LENGTH") == 52 ? 56 : keyJson.optInt("MAX_LENGTH");
                param.mTransKeyXecureEncrypted      = 0;
                param.mIsShowInputLength            = true;
                transKeyParamList.add(param);
            }
            Intent intent = new Intent(mContext, SecurityCardTransKeyActivity.class);
            intent.putExtra("extra_transkey_param_array",   transKeyParamList);
            intent.putExtra("server_cert",                  responseJson.optString("SVR_CERT"));
            intent.putExtra("vid_idn_data",                 responseJson.optString("IDN_DATA"));

            // The session's certificate serial is added only when it is non-empty.
            String searchSerialHex = SessionManager.getInstance().getCertSerialHex();
            if (searchSerialHex != null && searchSerialHex.length() > 0 ) {
                intent.putExtra("search_serial_key",        searchSerialHex);
            }

            intent.putExtra("extra_transkey_request_json",  responseJson.toString());
            intent.putExtra("extra_transkey_title",         responseJson.optString("TITLE"));
            intent.putExtra("extra_transkey_secure_key",    secureKey);
            startActivityForResult(intent, 101);
            // Passing 0 for both animations turns off the transition.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the PIN cipher, its secure key and device ids to SCCOM0165. An AES copy of the device
     * id is added only when encKey is non-empty, and an encryption error only drops that field.
     * Code "0000" starts fingerprint operation 3, and any other code finishes.
     */
    private void requestPinVerification() {
        JSONObject json = new JSONObject();
        try {
            json.put("PWD", pinValue);
            json.put("SEC_KEYPAD_KEYVAL", secureKey);
            json.put("CUR_APP", "POT");
            json.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
            json.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
            json.put("SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

            if (encKey != null && encKey.length() > 0) {
                AES256Cipher cipher = AES256Cipher.getInstance();
                try {
                    cipher.setKey(encKey);
                    json.put("_COM_SMT_UNIQUEID_ENC", cipher.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest networkRequest = new NetworkRequest(mContext);
        networkRequest.requestJson("SCCOM0165", json, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String requestId, String resultCode, int statusCode, String header, JSONObject resultData) {
                if ( "0000".equals(resultCode) ) {
                    spassAgent.startOperation("Fingerprint", 3);
                } else {
                    finish();
                }
            }
        });
    }


    /**
     * Null-guarded because loadingView is bound only in initViews.
     */
    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        }
    }

    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingAnimation.stop();
        }
    }

    /**
     * Reports false before initViews has bound the view.
     */
    public boolean isLoadingShown() {
        return ( loadingView != null ? loadingView.isShown() : false );
    }

    @Override
    public void cancel(Intent intent) {
        cancelAuthentication();
    }

    /**
     * Collects the embedded keypad's output as sequence 1. A missing error extra defaults to 1 and
     * a missing length to 0.
     */
    @Override
    public void done(Intent intent) {
        transKeyResult = new TransKeyResult();
        transKeyResult.mSeqNo               = 1;
        transKeyResult.mCipherData          = intent.getStringExtra("mTK_cipherData");
        transKeyResult.mInputLength         = intent.getIntExtra("mTK_dataLength", 0);
        transKeyResult.mDummyText           = intent.getStringExtra("mTK_dummyData");
        transKeyResult.mErrorCode           = intent.getIntExtra("mTK_error", 1);
        transKeyResult.mErrorMessage        = intent.getStringExtra("mTK_errorMessage");

        // Input shorter than mMinLength reopens the keypad after a dialog, and only complete input
        // starts authentication.
        if (transKeyResult != null && transKeyResult.mInputLength < transKeyParam.mMinLength) {
            // Example: 4 digits show the minimum-length message with the label and "6", while 0
            // digits show the no-input message.
            String msg = transKeyResult != null && transKeyResult.mInputLength != 0 ?
                    String.format(
                            getString(R.string.alert_formatted_min_input_msg),
                            transKeyParam.mLabelName,
                            String.valueOf(transKeyParam.mMinLength)) :
                    String.format(
                            getString(R.string.alert_formatted_none_input_msg),
                            transKeyParam.mLabelName);
            CommonAlertDialog.showOkDialog(
                    mContext,
                    msg,
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(int which) {
                            showTransKeyEditBox(true);
                        }
                    });
        } else {
            startAuthenticate();
        }
    }

    @Override
    public void input(int input_length) {
        // The counter text uses transKeyCtrl.getInputLength() rather than the callback argument.
        String lengthText = String.valueOf(transKeyCtrl.getInputLength());
        lengthText = String.format(getString(R.string.transkey_format_input_length), lengthText);
        (((TextView)transKeyItemView.findViewById(R.id.transkey_editbox).findViewById(R.id.tv_input_length))).setText(lengthText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(logTag, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        // Only request 101, the security card keypad, is handled.
        if (requestCode == 101 ) {
            if (resultCode == RESULT_OK) {
                try {
                    // The PIN cipher is stored first because requestEncryptionKey leads on to
                    // requestPinVerification, which sends it.
                    pinValue = parseTransKeyResult(data);
                    requestEncryptionKey();
                } catch ( JSONException je ) {
                    je.printStackTrace();
                    // A parse failure shows an error, and its OK button reopens the security card
                    // keypad.
                    CommonAlertDialog.showOkDialog(
                            mContext,
                            R.string.alert_transkey_error_msg,
                            new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                    launchSecurityCardKeypad();
                                }
                            });
                }
            } else {
                // A cancelled keypad clears the PIN and finishes without setting a result.
                pinValue = null;
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_bio_cancel:
                // Identification is cancelled only for the BioAuthHelper types, and only when the
                // agent was created.
                if (authenticatorType.equals("Iris") || authenticatorType.equals("Fingerprint")) {
                    if (spassAgent != null) {
                        spassAgent.cancelIdentify();
                    }
                }
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_bio_confirm:
                // The confirm button ends keypad input; the outcome comes back through the
                // listener methods of this class.
                finishTransKeyInput();
                break;
            case R.id.btn_bio_finger:
                startAuthenticate();
                break;
            case R.id.editText:
            case R.id.keylayout:
            case R.id.keyscroll:
                // Taps on the edit views do nothing while the keypad is already shown.
                if (transKeyCtrl.isShown()) {
                    break;
                }
                showTransKeyEditBox(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bio_auth);

        Intent intent           = getIntent();
        // Every extra is read before setup because both init methods and initViews depend on
        // authenticatorType, certLogin and secureKey.
        requestJson             = intent.getStringExtra("extra_bio_request_json");
        title                   = intent.getStringExtra("extra_bio_title");
        searchSerialKey         = intent.getStringExtra("search_serial_key");
        authenticatorType       = intent.getStringExtra("extra_bio_authenticator_type");
        secureKey               = intent.getStringExtra("extra_transkey_secure_key");
        certLogin               = intent.getStringExtra("extra_bio_cert_login");
        // Init runs before initViews because initViews shows the certificate texts init loads and
        // may call startAuthenticate, which reads available.
        if ( authenticatorType.equals("Fingerprint_KICA") ) {
            initKicaCertificate();
        } else {
            initSpassAuth();
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running iris identification is cancelled when the activity is destroyed.
        if (spassAgent != null && authenticatorType.equals("Iris")) {
            spassAgent.cancelIdentify();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops an iris scan once the screen leaves the foreground; only the
        // iris type is cancelled here.
        if (spassAgent != null && authenticatorType.equals("Iris")) {
            spassAgent.cancelIdentify();
        }
    }
}
