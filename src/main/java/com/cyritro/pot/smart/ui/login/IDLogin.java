/*
 * Runs an ID and password login screen in which the password is typed in a separate secure keypad
 * activity, and only its cipher text and length come back. On creation, initViews wires the views
 * and reads the launch extras, then fetches a secure keypad key if none was passed. A timer
 * reopens the screen when the session time runs out, so onNewIntent can reset the input and fetch
 * a new key. Pressing login first requests an encryption key, and its callback calls requestLogin,
 * which validates input, builds the JSON request and, on success, stores the session and goes
 * through optional notice and push-agreement steps to navigateAfterLogin. A failed login clears
 * the password, and one specific result code adds a birth-date field to later requests.
 */
package com.cyritro.pot.smart.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.LinkID;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.SystemUtil;

import decoder.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID로그인 화면. 클릭과 포커스 변화를 직접 받는다.
 */
public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private static final String TAG = StringDecoder.decode("\u412b5-ih7-UO_OU");

    /** 로그인 요청에서 고유 ID 를 암호화하는 키 (requestEncKey 로 받는다) */
    protected String userId;
    /** 보안 키패드 키값 */
    private String secureKeypadKey;
    /**
     * Cipher text returned by the secure keypad (mCipherData), sent as PWD; resetInput sets it
     * back to null.
     */
    private String password;
    /** 2회 입력 오류 뒤 생년월일을 함께 보내는지 여부 */
    private boolean keypadEnabled;
    /**
     * Parsed from the launch intent's JSON extra. Every key is copied into the login request
     * before the fixed fields, which overwrite any key with the same name.
     */
    private JSONObject extraParams;

    private EditText idInput; // 아이디 입력창
    private View idHintLayout;
    private TextView idErrorText;
    private View hintView; // 힌트 화면
    private EditText advisorStaffInput; // 자문역 사번
    private View inputView;
    private TextView advisorStaffNameText; // 자문역 이름
    private View idLayout;

    private View birthDateLayout;
    private EditText birthDateInput; // 생년월일
    private TextView birthDateHintText;

    private View keyboardLayout;
    private View keypadLayout;
    private View extraLayout;

    /**
     * Launch extra; when true, navigateAfterLogin skips all navigation and only finishes.
     */
    private boolean keyboardVisible;
    /**
     * Optional page target from the launch intent; when set it takes priority over the returned
     * URL in navigateAfterLogin.
     */
    private String extraValue;

    /** 보안 키패드 키값의 유효시간 타이머 */
    private Timer timer;

    // Shows an OK dialog for the given input validation error type
    private void showInputAlert(int type) {
        String message = null;
        // Codes come from validateInputValues: 1 ID, 2 password, 3 staff number, 4 birth date. Any
        // other value, including 0, shows nothing.
        switch (type) {
            case 1:
                message = getString(R.string.login_alert_no_input_id);
                break;
            case 2:
                message = getString(R.string.login_alert_no_input_pw);
                break;
            case 3:
                message = getString(R.string.login_alert_invalid_staff_number);
                break;
            case 4:
                message = getString(R.string.login_alert_no_input_birth_date);
                break;
        }
        if (message != null) {
            CommonAlertDialog.showOkDialog(mContext, message);
        }
    }

    // 입력 길이만큼 마스킹 문자를 보여주고, 입력이 있으면 힌트를 숨긴다
    private void setMaskedInput(int length, TextView target, View hintTextView) {
        // Example: length 3 shows the decoded mask string three times and hides the hint; length 0
        // clears the text and shows the hint again. A null hint view is allowed and simply
        // skipped.
        if (length > 0) {
            StringBuilder maskedAppender = new StringBuilder();
            for (int i = 0; i < length; i++) {
                maskedAppender.append(StringDecoder.decode("\u4e15oX{8A"));
            }
            target.setText(maskedAppender.toString());
            if (hintTextView != null) {
                hintTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            target.setText("");
            if (hintTextView != null) {
                hintTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called after a successful login, either directly or through PushAgreeController, with the
     * server's action code as the first argument. Nothing is opened when the screen was started
     * with the keyboard-visible extra, and the activity finishes in every case.
     */
    private void navigateAfterLogin(int requestCode, String returnUrl) {
        if (!keyboardVisible) {
            // extraValue wins unless the session's getLogin2ChYn equals the decoded constant;
            // otherwise only action code 1005 opens the returned URL.
            if (extraValue != null && !StringDecoder.decode("\u5420>fq").equals(SessionManager.getInstance().getLogin2ChYn())) {
                PageInfo pageInfo = new PageInfo(extraValue);
                NativePageLink.startNativePage(mContext, pageInfo);
            } else if (requestCode != 1003 && requestCode == 1005) {
                if (returnUrl.indexOf("SCLGN0020") != -1) {
                    // SCLGN0020 페이지는 팝업으로 연다
                    openPopupWeb(returnUrl);
                } else {
                    goWebUsingReturnUrl(returnUrl);
                }
            }
        }
        finish();
    }

    private void openPopupWeb(String returnUrl) {
        Intent intent = new Intent(mContext, PopupWebActivity.class);
        // The page is the site domain followed by the returned relative URL; CLEAR_TOP drops any
        // activities above an existing instance.
        intent.putExtra(StringDecoder.decode("\u39217EDa([)oaUdQ}d"), Constants.SITE_DOMAIN_URL + returnUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void updateHintVisibility(String hint, View hintView) {
        // The hint is hidden when the text has non-blank content; null, empty or whitespace-only
        // text shows it.
        hintView.setVisibility(hint != null && !"".equals(hint.trim()) ? View.INVISIBLE : View.VISIBLE);
    }

    // Finds the login views, wires listeners and applies the values passed in the launching intent.
    private void initViews() {
        ((TopNavigationBar)findViewById(R.id.ll_top_navigation_bar)).showLoginButton(100);

        keyboardLayout = findViewById(R.id.ll_open_pc_keyboard);
        keypadLayout = findViewById(R.id.rl_pc_keyboard_view);
        extraLayout = findViewById(R.id.ll_pw_management_menu);

        idInput = (EditText) findViewById(R.id.et_id);
        // Only afterTextChanged does work. idHintLayout is looked up below, but the watcher first
        // fires on later edits, including the setText from the USER_ID extra.
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    idHintLayout.setVisibility(View.INVISIBLE);
                } else {
                    idHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        idHintLayout = findViewById(R.id.ll_id_hint);

        advisorStaffInput = findViewById(R.id.et_advisor_staff);
        inputView = findViewById(R.id.txt_search_staff);
        advisorStaffNameText = findViewById(R.id.et_advisor_staff_name);
        idLayout = findViewById(R.id.txt_search_staff_name);

        advisorStaffInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit invalidates the previously chosen advisor name: the search button shows
                // for non-empty text, the name is cleared and its hint layout is shown.
                requestAdvisorStaffName(editable.toString(), inputView);
                idLayout.setVisibility(View.VISIBLE);
                advisorStaffNameText.setText("");
            }
        });

        inputView = findViewById(R.id.txt_search_staff);


        idErrorText = (TextView) findViewById(R.id.tv_user_pw);
        hintView = (View) findViewById(R.id.ll_pw_hint);

        birthDateLayout = findViewById(R.id.rl_birth_date);
        birthDateInput = (EditText) findViewById(R.id.et_birth_date);
        birthDateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    birthDateHintText.setVisibility(View.INVISIBLE);
                } else {
                    birthDateHintText.setVisibility(View.VISIBLE);
                }
            }
        });
        birthDateHintText = (TextView) findViewById(R.id.tv_birth_date_hint);


        // Each view here routes to onClick, which dispatches by view ID, so each ID must exist in
        // the layout.
        List<View> clickableViewList = new ArrayList<View>();
        clickableViewList.add(findViewById(R.id.ll_open_pc_keyboard));
        clickableViewList.add(findViewById(R.id.ll_close_pc_keyboard));
        clickableViewList.add(findViewById(R.id.tv_change_keyboard));

        clickableViewList.add(idErrorText);
        clickableViewList.add(findViewById(R.id.btn_login));
        clickableViewList.add(findViewById(R.id.btn_subscription));

        clickableViewList.add(findViewById(R.id.ll_id_inquiry));
        clickableViewList.add(findViewById(R.id.ll_pw_management));

        clickableViewList.add(findViewById(R.id.tv_pw_change));
        clickableViewList.add(findViewById(R.id.tv_login_pw_re_register));
        clickableViewList.add(findViewById(R.id.tv_pw_3th_error_release));

        clickableViewList.add(findViewById(R.id.et_advisor_staff_name));
        clickableViewList.add(findViewById(R.id.iv_search_staff_name));


        for (View clickableView : clickableViewList) {
            clickableView.setOnClickListener(this);
        }

        // Focusing the password display also opens the keypad, through onFocusChange.
        idErrorText.setOnFocusChangeListener(this);

        Intent intentParam = getIntent();
        keyboardVisible = intentParam.getBooleanExtra(StringDecoder.decode("\u4d2aF?Olj:T,>NR@1lM7sZ5d%E"), false);

        extraValue = intentParam.getStringExtra(StringDecoder.decode("\u3703m5wv?xUxynw)92fJfuxU%V$i35zBUgVv5%m"));
        String extraList = intentParam.getStringExtra(StringDecoder.decode("\u4156Adh%:I:1<0=1nOTR)PzK:%Ck3/YTcR_"));

        if(extraList != null) {
            try {
                // On a JSON parse failure extraParams stays null and secureKeypadKey stays unset, so the
                // keypad request below still runs.
                extraParams = new JSONObject(extraList);

                // optString returns an empty string for a missing key, so the ID field is
                // prefilled only when USER_ID is present and non-empty.
                String userId = extraParams.optString("USER_ID");
               if(userId.length() > 0) {
                    idInput.setText(userId);
                }

                String userKeyVal = extraParams.optString("SEC_KEYPAD_KEYVAL");

               // An empty key value is ignored, leaving secureKeypadKey null.
               if(userKeyVal.length() > 0) {
                   secureKeypadKey = userKeyVal;
               }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A keypad key is fetched only when none came from the extras; startTransKeyActivity falls
        // back to a random key if this fetch has not finished.
        if(TextUtils.isEmpty(secureKeypadKey)) {
            requestSecureKeypadKey();
        }
    }

	/**
	 * Checks the fields in a fixed order and returns the first failing code, or 0. The password
	 * check reads the masked display text, so it passes once the keypad has returned any input.
	 * Example: with ID and password filled, staff number "1234" gives 3; an empty staff number
	 * passes, and so does one of 8 or more characters.
	 */
	private int validateInputValues() {
		if (idInput.getText().length() == 0) {
			idInput.requestFocus();
			return 1; // id.length
		} else if (idErrorText.length() == 0) {
			return 2; // id.text
		} else if (keypadEnabled && birthDateInput.length() != 6) {
			birthDateInput.requestFocus();
			return 4; // 생년월일
		} else if (advisorStaffInput.getText().length() > 0 && advisorStaffInput.getText().length() < 8) {
			return 3; // 소속점
		}

		return 0;

	}

	private void requestSecureKeypadKey() {
		NetworkRequest request = new NetworkRequest(mContext);
		// On success the key is stored and an expiry timer is armed; any other result code closes
		// the screen.
		request.requestJson(StringDecoder.decode("\u5a54GvfL16kiOTYto"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String serviceId, String resultCode, int statusCode, String resultMessage,
					JSONObject json) {
				if ("0000".equals(resultCode)) {
					secureKeypadKey = json.optString("SEC_KEYPAD_KEYVAL");
					timer = new Timer();
					// 세션 시간이 지나면 보안 키 만료를 알리며 화면을 다시 연다
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer thread must not touch the UI, so the restart is posted to
							// the UI thread. When this activity is on top, CLEAR_TOP with
							// SINGLE_TOP delivers the intent to onNewIntent instead of creating a
							// new screen.
							IDLogin.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent(mContext, IDLogin.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtra("extra_secure_key_valid_time_exceed", true);
									IDLogin.this.startActivity(intent);
								}
							});
						}
					}, StartingInfo.getInstance().mSessionTime * 1000 * 60);
				} else {
					IDLogin.this.finish();
				}
			}
		});
	}

	private void requestEncKey() {
		NetworkRequest request = new NetworkRequest(mContext);
		// Triggered by the login button. The login itself is sent from this callback, so
		// validation happens only after the key round trip.
		request.requestJson(StringDecoder.decode("\u3d44%E4mrhxj.nmM:M"), null, new JSONResponseHandler(this) {
			@Override
			public void onReceive(String serviceId, String resultCode, int statusCode, String resultMessage,
					JSONObject json) {
				IDLogin login;
				String encKey;
				// On any result code other than "0000" userId is set to null, and onEncKeyLoaded
				// still runs in both cases.
				if ("0000".equals(resultCode)) {
					login = IDLogin.this;
					encKey = json.optString("ENC_KEY");
				} else {
					login = IDLogin.this;
					encKey = null;
				}
				login.userId = encKey;
				IDLogin.this.onEncKeyLoaded();
			}
		});
	}

    // Clears the entered value and error text, and shows the hint again
    private void resetInput() {
        this.password = null;
        this.idErrorText.setText("");
        // 0 is View.VISIBLE.
        this.hintView.setVisibility(0);
    }
    
    private void openFirstWebAction() {
        goPage(StartingInfo.getInstance().getIWebAction(StringDecoder.decode("\u381aQ868AA+BRLK&M~R=p*LOP")));
    }
    
    private void openSecondWebAction() {
        goPage(StartingInfo.getInstance().getIWebAction(StringDecoder.decode("\u3637l]fm!NYI43s7mXmG@M")));
    }

    /**
     * 특수문자 보안키보드 버튼 Click
     */
    private void toggleSpecialKeyboard() {

        // Opening the keypad view resets its switch label to the special-sign text and the
        // ko_keyboard image, so the first switchKeyboardLabel call changes it to the hangul label.
        if (keyboardLayout.getVisibility() == View.VISIBLE) {
            keyboardLayout.setVisibility(View.GONE);
            keypadLayout.setVisibility(View.VISIBLE);

            TextView tvChangeKeyboard = (TextView) keypadLayout.findViewById(R.id.tv_change_keyboard);
            ImageView ivKeyboard = (ImageView) keypadLayout.findViewById(R.id.iv_keyboard);

            tvChangeKeyboard.setText(R.string.login_change_special_sign_keyboard);
            ivKeyboard.setBackgroundResource(R.drawable.ko_keyboard);

        } else {
            keyboardLayout.setVisibility(View.VISIBLE);
            keypadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 키패드의 키보드 전환키와 타이틀 변경
     */
    private void switchKeyboardLabel() {
        TextView tvChangeKeyboard = (TextView) keypadLayout.findViewById(R.id.tv_change_keyboard);
        ImageView ivKeyboard = (ImageView) keypadLayout.findViewById(R.id.iv_keyboard);

        int resId;
        // The current label text decides the state: the special-sign label flips to the hangul
        // label with sg_keyboard, and any other text flips back.
        if (tvChangeKeyboard.getText().toString().equals(getString(R.string.login_change_special_sign_keyboard))) {
            tvChangeKeyboard.setText(R.string.login_change_hangul_keyboard);
            resId = R.drawable.sg_keyboard;
        } else {
            tvChangeKeyboard.setText(R.string.login_change_special_sign_keyboard);
            resId = R.drawable.ko_keyboard;
        }
        ivKeyboard.setBackgroundResource(resId);
    }

    /**
     * 비밀번호 입력용 보안 키패드 화면을 띄운다.
     */
    private void startTransKeyActivity() {

        Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
        intent.putExtra(StringDecoder.decode("\u4b14mCIL$5sf|OC#Fb&L,dXj**7?iCi"), getString(R.string.login_user_pw));
        // A key generated here is kept in secureKeypadKey, so the same value is later sent as
        // SEC_KEYPAD_KEYVAL with the login request.
        if (TextUtils.isEmpty(secureKeypadKey)) {
            secureKeypadKey = Convert.getRandomKey();
        }
        intent.putExtra(StringDecoder.decode("\u5446(DSuL-F7!8XKaWz{,_1}(wf&8T*37;3Zz"), secureKeypadKey);

        TransKeyParam transKeyParam = new TransKeyParam();
        transKeyParam.mSecuType = StringDecoder.decode("\u3c2am$<");
        transKeyParam.mTransKeyXecureEncrypted = 0;
        transKeyParam.mKeypadType = 0;
        transKeyParam.mLabelName = getString(R.string.login_user_pw_label);
        transKeyParam.mHint = "";
        // The keypad accepts 4 to 15 characters and shows the typed length, which comes back as
        // mInputLength for masking.
        transKeyParam.mMinLength = 4;
        transKeyParam.mMaxLength = 15;
        transKeyParam.mIsShowInputLength = true;

        ArrayList<TransKeyParam> paramList = new ArrayList<>();
        paramList.add(transKeyParam);

        intent.putExtra(StringDecoder.decode("\u3548TeDy__DfyS;_&|{/a]g]&p]Zmb}[%#o;pbfgFy"), paramList);

        // Request code 0 is handled in onActivityResult, which stores the cipher text and updates
        // the mask.
        startActivityForResult(intent, 0);
    }

	/** 추가 입력 영역 표시 토글 */
	private void toggleExtraLayout() {
		if(extraLayout.getVisibility() == View.VISIBLE) {
			extraLayout.setVisibility(View.GONE);
		} else {
			extraLayout.setVisibility(View.VISIBLE);
		}
	}

	/** 키보드 숨기기 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(StringDecoder.decode("\u3527EjrCqp,R+qc<~w*q^y"));
		imm.hideSoftInputFromWindow(idInput.getWindowToken(), 0);
	}

	/** 로그인 요청 */
	public void requestLogin(){
		// Returns early on the first invalid field, and showInputAlert maps the code to a message.
		int errorCode = validateInputValues();
		if(errorCode != 0){
			showInputAlert(errorCode);
			return;
		}

		JSONObject dataInfo = new JSONObject();

		try {
			if(extraParams!=null){
				Iterator<String> iterator = extraParams.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Only the target value is URL-encoded as UTF-8, e.g. "a b&c" becomes
					// "a+b%26c"; other values are copied as strings.
					if(key.equals("target")){
						try {
							dataInfo.put(key, URLEncoder.encode(extraParams.getString(key), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
						dataInfo.put(key, extraParams.getString(key));
					}
				}
			}

			// These puts run after the extra keys, so USER_ID and SEC_KEYPAD_KEYVAL from the
			// launch extras are replaced by the typed ID and the current key.
			dataInfo.put("USER_ID", idInput.getText().toString());
			dataInfo.put("PWD", password); // 보안자판 사용시
			dataInfo.put("TWO_ERR_RELOGIN_YN", keypadEnabled ? "Y" : "N"); // 입력오류 2회 여부(2회이면 Y 아니면 N)
			if(keypadEnabled){
				dataInfo.put("PSBZ_NO", birthDateInput.getText().toString()); // 생년월일
			}
			dataInfo.put("SEC_KEYPAD_KEYVAL", secureKeypadKey);
			dataInfo.put("EMP_NO", advisorStaffInput.getText().toString()); // 직원번호

			dataInfo.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
			dataInfo.put("CUR_APP", "POT");
			dataInfo.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));

			dataInfo.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext)); // Push Token
			dataInfo.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

			// The device unique ID is also sent AES-encrypted with the key from requestEncKey.
			// When that key is null or empty, or encryption throws, only the plain field is sent.
			if(userId != null && userId.length() > 0){
				final AES256Cipher aes = AES256Cipher.getInstance();

				try {
					aes.setKey(userId);
					String encUniqueId = aes.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
					dataInfo.put("_COM_SMT_UNIQUEID_ENC", encUniqueId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			// A JSON failure skips the remaining puts, but the request below is still sent with
			// whatever was built.
			Logger.e(TAG, e.getMessage(), e);
		}

		NetworkRequest mPageRequest = new NetworkRequest(mContext);
		mPageRequest.requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u5044hu(/]A2JT-+:;"), StringDecoder.decode("\u3f052/%;888&uph"), dataInfo, new JSONResponseHandler(this){

			@Override
			public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject response) {
				try {
					Logger.d(TAG, "onReceive, pageId:" + pageId + ", returnCd:" + returnCd + ",actionCd:" + actionCd +", returnUrl:" + returnUrl +", response:" + (response == null ? "" : response.toString(2)));

					if("0000".equals(returnCd)) {
						// Action code 1007 hands the response to a web page without storing a
						// session; other success codes store the session first.
						if(actionCd == 1007){
							goWebUsingReturnUrl(returnUrl, response);
						}
						else {
							SessionManager sessionManager = SessionManager.getInstance();
							sessionManager.setLoginSession(mContext, response);

							// The push-agreement flow, preceded once by the digital OTP notice,
							// runs only when getSmartYn is Y and getLogin2ChYn is not Y. Every
							// path ends in navigateAfterLogin.
							if("Y".equals(sessionManager.getSmartYn()) && !"Y".equals(sessionManager.getLogin2ChYn())) {

								// 디지털 OTP 사용자인 경우 공지 팝업 1회 노출
								if(SessionManager.getInstance().isDigtalOtpUser() && !WooriPrefs.getIsDigtalOtpUserNotice(mContext)) {
									String message = response.optString("DIGTAL_OTP_USER_NOTICE_MESSAGE", mContext.getString(R.string.string_digital_otp_notice));
									CommonAlertDialog.showOkDialog(mContext, message, new CommonAlertDialog.Callback() {
										@Override
										public void onClick(int which) {
											// The flag is stored before the push step, so the
											// notice appears only on the first such login.
											WooriPrefs.putIsDigtalOtpUserNotice(mContext, true);

											// 디지털 OTP 사용자 공지 이후 Push동의 창 노출
											new PushAgreeController(IDLogin.this).start(actionCd, returnUrl, response, new PushAgreeController.ResultCallback() {
												@Override
												public void onResult(int actionCd, String returnUrl) {
													navigateAfterLogin(actionCd, returnUrl);
												}
											});
										}
									});
								} else {
									// Push동의 창 노출
									new PushAgreeController(IDLogin.this).start(actionCd, returnUrl, response, new PushAgreeController.ResultCallback() {
										@Override
										public void onResult(int actionCd, String returnUrl) {
											navigateAfterLogin(actionCd, returnUrl);
										}
									});
								}

							} else {
								navigateAfterLogin(actionCd, returnUrl);
							}
						}
					} else {
						// 로그인 실패시 입력 초기화
						resetInput();

						// 2회 입력 오류 처리 : 추가 입력 영역 노출
						if("SCLGN0005_17".equals(returnCd)) {
							// After the second input error, later requests send TWO_ERR_RELOGIN_YN
							// as "Y" and include PSBZ_NO from the birth-date field, which is shown.
							birthDateLayout.setVisibility(View.VISIBLE);
							keypadEnabled = true;
						}
					}
				} catch (JSONException e) {
					Logger.e(TAG, e.getMessage(), e);
				}
			}
		});

		// Cleared right after the request is sent, so each login click must fetch a fresh key
		// through requestEncKey before the unique ID is encrypted again.
		userId = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, StringDecoder.decode("\u390ai;WCSIML8iNLqM_FLI!(fGHOLCh#DBM=)6#>mmmS|K3") + requestCode + StringDecoder.decode("\u4d16@{W1rRH,eLF4Ec{U^4") + resultCode + StringDecoder.decode("\u414a#Chg:fcc;6K") + data);
		switch (requestCode) {
			// 보안 자판에서 리턴
			case 0:
				if (resultCode == Activity.RESULT_OK){
					// Only one parameter is sent to the keypad, so one result is expected; if
					// there were several, the last one's cipher text and length would be kept.
					final ArrayList<TransKeyResult> arrTransKeyResult = data.getParcelableArrayListExtra("extra_transkey_result_array");

					for (final TransKeyResult transKeyResult : arrTransKeyResult) {
						Logger.d(TAG, StringDecoder.decode("\u4c05QQF(J<1tp$$pAB=6ISD6)!1DYC(JKmdmJ,N89xPr-tk6ZZSD)!"));
						password = transKeyResult.mCipherData;

						// 비밀번호 마스킹 표시
						setMaskedInput(transKeyResult.mInputLength, idErrorText, hintView);
					}
				}
				else{
					// 입력 초기화
					resetInput();
				}

				break;

			// 자문역 선택에서 리턴
			case 1:
				if (resultCode == Activity.RESULT_OK){
					// 자문역 선택
					String empNo = data.getStringExtra("extra_staff_number");
					// setText fires the staff watcher, which clears the name and shows its hint
					// layout, so the name and hint state must be set after this line.
					advisorStaffInput.setText(empNo);

					String empNm = data.getStringExtra("extra_staff_name");
					advisorStaffNameText.setText(empNm);

					// null이 아닌경우 힌트레이아웃을 보지 않도록 한다.
					updateHintVisibility(empNm, idLayout);
					advisorStaffNameText.requestFocus(); // 자문역 영역으로 포커스 이동
				}

				break;

			default:
				break;
		}
	}

	/** 암호화 키를 받은 뒤(받지 못해도) 로그인을 요청한다. */
	private void onEncKeyLoaded() {
		requestLogin();
	}

	/**
	 * 자문역 사번이 바뀌면 전에 찾은 이름은 맞지 않으므로 찾기 버튼을 보여 준다. 이름은 전문가 찾기 화면에서
	 * 받는다(onActivityResult 1).
	 */
	private void requestAdvisorStaffName(String staffNumber, View searchView) {
		searchView.setVisibility(TextUtils.isEmpty(staffNumber) ? View.GONE : View.VISIBLE);
	}

	/** 전문가 찾기 화면을 열어 자문역 사번과 이름을 받는다. */
	private void openStaffSearch() {
		Intent intent = new Intent(mContext, PopupWebActivity.class);
		// Request code 1 brings back the staff number and name, which are handled in
		// onActivityResult.
		intent.putExtra("extra_url", StartingInfo.getInstance().getWebPageUrl(LinkID.LINK_SEARCH_EMP));
		startActivityForResult(intent, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id_login);
		initViews();
	}

	/**
	 * 보안 키패드 키값의 유효시간이 지나 다시 열리면 알리고 입력을 지운 뒤 새 키값을 받는다.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only restarts from the keypad timer carry this extra; other new intents are ignored
		// here.
		if (intent.getBooleanExtra("extra_secure_key_valid_time_exceed", false)) {
			resetInput();
			CommonAlertDialog.showOkDialog(mContext, getString(R.string.login_alert_valid_time_exceed));
			requestSecureKeypadKey();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending expiry so it cannot restart the screen after it is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_open_pc_keyboard:
			case R.id.ll_close_pc_keyboard:
				toggleSpecialKeyboard();
				break;
			case R.id.tv_change_keyboard:
				switchKeyboardLabel();
				break;
			case R.id.tv_user_pw:
				startTransKeyActivity();
				break;
			case R.id.btn_login:
				// Login starts with the encryption-key request, and requestLogin is called from
				// its callback.
				requestEncKey();
				break;
			case R.id.btn_subscription:
				openFirstWebAction();
				break;
			case R.id.ll_id_inquiry:
				openSecondWebAction();
				break;
			case R.id.ll_pw_management:
				toggleExtraLayout();
				break;
			case R.id.tv_pw_change:
				goPage(StartingInfo.getInstance().getIWebAction(LinkID.LINK_MEMB_CHANGE_PWD));
				break;
			case R.id.tv_login_pw_re_register:
				goPage(StartingInfo.getInstance().getIWebAction(LinkID.LINK_MEMB_RE_PWD));
				break;
			case R.id.tv_pw_3th_error_release:
				goPage(StartingInfo.getInstance().getIWebAction(LinkID.LINK_IDPW));
				break;
			case R.id.et_advisor_staff_name:
			case R.id.iv_search_staff_name:
				openStaffSearch();
				break;
			default:
				break;
		}
	}

	/** 비밀번호 칸에 포커스가 오면 보안 키패드를 띄운다. */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && v == idErrorText) {
			startTransKeyActivity();
		}
	}
}
