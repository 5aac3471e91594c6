/*
 * Runs a PIN-only login screen that chains asynchronous steps and closes itself at the end. The
 * steps are: check that a PIN date is stored, read the launch extras, fetch a keypad key from the
 * server, open the secure keypad activity, then send the keypad's cipher text to the login URL.
 * Each network callback starts the next step, so the calls run in a fixed order: requestKeypadKey,
 * then startTransKeyActivity, then onActivityResult, then requestEncKey, then requestLogin. The
 * fields keypadKeyVal, password and encKey carry values between these steps. After a successful
 * login the session is saved and the screen optionally shows a notice and the push agreement flow
 * before handleLoginAction navigates and calls finish.
 */
package com.cyritro.pot.smart.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.crypto.AES256Cipher;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.SystemUtil;

import decoder.StringDecoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN 번호 입력후 바로 로그인 되는 버전의 로고인 화면.
 */
public class PINLogin extends SmartPageActivity {
    /**
     * Log tag shared by every Logger call in this activity.
     */
    private static final String TAG = StringDecoder.decode("\u4904R]Nq>OJhye9W");

    /**
     * Cancelled in onDestroy when non-null, and set to null before going home after the timeout
     * notice.
     */
    private Timer timer;

    /**
     * Launch extra; when set, handleLoginAction can open this native page instead of following the
     * server's return URL. It is also forwarded to LoginSelect.
     */
    private String targetNativePage;
    /**
     * Parsed from loginJsonParam and stays null if that string is absent or invalid; requestLogin
     * copies every key of it into the login request.
     */
    private JSONObject loginJson;
    /**
     * Raw launch string, kept so it can be forwarded unchanged to LoginSelect.
     */
    private String loginJsonParam;
    /**
     * Keypad key value; it may first come from loginJson, is overwritten by requestKeypadKey and
     * again by the keypad result intent, and is sent as SEC_KEYPAD_KEYVAL.
     */
    private String keypadKeyVal;
    /**
     * Holds the cipher text returned by the keypad, not a readable PIN. It is cleared after a
     * failed login or a cancelled keypad.
     */
    private String password;

    /**
     * When true, handleLoginAction skips all navigation and only closes the screen.
     */
    private boolean onlyLogin;

    /**
     * Key received by requestEncKey; requestLogin uses it once to encrypt the device ID and then
     * sets it back to null.
     */
    protected String encKey;

    @SuppressLint("UseSparseArrays")
    private String parseTransKeyResult(Intent data) throws JSONException{
        String cipherData = "";
        ArrayList<TransKeyResult> results = data.getParcelableArrayListExtra(StringDecoder.decode("\u4b57rgF25ulu3kSh}834/t:7m@ojerk*0=%c0-li"));
        keypadKeyVal = data.getStringExtra(StringDecoder.decode("\u474a%Ubb-;URCAh_%uQ}1}ux|o<:YfKD_;+8HC"));

        String keypadRequestString = data.getStringExtra(StringDecoder.decode("\u3d425YUX=(05Nf+b$;$0q9MuKcqLNsfd(f$%;i5)ss"));

        // Throws JSONException if the request string is missing or not valid JSON;
        // onActivityResult catches this and offers a retry.
        final JSONObject requestJson = new JSONObject(keypadRequestString);
        // When two results share a sequence number, the later one replaces the earlier one in this
        // map.
        Map<Integer, TransKeyResult> resultMap = new HashMap<Integer, TransKeyResult>();

        for(TransKeyResult result : results) {
            resultMap.put(result.mSeqNo, result);
        }

        final JSONArray keypadsJaonArray = requestJson.getJSONArray(StringDecoder.decode("\u4028,s036UYY43x"));

        // The loop has no break, so with several matching descriptors the last match overwrites
        // cipherData.
        for(int i = 0; i< keypadsJaonArray.length();i++){
            final JSONObject remoteKeypadObject = keypadsJaonArray.getJSONObject(i);
            final TransKeyResult result = resultMap.get(remoteKeypadObject.getInt(StringDecoder.decode("\u570dwm4BW8qc?")));
            if (result != null) {
                cipherData = result.mCipherData;
            }
        }

        return cipherData;
    }

