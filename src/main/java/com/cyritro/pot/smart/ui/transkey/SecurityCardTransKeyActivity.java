/*
 * Collects one or more secure keypad inputs, such as certificate passwords, security card digits
 * and OTP codes, and returns them to the caller as encrypted results. onCreate reads a list of
 * TransKeyParam from the launching intent, sorts it, and initViews builds one row and one
 * TransKeyCtrl per parameter, tagging each row's views with its list index. That index, held in
 * currentIndex, links keyParams, keypadControls, focusViews, inputLengthViews and the results map,
 * and every keypad callback (input, done, cancel) acts on it. done stores the current result and
 * then either moves focus to the next numeric keypad or calls submitResults. submitResults checks
 * the smart OTP, IC certificate, smart card code, minimum lengths and certificate password in that
 * order before it puts the sorted results into the result intent. The flags confirming,
 * switchingByUser and finishingKeypad tell done why the keypad was closed, so they must be set
 * before the keypad is finished.
 */
package com.cyritro.pot.smart.ui.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortevia.xecure.util.Base64Codec;
import com.nortevia.xecure.util.XecureUtil;
import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.ITransKeyActionListenerEx;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyCtrl;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.banksign.BankSignServiceManager;
import com.cyritro.pot.smart.banksign.BanksignScrollView;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.StringUtils;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.cert.CertManager;
import com.cyritro.pot.smart.ui.dialog.SecurityCardDialog;
import com.cyritro.pot.smart.ui.setting.SettingSimpleLoginActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.OTPConnectionComponent;
import com.cyritro.smart.common.util.RemoteServiceListener;
import com.cyritro.smart.common.util.SystemUtil;
import com.cyritro.smart.common.util.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransKey 화면입니다.
 *
 */
