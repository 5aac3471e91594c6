package com.cyritro.pot.smart.common.data;

import android.content.Context;
import android.os.Bundle;

import com.cyritro.smart.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 
 * 앱 시작 정보 클래스
 * 
 */
public class StartingInfo {

    /**
     * 전자 서명 서비스 유무
     */
    public String mBankSignAvailable;
    /**
     * 서비스 메시지
     */
    public String mNoticeMessage;
    /**
     * 서비스 가능 여부
     */
    public String mServiceAvailable;
    /**
     * 서비스 푸쉬 가능 여부
     */
    public String mServicePushAvailable;
    /**
     * 단말 정보 등록 설명 서비스 이용 가능 여부
     */
    public String mDeviceIdNoticeAvailable;
    /**
     * 앱 업데이트 메시지
     */
    public String mAppUpdateMessage;
    /**
     * 기존 버전 업데이트 메시지
     */
    public String mAppOUpdateMessage;
    /**
     * OID
     */
    public String mOID;
    /**
     * 서버 시간
     */
    public String mServerTime;
    /**
     * JSON String 정보
     */
    public String mJSONString;

    /**
     * 앱 설정 정보 Map Key : APP_ID
     */
    public Map<String, AppInfo> mAppInfoMap;
    /**
     * WEB 페이지 링크 정보 Map Key : LINK_ID
     */
    public Map<String, LinkInfo> mLinkInfoMap;

    /**
     * WEB 배너 정보 Map Key : BANNER_ID
     */
    public Map<String, BannerInfo> mBannerInfoMap;

    /**
     * 빠른 메뉴 정보 List
     */
    public ArrayList<LinkInfo> mQuickMenuList;

    /**
     * KT 앱스토어 URL
     */
    public String mKtAppstoreUrl;

    /**
     * 기존 APP ID Key
     */
    public String mAppId;
    /**
     * APP 이름
     */
    public String mAppName;
    /**
     * 버전
     */
    public String mAppVer;
    /**
     * 최소 버전 (업데이트 불필요 버전)
     */
    public String mAppMinVer;
    /**
     * 자동 세션 타임
     */
    public int mSessionTime;
    /**
     * V3 보안 체크 여부
     */
    public String mV3RunningCheck;
    /**
     * Eversafe 사용 여부
     */
    public String mEversafeAvailable;

    /**
     * SMS 스크랩 필터 사용 여부
     */
    public String mSmsAuthScrapFilter;

    /**
     * 기존 버전 업데이트 메시지 표시 여부
     */
    public String mAppOUpdateDisplay;

    /**
     * 빠른 메뉴 링크 ID prefix
     */
    public final String PREFIX_MENU_ID = "LINK_QUICK_";

    /**
     * StartingInfo Singleton 인스턴스
     */
    private static StartingInfo sInstance;

    /**
     * StartingInfo Singleton Instance 얻기
     * 
     * @return StartingInfo Instance
     */
    public static StartingInfo getInstance() {
        // Created lazily on first use. The second null check inside the lock stops two threads
        // from each creating an instance.
        if (sInstance == null) {
            synchronized (StartingInfo.class) {
                if (sInstance == null) {
                    sInstance = new StartingInfo();
                }
            }
        }
        return sInstance;
    }

    /**
     * 생성자
     */
    private StartingInfo() {

    }

    /**
     * 전자 서명 서비스 유무
     * 
     * @return 전자 서명 유무
     */
    public boolean isBankSignAvailable() {
        // Only the exact string "T" counts as enabled. Empty or missing values read as false.
        return "T".equals(mBankSignAvailable);
    }

