/*
 * Shows the certificates stored on one media, lets the user pick one or mark a principal
 * (main-use) certificate, collects its password through a secure keypad activity and hands a
 * signature or a follow-up page back to the caller. onCreate runs initFromIntent, which reads the
 * extras into fields, then initViews, which builds the list header, footer and buttons, then
 * restoreSelection, which fills the list and may open the keypad at once. The keypad result comes
 * back to onActivityResult, which checks the password with importCert and then signs, exports or
 * verifies several inputs, depending on the request code. The IC-card route instead goes through
 * OTPConnectionComponent and its onConnected and handleOtpInfo callbacks. selectedIndex,
 * selectedSubjectRdn, transKeyParams, secureKey and signData are shared across all of these steps.
 */
package com.cyritro.pot.smart.ui.cert;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.xecure.util.CertRecord;
import com.nortevia.xecure.util.XecureUtil;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.OTPConnectionComponent;
import com.cyritro.smart.common.util.RemoteServiceListener;
import com.cyritro.smart.common.util.SystemUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes button taps through onClick, list row taps through onItemClick, and the companion-app
 * connection events through the RemoteServiceListener callbacks.
 */
public class CertSimpleListScreen extends SmartPageActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, RemoteServiceListener {
    /**
     * Obtained in initFromIntent and used for listing, signing and importing (password checking)
     * of certificates.
     */
    CertManager certHelper;

    //수신한 intent param
    private boolean isCertLogin;

    /**
     * Holds the principal certificate's subject RDN, decoded from the base64 value in preferences.
     * loadCertList puts the matching certificate first and resets this to "" when the certificate
     * is no longer listed.
     */
    private String principalRdn;
    /**
     * Set to 0 in initFromIntent and passed by refresh to loadCertList, which maps it to a media
     * id.
     */
    private int listMode;

    /**
     * Media id passed to every list, sign and import call and returned to the caller under
     * "media_id_key"; loadCertList can replace it.
     */
    private int mediaId;
    /**
     * Set in initFromIntent when any "C" or "C2" keypad parameter has mUseICCert "Y"; it enables
     * the IC-card buttons.
     */
    private boolean icCertAvailable = false;
    /**
     * True only when the single caller-supplied keypad parameter allows the IC card; it routes IC
     * taps to the companion app instead of the keypad.
     */
    private boolean icCertOnly = false;
    /**
     * Created on the first IC-card tap in the IC-only case and kept for the connection callbacks.
     */
    private OTPConnectionComponent otpComponent = null;
    /**
     * Search filter for listCertsByType, taken from an extra or from the starting info.
     */
    private String oid;
    /**
     * Serial filter for listCertsByType; it is cleared when the session reports an IC-cert login.
     */
    private String certSerial;
    /**
     * Used with vidIdnData by "C2" signing: when both are non-empty the sign mode is 12, otherwise
     * it is 20.
     */
    private String serverCert;
    private String vidIdnData;
    /**
     * Only forwarded to the keypad activity by startPasswordInput.
     */
    private boolean useScrap = false;

    /**
     * Rows shown in the list, with the principal certificate first when it exists. The same
     * instance is cleared and refilled on every refresh, so the adapter built from it stays
     * current.
     */
    private ArrayList<CertRecord> certList;
    private String selectedSubjectRdn;
    /**
     * Index into certList, not into the ListView; -1 means nothing is selected. In principal mode
     * it marks the checked row.
     */
    private int selectedIndex;
    /**
     * Reset to null in initFromIntent, put into the OK result intent and passed to
     * XecureUtil.clearBytes after a signed finish or an export.
     */
    private byte[] signCertPassword;
    private byte[] oldCertPassword;
    /**
     * Rebuilt on each keypad launch. Entry i describes keypad input i, so onActivityResult and
     * verifyPasswords read resultArray at the same index.
     */
    private ArrayList<TransKeyParam> transKeyParams;
    /**
     * Reset when a row is tapped and increased on each wrong-password result; alertCallback ends
     * the flow once it reaches 5.
     */
    private int wrongPasswordCount;
    /**
     * Created once in loadCertList and reused, so check mode and positions survive refreshes.
     */
    private CertListAdapter2 certListAdapter;

    /**
     * Key whose bytes (Convert.toByteArray) are passed to sign and import together with the keypad
     * cipher data, so it must be the key that was also sent to the keypad activity.
     */
    private String secureKey;
    private String transKeyRequestJson;
    private String transKeyTitle;
    /**
     * Keypad parameters supplied by the caller; when null, a single default certificate-password
     * parameter is used instead.
     */
    private ArrayList<TransKeyParam> intentParamList;
    /**
     * Chooses the title, buttons and filtering. It is also used as the request code for the keypad
     * activity, so onActivityResult receives it back as requestCode.
     */
    private int certListType;
    /**
     * Data to be signed; onConnected also hashes it for the IC-card request.
     */
    private String signData;

    /**
     * Shared by the wrong-password, syntax-error and missing-key-file dialogs, so that closing any
     * of them either retries or ends the flow.
     */
    CommonAlertDialog.Callback alertCallback = new CommonAlertDialog.Callback() {
        @Override
        public void onClick(int index) {
            // For example, the fifth wrong password raises the count to 5, so closing the dialog
            // logs out (or goes home when not logged in) and closes the screen. Below 5, the
            // positive button reopens the keypad for the same certificate.
            if (wrongPasswordCount >= 5) {
                if (SessionManager.getInstance().isLogin()) {
                    // 로그인이라면
                    logout();
                } else {
                    goHome();
                }
                closeCertScreen();
            } else {
                if (index == DialogInterface.BUTTON_POSITIVE)
                    startPasswordInput(selectedSubjectRdn, selectedIndex);
            }
        }
    };
    /**
     * True while the list is in check mode for choosing the principal certificate. It starts true
     * only for list type 1 and is toggled by the set-principal, cancel and confirm buttons.
     */
    private boolean principalMode;
    private ListView certListView;
    /**
     * Found inside the list header or footer only for list types 1 and 2 and null otherwise;
     * updateButtonLayout checks for null before using it.
     */
    private View normalButtonLayout;
    private View selectButtonLayout;

