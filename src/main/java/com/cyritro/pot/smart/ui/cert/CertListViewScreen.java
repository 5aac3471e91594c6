/*
 * Activity that lists the certificates stored on the current medium, putting the remembered
 * principal certificate first, and lets the user open a certificate's detail, renew it, remove it
 * or change its password. onCreate runs initState, then initViews, then refreshCertList, and
 * loadCertList rebuilds the shared certList and switches between the list and an empty-state view.
 * A password change opens the secure keypad activity with request code 8, and onActivityResult
 * passes the three returned inputs to handlePasswordChangeResult. Its alerts go through
 * alertCallback, which retries the change or leaves the screen after five wrong passwords.
 * selectedSubjectRdn and selectedPosition carry the chosen certificate across that round trip.
 */
package com.cyritro.pot.smart.ui.cert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.xecure.util.SessionBridge;
import com.nortevia.xecure.util.CertRecord;
import com.nortevia.xecure.util.XecureUtil;
import com.nortevia.xecure.crypto.CertMgr;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.CommonAlertDialog.Callback;
import com.cyritro.smart.common.util.CommonAlertDialog.Type;
import com.cyritro.smart.common.util.Convert;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CertListViewScreen extends SmartPageActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Created in initState; renewCert reads its last error code after a failed key-pair check and
   * resets it.
   */
  private SessionBridge xecureHandler = null;

  private ListView certListView;
  /**
   * Rebuilt in place by loadCertList and backing the list adapter; when the principal certificate
   * is present and usable it is at index 0.
   */
  private ArrayList<CertRecord> certList;
  CertManager certManager;

  /**
   * Storage medium passed to every CertManager call and to the detail screen; loadCertList sets it
   * from the type index (0 gives 101, 1 gives 401).
   */
  private int mediaId;

  /**
   * Resolved in initState from the intent, then the session, then a random key, so the keypad
   * activity and verifyTransKeys always receive the same key.
   */
  private String secureKey;
  /**
   * Remembered when the keypad is launched so that alertCallback can restart the change for the
   * same certificate.
   */
  private String selectedSubjectRdn;
  private int selectedPosition;

  /**
   * Filled from a request-9 result; the new password is put into this activity's result and both
   * arrays are then cleared.
   */
  private byte[] newPassword;
  private byte[] oldPassword;

  /**
   * Base64-decoded stored principal value, empty when none is stored or decoding fails; compared
   * against each record's getValue(2).
   */
  private String principalRdn;

  /**
   * Set to 0 in initState and not changed in this class, so refreshCertList loads medium 101.
   */
  private int certTypeIndex;
  /**
   * Filters handed to listCertsByType; taken from the intent, with StartingInfo's mOID and "" as
   * the defaults.
   */
  private String searchValue;
  private String searchSerial;

  /**
   * Reset to 0 when the password button is tapped and incremented for each result code 11;
   * alertCallback checks it against 5.
   */
  private int wrongPasswordCount;

  /**
   * Shared callback for the password-failure dialogs. For example, the fifth wrong password raises
   * the count from 4 to 5, and dismissing that dialog logs out or goes home, then removes this
   * page; below 5, the positive button reopens the keypad.
   */
  CommonAlertDialog.Callback alertCallback = new Callback() {

    @Override
    public void onClick(int which) {
      if (wrongPasswordCount >= 5) {
        if (SessionManager.getInstance().isLogin()) {
          logout();
        } else {
          goHome();
        }
        finishCertManage();
      } else {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          startPasswordChange(selectedSubjectRdn, selectedPosition);
        }
      }
    }
  };


  /**
   * Fetches the certificates for the medium, moves the principal certificate to the front and
   * shows either the list or the empty view; any certificate found in the wrong place leaves the
   * principal preference cleared.
   */
  private void loadCertList(int typeIndex) {
    switch (typeIndex) {
    case 0:
      mediaId = 101;
      break;
    case 1:
      mediaId = 401;
      break;
    default:
      break;
    }

    // With no certificate at all, the stored principal is cleared and the empty view is shown
    // before certList is touched.
    if (!com.nortevia.xecure.XecureJsBridge.getInstance().HasCertificate("")) {
      WooriPrefs.putPrincipalSubjectRDN(mContext, "");
      findViewById(R.id.sv_content_view).setVisibility(View.VISIBLE);
      findViewById(R.id.lv_cert_list).setVisibility(View.GONE);

      return;
    }

    ArrayList<CertRecord> sortCertList =
        certManager.listCertsByType(mediaId, searchValue, searchSerial);

    if (certList == null) {
      certList = new ArrayList<CertRecord>();
    } else {
      certList.clear();
    }

    // Stays -1 unless the principal certificate is placed at index 0.
    selectedPosition = -1;

    int sortCertSize = sortCertList.size();

    if (sortCertSize > 0) {
      // Worked order: sorted [A, B, C] with principal B in a state other than "2" gives [B, A, C];
      // if B has state "2", or no record matches, the principal is cleared and the list stays [A,
      // B, C].
      if (principalRdn.length() > 0) {
        for (int i = 0; i < sortCertList.size(); i++) {
          final CertRecord cert = sortCertList.get(i);
          String dn = cert.getValue(2);
          if (principalRdn.equals(dn)) {
            if ("2".equals(cert.getValue(0))) {
              WooriPrefs.putPrincipalSubjectRDN(mContext, "");
              principalRdn = "";
            } else {
              selectedPosition = 0;
              certList.add(cert);
            }
            break;
          }
        }

        // Clearing principalRdn to "" here makes the next loop copy every record whose value
        // differs from "".
        if (certList.size() == 0) {
          WooriPrefs.putPrincipalSubjectRDN(mContext, "");
          principalRdn = "";
        }

        // Second pass appends the remaining records in their sorted order, skipping the principal
        // already added at the front.
        for (int i = 0; i < sortCertList.size(); i++) {
          final CertRecord cert = sortCertList.get(i);
          String dn = cert.getValue(2);
          if (!principalRdn.equals(dn)) {
            certList.add(cert);
          }
        }

      } else {
        certList.addAll(sortCertList);
      }
    }
    sortCertList.clear();

    // Exactly one of the two views is visible; an empty result also clears the stored principal.
    if (certList.size() != 0) {
      findViewById(R.id.sv_content_view).setVisibility(View.GONE);
      findViewById(R.id.lv_cert_list).setVisibility(View.VISIBLE);
      certListView.setAdapter(new CertListAdapter(this, certList));
    } else {
      WooriPrefs.putPrincipalSubjectRDN(mContext, "");
      findViewById(R.id.sv_content_view).setVisibility(View.VISIBLE);
      findViewById(R.id.lv_cert_list).setVisibility(View.GONE);
    }

  }

  /**
   * Checks that the certificate and key files match; a mismatch reported as error 22000017 offers
   * the issue page instead. Any other failure falls through to the lookup, and the renewal page
   * gets the record's getValue(2) as CERT_SERIAL.
   */
  private void renewCert(final String subjectRdn, final int position) {
    CertMgr certMgr = CertMgr.getInstance();

    int result = certMgr.checkCertPair(mediaId, subjectRdn);

    if (result != 0) {
      if (xecureHandler.getLastErrCode() == 22000017) {
        // Clears the recorded error so the next check reads a fresh code.
        xecureHandler.resetError();

        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.show(R.string.alert_title_info, R.string.alert_cert_key_file_pair_wrong,
            Type.OK_CANCEL, new Callback() {

              @Override
              public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                  try {
                    JSONObject obj = StartingInfo.getInstance().getIWebAction("LINK_CERT_ISSUE");

                    String url = Constants.SITE_DOMAIN_URL + obj.getString("ACTION_URL");
                    goWeb(url);
                  } catch (JSONException e) {
                  }


                }
              }
            });
        return;
      }
    }

    final CertRecord selectedCert = certManager.findCert(mediaId, subjectRdn, position);
    // A certificate no longer found for this medium, name and position shows a generic error
    // instead of opening a page.
    if (selectedCert == null) {
      CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_error_msg);
      return;
    }

    try {
      JSONObject obj = StartingInfo.getInstance().getIWebAction("LINK_CERT_RENEW");


      String url = obj.getString("ACTION_URL");
      goWeb(Constants.SITE_DOMAIN_URL + url + "&CERT_SERIAL=" + selectedCert.getValue(2));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Hands the medium, subject name, list position and state value to the detail screen as extras.
   */
  private void openCertDetail(String dn, int position, String state) {
    Intent intent = new Intent(mContext, CertDetailViewScreen.class);

    intent.putExtra("media_id_key", mediaId);
    intent.putExtra("cert_info_subject_dn", dn);
    intent.putExtra("cert_info_index", position);
    intent.putExtra("cert_info_state", state);

    startActivity(intent);
  }

  /**
   * Maps the verifyTransKeys result to a dialog: -1 shows the change-password message, 11 counts a
   * wrong password, and 3 and 5 show plain dialogs with no retry. 33, 44 and any other code show a
   * dialog through alertCallback, so pressing OK reopens the keypad.
   */
  private void handlePasswordChangeResult(ArrayList<Parcelable> transKeyResultArray) {
    int result =
        certManager.verifyTransKeys(mediaId, selectedSubjectRdn, transKeyResultArray, secureKey);

    if (result == -1) {
      CommonAlertDialog.showOkDialog(mContext, R.string.cert_string_change_password);
      return;
    }

    if (result == 11) {
      wrongPasswordCount++;
      // The message is formatted with the running count, so the third failure shows 3.
      String str_fail = String.format(getString(R.string.alert_cert_wrong_password),
          wrongPasswordCount);
      CommonAlertDialog.showOkDialog(mContext, str_fail, alertCallback);

      return;
    }

    // From here result is reused to hold a string resource id rather than the verification code.
    Context context = null;
    switch (result) {
    case 3:
      CommonAlertDialog.showOkDialog(mContext, R.string.cert_string_change_password_fail);
      return;
    case 5:
      CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_yessign_key_file_not_exist);
      return;
    case 33:
      context = mContext;
      result = R.string.alert_cert_password_invalid;
      break;
    case 44: {
      context = mContext;
      result = R.string.alert_incorrect_confirm_password;
      break;
    }
    default: {
      context = mContext;
      result = R.string.alert_cert_password_syntax_error;
      break;
    }
    }

    CommonAlertDialog.showOkDialog(context, result, alertCallback);
  }

  @Override
  public void finish() {
    super.finish();
  }

  /**
   * Removes this page's entry from the page stack by its looked-up id before finishing, so later
   * navigation does not come back to it.
   */
  private void finishCertManage() {
    int certListId = NativePageLink.getPageID("ACTION_CERT_MANAGE");
    mPageStack.removeRecentNativePageInfo(certListId);
    finish();
  }

  /**
   * Only sets the result; callers call finish. On success the caller receives the medium, the new
   * password bytes and the subject name.
   */
  private void finishWithResult(int result) {
    Intent intent;

    if (result == RESULT_OK) {
      intent = new Intent();
      intent.putExtra("media_id_key", mediaId);
      intent.putExtra("sign_cert_password_password_key", newPassword);
      intent.putExtra("subject_rdn_key", selectedSubjectRdn);

      setResult(RESULT_OK, intent);
    } else {
      setResult(result);
    }

  }

  /**
   * After confirmation, looks up the record and deletes it by its getValue(7) value; on success it
   * also clears the stored principal when its decoded value equals that value, and the OK dialog
   * refreshes the list.
   */
  private void confirmRemoveCert(final String subjectRdn, final int position) {
    CommonAlertDialog dialog = new CommonAlertDialog(CertListViewScreen.this);
    dialog.show(R.string.alert_title_caution, R.string.alert_cert_remove_confirm_q, Type.OK_CANCEL,
        new Callback() {
          @Override
          public void onClick(int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {

              final CertRecord selectedCert = certManager.findCert(mediaId, subjectRdn, position);
              if (selectedCert == null) {
                CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_error_msg);
                return;
              }
              // run() is called directly on the new Task, so the deletion executes on the current
              // thread inside the dialog callback.
              new com.nortevia.xecure.a.Task() {

                @Override
                public void run() {
                  String serial = selectedCert.getValue(7);

                  int check = certManager.deleteCert(mediaId, serial);

                  if (check == 0) {
                    try {
                      String dn =
                          Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(CertListViewScreen.this.mContext));

                      if (dn.equals(serial)) {
                        WooriPrefs.putPrincipalSubjectRDN(CertListViewScreen.this.mContext, "");
                      }
                    } catch (IOException e) {
                      e.printStackTrace();
                    }

                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_remove_confirm,
                                                   new Callback() {
                                                     @Override
                                                     public void onClick(int which) {
                                                       refreshCertList();
                                                     }
                                                   });
                  } else {
                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_cert_error_msg);
                  }
                }

              }.run();
            }
          }
        });
  }

  /**
   * Builds three keypad fields in order: current password (min 1), new password (min 10) and
   * confirmation (min 10), each up to 56 characters. Request code 8 is the one onActivityResult
   * routes to handlePasswordChangeResult.
   */
  private void startPasswordChange(String subjectRdn, int position) {
    selectedSubjectRdn = subjectRdn;
    selectedPosition = position;

    Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
    intent.putExtra("extra_transkey_title", "비밀번호 변경");
    intent.putExtra("extra_transkey_secure_key", secureKey);

    TransKeyParam certPasswordTransKeyPremParam = new TransKeyParam();

    certPasswordTransKeyPremParam.mSeqNo = 0;
    certPasswordTransKeyPremParam.mSecuType = "P";
    certPasswordTransKeyPremParam.mTransKeyXecureEncrypted = 1;
    certPasswordTransKeyPremParam.mRndNo = 0;
    certPasswordTransKeyPremParam.mInputId = "0";
    certPasswordTransKeyPremParam.mKeypadType = 0;
    certPasswordTransKeyPremParam.mLabelName = getString(R.string.string_cert_password_current);
    certPasswordTransKeyPremParam.mHint = "";
    certPasswordTransKeyPremParam.mMinLength = 1;
    certPasswordTransKeyPremParam.mMaxLength = 56;
    certPasswordTransKeyPremParam.mIsShowInputLength = true;

    TransKeyParam certPasswordTransKeyParam = new TransKeyParam();

    certPasswordTransKeyParam.mSeqNo = 1;
    certPasswordTransKeyParam.mSecuType = "P";
    certPasswordTransKeyParam.mTransKeyXecureEncrypted = 1;
    certPasswordTransKeyParam.mRndNo = 0;
    certPasswordTransKeyParam.mInputId = "1";
    certPasswordTransKeyParam.mKeypadType = 0;
    certPasswordTransKeyParam.mLabelName = getString(R.string.string_cert_password_input);
    certPasswordTransKeyParam.mHint = getString(R.string.string_cert_password_new_hint);
    certPasswordTransKeyParam.mMinLength = 10;
    certPasswordTransKeyParam.mMaxLength = 56;
    certPasswordTransKeyParam.mIsShowInputLength = true;

    TransKeyParam certPasswordTransKeyConfirmParam = new TransKeyParam();

    certPasswordTransKeyConfirmParam.mSeqNo = 2;
    certPasswordTransKeyConfirmParam.mSecuType = "P";
    certPasswordTransKeyConfirmParam.mTransKeyXecureEncrypted = 1;
    certPasswordTransKeyConfirmParam.mRndNo = 0;
    certPasswordTransKeyConfirmParam.mInputId = "2";
    certPasswordTransKeyConfirmParam.mKeypadType = 0;
    certPasswordTransKeyConfirmParam.mLabelName = getString(R.string.string_cert_password_confirm);
    certPasswordTransKeyConfirmParam.mHint = getString(R.string.string_cert_password_new_hint);
    certPasswordTransKeyConfirmParam.mMinLength = 10;
    certPasswordTransKeyConfirmParam.mMaxLength = 56;
    certPasswordTransKeyConfirmParam.mIsShowInputLength = true;


    // List order matches mSeqNo 0, 1, 2.
    ArrayList<TransKeyParam> transKeyParamArray = new ArrayList<TransKeyParam>();
    transKeyParamArray.add(certPasswordTransKeyPremParam);
    transKeyParamArray.add(certPasswordTransKeyParam);
    transKeyParamArray.add(certPasswordTransKeyConfirmParam);

    intent.putExtra("extra_transkey_param_array", transKeyParamArray);

    startActivityForResult(intent, 8);
  }

  private void showCertList() {
    refreshCertList();
  }

  /**
   * Must run before initViews and refreshCertList, which need certManager, the filters and the
   * secure key.
   */
  private void initState() {
    certManager = CertManager.getInstance(this);

    certTypeIndex = 0;
    mediaId = 101;

    Intent intent = getIntent();

    principalRdn = "";

    try {
      principalRdn = Util.decodeBase64(WooriPrefs.getPrincipalSubjectRDN(mContext));
    } catch (IOException e) {
      e.printStackTrace();
    }

    secureKey = "";
    if (intent.hasExtra("extra_transkey_secure_key")) {
      secureKey = intent.getStringExtra("extra_transkey_secure_key");
    }
    // An empty key from the intent falls back to the session key, then to a random key if the
    // session has none.
    if (secureKey.length() == 0) {
      secureKey = SessionManager.getInstance().getSecureKey();
      if (secureKey == null) {
        secureKey = Convert.getRandomKey();
      }
    }

    if (intent.hasExtra("search_value_key")) {
      searchValue = intent.getStringExtra("search_value_key");
    } else {
      searchValue = StartingInfo.getInstance().mOID;
    }

    searchSerial = "";
    if (intent.hasExtra("search_serial_key")) {
      searchSerial = intent.getStringExtra("search_serial_key");
    }

    certList = null;

    selectedSubjectRdn = "";
    selectedPosition = -1;

    wrongPasswordCount = 0;

    xecureHandler = new SessionBridge();
  }

  /**
   * Sets the title by whether the screen was opened from login and wires the three top buttons
   * plus row clicks to this activity.
   */
  private void initViews() {
    TopNavigationBar navigationBar =
        (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);

    if (navigationBar != null) {
      navigationBar.setBarType(-3);

      Intent intent = getIntent();
      boolean isLogin = intent.getBooleanExtra("extra_is_from_login", false);
      if (isLogin) {
        navigationBar.setTitle(getString(R.string.login_id_login));
        navigationBar.showLoginButton(101);
      } else {
        navigationBar.setTitle(getString(R.string.cert_center_title_manager));
      }
    }

    certListView = (ListView) findViewById(R.id.lv_cert_list);
    LayoutInflater lInflater = getLayoutInflater();
    View headerView =
        lInflater.inflate(R.layout.inc_cert_simple_list_screen_header, null, false);
    // With one non-selectable header, list positions are one ahead of certList indices: the first
    // certificate is at position 1.
    certListView.addHeaderView(headerView, null, false);
    View emptyFooterView = lInflater.inflate(R.layout.inc_empty_footer, null, false);
    certListView.addFooterView(emptyFooterView, null, false);
    certListView.setOnItemClickListener(this);

    findViewById(R.id.btn_cert_request).setOnClickListener(this);
    findViewById(R.id.btn_cert_import).setOnClickListener(this);
    findViewById(R.id.btn_cert_regist).setOnClickListener(this);

    hideMediaLayout();
  }

  /**
   * Zero-size layout params plus INVISIBLE make the media row take no space; it is looked up under
   * the list view because it lives in the inflated header.
   */
  private void hideMediaLayout() {
    View mediaLayout = certListView.findViewById(R.id.ll_media_and_copy_layout);
    mediaLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    mediaLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * Opens the configured issue page, then removes this page from the stack.
   */
  private void goIssueCert() {
    StartingInfo sInfo = StartingInfo.getInstance();
    JSONObject param = sInfo.getIWebAction("LINK_CERT_ISSUE");
    goPage(param);
    finishCertManage();
  }

  private void goRegisterCert() {
    StartingInfo sInfo = StartingInfo.getInstance();
    JSONObject param = sInfo.getIWebAction("LINK_CERT_REG");
    goPage(param);
    finishCertManage();
  }

  /**
   * Builds the page action by hand with fixed app, URL and action-code values; only the put calls
   * can throw here.
   */
  private void goCopyQr() {
    try {
    JSONObject action = new JSONObject();
    JSONObject actionParam = new JSONObject();

    actionParam.put("APP_ID", "SMTCOM");
    actionParam.put("APP_URL", "ACTION_CERT_COPY_QR");
    action.put("ACTION_URL", "");
    action.put("ACTION_CODE", "ACT1009");
    action.put("ACTION_PARAM", actionParam);
    goPage(action);
    finishCertManage();
    } catch(JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 인증서 목록을 갱신한다.
   */
  public void refreshCertList() {
    // Refreshes the data and then the empty-state title, which reads the rebuilt certList.
    loadCertList(certTypeIndex);
    updateEmptyTitle();
  }

  /**
   * Only when the list is empty, colours the phrase within the empty-state message if the message
   * contains it; a missing phrase leaves the text plain.
   */
  private void updateEmptyTitle() {
    if (certList == null || certList.size() == 0) {
      SpannableString title =
          new SpannableString(getString(R.string.cert_string_cert_list_empty));
      String strTitle = title.toString();
      String k = "등록된 인증서";
      int start = strTitle.indexOf(k);

      if (start >= 0) {
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#ea5500")), start,
            start + k.length(), 0);
      }
      TextView tv = (TextView) findViewById(R.id.tv_empty_title);
      tv.setText(title);
    }
  }

  /*
   * Activity Life cycle
   */

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 9 returns this screen's result to its caller with the new password; request 8 is the
    // keypad result for a password change.
    if (requestCode == 9) {
      if (resultCode == RESULT_OK) {
        oldPassword = data.getByteArrayExtra("old_cert_password_password_key");
        newPassword = data.getByteArrayExtra("new_password_key");

        finishWithResult(RESULT_OK);
        finish();

        // Overwrites the held password arrays once the result has been set.
        XecureUtil.clearBytes(newPassword, oldPassword);
      } else {
        finishWithResult(resultCode);
        finish();
      }
    } else if (requestCode == 8) {
      if (resultCode == RESULT_OK) {
        // A cancelled keypad leaves the state untouched and shows nothing.
        handlePasswordChangeResult(data.<Parcelable> getParcelableArrayListExtra("extra_transkey_result_array"));
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    int vId = view.getId();

    // The three top buttons are matched by id; any other view is a control inside a certificate
    // row.
    switch (vId) {
    case R.id.btn_cert_request: {
      goIssueCert();
      break;
    }
    case R.id.btn_cert_regist: {
      goRegisterCert();
      break;
    }
    case R.id.btn_cert_import: {
      goCopyQr();
      break;
    }
    default: {
      // Finds the row that contains the tapped child view, so the record matches the row rather
      // than the button.
      int position = certListView.getPositionForView(view);
      CertRecord certInfo = (CertRecord) certListView.getItemAtPosition(position);

      String dn = certInfo.getValue(2);

      switch (vId) {
      case R.id.iv_item_arrow:
      case R.id.rl_item_cert:
        openCertDetail(dn, position, certInfo.getValue(0));
        break;
      case R.id.ll_button_renew: {

        boolean goRenew = false;

        // In REAL mode, renewal needs state "1"; in other modes any state except "2" is allowed.
        if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL) {
          goRenew = "1".equals(certInfo.getValue(0));
        } else {
          goRenew = !"2".equals(certInfo.getValue(0));
        }


        if (goRenew) {
          renewCert(dn, position);
        }

        break;
      }
      case R.id.ll_button_remove: {
        confirmRemoveCert(dn, position);
        break;
      }
      case R.id.ll_button_password: {
        // Password change is skipped for state "2"; the counter restarts for each new attempt.
        if (!"2".equals(certInfo.getValue(0))) {
          wrongPasswordCount = 0;
          startPasswordChange(dn, position);
        }
        break;
      }
      }
      break;
    }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the init steps, which look up its views.
    setContentView(R.layout.activity_cert_list_view_screen);

    initState();
    initViews();

    showCertList();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position includes the header row, and the same position is passed on to the detail
    // screen.
    CertRecord certInfo = (CertRecord) parent.getItemAtPosition(position);

    int index = position;

    openCertDetail(certInfo.getValue(2), index, certInfo.getValue(0));
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