    /**
     * StartingInfo 데이터 복구
     * 
     * @param info
     *            bundle 객체
     */
    public static void restore(Bundle info) {
        // Restores from the JSON text stored under "extra_starting_info". A missing key leaves the
        // singleton untouched, and malformed JSON is logged, not thrown.
        String startingInfo = info.getString("extra_starting_info");
        if (startingInfo != null) {
            try {
                JSONObject jsonObject = new JSONObject(startingInfo);
                setData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * StartingInfo 데이터 설정
     * 
     * @param jsonObject
     *            json 객체
     * @return StartingInfo Instance
     * @throws JSONException
     */
    public static StartingInfo setData(JSONObject jsonObject) throws JSONException {
        // Fields are written into the shared singleton in place. A JSONException part way through
        // leaves earlier fields updated and later ones from the previous load.
        StartingInfo startingInfo = StartingInfo.getInstance();
        // Keys read with getString or getInt are required and throw when absent. Keys read with
        // optString default to an empty string.
        startingInfo.mAppId = jsonObject.getString("APP_ID");
        startingInfo.mAppName = jsonObject.getString("APP_NAME");
        startingInfo.mAppVer = jsonObject.getString("APP_VER");
        startingInfo.mAppMinVer = jsonObject.getString("APP_MIN_VER");
        startingInfo.mAppUpdateMessage = jsonObject.getString("APP_UPDATE_MESSAGE");
        startingInfo.mAppOUpdateDisplay = jsonObject.optString("APP_O_UPDATE_DISPLAY");
        startingInfo.mAppOUpdateMessage = jsonObject.optString("APP_O_UPDATE_MESSAGE");
        // SESSION_TIME must be a number or a numeric string, or getInt throws.
        startingInfo.mSessionTime = jsonObject.getInt("SESSION_TIME");
        startingInfo.mNoticeMessage = jsonObject.optString("NOTICE_MESSAGE");
        startingInfo.mServiceAvailable = jsonObject.optString("SERVICE_AVAILABLE");
        startingInfo.mOID = jsonObject.getString("OID");
        startingInfo.mServerTime = jsonObject.getString("SERVER_TIME");
        startingInfo.mV3RunningCheck = jsonObject.getString("V3_AVAILABLE");
        startingInfo.mSmsAuthScrapFilter = jsonObject.optString("SMS_SCRAP_FILTER");
        startingInfo.mEversafeAvailable = jsonObject.optString("EVERSAFE_AVAILABL");
        startingInfo.mServicePushAvailable = jsonObject.optString("SERVICE_PUSH_AVAILABLE");
        startingInfo.mDeviceIdNoticeAvailable = jsonObject.optString("SMTPOT_DEVICE_ID_NOTICE_AVAILABLE");
        startingInfo.mBankSignAvailable = jsonObject.optString("SMTPOT_BS_AVAILABLE");

        // APP_INFO 파싱
        startingInfo.mAppInfoMap = new HashMap<String, AppInfo>();
        // Each map is replaced rather than merged, so entries from a previous load are dropped.
        JSONArray appInfoArray = jsonObject.getJSONArray("APP_INFO");
        for (int i = 0; i < appInfoArray.length(); i++) {
            JSONObject appInfoObj = appInfoArray.getJSONObject(i);
            AppInfo appInfo = new AppInfo();
            appInfo.mAppId = appInfoObj.getString("APP_ID");
            appInfo.mStoreMessage = appInfoObj.getString("STORE_MESSAGE");
            appInfo.mStoreUrl = appInfoObj.getString("STORE_URL");
            appInfo.mScheme = appInfoObj.getString("SCHEME");
            appInfo.mUseSSO = appInfoObj.optString("USE_SSO");
            // If two entries share an APP_ID, the later one replaces the earlier.
            startingInfo.mAppInfoMap.put(appInfo.mAppId, appInfo);
        }

        // LINK_INFO 파싱
        startingInfo.mLinkInfoMap = new HashMap<String, LinkInfo>();
        JSONArray linkInfoArray = jsonObject.getJSONArray("LINK_INFO");
        for (int i = 0; i < linkInfoArray.length(); i++) {
            JSONObject linkInfoObj = linkInfoArray.getJSONObject(i);
            String iWebAction = linkInfoObj.getString("IWEB_ACTION");
            LinkInfo linkInfo = new LinkInfo();
            // IWEB_ACTION holds the "iwebaction:" prefix followed by JSON text. A value no longer
            // than the prefix leaves mIWebAction null. Unparsable JSON is logged and also leaves
            // it null.
            if (iWebAction.length() > "iwebaction:".length()) {
                try {
                    linkInfo.mIWebAction = new JSONObject(iWebAction.substring("iwebaction:".length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            linkInfo.mLinkId = linkInfoObj.getString("LINK_ID");
            linkInfo.mPageId = linkInfoObj.getString("PAGE_ID");
            linkInfo.mPageTitle = linkInfoObj.getString("PAGE_TITLE");
            // If two entries share a LINK_ID, the later one replaces the earlier.
            startingInfo.mLinkInfoMap.put(linkInfo.mLinkId, linkInfo);
        }

        // BANNER_INFO 파싱
        startingInfo.mBannerInfoMap = new HashMap<String, BannerInfo>();
        JSONArray bannerInfoArray = jsonObject.getJSONArray("BANNER_INFO");
        for (int i = 0; i < bannerInfoArray.length(); i++) {
            JSONObject bannerInfoObj = bannerInfoArray.getJSONObject(i);
            String iWebAction = bannerInfoObj.getString("IWEB_ACTION");
            BannerInfo bannerInfo = new BannerInfo();
            // Same prefix rule as for links: a short or unparsable value leaves mIWebAction null.
            if (iWebAction.length() > "iwebaction:".length()) {
                try {
                    bannerInfo.mIWebAction = new JSONObject(iWebAction.substring("iwebaction:".length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bannerInfo.mBannerID = bannerInfoObj.getString("BANNER_ID");
            bannerInfo.mImagePath = bannerInfoObj.getString("IMAGE_PATH");
            bannerInfo.mImageAlt = bannerInfoObj.getString("IMAGE_ALT");
            // If two entries share a BANNER_ID, the later one replaces the earlier.
            startingInfo.mBannerInfoMap.put(bannerInfo.mBannerID, bannerInfo);
        }

        // 빠른 메뉴 세팅
        List<Integer> quickMenuIdList = new ArrayList<Integer>();
        for (String key : startingInfo.mLinkInfoMap.keySet()) {
            // contains matches the prefix anywhere in the key, and replace removes every
            // occurrence of it. For example, "LINK_QUICK_3" yields 3.
            if (key.contains(startingInfo.PREFIX_MENU_ID)) {
                try {
                    quickMenuIdList.add(Integer.parseInt(key.replace(startingInfo.PREFIX_MENU_ID, "")));
                } catch (NumberFormatException e) {
                    // A non-numeric suffix is recorded as -1 and skipped when the list is built.
                    quickMenuIdList.add(-1);
                    e.printStackTrace();
                }
            }
        }
        Object[] quickMenuId = quickMenuIdList.toArray();
        // Sorting works because every element is an Integer. The menu comes out in numeric order,
        // so LINK_QUICK_10 follows LINK_QUICK_2 rather than preceding it as text would.
        Arrays.sort(quickMenuId);
        startingInfo.mQuickMenuList = new ArrayList<LinkInfo>();
        for (Object quickId : quickMenuId) {
            if ((Integer) quickId != -1) {
                startingInfo.mQuickMenuList.add(startingInfo.mLinkInfoMap.get(startingInfo.PREFIX_MENU_ID + quickId));
            }
        }
        // Keeps the whole payload as text so it can later be handed back to restore.
        startingInfo.mJSONString = jsonObject.toString();
        return startingInfo;
    }

    /**
     * 모든 App 설치 여부 얻기.
     * 
     * @param context
     *            컨텍스트
     * @return 설치 여부 JSONObject
     * @throws JSONException
     */
    public JSONObject getAllAppInstallYN(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        for (AppInfo appInfo : mAppInfoMap.values()) {
            // Maps each app id to "T" or "F", checked by its scheme. setData must have run first,
            // since mAppInfoMap is null before that.
            json.put(appInfo.mAppId, SystemUtil.isApplicationInstalled(context, appInfo.mScheme) ? "T" : "F");
        }
        return json;
    }

    /**
     * App 적보 얻기
     * 
     * @param appId
     *            App ID
     * @return AppInfo 객체
     */
    public AppInfo getAppInfo(String appId) {
        // Returns null for an unknown id. Requires setData to have run, since the map is null
        // before that.
        return mAppInfoMap.get(appId);
    }

    /**
     * 웹페이지 링크 정보 얻기
     * 
     * @param linkId
     *            Link ID
     * @return LinkInfo 객체
     */
    public LinkInfo getLinkInfo(String linkId) {
        return mLinkInfoMap.get(linkId);
    }

    /**
     * 배너 정보 얻기
     * 
     * @param bannerId
     *            Banner ID
     * @return BannerInfo 객체
     */
    public BannerInfo getBannerInfo(String bannerId) {
        return mBannerInfoMap.get(bannerId);
    }

    /**
     * IWeb액션 얻기
     * 
     * @param actionId
     *            Action ID
     * @return IWeb 액션 JSONObject
     */
    public JSONObject getIWebAction(String actionId) {
        LinkInfo linkInfo = mLinkInfoMap.get(actionId);
        if (linkInfo != null) {
            return linkInfo.mIWebAction;
        }
        // Null when the id is unknown or the link had no parsable action.
        return null;
    }

    /**
     * 웹 페이지 URL 얻기
     * 
     * @param linkId
     *            Link ID
     * @return 웹 페이지 URL
     */
    public String getWebPageUrl(String linkId) {
        LinkInfo linkInfo = mLinkInfoMap.get(linkId);
        if (linkInfo != null) {
            return linkInfo.getWebPageURL();
        }
        // Empty string, not null, for an unknown link id.
        return "";
    }

    /**
     * 빠른 메뉴 정보 List 얻기.
     * 
     * @return linkinfo 객체
     */
    public ArrayList<LinkInfo> getQuickMenuList() {
        return mQuickMenuList;
    }

    /**
     * V3 보안 설정
     * 
     * @return V3 보안 설정 여부
     */
    public boolean isV3RunningCheck() {
        return "T".equals(mV3RunningCheck);
    }

    /**
     * Eversafe 사용 여부
     * 
     * @return Eversafe 사용 여부
     */
    public boolean isEversafeAvailable() {
        return "T".equals(mEversafeAvailable);
    }
}