    /**
     * Called on a failed login and on a plain keypad cancel, so stale cipher text is never sent
     * with a later request.
     */
    private void clearPassword(){
        password = null;
    }

    /**
     * Chooses where to go after a successful login. A set target native page wins unless the
     * session's login flag equals the compared constant. Otherwise action 1003 stays put and
     * action 1005 opens returnUrl, as a popup when it contains "SCLGN0020" and as a web page
     * otherwise. Any other action code navigates nowhere. returnUrl must be non-null for action
     * 1005, because indexOf is called on it.
     */
    private void handleLoginAction(int actionCode, String returnUrl){
        if (!onlyLogin) {
            if(targetNativePage != null && !StringDecoder.decode("\u484f3/=").equals(SessionManager.getInstance().getLogin2ChYn())){
                final PageInfo info = new PageInfo(targetNativePage);
                NativePageLink.startNativePage(mContext, info);
            } else {
                if (actionCode == 1003) {
                    // 이 액션은 추가 이동 없음
                } else if (actionCode == 1005) {
                    // For example, a return URL of "/x/SCLGN0020.do" opens in PopupWebActivity,
                    // while any other 1005 URL goes through goWebUsingReturnUrl.
                    if (returnUrl.indexOf("SCLGN0020") != -1) {
                        openPopupWeb(returnUrl);
                    } else {
                        goWebUsingReturnUrl(returnUrl);
                    }
                }
            }
        }
        // Runs on every path, including onlyLogin, so this screen always closes once a successful
        // login has been handled.
        finish();
    }