    /**
     * Rebuilds certList for the media chosen by type. The principal certificate goes first, the
     * remaining records are added while those excluded for the list type are skipped, and the
     * empty view or the list is shown. Example: records A, B and C with principalRdn equal to B's
     * RDN give certList B, A, C with selectedIndex 0.
     */
    private void loadCertList(int type) {
        // 미디어정보 변경
        switch (type) {
            // Any type other than 0 or 1 keeps the current mediaId.
            case 0:
                mediaId = 101;
                break;
            case 1:
                mediaId = 401;
                break;
        }

        // 저장된 인증서가 있는지 확인
        boolean HasCert = false;
        // Global check for stored certificates; when it is false, listCertsByType is not called
        // and certList stays as it was (null on first load).
        HasCert = com.nortevia.xecure.XecureJsBridge.getInstance().HasCertificate("");
        if (HasCert) {
            ArrayList<CertRecord> list = certHelper.listCertsByType(mediaId, oid, certSerial);
            if (certList == null) {
                certList = new ArrayList<CertRecord>();
            } else {
                certList.clear();
            }
            // The selection is set to 0 only when the principal certificate is found and placed
            // first.
            selectedIndex = -1;

            if (list.size() > 0) {
                String oldPrincipalRdn = "";

                // First pass, which finds the principal certificate and puts it at index 0.
                if (principalRdn.length() > 0) {
                    for (int index = 0; index < list.size(); index++) {
                        CertRecord record = list.get(index);
                        String tempRdn = record.getValue(2);
                        if (principalRdn.equals(tempRdn)) {
                            // A principal record whose field 0 is "2" is not kept as principal:
                            // the stored setting and principalRdn are cleared. With principalRdn
                            // now "", the second pass adds the record like any other unless the
                            // list type filters it out.
                            if ("2".equals(record.getValue(0))) {
                                WooriPrefs.putPrincipalSubjectRDN(mContext, "");
                                principalRdn = "";
                                break;
                            }
                            certList.add(record);
                            selectedIndex = 0;
                            break;
                        }
                    }
                    // The principal RDN matched no record, so the stored principal setting is
                    // cleared.
                    if (certList.size() == 0) {
                        // 목록에 없으면 주사용설정은 초기화 시켜줘야.
                        WooriPrefs.putPrincipalSubjectRDN(mContext, "");
                        principalRdn = "";
                    }
                    // Remembers which RDN the second pass must skip, so the principal certificate
                    // is not listed twice.
                    oldPrincipalRdn = principalRdn;
                }

                for (int index = 0; index < list.size(); index++) {
                    CertRecord record = list.get(index);
                    String tempRdn = record.getValue(2);
                    if (oldPrincipalRdn.equals(tempRdn))
                        continue;
                    // List types 1, 2 and 3 leave out records whose field 0 is "2".
                    if(   (certListType == 3 || certListType == 2 || certListType == 1)
                       && "2".equals(record.getValue(0))) {
                        continue;
                    }
                    certList.add(record);
                }
            }
            // The records are already copied by reference into certList, so the returned list is
            // emptied.
            list.clear();

            // Every record was filtered out, so the stored principal is cleared and the empty view
            // is shown instead of the list.
            if (certList.size() == 0) {
                // List 가 비어있을 경우
                WooriPrefs.putPrincipalSubjectRDN(mContext, "");
                findViewById(R.id.sv_content_view).setVisibility(View.VISIBLE);
                findViewById(R.id.lv_cert_list).setVisibility(View.GONE);
            }else{
                findViewById(R.id.sv_content_view).setVisibility(View.GONE);
                findViewById(R.id.lv_cert_list).setVisibility(View.VISIBLE);

                // Shows the IC-card login button that sits beside a non-empty list.
                if (icCertAvailable) {
                    findViewById(R.id.ll_ic_cert_for_cert_list).setVisibility(View.VISIBLE);
                    Button icCertLogin = (Button) findViewById(R.id.btn_ic_cert_for_cert_list);
                    icCertLogin.setVisibility(View.VISIBLE);
                    icCertLogin.setOnClickListener(this);
                }

                if (certListAdapter == null)
                    certListAdapter = new CertListAdapter2(this, certList);

                certListAdapter.setCheckMode(principalMode);
                // Applies selectedIndex (0 or -1) to both the highlighted and the checked
                // position.
                certListAdapter.setSelectedPosition(selectedIndex);
                certListAdapter.setCheckedPosition(selectedIndex);
                certListView.setAdapter(certListAdapter);
            }
        }else{
            // No stored certificate at all: the principal setting is cleared and the empty view is
            // shown.
            WooriPrefs.putPrincipalSubjectRDN(mContext, "");
            findViewById(R.id.sv_content_view).setVisibility(View.VISIBLE);
            findViewById(R.id.lv_cert_list).setVisibility(View.GONE);
        }

        // Covers both a missing list and an empty one; the IC issue and IC login buttons of the
        // empty view are wired only when the IC card is allowed.
        if(certList == null || certList.size() <= 0) {
            if(icCertAvailable) {
                // 인증서가 발급되어 있지 않을 때 IC카드 인증서 발급
                findViewById(R.id.ll_ic_cert_for_empty_list).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_ic_cert_issue_for_empty_list).setOnClickListener(this);
                findViewById(R.id.btn_ic_cert_for_empty_list).setOnClickListener(this);
            }
        }
    }

    /**
     * Only sets the activity result and never calls finish(); every caller calls finish() itself
     * afterwards.
     */
    private void setResultAndFinish(int resultCode, String signed, String vidIdnValue,
                                    ArrayList<TransKeyResult> resultArray, boolean icCertSignValuePassed) {
        if (resultCode == Activity.RESULT_OK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("media_id_key", mediaId);
            returnIntent.putExtra("sign_cert_password_password_key", signCertPassword);
            returnIntent.putExtra("subject_rdn_key", selectedSubjectRdn);
            returnIntent.putExtra("vid_idn_data", vidIdnValue);
            returnIntent.putExtra("extra_transkey_result_sign", signed);
            returnIntent.putExtra("extra_transkey_secure_key", secureKey);
            returnIntent.putExtra("extra_transkey_request_json", transKeyRequestJson);
            returnIntent.putParcelableArrayListExtra(
                    "extra_transkey_result_array", resultArray);
            // The IC flag travels as the string "Y" or "N", not as a boolean extra.
            returnIntent.putExtra(
                    "extra_ic_cert_sign_value_passed", icCertSignValuePassed ? "Y" : "N");

            // The old password is added only for list type 19.
            if(certListType == 19)
                returnIntent.putExtra("old_cert_password_password_key", oldCertPassword);

            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            // Results other than OK carry no data intent.
            setResult(resultCode);
        }
    }

    /**
     * Used for password-signed results, which carry no VID value and an IC flag of "N".
     */
    private void setResultWithList(int resultCode, String signData,
                                   ArrayList<TransKeyResult> resultData) {
        setResultAndFinish(resultCode, signData, "", resultData, false);
    }

    /**
     * Handles a tap on a row's own view. getPositionForView counts the header view, so 1 is
     * subtracted: the first certificate at list position 1 becomes index 0. In principal mode a
     * tap toggles the check, and tapping the checked row again clears it to -1.
     */
    private void onCertItemClick(View v) {
        int position = certListView.getPositionForView(v) - 1;
        CertRecord record = certList.get(position);
        if (principalMode) {
            selectedIndex = selectedIndex == position ? -1 : position;
            certListAdapter.setCheckedPosition(selectedIndex);
            certListAdapter.notifyDataSetChanged();
        } else {
            // A new attempt on a certificate starts the wrong-password count again.
            wrongPasswordCount = 0;
            startPasswordInput(record.getValue(2), position);
        }
    }

    /**
     * Signs signData with mode 0 using the cipher data of the given keypad entry, returns an OK
     * result without a result array and closes the screen.
     */
    private void finishWithSignedResult(TransKeyResult transKeyResult) {
        String signed = certHelper.signDataWithVid(
                mediaId,
                selectedSubjectRdn,
                Convert.toByteArray(secureKey),
                transKeyResult.mCipherData,
                signData,
                0);
        setResultWithList(Activity.RESULT_OK, signed, null);
        finish();
        // Called after finish() so the stored password buffers are passed to clearBytes once the result
        // has been set.
        XecureUtil.clearBytes(signCertPassword, oldCertPassword);
    }

    /**
     * Stores the selection and opens the keypad for the certificate at position. It returns
     * silently when position is beyond the list or when the row's RDN differs from subjectRdn;
     * restoreSelection relies on this by passing index 0, which matches the principal only because
     * loadCertList sorts it first.
     */
    private void startPasswordInput(final String subjectRdn, final int position) {
        if((certList == null) || (position >= certList.size())) {
            return;
        }
        selectedSubjectRdn = subjectRdn;
        selectedIndex = position;

        CertRecord record = certList.get(selectedIndex);
        if(record == null || !record.getValue(2).equals(subjectRdn)) {
            return;
        }
        Intent intent = null;
        // Cleared so that repeated launches do not pile up parameters from earlier attempts.
        if(transKeyParams.size() > 0) {
            transKeyParams.clear();
        }
        // List types 19, 20 and 1 open no keypad from here; only the selection fields above are
        // updated.
        if(certListType != 19 && certListType != 20 && certListType != 1) {
            intent = new Intent(mContext, SecurityCardTransKeyActivity.class);
            intent.putExtra(
                    "extra_transkey_title",
                    "인증서 비밀번호 입력");
            intent.putExtra("extra_transkey_secure_key", secureKey);
            intent.putExtra("extra_transkey_request_json", transKeyRequestJson);
            intent.putExtra("extra_cert_list_type", certListType);
            intent.putExtra("extra_login_json_param",
                    mActivity.getIntent().getStringExtra("extra_login_json_param"));
            intent.putExtra("extra_data_for_cert_sign", signData);
            intent.putExtra("extra_use_scrap", useScrap);

            // Default single input: a "C" type certificate password of 8 to 56 characters with its
            // length shown.
            if (intentParamList == null) {
                TransKeyParam param = new TransKeyParam();
                param.mSeqNo = 0;
                param.mSecuType = "C";
                param.mRndNo = 0;
                param.mInputId = "0";
                param.mKeypadType = 0;
                param.mLabelName = getString(R.string.string_cert_password);
                param.mHint = getString(R.string.string_cert_password_hint);
                param.mMinLength = 8;
                param.mMaxLength = 56;
                param.mIsShowInputLength = true;
                transKeyParams.add(param);
            } else {
                // Caller-supplied inputs are copied as given; a custom title is applied only in
                // this case.
                for (int i = 0; i < intentParamList.size(); i++) {
                    transKeyParams.add(intentParamList.get(i));
                }

                if (transKeyTitle != null && transKeyTitle.length() > 0) {
                    intent.putExtra("extra_transkey_title", transKeyTitle);
                }
            }

            intent.putExtra("extra_transkey_param_array", transKeyParams);
            // Subject line for the keypad screen: the CA name with any "()" pair removed.
            intent.putExtra("cert_info_subject_dn", certHelper.extractCaName(selectedSubjectRdn).replace("()", ""));
            // Issuer line: record field 1 followed by the organisation name taken from the RDN.
            intent.putExtra("cert_info_issuer_dn", record.getValue(1) + ", " + certHelper.extractOrgName(subjectRdn));
            String expDate = getString(R.string.cert_string_expired_message) + " ";
            // Expiry line: a localised prefix plus record field 4 with every "-" replaced by ".".
            intent.putExtra("cert_info_expire_date", expDate + record.getValue(4).replace("-", "."));
            intent.putExtra("extra_cert_key_id", mediaId);
            intent.putExtra("extra_cert_key_rdn", selectedSubjectRdn);
        }
        if(intent != null) {
            // The request code is certListType, which onActivityResult uses to choose the next
            // step.
            startActivityForResult(intent, certListType);
        }
    }

    /**
     * Walks transKeyParams in order against resultArray, which must hold at least as many entries.
     * An IC-card answer builds a PKCS#7 from the card data and stops; a "C" entry signs and
     * continues, so a later entry can overwrite the value; a "C2" entry signs and stops when the
     * signature is non-empty. Running past the last parameter sets an OK result with the last
     * signature.
     */
    private void verifyPasswords(ArrayList<TransKeyResult> resultArray) {
        String signValue = "";
        for(int i = 0; ; i++) {
            if (i >= transKeyParams.size()) {
                setResultWithList(Activity.RESULT_OK, signValue, resultArray);
                break;
            }
            TransKeyResult resultItem = (TransKeyResult) resultArray.get(i);

            if(transKeyParams.get(i).mUseICCert != null && transKeyParams.get(i).mUseICCert.equals("Y") && resultItem.mUsedICCert != null && resultItem.mUsedICCert.equals("Y")) {
                // IC카드 인증서 서명.
                String icCertSign = resultItem.mICCardCertData;
                signValue = com.nortevia.xecure.crypto.Pkcs7Builder.buildPkcs7FromEncoded(signData, icCertSign);
                setResultAndFinish(Activity.RESULT_OK, signValue, certHelper.ensureSessionVidInfo(), resultArray, true);
                break;
            } else if(transKeyParams.get(i).mSecuType.equals("C")) {
                signValue = certHelper.signDataWithVid(
                        mediaId,
                        selectedSubjectRdn,
                        Convert.toByteArray(secureKey),
                        resultItem.mCipherData,
                        signData,
                        0);
            } else if(transKeyParams.get(i).mSecuType.equals("C2")) {
                int mode = 20;
                // Example: with both vidIdnData and serverCert non-empty the mode is 12; if either
                // is empty it stays 20.
                if(vidIdnData.length() > 0 && serverCert.length() > 0) {
                    mode = 12;
                }
                signValue = certHelper.signData(
                        mediaId,
                        selectedSubjectRdn,
                        resultItem.mCipherData,
                        vidIdnData,
                        signData,
                        serverCert,
                        mode,
                        Convert.toByteArray(secureKey));
                // An empty "C2" signature does not stop the loop, so later entries are still
                // tried.
                if(signValue.length() > 0) {
                    setResultAndFinish(
                            Activity.RESULT_OK,
                            signValue,
                            certHelper.ensureSessionVidInfo(),
                            resultArray,
                            false);
                    break;
                }
            }
        }
        // Every path out of the loop leaves through a break, so the screen always closes here.
        finish();
    }

    /**
     * Copies the launch extras into fields with defaults, resets the per-screen state and works
     * out the IC-card flags; it must run before initViews, which depends on certListType.
     */
    private void initFromIntent() {
        certHelper = CertManager.getInstance(this);

        listMode = 0;
        mediaId = 101;

        Intent intent = getIntent();

        isCertLogin = false;
        if (intent.hasExtra("extra_login_json_param")) {
            String jsonString = intent.getStringExtra("extra_login_json_param");

            if (jsonString != null) {
                JSONObject jsonParam = null;

                try {
                    jsonParam = new JSONObject(jsonString);
                    // Only the value "Y" marks a certificate-login flow; a parse error leaves
                    // isCertLogin false.
                    if ("Y".equals(jsonParam.optString("IS_CERT_LOGIN")))
                        isCertLogin = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        principalRdn = "";
        try {
            // The preference holds the RDN in base64, as the confirm button writes it; a decode
            // error leaves principalRdn as "".
            principalRdn = Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(mContext));
        } catch (IOException e) {
            e.printStackTrace();
        }

        secureKey = "";
        if (intent.hasExtra("extra_transkey_secure_key")) {
            secureKey = intent.getStringExtra("extra_transkey_secure_key");
        }
        // Fallback order: the extra, then the session's secure key, then a fresh random key. For
        // example, with no extra and no session key, a random key is generated here.
        if (secureKey.length() == 0) {
            secureKey = SessionManager.getInstance().getSecureKey();
            if (secureKey == null) {
                secureKey = Convert.getRandomKey();
            }
        }

        transKeyRequestJson = "";
        if (intent.hasExtra("extra_transkey_request_json")) {
            transKeyRequestJson = intent.getStringExtra("extra_transkey_request_json");
        }

        transKeyTitle = "";
        if (intent.hasExtra("extra_transkey_title")) {
            transKeyTitle = intent.getStringExtra("extra_transkey_title");
        }

        intentParamList = null;
        if (intent.hasExtra("extra_transkey_param_array")) {
            intentParamList = intent.getParcelableArrayListExtra("extra_transkey_param_array");
        }

        signData = "";
        if (intent.hasExtra("extra_data_for_cert_sign")) {
            signData = intent.getStringExtra("extra_data_for_cert_sign");
        }

        // Defaults to 2; only type 1 opens in principal check mode.
        certListType = intent.getIntExtra("extra_cert_list_type", 2);
        if (certListType == 1)
            principalMode = true;
        else
            principalMode = false;

        oid = intent.hasExtra("search_value_key") ?
                intent.getStringExtra("search_value_key") : StartingInfo.getInstance().mOID;

        useScrap = intent.getBooleanExtra("extra_use_scrap", false);

        certSerial = "";
        if (intent.hasExtra("search_serial_key")) {
            certSerial = intent.getStringExtra("search_serial_key");
            // During an IC-cert login the serial filter is dropped, so all certificates of the
            // media are listed.
            if (SessionManager.getInstance().getICCertLoginYn() != null &&
                    SessionManager.getInstance().getICCertLoginYn().equals("Y")) {
                certSerial = "";
            }
        }

        serverCert = "";
        if (intent.hasExtra("server_cert")) {
            serverCert = intent.getStringExtra("server_cert");
        }

        vidIdnData = "";
        if (intent.hasExtra("vid_idn_data")) {
            vidIdnData = intent.getStringExtra("vid_idn_data");
        }

        // Resets per-screen state, so no selection or password data from an earlier launch is
        // carried over.
        certList = null;
        selectedSubjectRdn = "";
        selectedIndex = -1;
        signCertPassword = null;
        oldCertPassword = null;
        certListAdapter = null;
        transKeyParams = new ArrayList<TransKeyParam>();
        wrongPasswordCount = 0;
        // Example: a single "C" parameter with mUseICCert "Y" sets both flags; the same parameter
        // alongside a second one sets only icCertAvailable.
        if (intentParamList != null && intentParamList.size() > 0) {
            for (int i = 0; i < intentParamList.size(); i++) {
                TransKeyParam param = intentParamList.get(i);
                if (param.mSecuType.equals("C") || param.mSecuType.equals("C2")) {

                    if (param.mUseICCert != null && param.mUseICCert.equals("Y")) {
                        icCertAvailable = true;
                        if (intentParamList.size() == 1) {
                            icCertOnly = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the principal check for the tapped row's checkbox, using the same header offset as
     * onCertItemClick; it does nothing outside principal mode.
     */
    private void onPrincipalCheckClick(View v) {
        if (principalMode) {
            int position = certListView.getPositionForView(v) - 1;
            selectedIndex = selectedIndex == position ? -1 : position;
            certListAdapter.setCheckedPosition(selectedIndex);
            certListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title per list type, adds the header and footer to the list and wires the buttons;
     * the list type decides which footer and button set are used.
     */
    private void initViews() {
        TopNavigationBar topNavBar = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
        if (topNavBar != null) {
            topNavBar.setBarType(-3);
            topNavBar.setTitle(R.string.cert_center_title_list);
            topNavBar.hideLoginButton();

            // For type 2, the login button appears only when neither a session login nor a
            // certificate-login flow is active.
            if (certListType == 2) {
                topNavBar.setTitle(R.string.login_cert_login);
                if (!SessionManager.getInstance().isLogin() && !isCertLogin) {
                    topNavBar.showLoginButton(101);
                } else {
                    topNavBar.hideLoginButton();
                }
            } else if(certListType == 19) {
                topNavBar.setTitle("갱신할 인증서 선택");
                topNavBar.hideLoginButton();
            } else if(certListType == 21) {
                topNavBar.setTitle("폐기할 인증서 선택");
                topNavBar.hideLoginButton();
            } else if(certListType == 18) {
                topNavBar.hideLoginButton();
            } else if (certListType == 1) {
                topNavBar.setTitle(R.string.cert_center_title_principal);
                topNavBar.hideLoginButton();
            }
        }

        certListView = (ListView) findViewById(R.id.lv_cert_list);
        // Because of this header, list positions are one greater than certList indexes, which is
        // why the click handlers subtract 1.
        View headerView = getLayoutInflater().inflate(R.layout.inc_cert_simple_list_screen_header, null, false);
        certListView.addHeaderView(headerView, null, false);

        // 주사용설정은 기본 목록과 주사용 설정 화면에서만 나오게 함
        if (certListType != 2 && certListType != 1) {
            View footView = getLayoutInflater().inflate(R.layout.inc_empty_footer, null, false);
            certListView.addFooterView(footView, null, false);

        } else {
            View footerView = getLayoutInflater().inflate(R.layout.inc_cert_simple_list_screen_footer, null, false);

            certListView.addFooterView(footerView, null, true);
            // Colours the quoted keyword inside the guide text when it is found; if it is missing
            // the text is shown plainly.
            SpannableString spannable = new SpannableString(getString(R.string.cert_set_principal_guide_1));
            String matchString = spannable.toString();
            String principalGuideKeyword = "'주사용 설정'";
            int start = matchString.indexOf(principalGuideKeyword);
            if(start >= 0) {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#a77a40")),
                        start,
                        start + principalGuideKeyword.length(),
                        0);
            }
            // Looked up through the list view because the guide text lives in the footer that was
            // just added.
            TextView guide = (TextView) certListView.findViewById(R.id.tv_principal_guide);
            guide.setText(spannable);
        }

        certListView.setOnItemClickListener(this);

        // Removes the media and copy area by giving it zero size as well as hiding it, so it takes
        // no room in the header.
        hideMediaLayout();

        if ((certListType == 2) ||
                (certListType == 1)) {
            // These buttons belong to the header or footer, so they are looked up through the list
            // view; the request, import and register buttons below are found on the activity.
            normalButtonLayout = certListView.findViewById(R.id.ll_btn_list_normal);
            selectButtonLayout = certListView.findViewById(R.id.ll_btn_list_select);

            View principalButton = certListView.findViewById(R.id.btn_set_principal);
            principalButton.setOnClickListener(this);
            View confirmButton = certListView.findViewById(R.id.btn_confirm);
            confirmButton.setOnClickListener(this);
            View cancelButton = certListView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(this);
        } else {
            normalButtonLayout = null;
            selectButtonLayout = null;
        }
        View certRequestButton = findViewById(R.id.btn_cert_request);
        certRequestButton.setOnClickListener(this);
        View certImportButton = findViewById(R.id.btn_cert_import);
        certImportButton.setOnClickListener(this);
        View certRegisterButton = findViewById(R.id.btn_cert_regist);
        certRegisterButton.setOnClickListener(this);
    }

    /**
     * Fills the list, then may open the keypad without a tap. Type 18 never does so. With exactly
     * one certificate the keypad opens for it, unless the screen is IC-only; with several, it
     * opens only when a principal is set. An empty list with a stored principal falls through to
     * startPasswordInput, whose size check makes it a no-op.
     */
    private void restoreSelection() {
        refresh();

        // certList stays null only when no certificate was found at all.
        if (certList != null) {
            if(certListType == 18)
                return;

            String restoreSubjectRdn = "";
            if (certList.size() == 1) {
                if (icCertAvailable && icCertOnly)
                    return;
                restoreSubjectRdn = certList.get(0).getValue(2);
            } else {
                if (principalRdn.length() <= 0)
                    return;
                restoreSubjectRdn = principalRdn;
            }
            startPasswordInput(restoreSubjectRdn, 0);
        }
    }

    /**
     * 인증서 내보내기 페이지 정보를 페이지 스택에서 제거하고 화면을 닫는다.
     */
    private void closeCertScreen() {
        // Also used after each navigation away (issue, register, QR copy, export) and when the
        // password limit is reached.
        int pageID = NativePageLink.getPageID("ACTION_CERT_EXPORT");
        mPageStack.removeRecentNativePageInfo(pageID);
        this.finish();
    }

    /**
     * Uses zero layout size as well as INVISIBLE, because INVISIBLE alone would still reserve
     * space.
     */
    private void hideMediaLayout() {
        View mediaLayout = certListView.findViewById(R.id.ll_media_and_copy_layout);
        mediaLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        mediaLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Colours the keyword in the empty-list title when the list is missing or empty; otherwise it
     * does nothing.
     */
    private void showEmptyMessage() {
        if ((certList == null) || (certList.size() == 0)) {
            SpannableString spannable = new SpannableString(getString(R.string.cert_string_cert_list_empty));
            String matchString = spannable.toString();
            String emptyGuideKeyword = "등록된 인증서";
            int start = matchString.indexOf(emptyGuideKeyword);
            if(start >= 0) {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#ea5500")),
                        start,
                        start + emptyGuideKeyword.length(),
                        0);
            }
            TextView title = (TextView) findViewById(R.id.tv_empty_title);
            title.setText(spannable);
        }
    }

    /**
     * Go to CERT ISSUE screen.
     */
    private void goCertIssue() {
        // The web action is looked up by key from the starting info; the screen is closed after
        // goPage has started it.
        JSONObject action = StartingInfo.getInstance().getIWebAction("LINK_CERT_ISSUE");
        goPage(action);
        closeCertScreen();
    }

    /**
     * Go to CERT REGISTER screen.
     */
    private void goCertRegister() {
        // Same pattern as goCertIssue with the register action key.
        JSONObject action = StartingInfo.getInstance().getIWebAction("LINK_CERT_REG");
        goPage(action);
        closeCertScreen();
    }

    /**
     * Go to CERT COPY QR screen.
     */
    private void goCertCopyQr() {
        // Builds the action JSON by hand instead of looking it up; a JSONException skips both the
        // navigation and the closing of the screen.
        try {
            JSONObject action = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("APP_ID", "SMTCOM");
            param.put("APP_URL", "ACTION_CERT_COPY_QR");
            action.put("ACTION_URL", "");
            action.put("ACTION_CODE", "ACT1009");
            action.put("ACTION_PARAM", param);

            goPage(action);
            closeCertScreen();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the keypad like startPasswordInput, but with IC-card use forced
     * ("extra_ic_cert_forced_to_use" = "Y") and without certificate details or the scrap flag. It
     * uses whatever selectedSubjectRdn currently holds, which is "" when no row has been chosen.
     */
    private void startIcCertPassword() {
        Intent intent = null;
        if(transKeyParams.size() > 0) {
            transKeyParams.clear();
        }

        if(certListType != 19 && certListType != 20 && certListType != 1) {
            intent = new Intent(mContext, SecurityCardTransKeyActivity.class);
            intent.putExtra(
                    "extra_transkey_title",
                    "인증서 비밀번호 입력");
            intent.putExtra("extra_transkey_secure_key", secureKey);
            intent.putExtra("extra_transkey_request_json", transKeyRequestJson);
            intent.putExtra("extra_cert_list_type", certListType);
            intent.putExtra("extra_login_json_param",
                    mActivity.getIntent().getStringExtra("extra_login_json_param"));
            intent.putExtra("extra_data_for_cert_sign", signData);

            if (intentParamList == null) {
                TransKeyParam param = new TransKeyParam();
                param.mSeqNo = 0;
                param.mSecuType = "C";
                param.mRndNo = 0;
                param.mInputId = "0";
                param.mKeypadType = 0;
                param.mLabelName = getString(R.string.string_cert_password);
                param.mHint = getString(R.string.string_cert_password_hint);
                param.mMinLength = 8;
                param.mMaxLength = 56;
                param.mIsShowInputLength = true;
                transKeyParams.add(param);
            } else {
                for (int i = 0; i < intentParamList.size(); i++) {
                    transKeyParams.add(intentParamList.get(i));
                }

                if (transKeyTitle != null && transKeyTitle.length() > 0) {
                    intent.putExtra("extra_transkey_title", transKeyTitle);
                }
            }

            intent.putExtra("extra_transkey_param_array", transKeyParams);
            intent.putExtra("extra_cert_key_id", mediaId);
            intent.putExtra("extra_cert_key_rdn", selectedSubjectRdn);
            intent.putExtra("extra_ic_cert_forced_to_use", "Y");
        }
        if(intent != null) {
            startActivityForResult(intent, certListType);
        }
    }

    /**
     * Passes the selected RDN to the export page, closes this screen and clears the password
     * buffers.
     */
    private void startExportProc() {
        final PageInfo info = new PageInfo("ACTION_CERT_EXPORT_PROC");
        info.mReqParam = selectedSubjectRdn;
        NativePageLink.startNativePage(mActivity, info);
        closeCertScreen();
        XecureUtil.clearBytes(signCertPassword, oldCertPassword);
    }

    /**
     * Same as startExportProc, but for the other export page name.
     */
    private void startExportSmtProc() {
        final PageInfo info = new PageInfo("ACTION_CERT_EXPORT_SMT_PROC");
        info.mReqParam = selectedSubjectRdn;
        NativePageLink.startNativePage(mActivity, info);
        closeCertScreen();
        XecureUtil.clearBytes(signCertPassword, oldCertPassword);
    }

    /**
     * Swaps the normal and select button rows for principal mode; for type 2 it also switches the
     * title and login button. Other list types are left unchanged.
     */
    private void updateButtonLayout() {

        if ((certListType == 2) ||
            (certListType == 1)) {

            if ((normalButtonLayout != null) && (selectButtonLayout != null)) {

                TopNavigationBar topNavBar =
                        (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
                if (principalMode) {

                    if ((topNavBar != null) && (certListType == 2)) {

                        topNavBar.setTitle(R.string.cert_center_title_principal);
                        topNavBar.hideLoginButton();
                    }
                    normalButtonLayout.setVisibility(View.GONE);
                    selectButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    if ((topNavBar != null) && (certListType == 2)) {

                        topNavBar.setTitle(R.string.login_cert_login);
                        if (!SessionManager.getInstance().isLogin()
                                && !isCertLogin) {
                            topNavBar.showLoginButton(101);
                        } else {
                            topNavBar.hideLoginButton();
                        }
                    }
                    normalButtonLayout.setVisibility(View.VISIBLE);
                    selectButtonLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The list is loaded first so that the empty message and the button state reflect the new
     * contents.
     */
    public void refresh() {
        loadCertList(listMode);
        showEmptyMessage();
        updateButtonLayout();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Cases that end with break (set principal, cancel) fall through to notifyDataSetChanged at
     * the end; all other cases return earlier.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_item_cert:
                // 선택된 인증서를 일반적으로 사용할 예정 입니다.
                WooriPrefs.putICCertUse(this,"N");
                onCertItemClick(v);
                return;
            case R.id.chk_principal:
                onPrincipalCheckClick(v);
                return;
            case R.id.btn_set_principal:
                // Enters check mode with the row the adapter currently highlights already checked.
                principalMode = true;
                selectedIndex = certListAdapter.getSelectedPosition();
                updateButtonLayout();
                certListAdapter.setCheckMode(true);
                certListAdapter.setSelectedPosition(selectedIndex);
                certListAdapter.setCheckedPosition(selectedIndex);
                break;
            case R.id.btn_confirm:
                int messageID;
                String principalRdnBackup;
                // With nothing checked, confirm clears an existing principal; when none is set, it
                // only shows a hint and stays in check mode.
                if (selectedIndex == -1) {

                    if (principalRdn.length() == 0) {
                        CommonAlertDialog.showOkDialog(
                                this, R.string.alert_cert_select_principal);
                        return;
                    }
                    principalRdn = "";
                    messageID = R.string.alert_cert_init_principal;
                } else {

                    principalRdnBackup = certList.get(selectedIndex).getValue(2);

                    principalRdn = principalRdnBackup;
                    messageID = R.string.alert_cert_set_principal;
                }

                String alertMessage = getString(messageID);
                try {
                    // Stored base64-encoded. After OK, list type 1 closes the screen; other types
                    // leave check mode and reload the list. An encoding error skips both the save
                    // and the dialog.
                    WooriPrefs.putPrincipalSubjectRDN(mContext, Util.encodeBase64(principalRdn));
                    CommonAlertDialog.showOkDialog(
                            this,
                            alertMessage,
                            (certListType == 1) ?
                                    new CommonAlertDialog.Callback() {
                                        @Override
                                        public void onClick(int index) {
                                            mActivity.finish();
                                        }
                                    } :
                                    new CommonAlertDialog.Callback() {
                                        @Override
                                        public void onClick(int index) {
                                            principalMode = false;
                                            refresh();
                                        }
                                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return;
            case R.id.btn_cancel:
                // For list type 1 the screen exists only for choosing the principal, so cancel
                // closes it.
                if (certListType == 1) {

                    mActivity.finish();
                    return;
                }

                principalMode = false;
                updateButtonLayout();
                certListAdapter.setCheckMode(false);
                break;
            case R.id.btn_cert_request:
                goCertIssue();
                return;
            case R.id.btn_cert_import:
                goCertCopyQr();
                return;
            case R.id.btn_cert_regist:
                goCertRegister();
                return;
            // IC 카드 인증서 proc 으로 이동.
            case R.id.btn_ic_cert_for_cert_list:
            case R.id.btn_ic_cert_for_empty_list:
                // When the IC card is the only option, the signature comes from the companion app;
                // otherwise the keypad opens with IC-card use forced.
                if(icCertAvailable && icCertOnly) {
                    // When the app is missing, the dialog's button opens its store page.
                    if (!SystemUtil.isPackageInstalled(mContext, "com.cyritro.otp.smart")) {
                        CommonAlertDialog.Callback callback = new CommonAlertDialog.Callback() {
                            @Override
                            public void onClick(int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.cyritro.otp.smart"));
                                mContext.startActivity(intent);
                            }
                        };
                        CommonAlertDialog.showOkDialog(
                                mContext,
                                R.string.string_need_smart_app_installed_for_ic_cert,
                                callback);
                        return;
                    } else {
                        if (otpComponent == null) {
                            otpComponent = new OTPConnectionComponent(this, this);
                        }
                        // If connect fails an alert is shown; otherwise the flow continues in
                        // onConnected once the component reports the connection.
                        if (!otpComponent.connect()) {
                            CommonAlertDialog.showOkDialog(mContext, R.string.string_need_smart_otp_bind_for_login);
                            return;
                        }
                    }
                } else{

                    WooriPrefs.putICCertUse(this,"Y");
                    //ICCert 함수 활용.
                    startIcCertPassword();
                    return;
                }
                return;
            case R.id.btn_ic_cert_issue_for_empty_list:
                // A null launch intent (the app is not installed) makes the button do nothing.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.cyritro.otp.smart");
                if (intent == null) {
                    return;
                }
                intent.putExtra("NEED_MOVE_TO", "ISSUE");
                startActivity(intent);
                return;
            default:
                return;
        }
        // Reached only after set principal or cancel, so the rows redraw with the new check mode.
        certListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the checked row and keeps the login button hidden in principal mode after a
        // configuration change.
        if (principalMode) {
            certListAdapter.setCheckedPosition(selectedIndex);
            TopNavigationBar topNavBar =
                    (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
            topNavBar.hideLoginButton();
        }
    }

    @Override
    public void onConnected() {
        // Sends the base64 of a SHA-256 over the EUC-KR bytes of signData with REQ_IC_CERT_YN "Y".
        // A JSONException is ignored, so the object is sent as far as it was built.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IC_CERT_SIGN_VALUE", com.nortevia.xecure.util.Base64Codec.encode(XecureUtil.sha256Euckr(signData)));
            jsonObject.put("REQ_IC_CERT_YN", "Y");                        // Y 고정 값.
        } catch (JSONException ex) {
        }
        otpComponent.setTransData(jsonObject);
        if (!otpComponent.sendMessage(1)) {
            CommonAlertDialog.showOkDialog(mContext, R.string.string_need_smart_otp_bind_for_login);
        }
    }

    /**
     * The layout must be set before the init steps look up views, and certListType must be read
     * before initViews uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_simple_list_screen);
        initFromIntent();
        initViews();
        restoreSelection();
    }

    /**
     * No action is taken on disconnect; errors arrive through handleErrorInfo instead.
     */
    @Override
    public void onDisconnected() {
    }

    /**
     * The position includes the header; footer rows, added with null data, return null here and
     * are ignored. Principal-mode taps are handled by the row's own click listeners instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!principalMode) {
            CertRecord record = (CertRecord) parent.getItemAtPosition(position);
            if (record == null)
                return;
            wrongPasswordCount = 0;
            startPasswordInput(record.getValue(2), position - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * requestCode equals the certListType used when the keypad was launched. On OK the password is
     * checked through importCert before any signing or export; other result codes can forward to
     * login selection or cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ArrayList<TransKeyResult> resultArray = null;

        if (data != null && data.hasExtra("extra_transkey_result_array")) {
            resultArray = data.getParcelableArrayListExtra("extra_transkey_result_array");
        }

        if(resultCode == Activity.RESULT_OK) {
            if((resultArray != null) && (transKeyParams != null)) {
                // Starts at -1, so a result with no password entry to check is treated as success;
                // the loop stops at the first import that returns anything else.
                int importResult = -1;
                TransKeyResult resultItem = null;
                TransKeyResult passwordItem = null;
                for(int i = 0; i < transKeyParams.size(); i++) {
                    resultItem = (TransKeyResult) resultArray.get(i);
                    // Only "C" or "C2" entries that were not answered by the IC card are checked
                    // with importCert.
                    if((transKeyParams.get(i).mSecuType.equals("C") || transKeyParams.get(i).mSecuType.equals("C2")) &&
                            !(transKeyParams.get(i).mUseICCert != null && transKeyParams.get(i).mUseICCert.equals("Y") && resultItem.mUsedICCert != null && resultItem.mUsedICCert.equals("Y"))) {
                        passwordItem = resultItem;
                        importResult = certHelper.importCert(
                                mediaId,
                                14,
                                selectedSubjectRdn,
                                resultItem.mCipherData,
                                Convert.toByteArray(secureKey));

                        if (importResult != -1) {
                            break;
                        }
                    }
                }
                // An import result of -1 is the only case treated as a correct password.
                // For request code 2 the signature uses the cipher data of the last password entry
                // checked, or of the last item when no password entry was checked.
                if((importResult == -1) && (resultItem != null)) {
                    // Request 2 signs and finishes, 18 and 23 start the two export pages, and 3
                    // verifies every input; any other request code does nothing.
                    if (requestCode == 2) {
                        finishWithSignedResult(passwordItem != null ? passwordItem : resultItem);
                    } else if (requestCode == 18) {

                        startExportProc();

                    } else if (requestCode == 23) {
                        startExportSmtProc();
                    } else if(requestCode == 3) {
                        verifyPasswords(resultArray);
                    }
                } else if (importResult == 1) {
                    // The count is formatted into the message; for example, the third wrong
                    // password shows 3, and the fifth makes alertCallback end the flow.
                    wrongPasswordCount++;
                    String alertMessage = String.format(getString(R.string.alert_cert_wrong_password), wrongPasswordCount);
                    CommonAlertDialog.showOkDialog(mContext, alertMessage, alertCallback);
                } else if (importResult == 2) {
                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_password_syntax_error, alertCallback);
                } else if (importResult == 5) {
                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_yessign_key_file_not_exist, alertCallback);
                }
                else {
                    // Unknown import errors use no callback, so the keypad is not reopened.
                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_error_msg, null);
                }
            }
        } else if(resultCode != 1) {
            if (certListType == 2) {
                Intent intent = null;
                // Result codes 100 and 102 to 105 each open login selection with that code as the
                // login type, carrying the caller's login extras; any other code, 101 included,
                // returns without closing.
                if (requestCode == 2 && resultCode == 100) {
                    intent = new Intent(mContext, LoginSelect.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_login_type", 100);
                    intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
                    intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
                    intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
                    mContext.startActivity(intent);
                } else if (requestCode == 2 && resultCode == 102) {
                    intent = new Intent(mContext, LoginSelect.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_login_type", 102);
                    intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
                    intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
                    intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
                    mContext.startActivity(intent);
                } else if (requestCode == 2 && resultCode == 103) {
                    intent = new Intent(mContext, LoginSelect.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_login_type", 103);
                    intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
                    intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
                    intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
                    mContext.startActivity(intent);
                } else if (requestCode == 2 && resultCode == 104) {
                    intent = new Intent(mContext, LoginSelect.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_login_type", 104);
                    intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
                    intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
                    intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
                    mContext.startActivity(intent);
                } else if (requestCode == 2 && resultCode == 105) {
                    intent = new Intent(mContext, LoginSelect.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_login_type", 105);
                    intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
                    intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
                    intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
                    mContext.startActivity(intent);
                } else {
                    return;
                }
            } else if(certListType == 3) {
                // For type 3 the screen is cancelled and closed only when the session is logged in
                // with both certificate serial values present; otherwise it stays open.
                SessionManager session = SessionManager.getInstance();
                if (!session.isLogin() || session.getCertSerial().length() <= 0 || session.getCertSerialHex().length() <= 0) {
                    return;
                }
                setResult(Activity.RESULT_CANCELED);
            } else {
                return;
            }

            // Reached only after forwarding to login selection or after the type 3 cancel.
            finish();
        }
    }

    /**
     * Drops the companion-app connection before showing the error message it sent.
     */
    @Override
    public void handleErrorInfo(int errorCode, String errorMsg) {
        otpComponent.disconnect();

        CommonAlertDialog.showOkDialog(mContext, errorMsg);
    }

    /**
     * Without an IC_CERT_SIGN value an alert is shown and the connection is kept. Otherwise the
     * connection is closed, a PKCS#7 is built from the card signature and returned with no VID
     * value, an empty result list and the IC flag "Y", and the screen is closed.
     */
    @Override
    public void handleOtpInfo(JSONObject otpInfo) {
        if (otpInfo == null) {
            return;
        }

        String icCertSignValue = otpInfo.optString("IC_CERT_SIGN", "");
        if (icCertSignValue.equals("")) {
            CommonAlertDialog.showOkDialog(mContext, R.string.string_no_iccert_value);
            return;
        }
        otpComponent.disconnect();

        String signedPkcs7 = com.nortevia.xecure.crypto.Pkcs7Builder.buildPkcs7FromEncoded(signData, icCertSignValue);

        setResultAndFinish(
                Activity.RESULT_OK,
                signedPkcs7,
                null,
                new ArrayList<TransKeyResult>(),
                true);

        finish();
    }

    /**
     * List type 3 returns an explicit cancel result on back; other types use the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if(certListType == 3) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }else{
            super.onBackPressed();
        }
    }
}