public class SecurityCardTransKeyActivity extends SmartPageActivity implements
        android.view.View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        ITransKeyActionListener,
        ITransKeyActionListenerEx,
        RemoteServiceListener {

    /**
     * 비밀번호들이 들어 있는 파라미터 배열.
     */
    private ArrayList<TransKeyParam> keyParams;
    /**
     * Passed back unchanged in the result intent as extra_transkey_request_json.
     */
    private String requestJson;
    /**
     * Comes from the intent. Its bytes go to every keypad as mTK_secureKey, and its
     * Convert.toByteArray form is the PBKDF random key for C/C2 rows and the key argument to
     * importCert. Must be non-null, or createKeypadIntent throws.
     */
    private String secureKey;
    /**
     * The subject, issuer and expiry strings are shown as-is on the certificate row that C/C2
     * parameters inflate.
     */
    private String certSubject;
    private String certIssuer;
    private String certExpire;
    /**
     * Defaults to 101 when the extra is absent. Passed straight to CertManager.importCert during
     * password validation.
     */
    private int certKeyId;
    /**
     * When null or empty, validateCertPassword skips validation entirely. In scrap mode, done also
     * stores it in the session.
     */
    private String certKeyRdn;
    /**
     * Set only when the login JSON extra carries IS_CERT_LOGIN "Y". When true, certListType 2 no
     * longer shows the login-method menu.
     */
    private boolean certLogin;
    /**
     * 스크랩을 사용여부.
     */
    private boolean useScrap = false;

    /**
     * 보안카드 번호가 들어 있는 JSON 객체
     */
    JSONObject securityCardInfo;

    /**
     * Mirrors the IC certificate checkbox through onCheckedChanged. With smart OTP and an IC key
     * present, it replaces password validation with the IC signature result.
     */
    private boolean icCertSelected = false;
    /**
     * Set when any C/C2 parameter has mUseICCert "Y". Together with hasSmartOtp it decides whether
     * the IC checkbox appears.
     */
    private boolean hasIcCertKey = false;
    /**
     * Set by an "S" parameter. It gates the OTP checks in submitResults and the disconnect in
     * onDestroy.
     */
    private boolean hasSmartOtp = false;
    /**
     * When true, initViews disables the IC checkbox so its saved state cannot be changed.
     */
    private boolean icCertForced = false;
    /**
     * Set by a KC parameter. submitResults refuses to finish until sscTrnCd holds a non-empty
     * code.
     */
    private boolean hasSscKey = false;

    /**
     * Index of the certificate row last passed to importCert. alertCallback reopens this keypad
     * after a validation alert.
     */
    private int certIndex;

    /**
     * Becomes true only in handleOtpInfo. Until then submitResults stops with an alert whenever a
     * smart OTP row exists.
     */
    private boolean smartOtpReceived = false;
    /**
     * Encrypted OTP value from the OTP app, copied into the synthetic result of the first "S" row.
     */
    private String smartOtpEncrypted = "";
    /**
     * The PIN and serial from the server response are forwarded to the OTP app as OTP_OPIN_NO and
     * OTP_SERIAL_NO.
     */
    private String otpOpinNo = "";
    private String otpSerialNo = "";
    /**
     * Taken from the "S" parameter's mSmartOtpEncCharset and forwarded to the OTP app as
     * OTP_CHAR_SET.
     */
    private String otpCharset = null;
    /**
     * Created only for an "S" row; it stays null otherwise, which is why onDestroy checks
     * hasSmartOtp before disconnecting.
     */
    private OTPConnectionComponent otpConnection = null;
    /**
     * Toggled by onConnected and onDisconnected. The OTP request callback finishes the activity if
     * this is still false when the server answers.
     */
    private boolean otpConnected = false;
    /**
     * Extra supplied by the caller. When the IC checkbox is checked it is hashed, Base64-encoded
     * and sent to the OTP app.
     */
    private String certSignData = null;
    /**
     * Filled by the SCCOM0157 response, and reset to null when that request fails. It is attached
     * to KC results on submit.
     */
    private String sscTrnCd = null;
    /**
     * IC certificate signature from the OTP app. The IC path in submitResults requires it to be
     * non-empty.
     */
    private String icCertSign = null;
    /**
     * Looked up on each OTP request click. handleOtpInfo reads its checked state, so it must be
     * set before the OTP answer arrives.
     */
    private CheckBox icCertCheckBox = null;

    /**
     * Scroll position saved just before focusKeypad scrolls a field above the keypad.
     * collapseKeypadArea scrolls back to it.
     */
    private int scrollOffset;

    /**
     * 키패드 Scroll View.
     */
    private ScrollView keypadScrollView;

    /**
     * 키패드를 제외한 나머지 뷰들이 들어 있는 레이아웃.
     */
    private LinearLayout contentLayout;
    /**
     * 키패드 그림 하단 여유 공간 View. 키패드 하단과 컨텐츠 영역과의 간격 확보.
     */
    private View dummyView;
    /**
     * 키패드들이 위치하는 레이아웃.
     */
    private FrameLayout keypadContainer;
    /**
     * 키패드 컨트롤 배열.
     */
    private List<TransKeyCtrl> keypadControls;

    /**
     * 키패드 포커스 View 배열.
     */
    private List<View> focusViews;
    /**
     * Parallel to keyParams by index. An entry is null when the row's layout has no
     * tv_input_length, so each use checks for null.
     */
    private List<TextView> inputLengthViews;

    /**
     * True when initViews added exactly one row and there is no smart OTP. In that case cancel
     * closes the whole screen.
     */
    private boolean singleKeypad;

    /**
     * 입력된 결과값들.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, TransKeyResult> results = new HashMap<>();

    /**
     * The one index that all TransKeyCtrl callbacks act on. It is moved only by focusKeypad, and
     * by the "S" branch of initViews, which resets it to 0.
     */
    private int currentIndex;
    /**
     * Set by confirmInput so that the following done call submits at once instead of
     * auto-advancing. submitResults clears it.
     */
    private boolean confirming;
    /**
     * 사용자의 행위에 의해서 포커스가 이동된 경우.
     */
    private boolean switchingByUser;

    /**
     * Counts importCert result 1. alertCallback ends the session once it reaches 5.
     */
    private int wrongPasswordCount;

    /**
     * 인증서 목록 처리 종류. 로그인 선택 메뉴 표시 여부 등을 결정한다.
     */
    private int certListType;

    /**
     * Six PIN boxes that exist only when certListType is 32. Otherwise the array is null, so
     * clearPinViews and updatePinViews are reached only on that path.
     */
    private TextView[] pinViews;
    /**
     * The handler and the pending runnable that fills the current PIN box. Each PIN update cancels
     * the runnable so a stale fill cannot run after a later change.
     */
    private Handler clearHandler;
    private Runnable clearRunnable;

    /**
     * Horizontal scroller holding the login-method menu. onCreate hides its left or right arrow at
     * each end.
     */
    private BanksignScrollView loginScrollView;
    /**
     * 다른 키패드로 전환하면서 현재 키패드를 닫는 중인지 여부.
     */
    private boolean finishingKeypad;

    /**
     * Builds the configuration intent that TransKeyCtrl.init reads. Each mTK_ extra is interpreted
     * by the keypad library, and param.mSecuType must be non-null because equals is called on it.
     */
    private Intent createKeypadIntent(final TransKeyParam param) {

        Intent intent = new Intent(mContext, TransKeyActivity.class);

        // getKeypadType maps mKeypadType 1 to keypad type 4 and every other value to 5.
        intent.putExtra("mTK_keypadType", getKeypadType(param));

        // The input type comes from the visibility preference: 2 when it is set, 3 otherwise.
        intent.putExtra("mTK_inputType", WooriPrefs.getTranskeyInputTextVisibility(mContext)
                ? 2
                : 3);
        intent.putExtra("mTK_maxLength", param.mMaxLength);
        intent.putExtra("mTK_setHint", param.mHint);
        intent.putExtra("mTK_setHintTextSize", 18);
        intent.putExtra("mTK_cryptType", 1);
        // Only C and C2 rows get the PBKDF random key, which matches done, where only these rows
        // go through the PBKDF2 cipher.
        if (param.mSecuType.equals("C") ||
                param.mSecuType.equals("C2")) {
            intent.putExtra("mTK_Pbkdf_randkey", Convert.toByteArray(secureKey));
        }
        // getBytes uses the platform default charset, while the PBKDF key above uses the
        // Convert.toByteArray form of the same string.
        intent.putExtra("mTK_secureKey", secureKey.getBytes());

        // Tablets get an edit-character reduce rate of 25; phones get 0.
        if (SystemUtil.isTablet(mContext)) {
            intent.putExtra("mTK_SetEditCharReduceRate", 25);
        } else {
            intent.putExtra("mTK_SetEditCharReduceRate", 0);
        }
        intent.putExtra("mTK_UseTalkBack", true);

        // Screen capture is blocked only in the REAL connect mode and allowed in every other mode.
        if (Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
            intent.putExtra("mTK_Prevent_Capture", false);
        } else {
            intent.putExtra("mTK_Prevent_Capture", true);
        }

        // Two-character types beginning with S or K (S1 to S3, K1, K2, KC) hide the cursor. "S",
        // "C" and "C2" take the custom cursor instead, because C2 begins with C.
        if (param.mSecuType.length() == 2
                && (param.mSecuType.startsWith("S")
                || param.mSecuType.startsWith("K"))) {
            // 보안카드 번호(S*, K*) 입력 시에는 커서를 표시하지 않는다.
            intent.putExtra("mTK_showCursor", false);
        } else {
            intent.putExtra("mTK_showCursor", true);
            intent.putExtra("mTK_use_custom_cursor", true);
        }

        intent.putExtra("mTK_UseShiftOption", false);

        // Keypad margin: 7 on tablets, 2 on phones wider than 480 px, and 5 otherwise. A 480 px
        // phone therefore gets 5.
        if (SystemUtil.isTablet(mContext)) {
            intent.putExtra("mTK_SetKeypadMargin", 7);
        } else {
            if (SystemUtil.getDisplayWidth(mContext) > 480) {
                intent.putExtra("mTK_SetKeypadMargin", 2);
            } else {
                intent.putExtra("mTK_SetKeypadMargin", 5);
            }
        }
        // Auto focusing is read from preferences only for numeric keypads (type 4); other keypads
        // get no such extra.
        if (4 == getKeypadType(param)) {
            intent.putExtra("mTK_use_auto_focusing",
                    WooriPrefs.getTranskeyAutoFoucs(mContext));
        }
        return intent;
    }

    /**
     * Resets the per-screen flags, sets up the title and login menu for the current certListType,
     * then builds one row and one TransKeyCtrl per parameter. Card and serial parameters share
     * rows. Any exception is only printed, which leaves the rows built so far.
     */
    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    private void initViews() {
        finishingKeypad = false;
        securityCardInfo = new JSONObject();
        singleKeypad = false;
        switchingByUser = false;
        // Width in pixels from the deprecated Display API. Values of 480 or less trigger the
        // narrower serial digit boxes below.
        int width = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        // Eight digit slots, indexed by mRndNo - 1, so S-type mRndNo must be 1 to 8. Any other
        // value throws into the outer catch and stops building rows.
        int[] linearViewID = {R.id.ll_serial_number_1, R.id.ll_serial_number_2, R.id.ll_serial_number_3,
                R.id.ll_serial_number_4, R.id.ll_serial_number_5, R.id.ll_serial_number_6,
                R.id.ll_serial_number_7, R.id.ll_serial_number_8};
        int[] imageViewID = {R.id.img_serial_number_1, R.id.img_serial_number_2, R.id.img_serial_number_3,
                R.id.img_serial_number_4, R.id.img_serial_number_5, R.id.img_serial_number_6,
                R.id.img_serial_number_7, R.id.img_serial_number_8};

        // certListType 2, when not logged in and not a certificate login, shows the login-method
        // menu with the certificate tab styled as selected.
        if (certListType == 2 && !SessionManager.getInstance().isLogin() && !certLogin) {
            findViewById(R.id.img_title_center).setVisibility(View.GONE);
            findViewById(R.id.img_title_left).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_setup).setVisibility(View.VISIBLE);

            findViewById(R.id.li_login_view).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_setup).setOnClickListener(this);
            findViewById(R.id.tv_id_login).setOnClickListener(this);
            findViewById(R.id.tv_pin_login).setOnClickListener(this);
            findViewById(R.id.tv_ic_login).setOnClickListener(this);
            findViewById(R.id.tv_bio_login).setOnClickListener(this);
            findViewById(R.id.tv_block_chain_login).setOnClickListener(this);

            ((TextView) findViewById(R.id.tv_pin_login)).setTextAppearance(mContext,
                    R.style.font_16_selector_ffffff_99ffffff);
            ((TextView) findViewById(R.id.tv_cert_login)).setTextAppearance(mContext,
                    R.style.font_16_ffffff);
        } else if (certListType == 32) {
            // certListType 32 shows six PIN boxes with the PIN tab styled as selected, and hides
            // the whole keypad row container.
            pinViews = new TextView[6];
            pinViews[0] = (TextView) findViewById(R.id.tv_pin_number_1);
            pinViews[1] = (TextView) findViewById(R.id.tv_pin_number_2);
            pinViews[2] = (TextView) findViewById(R.id.tv_pin_number_3);
            pinViews[3] = (TextView) findViewById(R.id.tv_pin_number_4);
            pinViews[4] = (TextView) findViewById(R.id.tv_pin_number_5);
            pinViews[5] = (TextView) findViewById(R.id.tv_pin_number_6);

            ((TextView) findViewById(R.id.tv_pin_login)).setTextAppearance(mContext,
                    R.style.font_16_ffffff);
            ((TextView) findViewById(R.id.tv_cert_login)).setTextAppearance(mContext,
                    R.style.font_16_selector_ffffff_99ffffff);

            findViewById(R.id.ll_title_view).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_pin_number_set).setVisibility(View.VISIBLE);
            findViewById(R.id.img_title_center).setVisibility(View.GONE);
            findViewById(R.id.img_title_left).setVisibility(View.VISIBLE);
            findViewById(R.id.li_login_view).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_setup).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_login_select_pin).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_transkey_container).setVisibility(View.GONE);

            findViewById(R.id.btn_setup).setOnClickListener(this);
            findViewById(R.id.tv_id_login).setOnClickListener(this);
            findViewById(R.id.tv_cert_login).setOnClickListener(this);
            findViewById(R.id.tv_ic_login).setOnClickListener(this);
            findViewById(R.id.tv_bio_login).setOnClickListener(this);
            findViewById(R.id.tv_block_chain_login).setOnClickListener(this);
        } else {
            // For every other list type the title is centered and the login-method menu is hidden.
            findViewById(R.id.img_title_center).setVisibility(View.VISIBLE);
            findViewById(R.id.img_title_left).setVisibility(View.GONE);
            findViewById(R.id.btn_setup).setVisibility(View.GONE);
            findViewById(R.id.li_login_view).setVisibility(View.GONE);
        }

        keypadScrollView = (ScrollView) findViewById(R.id.sv_scroll_view);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content_view);
        dummyView = findViewById(R.id.dummy_view);
        keypadContainer = (FrameLayout) findViewById(R.id.keypadContainer);
        RelativeLayout keypadBallon = (RelativeLayout) findViewById(R.id.keypadBallon);
        ((Button) findViewById(R.id.btn_confirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_close)).setOnClickListener(this);
        // The security card notice stays hidden unless a K1/K2 or S1 to S3 parameter turns it on
        // below.
        findViewById(R.id.ll_secucard_notice).setVisibility(View.GONE);
        keypadControls = new ArrayList<>();
        focusViews = new ArrayList<>();
        inputLengthViews = new ArrayList<>();
        ViewGroup containerView = (ViewGroup) findViewById(R.id.ll_transkey_container);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        try {
            int count = keyParams.size();
            // Counts rows actually added to the container. S2, S3 and K2 reuse an existing row, so
            // S1, S2 and S3 give a count of 1, which allows singleKeypad.
            int insertIndex = 0;
            // Stays true only while every parameter has mKeypadType 1 or secu type "L". It decides
            // whether the OK and cancel buttons can be hidden.
            boolean onlySimpleKeypad = true;
            for (int i = 0; i < count; i++) {
                TransKeyParam param = keyParams.get(i);
                View item = null;
                // Default entry inside the row. Card and serial types overwrite it with their own
                // front, rear or slot view.
                int focusViewId = R.id.transkey_editbox;
                // Certificate rows show subject, issuer and expiry, use keypad type 5 through
                // mKeypadType 0, and show the input length counter.
                if (param.mSecuType.equals("C")
                        || param.mSecuType.equals("C2")) {
                    item = layoutInflater.inflate(R.layout.item_transkey_cert, null);
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.iv_btn_list).setOnClickListener(this);

                    ((TextView) item.findViewById(R.id.tv_item_subject))
                            .setText(certSubject);
                    ((TextView) item.findViewById(R.id.tv_item_issuer))
                            .setText(certIssuer);
                    ((TextView) item.findViewById(R.id.tv_item_expired))
                            .setText(certExpire);

                    param.mKeypadType = 0;
                    param.mIsShowInputLength = true;
                    param.mHint = getString(R.string.string_cert_password_hint);

                    // mUseICCert must be non-null for C/C2 parameters, or equals throws into the
                    // outer catch.
                    if (param.mUseICCert.equals("Y")) {
                        hasIcCertKey = true;
                    }
                } else if (param.mSecuType.equals("O")) {
                    // 일회용 비밀번호 키패드 생성
                    item = layoutInflater.inflate(R.layout.item_transkey, null);
                    // "O" rows hide the label value and use the numeric keypad, with a hint
                    // formatted from mMinLength.
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.tv_label_value).setVisibility(View.GONE);

                    param.mKeypadType = 1;
                    param.mIsShowInputLength = false;
                    param.mHint = String.format(
                            getString(R.string.alert_formatted_number_input_hint), param.mMinLength);
                } else if (param.mSecuType.equals("S")) {
                    // 일회용 비밀번호 키패드 생성
                    item = layoutInflater.inflate(R.layout.item_transkey_sotp, null);
                    // "S" rows hide the ll_motp part. Tapping the request button or et_sotp runs
                    // the OTP request flow in onClick.
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.ll_motp).setVisibility(View.GONE);

                    param.mKeypadType = 1;
                    param.mIsShowInputLength = false;
                    item.findViewById(R.id.btn_req_opin)
                            .setOnClickListener(this);
                    item.findViewById(R.id.et_sotp)
                            .setOnClickListener(this);
                    // currentIndex is reset to 0 here, so the first keypad is the reference point
                    // for later focus changes.
                    currentIndex = 0;
                    hasSmartOtp = true;
                    otpCharset = param.mSmartOtpEncCharset;
                    // 모듈설치 확인 및 bind 시도
                    if (!SystemUtil.isPackageInstalled(mContext, "com.cyritro.otp.smart")) {
                        CommonAlertDialog.showOkDialog(
                                mContext,
                                R.string.string_need_smart_app_installed,
                                new CommonAlertDialog.Callback() {

                                    @Override
                                    public void onClick(int which) {
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=com.cyritro.otp.smart"));
                                        startActivity(goToMarket);
                                        finish();
                                    }
                                });
                        return;
                    }
                    // This activity is passed as the listener, so connection state arrives in
                    // onConnected and onDisconnected. A false return from connect ends the screen
                    // after the dialog.
                    otpConnection = new OTPConnectionComponent(mContext, this);
                    if (!otpConnection.connect()) {
                        CommonAlertDialog.showOkDialog(mContext,
                                R.string.string_need_smart_otp_bind,
                                new CommonAlertDialog.Callback() {

                                    @Override
                                    public void onClick(int which) {
                                        finish();
                                    }
                                });
                        return;
                    }
                } else if (param.mSecuType.equals("M")) {
                    // "M" rows share the layout of "S" rows, with ll_sotp hidden and ll_motp
                    // shown. Their buttons only fetch a PIN into tv_motp_opin.
                    item = layoutInflater.inflate(R.layout.item_transkey_sotp, null);
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.ll_sotp).setVisibility(View.GONE);
                    item.findViewById(R.id.ll_motp).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.btn_req__m_opin)
                            .setOnClickListener(this);
                    item.findViewById(R.id.tv_motp_opin)
                            .setOnClickListener(this);
                    param.mKeypadType = 1;
                    param.mIsShowInputLength = false;
                    param.mHint = String.format(
                            getString(R.string.alert_formatted_number_input_hint), param.mMinLength);
                } else if (param.mSecuType.equals("KC")) {
                    // KC rows leave mKeypadType and mIsShowInputLength as delivered in the
                    // parameter. Their button requests the smart card code stored in sscTrnCd.
                    item = layoutInflater.inflate(R.layout.item_transkey_smart_secure_card, null);
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.btn_req_ssc_push)
                            .setOnClickListener(this);
                    param.mHint = String.format(
                            getString(R.string.alert_formatted_number_input_hint), param.mMinLength);
                    hasSscKey = true;
                } else if (param.mSecuType.equals("K1")
                        || param.mSecuType.equals("K2")) {
                    // K1/K2 record their mRndNo in securityCardInfo, which SecurityCardDialog
                    // receives when the notice is tapped.
                    securityCardInfo.put("TYPEK", "EXIST");
                    securityCardInfo.put(param.mSecuType, param.mRndNo);
                    findViewById(R.id.ll_secucard_notice).setVisibility(View.VISIBLE);
                    // K1 inflates the shared card row, while K2 finds that row by id inside the
                    // container. K2 therefore needs K1 earlier in keyParams, or item is null and
                    // the catch ends setup.
                    if (param.mSecuType.equals("K1")) {
                        item = layoutInflater
                                .inflate(R.layout.item_transkey_secu_card, null);
                        containerView.addView(item, insertIndex++);
                        ((TextView) item.findViewById(R.id.txt_front_number))
                                .setText(String.format("[%02d]", param.mRndNo));
                        // 보안카드 안내
                        item.findViewById(R.id.ll_show_notice).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        (new SecurityCardDialog(mContext, securityCardInfo)).show();
                                    }
                                });
                        focusViewId = R.id.transkey_front_number;
                    } else {
                        item = containerView.findViewById(R.id.ll_item_secu_card_transkey);
                        ((TextView) item.findViewById(R.id.txt_rear_number))
                                .setText(String.format("[%02d]", param.mRndNo));
                        focusViewId = R.id.transkey_rear_number;
                    }
                    param.mKeypadType = 1;
                    param.mIsShowInputLength = false;
                    param.mHint = "";
                } else if (param.mSecuType.equals("S1")
                        || param.mSecuType.equals("S2")
                        || param.mSecuType.equals("S3")) {
                    securityCardInfo.put("TYPES", "EXIST");
                    securityCardInfo.put(param.mSecuType, param.mRndNo);
                    findViewById(R.id.ll_secucard_notice).setVisibility(View.VISIBLE);
                    if (param.mSecuType.equals("S1")) {
                        // S1 inflates the shared serial row, and S2 and S3 look that row up again.
                        // S1 and S2 get a trailing comma ("3,"), and S3 does not.
                        item = layoutInflater.inflate(R.layout.item_transkey_serial,
                                null);
                        containerView.addView(item, insertIndex++);
                        ((TextView) item.findViewById(R.id.txt_serial_1))
                                .setText(String.format("%d,", param.mRndNo));
                        item.findViewById(R.id.ll_show_notice).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        (new SecurityCardDialog(mContext, securityCardInfo)).show();
                                    }
                                });
                        // On narrow screens every slot is first set to 28x31 dip, and the chosen
                        // slot below is widened to 36 dip.
                        if (width <= 480) {
                            for (int slot = 0; slot < linearViewID.length; slot++) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        UIUtil.dipToPixel(mContext, 28.0F), UIUtil.dipToPixel(mContext, 31.0F));
                                item.findViewById(linearViewID[slot]).setLayoutParams(layoutParams);
                            }
                            ((TextView) item.findViewById(R.id.txt_serial_info)).setText("번째");
                        }
                    } else if (param.mSecuType
                            .equals("S2")) { // S2
                        item = containerView.findViewById(R.id.ll_item_serial_transkey);
                        ((TextView) item.findViewById(R.id.txt_serial_2))
                                .setText(String.format("%d,", param.mRndNo));
                    } else {
                        item = containerView.findViewById(R.id.ll_item_serial_transkey);
                        ((TextView) item.findViewById(R.id.txt_serial_3))
                                .setText(String.format("%d", param.mRndNo));
                    }

                    // The slot for mRndNo hides its image and receives a custom number box, and
                    // that slot becomes the focus entry. For example, mRndNo 4 uses imageViewID[3]
                    // and linearViewID[3].
                    item.findViewById(
                            imageViewID[param.mRndNo - 1])
                            .setVisibility(View.GONE);
                    LinearLayout linearLayout = (LinearLayout) item
                            .findViewById(linearViewID[param.mRndNo - 1]);
                    if (width <= 480) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                UIUtil.dipToPixel(mContext, 36.0F), UIUtil.dipToPixel(mContext, 31.0F));
                        linearLayout.setLayoutParams(layoutParams);
                    }
                    linearLayout.addView(
                            LayoutInflater.from(this).inflate(
                                    R.layout.transkey_custom_numbox, null));
                    focusViewId = linearViewID[param.mRndNo - 1];
                    param.mKeypadType = 1;
                    param.mIsShowInputLength = false;
                    param.mHint = "";
                } else {
                    // Every other secu type gets a plain row with the length counter. The numeric
                    // hint is set only when mKeypadType is 1; otherwise the parameter's own hint
                    // is kept.
                    item = layoutInflater.inflate(R.layout.item_transkey, null);
                    containerView.addView(item, insertIndex++);
                    item.findViewById(R.id.tv_label_value).setVisibility(View.GONE);
                    param.mIsShowInputLength = true;
                    if (param.mKeypadType == 1) {
                        param.mHint = String.format(
                                getString(R.string.alert_formatted_number_input_hint),
                                param.mMinLength);
                    }
                }
                final TextView labelName = (TextView) item.findViewById(R.id.tv_label_name);
                labelName.setText(param.mLabelName);
                final String labelNameS = param.mLabelName;
                // Announces the label to accessibility services after 300 ms, and only on API 16
                // or later.
                labelName.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            labelName.announceForAccessibility(labelNameS);
                        }
                    }
                }, 300);
                // Each focus entry must contain focusable_view, editText, keylayout, keyscroll and
                // clearall, because they are looked up without null checks.
                View editBoxEntry = item.findViewById(focusViewId);

                TextView tvInputLength = (TextView) item.findViewById(R.id.tv_input_length);
                // The view is added even when null, so that inputLengthViews keeps the same
                // indices as keyParams.
                inputLengthViews.add(tvInputLength);
                if (param.mIsShowInputLength) {
                    if (tvInputLength != null) {
                        tvInputLength.setVisibility(View.VISIBLE);
                        setInputLengthText(tvInputLength, 0);
                    }
                } else {
                    if (tvInputLength != null) {
                        tvInputLength.setVisibility(View.GONE);
                    }
                }
                View focusView = editBoxEntry.findViewById(R.id.focusable_view);
                focusViews.add(focusView);
                EditText editText = (EditText) editBoxEntry.findViewById(R.id.editText);
                LinearLayout layout = (LinearLayout) editBoxEntry.findViewById(R.id.keylayout);
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) editBoxEntry
                        .findViewById(R.id.keyscroll);
                ImageButton clearAllImageButton = (ImageButton) editBoxEntry.findViewById(R.id.clearall);
                // The tag is the parameter index i. onClick reads it back to choose which keypad
                // to focus.
                editText.setTag(i);
                layout.setTag(i);
                horizontalScrollView.setTag(i);
                editText.setOnClickListener(this);
                layout.setOnClickListener(this);
                horizontalScrollView.setOnClickListener(this);
                // One controller per parameter. All of them share keypadContainer and the balloon
                // and report input, done and cancel back to this activity.
                TransKeyCtrl keypadCtrl = new TransKeyCtrl(mContext);
                keypadCtrl.setTransKeyListener(this);
                keypadCtrl.setTransKeyListenerEx(this);
                keypadControls.add(keypadCtrl);
                keypadCtrl.init(createKeypadIntent(param), keypadContainer, editText,
                        horizontalScrollView, layout, clearAllImageButton, keypadBallon);
                // Any parameter that is neither numeric nor "L" clears onlySimpleKeypad.
                if (param.mKeypadType != 1 && onlySimpleKeypad && !"L".equals(param.mSecuType)) {
                    onlySimpleKeypad = false;
                }
            }
            // OTP 사용자 인증 라벨 표시
            if (hasSmartOtp)
                containerView.findViewById(R.id.tv_label_name2).setVisibility(View.VISIBLE);
            // The IC checkbox appears only when both smart OTP and an IC key exist. Its listener
            // is attached before setChecked, so restoring the saved state also runs
            // onCheckedChanged.
            if (hasSmartOtp && hasIcCertKey) {
                containerView.findViewById(R.id.ll_ic_cert_check).setVisibility(View.VISIBLE);
                CheckBox checkBox = (CheckBox) containerView.findViewById(R.id.cb_ic_cert);
                checkBox.setOnClickListener(this);
                checkBox.setOnCheckedChangeListener(this);

                if (WooriPrefs.getICCertUse(this).equals("Y")) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
            // Forced IC use locks the checkbox in whatever state it already has.
            if (icCertForced) {
                CheckBox checkBox = (CheckBox) containerView.findViewById(R.id.cb_ic_cert);
                checkBox.setEnabled(false);
            }
            // With only simple keypads and auto focus on, the OK and cancel buttons are hidden, so
            // submission relies on done.
            if (onlySimpleKeypad && WooriPrefs.getTranskeyAutoFoucs(mContext)) {
                ((LinearLayout) findViewById(R.id.btn_ok_cancel_set)).setVisibility(View.GONE);
            }
            // A single row without OTP opens its keypad immediately.
            if (insertIndex == 1 && !hasSmartOtp) {
                singleKeypad = true;
                selectKeypad(0, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 입력 길이에 맞춰 PIN 표시 뷰를 갱신한다.
    private void updatePinViews(final int index, int mode) {

        // index is the input length after the change, and mode is the flag from input. Pending
        // fills are cancelled first so an older change cannot overwrite this one.
        if (clearHandler != null) {
            clearHandler.removeCallbacks(clearRunnable);
        }

        // Flag 1 empties the box at the new length. A length of 2 empties the third box.
        if (mode == 1) {
            if (index >= 0 && index <= 5) {
                pinViews[index].setText("");
                pinViews[index].setBackgroundResource(R.drawable.bg_pin_empty);
            }
        } else if (mode == 0) {
            // Flag 0 at length n clears box n-1 and marks box n-2 full at once. The posted
            // runnable then marks box n-1 full; for length 3, box 1 is filled now and box 2 right
            // after.
            if (index >= 1 && index <= 6) {
                pinViews[index - 1].setText("");

                if (index > 1) {
                    pinViews[index - 2].setText("");
                    pinViews[index - 2].setBackgroundResource(R.drawable.bg_pin_full);
                }

                if (clearHandler == null) {
                    clearHandler = new Handler();
                }

                clearRunnable = new Runnable() {

                    @Override
                    public void run() {
                        pinViews[index - 1].setText("");
                        pinViews[index - 1].setBackgroundResource(R.drawable.bg_pin_full);
                    }
                };
                clearHandler.postDelayed(clearRunnable, 0);
            }
        }
    }

    /**
     * Focuses the keypad at index and shows it.
     */
    private void selectKeypad(int index, boolean showMyCursor) {
        focusKeypad(index, showMyCursor, true);
    }

    /**
     * Finishes the current keypad if it is showing and differs from the target, then shows,
     * focuses and scrolls the target. finishingKeypad tells done not to collapse the keypad area
     * while this switch is running.
     */
    private void focusKeypad(int index, boolean showMyCursor, boolean showCursor) {
        int oldIndex = currentIndex;
        TransKeyCtrl keypadControl = keypadControls.get(currentIndex);
        if (index != oldIndex && keypadControl.isShown()) {
            // Finish the current keypad first
            finishingKeypad = true;
            keypadControl.finishTransKey(showMyCursor);
        }
        finishingKeypad = false;
        currentIndex = index;
        final TransKeyCtrl nextKeypadCtrl = keypadControls.get(index);
        final TransKeyParam param = keyParams.get(index);

        // When showCursor is false (the orientation path), the keypad is not shown again; the
        // field is only refocused and the scroll recomputed.
        if (showCursor)
            nextKeypadCtrl.showKeypad(getKeypadType(param));

        final View focusView = focusViews.get(index);
        focusView.requestFocus();

        final TextView inputLengthView = inputLengthViews.get(currentIndex);
        if (param.mIsShowInputLength && inputLengthView != null && showCursor) {
            setInputLengthText(inputLengthView, 0);
        }

        // Heights are read after 100 ms so that the keypad layout has a chance to run first.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int scrollViewHeight = keypadScrollView.getHeight();
                int contentHeight = contentLayout.getHeight();
                int keypadHeight = keypadContainer.getHeight();
                int scrollY = keypadScrollView.getScrollY();
                int focusViewTop;
                if (param.mIsShowInputLength && inputLengthView != null) {
                    // The bottom edge to keep visible includes the length counter and a 10 px gap
                    // when the counter is shown.
                    focusViewTop = UIUtil.getViewTop(contentLayout, focusView) + focusView.getHeight()
                            + inputLengthView.getHeight() + 10;
                } else {
                    focusViewTop = UIUtil.getViewTop(contentLayout, focusView) + focusView.getHeight();
                }
                scrollOffset = scrollY;
                // When content and keypad together are taller than the scroll view, the spacer
                // grows to the keypad height plus 20 so the field can scroll above the keypad.
                if (scrollViewHeight < contentHeight + keypadHeight) {
                    ViewGroup.LayoutParams lp = dummyView.getLayoutParams();
                    lp.height = UIUtil.pixelToDip(mContext, 20) + keypadHeight;
                    dummyView.setLayoutParams(lp);
                }
                // 포커스 뷰가 키패드에 가려지면 키패드 위로 보이도록 스크롤한다.
                final int scrollToY = focusViewTop;
                // Scrolls only when the field bottom falls below the area the keypad leaves free.
                // For example, view 1000, keypad 400, field bottom 700 and scrollY 0 give 600 <
                // 700, so the target is 700 + 400 - 1000 = 100.
                if (scrollViewHeight - keypadHeight < focusViewTop - scrollY) {
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            keypadScrollView.smoothScrollTo(0, scrollToY + keypadHeight
                                    - scrollViewHeight);
                        }
                    });
                }
            }
        }, 100);

        // On the PIN screen every focus change empties all six PIN boxes.
        if (certListType == 32) {
            // pin 입력 클리어
            clearPinViews();
        }
    }

    /**
     * Writes the length into the transkey_format_input_length string resource.
     */
    private void setInputLengthText(TextView inputLengthView, int length) {
        String value = String.valueOf(length);
        inputLengthView.setText(String.format(
                getString(R.string.transkey_format_input_length), value));
    }

    /**
     * True only for the current index when its controller is showing. onClick uses it to ignore
     * taps on the field already being edited.
     */
    private boolean isKeypadShown(int index) {
        if (index == currentIndex && index < keypadControls.size()) {
            TransKeyCtrl keypadCtrl = keypadControls.get(index);
            return keypadCtrl.isShown();
        }
        return false;
    }

    /**
     * Keypad type 4 is used for mKeypadType 1, and 5 for every other value.
     */
    private int getKeypadType(final TransKeyParam param) {
        return param.mKeypadType == 1 ? 4 : 5;
    }

    /**
     * Removes the spacer added in focusKeypad and scrolls back to the position saved before it
     * scrolled.
     */
    private void collapseKeypadArea() {
        ViewGroup.LayoutParams lp = dummyView.getLayoutParams();
        lp.height = 0;
        dummyView.setLayoutParams(lp);
        keypadScrollView.smoothScrollTo(0, scrollOffset);
    }

    /**
     * Finishing the current keypad makes the library call done. Because confirming is set first,
     * done submits at once instead of moving on.
     */
    private void confirmInput() {
        confirming = true;
        TransKeyCtrl keypadCtrl = keypadControls.get(currentIndex);
        keypadCtrl.finishTransKey(true);
    }

    /**
     * Returns the index of a parameter that has no result or fewer digits than mMinLength,
     * checking the current one first, or -1 when all are complete. For example, mMinLength 6 with
     * 4 digits entered is incomplete.
     */
    private int findFirstIncompleteIndex() {
        // 현재 입력 중인 키패드가 최소 자릿수 미만이면 그 키패드를 먼저 반환한다.
        if (currentIndex < keyParams.size() && currentIndex >= 0) {
            TransKeyParam param = keyParams.get(currentIndex);
            TransKeyResult result = results.get(currentIndex);
            if (result == null || result.mInputLength < param.mMinLength) {
                return currentIndex;
            }
        }
        for (int i = 0; i < keyParams.size(); i++) {
            TransKeyParam param = keyParams.get(i);
            TransKeyResult result = results.get(i);
            if (result == null || result.mInputLength < param.mMinLength) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks run in this order: smart OTP received, IC signature, smart card code, minimum
     * lengths, then the certificate password. Each failure shows an alert and keeps the screen
     * open.
     */
    private void submitResults() {
        confirming = false;
        // OTP 처리 최우선으로 수행
        if (hasSmartOtp) {
            if (!smartOtpReceived) {
                CommonAlertDialog.showOkDialog(mContext,
                        R.string.string_need_smart_otp_result, new CommonAlertDialog.Callback() {

                            @Override
                            public void onClick(int which) {
                            }
                        });
                return;
            }
            // The first "S" row gets a result with input length 0, which carries the encrypted OTP
            // value instead of keypad data.
            for (int i = 0; i < keyParams.size(); i++) {
                TransKeyParam param = keyParams.get(i);
                if (param.mSecuType == null || !param.mSecuType.equals("S")) {
                    continue;
                }
                TransKeyResult result = new TransKeyResult();
                result.mCipherData = "";
                result.mDummyText = "";
                result.mErrorCode = 1;
                result.mErrorMessage = "";
                result.mInputLength = 0;

                result.mSeqNo = param.mSeqNo;
                result.mSmartOtpEncryptedData = smartOtpEncrypted;

                results.put(i, result);
                break;
            }
            // The first parameter with mUseICCert "Y" gets its result replaced with the IC
            // signature. Its length of 99 passes the min-length check for any mMinLength up to 99.
            if (hasIcCertKey && icCertSelected) {
                if (icCertSign != null && !icCertSign.equals("")) {
                    for (int i = 0; i < keyParams.size(); i++) {
                        TransKeyParam param = keyParams.get(i);
                        if (keyParams.get(i).mUseICCert != null
                                && keyParams.get(i).mUseICCert.equals("Y")) {

                            TransKeyResult result = new TransKeyResult();
                            result.mCipherData = "";
                            result.mDummyText = "";
                            result.mErrorCode = 1;
                            result.mErrorMessage = "";
                            result.mInputLength = 99;

                            result.mSeqNo = param.mSeqNo;
                            result.mICCardCertData = icCertSign;

                            result.mUsedICCert = "Y";
                            results.put(i, result);
                            break;
                        }
                    }
                } else {
                    CommonAlertDialog.showOkDialog(mContext,
                            R.string.string_need_ic_cert_result, new CommonAlertDialog.Callback() {

                                @Override
                                public void onClick(int which) {
                                }
                            });
                    return;
                }
            }
        }
        // The SSC code check runs with or without smart OTP, so a missing sscTrnCd always blocks.
        if (hasSscKey && (sscTrnCd == null || sscTrnCd.equals(""))) {
            CommonAlertDialog.showOkDialog(mContext,
                    R.string.string_ssc_need_status_req);
            return;
        }
        int incompleteIndex = findFirstIncompleteIndex();
        if (incompleteIndex != -1) {
            // 입력된 게 하나도 없거나, 최소 자릿수 미만으로 입력된 키패드가 있는 경우 안내 메시지를 띄운다.
            TransKeyParam param = keyParams.get(incompleteIndex);
            TransKeyResult result = results.get(incompleteIndex);
            String formatString;
            // The minimum-length message is used when something was typed, and the nothing-entered
            // message otherwise. Pressing OK reopens that keypad.
            if (result != null && result.mInputLength != 0) {
                formatString = String.format(
                        getString(R.string.alert_formatted_min_input_msg),
                        param.mLabelName, param.mMinLength);
            } else {
                formatString = String.format(
                        getString(R.string.alert_formatted_none_input_msg),
                        param.mLabelName);
            }
            CommonAlertDialog.showOkDialog(mContext, formatString, new CommonAlertDialog.Callback() {

                @Override
                public void onClick(int which) {
                    selectKeypad(incompleteIndex, true);
                }
            });
        } else {
            // The IC certificate path skips importCert. On the password path, validateCertPassword
            // shows its own alert and returns false when the password is rejected.
            if ((hasSmartOtp && hasIcCertKey && icCertSelected) || validateCertPassword()) {
                String signString = "";
                ArrayList<TransKeyResult> arrayList = new ArrayList<TransKeyResult>();
                // Keys are sorted, so the returned list follows keyParams order. Every index has a
                // result once findFirstIncompleteIndex has returned -1.
                Object[] keys = results.keySet().toArray();
                Arrays.sort(keys);
                for (Object key : keys) {
                    TransKeyParam param = keyParams.get((Integer) key);
                    if (param.mSecuType.equals("C")
                            || param.mSecuType.equals("C2")) {
                        // signString comes from the last C/C2 entry, taken from its IC card data
                        // instead when IC use is selected.
                        signString = results.get(key).mCipherData;
                        if (icCertSelected) {
                            signString = results.get(key).mICCardCertData;
                        }
                    }
                    // KC results carry the code from the SCCOM0157 request.
                    if (param.mSecuType.equals("KC")) {
                        results.get(key).mSSCTrnCd = sscTrnCd;
                    }
                    arrayList.add(results.get(key));
                }

                // The launching intent is reused, so its original extras go back to the caller
                // along with these.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("extra_transkey_request_json", requestJson);
                returnIntent.putExtra("extra_transkey_secure_key", secureKey);
                returnIntent.putExtra("extra_transkey_result_sign", signString);
                returnIntent.putParcelableArrayListExtra("extra_transkey_result_array", arrayList);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Runs importCert for each C/C2 result until one returns something other than -1, which the
     * code treats as success. Code 1 counts a wrong password, and codes 2, 5 and any other value
     * show their own alerts. Returns true when certKeyRdn is empty or no certificate row exists.
     */
    private boolean validateCertPassword() {
        int result = -1;
        if (certKeyRdn == null || certKeyRdn.length() == 0) {
            Logger.d(TAG, "No need to validate");
        } else {
            int index = 0;
            boolean needValidateCert = false;
            while (index < keyParams.size()) {
                TransKeyParam param = keyParams.get(index);
                if (param.mSecuType.equals("C") ||
                        param.mSecuType.equals("C2")) {
                    certIndex = index;
                    TransKeyResult resultEntry = results.get(index);
                    needValidateCert = true;
                    result = CertManager.getInstance(this).importCert(certKeyId, 14, certKeyRdn, resultEntry.mCipherData,
                            Convert.toByteArray(secureKey));
                    if (result != -1) {
                        break;
                    }
                }
                index++;
            }
            if (!needValidateCert) {
                Logger.d(TAG, "No need to validate...");
            } else if (result == -1) {
                Logger.d(TAG, "Validation OK");
            } else if (result == 1) {
                // The count is shown in the message, and alertCallback checks it against 5 when
                // the user dismisses the alert.
                wrongPasswordCount++;
                String msg = String.format(getString(R.string.alert_cert_wrong_password),
                        wrongPasswordCount);
                CommonAlertDialog.showOkDialog(mContext, msg, alertCallback);
                return false;
            } else {
                if (result == 2) {
                    CommonAlertDialog.showOkDialog(mContext,
                            R.string.alert_cert_password_syntax_error, alertCallback);
                } else if (result == 5) {
                    CommonAlertDialog.showOkDialog(mContext,
                            R.string.alert_cert_yessign_key_file_not_exist, alertCallback);
                } else {
                    CommonAlertDialog.showOkDialog(mContext,
                            R.string.alert_cert_error_msg, alertCallback);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Empties all six PIN boxes. This needs pinViews, which only the certListType 32 setup
     * creates.
     */
    private void clearPinViews() {
        for (int i = 0; i < pinViews.length; i++) {
            pinViews[i].setText("");
            pinViews[i].setBackgroundResource(R.drawable.bg_pin_empty);
        }
    }

    /**
     * With one keypad, cancelling closes the screen. Otherwise the current keypad's data and
     * result are cleared, so findFirstIncompleteIndex reports it again, and the keypad area
     * collapses.
     */
    @Override
    public void cancel(Intent intent) {
        if (singleKeypad) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (currentIndex >= 0 && currentIndex < keypadControls.size()) {
                TransKeyCtrl keypadCtrl = keypadControls.get(currentIndex);
                keypadCtrl.ClearAllData();
                results.remove(currentIndex);
                TextView inputLengthView = inputLengthViews.get(currentIndex);
                if (inputLengthView != null) {
                    setInputLengthText(inputLengthView, 0);
                }
            }
            collapseKeypadArea();
        }
    }

    /**
     * Stores the result for currentIndex, overwriting any earlier one, then decides between moving
     * focus and submitting. Missing extras give a length of 0 and error code 1.
     */
    @Override
    public void done(Intent intent) {
        Logger.d(TAG, "done, idx=" + currentIndex);
        TransKeyParam param = keyParams.get(currentIndex);
        TransKeyResult transkeyResult = new TransKeyResult();
        transkeyResult.mSeqNo = param.mSeqNo;
        String cipherData = intent.getStringExtra("mTK_cipherData");
        if (param.mSecuType.equals("C")
                || param.mSecuType.equals("C2")) {
            // C/C2 passwords are re-encrypted by a SEED TransKeyCipher using the PBKDF2 method,
            // keyed with the secure key the keypad returned. Other types keep the keypad's cipher
            // text unchanged.
            TransKeyCipher cipher = new TransKeyCipher("SEED");
            cipher.setSecureKey(intent.getByteArrayExtra("mTK_secureKey"));
            String hexPW = cipher.getPBKDF2DataEncryptCipherData(cipherData);
            transkeyResult.mCipherData = hexPW;
            // In scrap mode the session also receives the certificate RDN, the hex password and
            // the hex cipher key.
            if (useScrap) {
                SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.setScrapCertInfo(certKeyRdn);
                sessionManager.setScrapCertPW(hexPW);
                sessionManager.setScrapKey(StringUtils.toHexString(cipher.getSecureKey()));
            }
        } else {
            transkeyResult.mCipherData = cipherData;
        }
        transkeyResult.mInputLength = intent
                .getIntExtra("mTK_dataLength", 0);
        transkeyResult.mDummyText = intent.getStringExtra("mTK_dummyData");
        transkeyResult.mErrorCode = intent.getIntExtra(
                "mTK_error", 1);
        transkeyResult.mErrorMessage = intent
                .getStringExtra("mTK_errorMessage");

        results.put(currentIndex, transkeyResult);
        // During a keypad switch the collapse is skipped, because focusKeypad is about to open the
        // next keypad.
        if (!finishingKeypad) {
            collapseKeypadArea();
        }
        // A user tap returns here without submitting. Otherwise a numeric keypad moves on to the
        // next row if that row is not yet full. For example, with max 6 and 0 digits in the next
        // row, focus moves to it; a full next row or a non-numeric keypad leads to submitResults.
        if (!confirming) {
            if (switchingByUser) {// 사용자가 클릭해서 포커스가 이동된 경우에 자동으로 아래 비밀번호에 포커스 되지 않도록
                return;
            }
            if (4 == getKeypadType(param) && keypadControls.size() != 1
                    && currentIndex + 1 < keypadControls.size()) {
                TransKeyCtrl keypadCtrl = keypadControls.get(currentIndex + 1);
                TransKeyParam param1 = keyParams.get(currentIndex + 1);

                if (keypadCtrl.getInputLength() != param1.mMaxLength) {
                    selectKeypad(currentIndex + 1, true);
                    return;
                }
            }
        }
        submitResults();
    }

    /**
     * 스마트OTP 처리 중 발생한 오류를 표시한다.
     * @param code 에러 코드
     * @param errorMsg 에러 메시지
     */
    @Override
    public void handleErrorInfo(final int code, String errorMsg) {
        // soft OTP 처리 에러 팝업창
        if (code != 1) {
            // Error code 1 offers a retry that clicks btn_req_opin and runs the OTP request again;
            // any other code shows a plain alert.
            CommonAlertDialog.showOkDialog(mContext, errorMsg);
        } else {
            CommonAlertDialog.showOkCancelDialog(mContext, errorMsg +
                            " 스마트OTP 인증을 재시도 하시겠습니까?",
                    new CommonAlertDialog.Callback() {

                        @Override
                        public void onClick(final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                findViewById(R.id.btn_req_opin).performClick();
                            }
                        }
                    });

        }
    }

    /**
     * Takes the OTP app's answer. A missing IC signature, when the IC checkbox is checked, stops
     * here with an alert and leaves smartOtpReceived false.
     */
    @Override
    public void handleOtpInfo(JSONObject otpInfo) {
        if (otpInfo != null) {
            String opinNo = null, otpEncryptedData = null;
            String icSignData = null;
            try {
                otpEncryptedData = otpInfo.getString("OTP_PWD_NO_ENC");
                opinNo = otpInfo.getString("OTP_PWD_NO_MK");
                // optString defaults to "", so an answer without IC_CERT_SIGN gives an empty
                // signature rather than null.
                icSignData = otpInfo.optString("IC_CERT_SIGN", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (hasSmartOtp && hasIcCertKey && icCertCheckBox.isChecked()
                    && icSignData.equals("")) {
                CommonAlertDialog.showOkDialog(mContext,
                        R.string.string_no_iccert_value);
                return;
            }

            // Masking stars are shown as round bullets in et_sotp. The encrypted value and the IC
            // signature are kept for submitResults.
            opinNo = opinNo.replace("*", "●");
            ((EditText) findViewById(R.id.et_sotp)).setText(opinNo);
            smartOtpEncrypted = otpEncryptedData;
            smartOtpReceived = true;
            Logger.d(TAG, "mSOtpAuthNo received");
            icCertSign = icSignData;
        }
    }

    /**
     * 키패드 입력이 변경된 경우 호출된다.
     * @param flag 입력 구분 값
     * @see #done(Intent)
     */
    @Override
    public void input(int flag) {
        // Updates the length counter for the current keypad. S and K types, except KC, show no
        // counter, and on the PIN screen the length and flag go to updatePinViews.
        TransKeyCtrl keypadCtrl = keypadControls.get(currentIndex);
        int length = keypadCtrl.getInputLength();
        TextView inputLengthView = inputLengthViews.get(currentIndex);
        final TransKeyParam param = keyParams.get(currentIndex);

        if ((param.mSecuType.startsWith("S")
                || param.mSecuType.startsWith("K"))
                && !param.mSecuType.startsWith("KC")) {
            if (length == param.mMaxLength
                    && !param.mSecuType.equals("S3")) {
                param.mSecuType.equals("K2");
            }
        } else {
            if (param.mIsShowInputLength && inputLengthView != null) {
                setInputLengthText(inputLengthView, length);
            }
        }

        if (certListType == 32) {
            // PIN 표시 갱신
            updatePinViews(length, flag);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Saves the IC choice as "Y" or an empty string in preferences and hides the certificate list
     * while IC use is selected. initViews triggers it too when it restores the checkbox.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_ic_cert: {
                View LLCertList = findViewById(R.id.ll_cert_list);
                if (buttonView.isChecked()) {
                    WooriPrefs.putICCertUse(SecurityCardTransKeyActivity.this, "Y");
                    icCertSelected = true;
                    LLCertList.setVisibility(View.GONE);
                } else {
                    WooriPrefs.putICCertUse(SecurityCardTransKeyActivity.this, "");
                    icCertSelected = false;
                    LLCertList.setVisibility(View.VISIBLE);
                }

                break;
            }
        }
    }

    /**
     * Cases that end in break set a result and reach finish at the bottom, and cases that return
     * keep the screen open. The login-method result codes depend on certListType.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_confirm:
                confirmInput();
                return;

            case R.id.btn_cancel:
            case R.id.btn_close:
                setResult(RESULT_CANCELED);
                break;
            case R.id.editText: // Textbox
            case R.id.keyscroll: // HorizontalScrollView
            case R.id.keylayout: // LinearLayout
                // The tag holds the row index assigned in initViews.
                int index = (Integer) v.getTag();
                if (isKeypadShown(index)) {
                    return;
                }
                // switchingByUser is true only during selectKeypad, so the done call for the
                // keypad being closed returns without auto-advancing or submitting.
                switchingByUser = true;
                selectKeypad(index, true);
                switchingByUser = false;

                return;
            case R.id.btn_req_opin: // 일회용
            case R.id.et_sotp: // 일회용
            case R.id.cb_ic_cert: // 일회용
                // A checkbox click requests the OTP only when the box became checked. Unchecking
                // it does nothing here.
                if (v.getId() == R.id.cb_ic_cert && !((CheckBox) v).isChecked()) {
                    return;
                }

                icCertCheckBox = (CheckBox) findViewById(R.id.cb_ic_cert);
                final NetworkRequest request = new NetworkRequest(mContext);
                // SCCNT0043 is requested without parameters. On result "0000", the PIN, serial,
                // charset and IC request flag are sent to the OTP app as message 0.
                final String trnCode = "SCCNT0043";

                JSONResponseHandler callback = new JSONResponseHandler(this) {

                    @Override
                    public void onReceive(String trncd, String requestResultCode,
                                          int errorCode, String userMessage, JSONObject dataJson) {
                        if ("0000".equals(requestResultCode)) {

                            String otpAuthPin = dataJson.optString("AUTH_PIN_8");
                            String serialNo = dataJson.optString("OTP_SERIAL_NO");
                            otpOpinNo = otpAuthPin;
                            otpSerialNo = serialNo;
                            JSONObject otpJsonObj = new JSONObject();
                            try {
                                otpJsonObj.put("OTP_OPIN_NO", otpOpinNo);
                                otpJsonObj.put("OTP_SERIAL_NO", otpSerialNo);
                                otpJsonObj.put("OTP_CHAR_SET", otpCharset);
                                otpJsonObj.put("REQ_IC_CERT_YN", "N");
                                if (hasSmartOtp && hasIcCertKey && icCertCheckBox.isChecked()) {
                                    // certSignData is hashed by the sha256Euckr helper and
                                    // Base64-encoded, and REQ_IC_CERT_YN changes from "N" to "Y".
                                    otpJsonObj.put("IC_CERT_SIGN_VALUE",
                                            Base64Codec.encode(XecureUtil.sha256Euckr(certSignData)));
                                    otpJsonObj.put("REQ_IC_CERT_YN", "Y");
                                }
                            } catch (JSONException jse) {
                            }

                            // If the OTP service is still unbound when the server answers, the
                            // screen is closed after the dialog.
                            if (!otpConnected) {
                                CommonAlertDialog.showOkDialog(SecurityCardTransKeyActivity.this.mContext,
                                        R.string.string_need_smart_otp_bind, new CommonAlertDialog.Callback() {

                                            @Override
                                            public void onClick(int which) {
                                                SecurityCardTransKeyActivity.this.finish();
                                            }
                                        });
                                return;
                            }
                            otpConnection.setTransData(otpJsonObj);
                            boolean sendResult = otpConnection.sendMessage(0);
                            Logger.d(SecurityCardTransKeyActivity.this.TAG, "sendMessage result : " + sendResult);
                        }

                    }
                };
                request.requestJson(trnCode, null, callback);
                return;

            case R.id.btn_req__m_opin:
            case R.id.tv_motp_opin:
                // Uses the same transaction as the "S" flow, but only shows AUTH_PIN_8 in
                // tv_motp_opin. Nothing from it is stored for submission.
                NetworkRequest requestM = new NetworkRequest(mContext);
                final String trnCodeM = "SCCNT0043";

                JSONResponseHandler callbackM = new JSONResponseHandler(this) {

                    @Override
                    public void onReceive(String trncd, String requestResultCode, int errorCode,
                                          String userMessage, JSONObject dataJson) {
                        if ("0000".equals(requestResultCode)) {
                            String otpAuthPin = dataJson.optString("AUTH_PIN_8");
                            ((TextView) SecurityCardTransKeyActivity.this.findViewById(R.id.tv_motp_opin))
                                    .setText(otpAuthPin);
                        }
                    }
                };
                requestM.requestJson(trnCodeM, null, callbackM);
                return;
            case R.id.btn_req_ssc_push:
                // On "0000", TRNCD becomes sscTrnCd, and an empty code shows the failure toast.
                // Any other result code resets it to null, which blocks submitResults.
                final NetworkRequest requestS = new NetworkRequest(mContext);
                final String trnCodeS = "SCCOM0157";

                JSONResponseHandler callbackS = new JSONResponseHandler(this) {

                    @Override
                    public void onReceive(String trncd, String requestResultCode, int errorCode,
                                          String userMessage, JSONObject dataJson) {
                        if ("0000".equals(requestResultCode)) {
                            sscTrnCd = dataJson.optString("TRNCD", "");
                            ToastManager.show(SecurityCardTransKeyActivity.this.mContext,
                                    (sscTrnCd.equals("")) ? R.string.string_ssc_status_req_trncd_empty_fail
                                            : R.string.string_ssc_status_req_success);
                        } else {
                            sscTrnCd = null;
                        }
                    }
                };
                requestS.requestJson(trnCodeS, null, callbackS);
                return;
            // Gives result 101 and closes only on the PIN screen (certListType 32); elsewhere the
            // tap is ignored.
            case R.id.tv_cert_login:
                if (certListType == 32) {
                    setResult(101);
                } else {
                    return;
                }
                break;
            case R.id.btn_setup:
                // Opens the login settings and keeps this screen open.
                Intent intent = new Intent(mContext, SettingSimpleLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                return;
            case R.id.tv_id_login:
                if (certListType == 32
                        || certListType == 2) {
                    setResult(100);
                } else {
                    return;
                }
                break;
            case R.id.tv_pin_login:
                if (certListType == 2) {
                    // Without a stored PIN date, the dialog's positive button opens the PIN page
                    // and finishes; otherwise result 102 is set.
                    String pinNumberDate = WooriPrefs.getPinNumberDate(this);
                    if (pinNumberDate == null
                            || "".equals(pinNumberDate)) {
                        CommonAlertDialog.showOkDialog(mActivity, R.string.pin_login_no_alert,
                                new CommonAlertDialog.Callback() {

                                    @Override
                                    public void onClick(int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            goPage(StartingInfo.getInstance()
                                                    .getIWebAction("LINK_PIN_MAIN"));
                                            finish();
                                        }
                                    }
                                });
                        return;
                    }
                    setResult(102);
                } else {
                    return;
                }
                break;
            case R.id.tv_ic_login:
                if (certListType == 32
                        || certListType == 2) {
                    setResult(103);
                } else {
                    return;
                }
                break;
            case R.id.tv_bio_login: // 생체인증 로그인
                if (certListType == 32
                        || certListType == 2) {
                    setResult(104);
                } else {
                    return;
                }
                break;
            case R.id.tv_block_chain_login:
                if (certListType == 32
                        || certListType == 2) {
                    // If the sign service does not support the OS, its dialog is shown and the
                    // screen stays. Otherwise result 105 is set.
                    if (!BankSignServiceManager.getInstance().isSupportOS(
                    )) {
                        BankSignServiceManager.getInstance().showOSSupportDialog(this, false);
                        return;
                    } else {
                        setResult(105);
                        break;
                    }
                } else {
                    return;
                }
            case R.id.iv_btn_list: // 인증서 목록 보기 버튼
                // Result 1 returns to the caller from the certificate row's list button.
                setResult(1);
                break;
            default:
                return;
        }
        // Reached only by the cases that break out of the switch.
        finish();
    }

    /**
     * Collapses the keypad area, lets every controller re-lay out for the new orientation, then
     * refocuses the shown keypad without reopening it so the scroll is recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (keypadControls != null) {
            collapseKeypadArea();
            for (int i = 0; i < keypadControls.size(); i++) {
                TransKeyCtrl control = keypadControls.get(i);
                control.showKeypad_changeOrientation();
            }
            if (currentIndex >= 0 && currentIndex < keypadControls.size()) {
                TransKeyCtrl currentKeypadCtrl = keypadControls.get(currentIndex);
                if (currentKeypadCtrl.isShown()) {
                    focusKeypad(currentIndex, false, false);
                }
            }
        }

    }

    /**
     * Reads all extras, with certListType 0 and certKeyId 101 as defaults. keyParams must be
     * present and non-null, because Collections.sort is called on it.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "PrivateResource"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transkey);
        Intent intent = getIntent();
        certLogin = false;
        // certLogin becomes true only when the login JSON has IS_CERT_LOGIN "Y". Malformed JSON is
        // printed and ignored.
        if (intent.hasExtra("extra_login_json_param")) {
            String loginParamJsonStr = intent.getStringExtra("extra_login_json_param");
            if (loginParamJsonStr != null) {
                try {
                    JSONObject loginParamJson = new JSONObject(loginParamJsonStr);
                    String isCertLogin = loginParamJson.optString("IS_CERT_LOGIN");
                    if ("Y".equals(isCertLogin)) {
                        certLogin = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        requestJson = intent.getStringExtra("extra_transkey_request_json");
        secureKey = intent.getStringExtra("extra_transkey_secure_key");
        keyParams = intent.getParcelableArrayListExtra("extra_transkey_param_array");
        certSignData = intent.getStringExtra("extra_data_for_cert_sign");
        certListType = 0;
        if (intent.hasExtra("extra_cert_list_type")) {
            certListType = intent.getIntExtra("extra_cert_list_type", 0);
        }
        certSubject = intent.getStringExtra("cert_info_subject_dn");
        certIssuer = intent.getStringExtra("cert_info_issuer_dn");
        certExpire = intent.getStringExtra("cert_info_expire_date");

        certKeyId = intent.getIntExtra("extra_cert_key_id", 101);
        certKeyRdn = intent.getStringExtra("extra_cert_key_rdn");
        icCertForced = "Y".equals(intent.getStringExtra("extra_ic_cert_forced_to_use"));
        wrongPasswordCount = 0;
        confirming = false;
        useScrap = intent.getBooleanExtra("extra_use_scrap", false);
        // Sorting happens before initViews, so the row tags, focus lists and result keys all use
        // the sorted order.
        Collections.sort(keyParams);

        initViews();

        loginScrollView = ((BanksignScrollView) this.findViewById(R.id.hr_login_view));
        loginScrollView.setBanksignOnscrollListener(new BanksignScrollView.BanksignOnscrollListener() {

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // lastScroll is content width minus viewport width. For example, 900 and 600 give
                // 300, and a scroll of 300 hides the right arrow.
                int lastScroll = loginScrollView.getChildAt(0).getMeasuredWidth()
                        - loginScrollView.getMeasuredWidth();
                findViewById(R.id.btn_left).setVisibility(l < 1 ? View.INVISIBLE : View.VISIBLE);
                findViewById(R.id.btn_right).setVisibility(l >= lastScroll ? View.INVISIBLE : View.VISIBLE);
            }
        });

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginScrollView.fullScroll(View.FOCUS_LEFT);
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });

        // Repeats the arrow check after each layout pass, so the arrows are correct before any
        // scrolling happens.
        loginScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int lastScroll = loginScrollView.getChildAt(0).getMeasuredWidth()
                        - loginScrollView.getMeasuredWidth();
                findViewById(R.id.btn_left).setVisibility(
                        loginScrollView.getScrollX() < 1 ? View.INVISIBLE : View.VISIBLE);
                findViewById(R.id.btn_right).setVisibility(
                        loginScrollView.getScrollX() >= lastScroll ? View.INVISIBLE
                                : View.VISIBLE);
            }
        });

        // The blockchain login menu is shown only when StartingInfo reports it as available.
        if (StartingInfo.getInstance().isBankSignAvailable()) {
            findViewById(R.id.ll_block_chain_login_menu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_block_chain_login_menu).setVisibility(View.GONE);
        }
    }

    /**
     * Unbinds the OTP service only when a smart OTP row existed, and ignores any exception from
     * the disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hasSmartOtp) {
            try {
                otpConnection.disconnect();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * The two callbacks keep otpConnected current, and the OTP request flow checks it before
     * sending.
     */
    @Override
    public void onConnected() {
        otpConnected = true;
    }

    @Override
    public void onDisconnected() {
        otpConnected = false;
    }

    /**
     * Runs after each certificate validation alert. At 5 wrong passwords it logs out (or goes home
     * when not logged in) and finishes; otherwise it reopens the certificate password keypad.
     */
    CommonAlertDialog.Callback alertCallback = new CommonAlertDialog.Callback() {

        @Override
        public void onClick(int which) {
            if (wrongPasswordCount >= 5) {
                if (SessionManager.getInstance().isLogin()) {
                    logout();
                } else {
                    goHome();
                }
                finish();
                return;
            }
            selectKeypad(certIndex, true);
        }
    };
}
