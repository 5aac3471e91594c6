/*
 * Keeps the logged-in user's session state in one process-wide singleton: identity, certificate
 * flags, push consent, talk state, scraping data, bank list and login timing. setLoginSession
 * fills most fields from a login JSON response and decides whether the session counts as logged
 * in. The static clear wipes WebView cookies and resets the instance. The static request methods
 * send logout and session-refresh calls through NetworkRequest with no response handler. Fields
 * are plain and unsynchronized, so every caller sees and changes the same shared state.
 */
package com.cyritro.pot.smart.common.session;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.tms.sdk.common.util.DataKeyUtil;
import com.cyritro.pot.smart.common.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SessionManager sInstance;

    private String mSecureKey;
    private String mUserId;
    private String mUserNm;
    private String mAgreeUrl;

    private String mPsbzNo13;
    private String mSmartYn;

    private String mPushStatus;
    private String mInputActUse;

    private String mCertSerial;
    private String mCertSerialHex;
    private String mICCertLogin;
    private String mBIOCertLogin;

    private String mScrapCertInfo;
    private String mScrapCertPW;
    private String mScrapData;
    private String mScrapKey;

    // 푸시 서비스 동의여부
    private String mPSH_SVC_AGR_YN;

    // 톡 정보
    private boolean mIsTalkIng;
    private String mTalkID;
    private boolean mIsTalkShow;
    private String mTalkParam;
    private boolean mIsTalkActive;
    private boolean mIsNewTalkMessage;

    /**
     * Holds SystemClock.elapsedRealtime milliseconds from the last login. 0 means it has been
     * cleared.
     */
    private long mLastSessionUpdateTime;
    private String mLogin2ChYn;

    /**
     * Null before any login and again after clear, so readers must handle null as well as an empty
     * list.
     */
    private List<BankInfo> mBankInfoList;

    private boolean mIsLogin;
    private boolean mIsPersonalView = false;

    private String mNaviButtonHidden; //하단 네비바 버튼의 하이드 여부

    //디지털OTP 사용자 여부
    private boolean mIsDigtalOtpUser;

    private SessionManager() {
    }

    /**
     * Static so it can run even when no instance exists. In that case only the cookies are
     * removed.
     */
    public static void clear() {
        // 쿠키 제거
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.removeAllCookie();

        // 정보 초기화
        if (sInstance != null) {
            // Note that mICCertLogin, mBIOCertLogin, mIsTalkActive, mIsNewTalkMessage and
            // mIsDigtalOtpUser are not reset here and keep their last values. The first three are
            // only overwritten by the next setLoginSession.
            sInstance.mIsLogin = false;
            sInstance.mLastSessionUpdateTime = 0;
            sInstance.mUserId = null;
            sInstance.mUserNm = null;
            sInstance.mPsbzNo13 = null;
            sInstance.mSmartYn = null;
            sInstance.mAgreeUrl = null;
            sInstance.mSecureKey = null;
            sInstance.mPushStatus = null;
            sInstance.mInputActUse = null;
            sInstance.mCertSerial = null;
            sInstance.mCertSerialHex = null;
            sInstance.mBankInfoList = null;
            sInstance.mPSH_SVC_AGR_YN = null;
            sInstance.mIsPersonalView = false;
            sInstance.mLogin2ChYn = null;
            sInstance.mNaviButtonHidden = null;
            // The talk and scrap fields go back to empty strings rather than null, unlike the
            // fields reset just above.
            sInstance.initTalkInfo();
            sInstance.initScrapData();
        }
    }

    public static SessionManager getInstance() {
        if (sInstance == null) {
            synchronized (SessionManager.class) {
                if (sInstance == null) {
                    sInstance = new SessionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The broadcast requires the named permission, so only receivers holding it get the
     * talk-finish action. The logout request is then sent with null params and no callback, and
     * this method changes no local state itself.
     */
    public static void requestLogout(Context context, boolean showProgress) {
        context.sendBroadcast(new Intent("action_talk_finish"), "com.cyritro.pot.smart.permission.INNER_MESSAGE");

        new NetworkRequest(context).requestJson("SCLGN0019", null, showProgress, null);
    }

    /**
     * Sends the refresh request without a progress indicator. mLastSessionUpdateTime is not
     * changed here.
     */
    public static void requestSessionTimeUpdate(Context context) {
        new NetworkRequest(context).requestJson("SCCOM0071", null, false, null);
    }

    public static void requestSessionTimeUpdate(Context context, boolean showProgress) {
        new NetworkRequest(context).requestJson("SCCOM0071", null, showProgress, null);
    }

    public String getAgreeUrl() {
        return mAgreeUrl;
    }

    public String getBIOCertLoginYn() {
        return mBIOCertLogin;
    }

    public List<BankInfo> getBankInfoList() {
        return mBankInfoList;
    }

    public String getCertSerial() {
        return mCertSerial;
    }

    public String getCertSerialHex() {
        return mCertSerialHex;
    }

    public String getICCertLoginYn() {
        return mICCertLogin;
    }

    public String getInputActUse() {
        return mInputActUse;
    }

    public boolean getIsPersonalView() {
        return mIsPersonalView;
    }

    public long getLastSessionUpdateTime() {
        return mLastSessionUpdateTime;
    }

    public String getLogin2ChYn() {
        return mLogin2ChYn;
    }

    public String getNaviButtonHidden() {
        return mNaviButtonHidden;
    }

    public String getPsbzNo13() {
        return mPsbzNo13;
    }

    public String getPshSvcAgrYn() {
        return mPSH_SVC_AGR_YN;
    }

    public String getPushStatus() {
        return mPushStatus;
    }

    public String getScrapCertInfo() {
        return mScrapCertInfo;
    }

    public String getScrapCertPW() {
        return mScrapCertPW;
    }

    public String getScrapData() {
        return mScrapData;
    }

    public String getScrapKey() {
        return mScrapKey;
    }

    public String getSecureKey() {
        return mSecureKey;
    }

    public String getSmartYn() {
        return mSmartYn;
    }

    public String getTalkID() {
        return mTalkID;
    }

    public String getTalkParam() {
        return mTalkParam;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserNm() {
        return mUserNm;
    }

    public void initScrapData() {
        mScrapCertInfo = "";
        mScrapCertPW = "";
        mScrapData = "";
        mScrapKey = "";
    }

    public void initTalkInfo() {
        mIsTalkIng = false;
        mTalkID = "";
        mIsTalkShow = false;
        mTalkParam = "";
    }

    public boolean isDigtalOtpUser() {
        return mIsDigtalOtpUser;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public boolean isNewTalkMessage() {
        return mIsNewTalkMessage;
    }

    public boolean isTalkActive() {
        return mIsTalkActive;
    }

    public boolean isTalkIng() {
        return mIsTalkIng;
    }

    public boolean isTalkShow() {
        return mIsTalkShow;
    }

    public void setAgreeUrl(String agreeUrl) {
        mAgreeUrl = agreeUrl;
    }

    public void setBIOCertLoginYn(String bioCertLogin) {
        mBIOCertLogin = bioCertLogin;
    }

    public void setBankInfoList(List<BankInfo> bankInfoList) {
        mBankInfoList = bankInfoList;
    }

    public void setCertSerial(String certSerial) {
        mCertSerial = certSerial;
    }

    public void setCertSerialHex(String certSerialHex) {
        mCertSerialHex = certSerialHex;
    }

    public void setDigtalOtpUser(boolean isDigtalOtpUser) {
        mIsDigtalOtpUser = isDigtalOtpUser;
    }

    public void setICCertLoginYn(String iCCertLogin) {
        mICCertLogin = iCCertLogin;
    }

    public void setInputActUse(String inputActUse) {
        mInputActUse = inputActUse;
    }

    public void setIsNewTalkMessage(boolean isNewTalkMessage) {
        mIsNewTalkMessage = isNewTalkMessage;
    }

    public void setIsTalkActive(boolean isTalkActive) {
        mIsTalkActive = isTalkActive;
    }

    public void setIsTalkIng(boolean isTalkIng) {
        mIsTalkIng = isTalkIng;
    }

    public void setIsTalkShow(boolean isTalkShow) {
        mIsTalkShow = isTalkShow;
    }

    public void setLastSessionUpdateTime(long lastSessionUpdateTime) {
        mLastSessionUpdateTime = lastSessionUpdateTime;
    }

    public void setLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }

    public void setLogin2ChYn(String login2ChYn) {
        mLogin2ChYn = login2ChYn;
    }

    /**
     * optString returns "" for missing keys, so absent values become empty strings, not null.
     * getJSONArray throws JSONException when "_bank_list" is missing or not an array. At that
     * point the fields above are already overwritten, while the bank list, navi flag, login state
     * and OTP flag keep their old values.
     */
    public void setLoginSession(Context context, JSONObject jsonObject) throws JSONException {
        setUserId(jsonObject.optString("USER_ID"));
        setUserNm(jsonObject.optString("USER_NM"));
        setPsbzNo13(jsonObject.optString("PSBZ_NO_13"));
        setSmartYn(jsonObject.optString("SMART_YN"));
        setAgreeUrl(jsonObject.optString("AGREE_URL"));
        setSecureKey(jsonObject.optString("SEC_KEYPAD_KEY"));     // 보안키패드 Key 값 저장
        setInputActUse(jsonObject.optString("_INPUT_ACT_USE"));
        setPushStatus(jsonObject.optString("PUSH_STATUS"));
        // Also persists a derived notification flag through DataKeyUtil; see setPshSvcAgrYn.
        setPshSvcAgrYn(context, jsonObject.optString("PSH_SVC_AGR_YN"));

        setCertSerial(jsonObject.optString("_CERT_SERIAL"));
        setCertSerialHex(jsonObject.optString("_CERT_SERIAL_HEX"));
        setICCertLoginYn(jsonObject.optString("IC_CERT_USE"));
        setBIOCertLoginYn(jsonObject.optString("BIO_CERT_USE"));

        List<BankInfo> bankInfoList = new ArrayList<>();
        JSONArray bankJsonList = jsonObject.getJSONArray("_bank_list");
        for (int i = 0; i < bankJsonList.length(); i++) {
            BankInfo bankInfo = new BankInfo();
            // Throws JSONException if an element is not an object, and the entries parsed so far
            // are discarded.
            JSONObject bankJson = bankJsonList.getJSONObject(i);
            bankInfo.mBankCode = bankJson.optString("_bank_code");
            bankInfo.mBankName = bankJson.optString("_bank_name");
            bankInfo.mBankAlias = bankJson.optString("_bank_alias");
            bankInfo.mSecCodeYn = bankJson.optString("_sec_code_yn");
            bankInfoList.add(bankInfo);
        }
        setBankInfoList(bankInfoList);

        setNaviButtonHidden(jsonObject.optString("NAVI_BUTTON_HIDDEN"));
        setLogin2ChYn(jsonObject.optString("IS_2CH_LOGIN_YN"));
        // Example: "Y" leaves isLogin false and the timestamp unchanged. Any other value,
        // including a missing key ("" from optString), sets isLogin true and stamps the current
        // time.
        if ("Y".equals(jsonObject.optString("IS_2CH_LOGIN_YN"))) {
            // 추가인증이 필요한 경우
            setLogin(false);
        } else {
            // 추가인증이 필요없는 경우(일반 로그인)
            setLogin(true);
            // elapsedRealtime counts from boot and ignores wall-clock changes, so it suits
            // measuring time since login.
            setLastSessionUpdateTime(SystemClock.elapsedRealtime());
        }

        //디지털 OTP 사용자 여부
        if (jsonObject.has("IS_DIGTAL_OTP_USER_NOTICE") && "Y".equals(jsonObject.optString("IS_DIGTAL_OTP_USER_NOTICE"))) {
            setDigtalOtpUser(true);
        } else {
            setDigtalOtpUser(false);
        }
    }

    /**
     * Logging in stamps the current elapsed time. Logging out leaves the old timestamp in place.
     */
    public void setLoginStatusChange(boolean isLogin) {
        setLogin(isLogin);
        if (isLogin) {
            setLastSessionUpdateTime(SystemClock.elapsedRealtime());
        }
    }

    public void setNaviButtonHidden(String flag) {
        mNaviButtonHidden = flag;
    }

    public void setPersonalView(boolean personalView) {
        mIsPersonalView = personalView;
    }

    public void setPsbzNo13(String psbzNo13) {
        mPsbzNo13 = psbzNo13;
    }

    /**
     * Stores the raw value but persists only "Y" or "N" under "noti_flag": "T" maps to "Y", and
     * anything else, including null or "", maps to "N".
     */
    public void setPshSvcAgrYn(Context context, String pshSvcAgrYn) {
        mPSH_SVC_AGR_YN = pshSvcAgrYn;
        DataKeyUtil.setDBKey(context, "noti_flag", "T".equals(pshSvcAgrYn) ? "Y" : "N");
    }

    public void setPushStatus(String pushStatus) {
        mPushStatus = pushStatus;
    }

    public void setScrapCertInfo(String scrapCertInfo) {
        mScrapCertInfo = scrapCertInfo;
    }

    public void setScrapCertPW(String scrapCertPW) {
        mScrapCertPW = scrapCertPW;
    }

    public void setScrapData(String scrapData) {
        mScrapData = scrapData;
    }

    public void setScrapKey(String scrapKey) {
        mScrapKey = scrapKey;
    }

    public void setSecureKey(String secureKey) {
        mSecureKey = secureKey;
    }

    public void setSmartYn(String smartYn) {
        mSmartYn = smartYn;
    }

    public void setTalkID(String talkID) {
        mTalkID = talkID;
    }

    public void setTalkParam(String talkParam) {
        mTalkParam = talkParam;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserNm(String userNm) {
        mUserNm = userNm;
    }
}