    private void openPopupWeb(String returnUrl) {
        final Intent intent = new Intent(mContext, PopupWebActivity.class);
        // The URL is built by prefixing SITE_DOMAIN_URL, so returnUrl is expected to be a path
        // relative to that domain.
        intent.putExtra(StringDecoder.decode("\u4418E(%pVxEEib?Cl"), Constants.SITE_DOMAIN_URL + returnUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Builds the login parameters and sends them. Every loginJson key is copied first as a string,
     * then the fixed fields are added. Because put replaces values, any copied key with the same
     * name as a fixed field is overwritten by the fixed value.
     */
    private void requestLogin(){
        final JSONObject params = new JSONObject();
        try {
            if(loginJson != null) {
                final Iterator<?> iterator = loginJson.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // URL 파라미터 인코딩을 해야 하는 경우를 걸러줍니다.
                    if (key.equals("target")) {
                        try {
                            params.put(key, URLEncoder.encode(loginJson.getString(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        params.put(key, loginJson.getString(key));
                    }
                }
            }

            // These fixed fields come after the copy loop on purpose, so client values win over
            // anything in loginJson.
            params.put("LOGIN_REQ_TYPE" , "PIN"); // 로그인구분
            params.put("PWD", password);
            params.put("TWO_ERR_RELOGIN_YN" , "N");
            params.put("PSBZ_NO" , "");
            params.put("SEC_KEYPAD_KEYVAL", keypadKeyVal);
            params.put("EMP_NO", "");
            params.put("_CUR_HPHONE_NO", SystemUtil.getPhoneNumber(mContext));
            params.put("CUR_APP", "POT");
            params.put("_CUR_VERSION_NO", SystemUtil.getApplicationVersion(mContext));
            params.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext));
            // The same device ID goes out under two keys; an encrypted copy is added below when a
            // key is available.
            params.put("_COM_SMT_UNIQUEID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
            params.put("SMTPH_MCN_ID", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));

            // PIN지정일자 전달.
            params.put("PIN_CREATE_DATE", WooriPrefs.getPinNumberDate(mContext));

            // Only runs when requestEncKey obtained a key. If encryption throws, the exception is
            // swallowed and the login goes out without the encrypted ID.
            if(encKey != null && encKey.length() > 0) {
                final AES256Cipher aes256cipher = AES256Cipher.getInstance();
                try {
                    aes256cipher.setKey(encKey);
                    final String encrypt_id = aes256cipher.AES_Encode(SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(mContext));
                    params.put("_COM_SMT_UNIQUEID_ENC", encrypt_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        final NetworkRequest request = new NetworkRequest(mContext);
        request.requestJson(Constants.LOGIN_URL, StringDecoder.decode("\u3944h$kt=%]dUh:(!%"), StringDecoder.decode("\u5941M:*QwdxFX0"),
                params, new JSONResponseHandler(this) {
                    @Override
                    public void onReceive(String apiKey, String returnCd, int actionCode, String returnUrl, JSONObject responseObject) {
                        try {
                            Logger.d(TAG, "onReceive, pageId:" + apiKey + ", returnCd:" + returnCd
                                        + ",actionCd:" + actionCode + ", returnUrl:" + returnUrl
                                        + ", response:" + (responseObject == null ? "" : responseObject.toString(2)));

                            // "0000" means success. Action 1007 goes straight to the web page with
                            // the response and skips saving the session.
                            if("0000".equals(returnCd)) {
                                if(actionCode == 1007)
                                    goWebUsingReturnUrl(returnUrl, responseObject);
                                else {
                                    // 로그인 세션 저장
                                    final SessionManager sessionManager = SessionManager.getInstance();
                                    sessionManager.setLoginSession(mContext, responseObject);

                                    // The push agreement flow runs only for smart users whose
                                    // login flag is not "Y"; all other users go straight to
                                    // handleLoginAction.
                                    if ("Y".equals(sessionManager.getSmartYn()) && ! "Y".equals(sessionManager.getLogin2ChYn())) {
                                        // The notice shows once per install: pressing OK stores
                                        // the flag, so later logins skip the dialog and go
                                        // directly to the push agreement flow.
                                        if(SessionManager.getInstance().isDigtalOtpUser() && ! WooriPrefs.getIsDigtalOtpUserNotice(mContext)){
                                            // Uses the server-supplied message when present,
                                            // otherwise the bundled string resource.
                                            final String alertMessage = responseObject.optString("DIGTAL_OTP_USER_NOTICE_MESSAGE", mContext.getString(R.string.string_digital_otp_notice));
                                            CommonAlertDialog.showOkDialog(mContext, alertMessage, new CommonAlertDialog.Callback() {
                                                @Override
                                                public void onClick(int item) {
                                                    WooriPrefs.putIsDigtalOtpUserNotice(mContext, true);
                                                    final PushAgreeController pushAgreeController = new PushAgreeController(PINLogin.this);
                                                    pushAgreeController.start(actionCode, returnUrl, responseObject, new PushAgreeController.ResultCallback() {
                                                        @Override
                                                        public void onResult(int actionCode, String returnUrl) {
                                                            handleLoginAction(actionCode, returnUrl);
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            final PushAgreeController pushAgreeController = new PushAgreeController(PINLogin.this);
                                            pushAgreeController.start(actionCode, returnUrl, responseObject, new PushAgreeController.ResultCallback() {
                                                @Override
                                                public void onResult(int actionCode, String returnUrl) {
                                                    handleLoginAction(actionCode, returnUrl);
                                                }
                                            });
                                        }
                                    } else {
                                        handleLoginAction(actionCode, returnUrl);
                                    }

                                }
                            } else {
                                // On a failed login, the stale cipher is cleared and the keypad
                                // reopens so the user can retry; the activity stays open.
                                clearPassword();
                                startTransKeyActivity();
                            }
                        } catch (JSONException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                });
        // Cleared right after the request is issued, because the parameters already hold the
        // encrypted ID. A retry gets a fresh key through requestEncKey.
        encKey = null;
    }

    /**
     * Fetches a one-time encryption key and then always calls requestLogin, even when the fetch
     * fails; in that case encKey is null and the encrypted ID is left out.
     */
    private void requestEncKey() {
        final NetworkRequest request = new NetworkRequest(mContext);
        request.requestJson(StringDecoder.decode("\u5756|X.,{von2;4l4"), null,
                new JSONResponseHandler(this) {
                    @Override
                    public void onReceive(String apiKey, String returnCd, int actionCode, String returnUrl, JSONObject responseObject) {
                        encKey = "0000".equals(returnCd) ? responseObject.optString("ENC_KEY") : null;
                        requestLogin();
                    }
                });
    }


    /**
     * Turns the locally built keypad request into TransKeyParam objects and launches the keypad
     * with request code 101, which onActivityResult handles. SEQ_NO, SECU_TYPE and LABEL_NAME are
     * required; the opt fields default to 0 or "". Any exception is swallowed, which leaves the
     * keypad unopened and the screen still showing.
     */
    private void startTransKeyActivity(){
        try {
            final JSONObject requestJson = buildKeypadRequest();
            final JSONArray keypadsJaonArray = requestJson.getJSONArray("KEYPADS");

            ArrayList<TransKeyParam> keypads = new ArrayList<TransKeyParam>();
            for(int i = 0; i< keypadsJaonArray.length();i++){
                final JSONObject jsonObject = keypadsJaonArray.getJSONObject(i);
                final TransKeyParam param = new TransKeyParam();
                param.mSeqNo = jsonObject.getInt("SEQ_NO");
                param.mSecuType = jsonObject.getString("SECU_TYPE");
                param.mRndNo = jsonObject.optInt("RND_NO");
                param.mInputId = jsonObject.optString("INPUT_ID");
                param.mKeypadType = jsonObject.optInt("KEYPAD_TYPE");
                param.mLabelName = jsonObject.getString("LABEL_NAME");
                param.mHint = jsonObject.optString("HINT");
                param.mMinLength = jsonObject.optInt("MIN_LENGTH");
                // A MAX_LENGTH of 52 is widened to 56; any other value, such as 6, is kept as it
                // is.
                param.mMaxLength = jsonObject.optInt("MAX_LENGTH") == 52 ? 56 : jsonObject.optInt("MAX_LENGTH"); // MAX_LENGTH 52이면 56로 변경
                keypads.add(param);
            }

            // 보안카드 보안키패드 화면 (new activity)
            final Intent transkeyIntent = new Intent(mContext, SecurityCardTransKeyActivity.class);
            transkeyIntent.putExtra("extra_transkey_param_array", keypads);
            transkeyIntent.putExtra("server_cert", requestJson.optString("SVR_CERT"));
            transkeyIntent.putExtra("vid_idn_data", requestJson.optString("IDN_DATA"));

            // The certificate serial is attached only when the session holds a non-empty value.
            String serailnumber = SessionManager.getInstance().getCertSerialHex();
            if(serailnumber != null && serailnumber.length() > 0)
                transkeyIntent.putExtra("search_serial_key", serailnumber);

            transkeyIntent.putExtra("extra_login_json_param", getIntent().getStringExtra("extra_login_json_param"));
            transkeyIntent.putExtra("extra_cert_list_type", 32);
            transkeyIntent.putExtra("extra_login_type", 102);
            // The full request JSON is passed along because parseTransKeyResult needs keypad
            // descriptors from the result intent to match sequence numbers to cipher results.
            transkeyIntent.putExtra("extra_transkey_request_json", requestJson.toString());
            transkeyIntent.putExtra("extra_transkey_title", requestJson.optString("TITLE"));
            transkeyIntent.putExtra("extra_transkey_secure_key", keypadKeyVal);
            startActivityForResult(transkeyIntent, 101);

            // No transition animation, matching onCreate and finish.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the keypad request entirely on the device, with no server call. It is a top-level
     * object of fixed fields plus an array holding a single keypad descriptor, so
     * startTransKeyActivity always produces one TransKeyParam.
     */
    private JSONObject buildKeypadRequest() throws JSONException{
        final JSONObject retObject = new JSONObject();
        retObject.put(StringDecoder.decode("\u4c3fWz2aED|B,w[.FL3hxhA9j"), "");
        retObject.put(StringDecoder.decode("\u410a(fS)WS^6Kk_!"), StringDecoder.decode("\u3a42X*n"));
        retObject.put(StringDecoder.decode("\u472fzx/nq44Oog!aH"), "");
        retObject.put(StringDecoder.decode("\u3e10(z=ZDq2x,9W"), "");
        retObject.put(StringDecoder.decode("\u4518%~0K+DCFP/6D"), "");
        retObject.put(StringDecoder.decode("\u3547W0</1SKLKDM!FIZJd"), StringDecoder.decode("\u412fSaE"));
        retObject.put(StringDecoder.decode("\u4224aI:+:.3:?GMh"), StringDecoder.decode("\u5a56Agd"));
        retObject.put(StringDecoder.decode("\u572ab2*FD=h<jsZ&0$b#B>"), "");
        retObject.put(StringDecoder.decode("\u4f0a~O;L]a~!CRF{"), 0);
        retObject.put(StringDecoder.decode("\u411a*R]7qPH^S,@O"), "");
        retObject.put(StringDecoder.decode("\u3923cU>2Ou25"), StringDecoder.decode("\u3332u%l*pXL9d~?a,Da9L|r7C5|^rj<P"));

        final JSONArray keypadsJaonArray = new JSONArray();
        final JSONObject retJSONObject = new JSONObject();
        retJSONObject.put(StringDecoder.decode("\u3310=P{f!f8K>qa*I"), "");
        retJSONObject.put(StringDecoder.decode("\u5555ps.^-*E6&)R6XB"), StringDecoder.decode("\u404f(3<rC]!<Mw<rzlw30RA-3G-)#^<a!8!!:Y"));
        retJSONObject.put(StringDecoder.decode("\u4235~,Y,ZTT"), StringDecoder.decode("\u5852l$&zudYSL5jlmMX&a-N"));
        retJSONObject.put(StringDecoder.decode("\u5307+{4wxL7B2"), 0);
        retJSONObject.put(StringDecoder.decode("\u5344(!I.k|+rKNpycl"), 6);
        retJSONObject.put(StringDecoder.decode("\u3410gnddYm2ISK>98!x["), 6);
        retJSONObject.put(StringDecoder.decode("\u5534xO<1.JLq=;Q$f%/"), 1);
        retJSONObject.put(StringDecoder.decode("\u4052)l}+qlqqy}Cq)|"), StringDecoder.decode("\u531e~W5"));
        retJSONObject.put(StringDecoder.decode("\u341blHq8=zX{{&"), 1);
        keypadsJaonArray.put(retJSONObject);

        retObject.put(StringDecoder.decode("\u384bptqp9jj|q#I"), keypadsJaonArray);
        return retObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_login);

        // PIN이지정이 안된경우는 PIN발급페이지로 이동합니다.
        final String pinNumberDate = WooriPrefs.getPinNumberDate(this);
        if(pinNumberDate == null || "".equals(pinNumberDate)){
            goLogin(101, getIntent().getStringExtra(StringDecoder.decode("\u391anBnk7PA>,7@f|MmUUnP.ENdxVTI2EqkJ")));
            finish();
        } else {
            readIntentExtras();
        }

        // Runs on both branches, so neither opening nor the immediate close animates.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled so no scheduled task outlives the activity.
        super.onDestroy();

        if(timer != null)
            timer.cancel();
    }


    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // 유효시간 초과 안내 후 홈으로 이동
        if(intent.getBooleanExtra(StringDecoder.decode("\u4457h/tmOcX<%Qy}|H|VnF:S>=i|zlq-al:P%y&eFqA7EG>.UX"), false)) {
            CommonAlertDialog.showOkDialog(mContext, R.string.login_alert_valid_time_exceed, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    timer = null;
                    goHome();
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, StringDecoder.decode("\u4d18c:yW1e3IN?wB]fT]1Vho&;FT&kEdK*;eWB0VTtGc") + requestCode
                + StringDecoder.decode("\u5421[(V7xj4nB<}qt*w&JD") + resultCode
                + StringDecoder.decode("\u3118VyEIcb6/cy.%") + data);

        if(101 == requestCode){
            if(Activity.RESULT_OK == resultCode){
                try{
                    password = parseTransKeyResult(data);
                    requestEncKey();
                } catch(JSONException e) {
                    e.printStackTrace();

                    // A malformed keypad result shows an error and reopens the keypad when OK is
                    // pressed, rather than closing the screen.
                    CommonAlertDialog.showOkDialog(mContext, R.string.alert_transkey_error_msg, new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            startTransKeyActivity();
                        }
                    });
                }
            } else if (101 == resultCode
                    || 100 == resultCode
                    || 103 == resultCode
                    || 105 == resultCode
                    || 104 == resultCode) {
                // Each branch sets extra_login_type equal to the result code; for example, result
                // 103 opens LoginSelect with type 103.
                Intent selectintent = null;
                if (101 == resultCode){
                    selectintent = new Intent(mContext, LoginSelect.class);
                    selectintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectintent.putExtra("extra_login_type", 101);
                } else if (100 == resultCode){
                    selectintent = new Intent(mContext, LoginSelect.class);
                    selectintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectintent.putExtra("extra_login_type", 100);
                } else if (103 == resultCode){
                    selectintent = new Intent(mContext, LoginSelect.class);
                    selectintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectintent.putExtra("extra_login_type", 103);
                } else if (105 == resultCode) {
                    selectintent = new Intent(mContext, LoginSelect.class);
                    selectintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectintent.putExtra("extra_login_type", 105);
                } else if (104 == resultCode) {
                    selectintent = new Intent(mContext, LoginSelect.class);
                    selectintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    selectintent.putExtra("extra_login_type", 104);
                }

                // Forwards the three launch values so LoginSelect can continue toward the same
                // target and parameters.
                selectintent.putExtra("extra_only_login", onlyLogin);
                selectintent.putExtra("extra_target_native_page", targetNativePage);
                selectintent.putExtra("extra_login_json_param", loginJsonParam);
                mContext.startActivity(selectintent);
                finish();
            } else {
                clearPassword();
                finish();
            }
        }
    }

    /**
     * Reads the launch extras. Invalid JSON leaves loginJson null, and keypadKeyVal is taken from
     * it only when non-empty. requestKeypadKey runs in every case.
     */
    private void readIntentExtras(){
        final Intent intent = getIntent();
        onlyLogin = intent.getBooleanExtra(StringDecoder.decode("\u4825E,p&xMrmaL^+kkPD^zhY)_"), false);
        targetNativePage = intent.getStringExtra(StringDecoder.decode("\u531adPLw+@^<]n4UKD?suB,QX~y9F6A)nQD6"));
        loginJsonParam = intent.getStringExtra(StringDecoder.decode("\u4e2bK{C-~y,5,&z?:VxOMc9;U_;uC<jr+"));

        if(loginJsonParam != null) {
            try {
                loginJson = new JSONObject(loginJsonParam);
                String tempKeypadKeyVal = loginJson.optString("SEC_KEYPAD_KEYVAL");
                if(tempKeypadKeyVal.length() > 0) {
                    keypadKeyVal = tempKeypadKeyVal;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        requestKeypadKey();
    }

    /**
     * Fetches the keypad key from the server. On success it overwrites keypadKeyVal, with "" if
     * the field is absent, and opens the keypad. On any other code the screen closes.
     */
    private void requestKeypadKey() {
        final NetworkRequest request = new NetworkRequest(mContext);
        request.requestJson(StringDecoder.decode("\u3e43OmFnPz%E2}BJqR"), null,
                new JSONResponseHandler(this) {
                    @Override
                    public void onReceive(String apiKey, String returnCd, int actionCode, String returnUrl, JSONObject responseObject) {

                        if("0000".equals(returnCd)) {
                            keypadKeyVal = responseObject.optString("SEC_KEYPAD_KEYVAL");
                            startTransKeyActivity();
                        } else {
                            finish();
                        }
                    }
                });
    }

}
