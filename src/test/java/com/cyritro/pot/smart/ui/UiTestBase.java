package com.cyritro.pot.smart.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.smart.common.network.LocalServer;
import com.cyritro.smart.common.permission.PermissionManager;
import com.samsung.android.authfw.standin.PassFrameworkStandIn;
import com.samsung.android.pass.IPassService;
import com.telsarix.v3mobileplus.interfaces.AppInterfaceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The device the screens run on in the tests: permissions granted, the V3 and Samsung Pass
 * stand-ins installed, the app's version set, and the bank's servers replaced by a LocalServer on
 * 127.0.0.1 that answers each request id (withyou) with the data of {@link #answers}.
 */
public abstract class UiTestBase {
    protected Application app;
    protected LocalServer server;
    /**
     * request id -> _RES_DATA answered with H_RETURN_CD 0000, or a function of the request body giving it;
     * a path ("/notice.do") -> raw body; the null key answers the other requests
     */
    protected final Map<String, Object> answers = new HashMap<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        PermissionManager.getInstance().setPermissionPreferences(app, "permission_init");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";

        String v3 = "com.telsarix.v3mobileplus";
        PackageInfo info = new PackageInfo();
        info.packageName = v3;
        info.versionCode = 90;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = v3;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(v3, v3 + ".interfaces.AppInterfaceService"),
                Robolectric.buildService(AppInterfaceService.class).create().get().onBind(null));

        String pass = "com.samsung.android.pass.IPassService";
        ShadowServiceManager.setServiceAvailability(pass, true);
        ShadowServiceManager.addBinderService(pass, IPassService.class, new PassFrameworkStandIn(app, 30000, 0L));

        server = LocalServer.https(request -> {
            Object answer = answers.get(request.path);
            if (answer == null) {
                answer = answers.get(request.form().get("withyou"));
            }
            if (answer == null) {
                answer = answers.get(null);
            }
            if (answer instanceof java.util.function.Function) {
                answer = ((java.util.function.Function<String, Object>) answer).apply(request.body);
            }
            if (answer instanceof String) {
                return (String) answer;
            }
            try {
                return new JSONObject().put("H_RETURN_CD", "0000")
                        .put("_RES_DATA", answer == null ? new JSONObject() : answer).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        System.setProperty("smart.server", server.base());
        Constants.initializeConnectMode(app);
        answers.put("/notice.do", "{\"NOTICE_AVAILABLE\":\"F\",\"SERVICE_AVAILABLE\":\"T\"}");
        answers.put("STCNT0012", startInfo());
        SessionManager.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("smart.server");
    }

    /** The start information the server sends (STCNT0012), with the links and banners the screens use. */
    protected static JSONObject startInfo() throws JSONException {
        JSONArray links = new JSONArray();
        for (String[] l : new String[][] {
                {"LINK_SLIDE_BAR", "/sidebar.do"}, {"LINK_CATEGORY_MENU", "/menu.do"}, {"LINK_CART", "/cart.do"},
                {"LINK_SEARCH", "/search.do"}, {"LINK_TALK_MAIN_V2", "/talk.do?PAGE=SCTLK0001"},
                {"LINK_RESERVE_TEL_V2", "/talk/reserve.do?x=1"}, {"LINK_TALK_RESEARCH_V2", "/talk/research.do?x=1"},
                {"LINK_SEARCH_EMP", "/emp.do"}, {"LINK_CERT_ISSUE", "/cert/issue.do"}, {"LINK_CERT_REG", "/cert/reg.do"},
                {"LINK_DROPDOWN_1", "/dep.do"}, {"LINK_DROPDOWN_2", "/loan.do"}, {"LINK_DROPDOWN_3", "/fund.do"},
                {"LINK_DROPDOWN_4", "/fx.do"}, {"LINK_DROPDOWN_5", "/card.do"}, {"LINK_DROPDOWN_6", "/ins.do"}}) {
            links.put(new JSONObject().put("LINK_ID", l[0]).put("PAGE_ID", "SCTLK0001").put("PAGE_TITLE", l[0])
                    .put("IWEB_ACTION", "iwebaction:" + new JSONObject().put("ACTION_URL", l[1])));
        }
        JSONArray banners = new JSONArray();
        for (String id : new String[] {"SMTPOT_LOGOUTBANNER", "SMTPOT_BIOBANNER", "SMTPOT_INTRO_NOTICE"}) {
            banners.put(new JSONObject().put("BANNER_ID", id).put("IMAGE_PATH", "/img/" + id + ".png").put("IMAGE_ALT", id)
                    .put("IWEB_ACTION", "iwebaction:" + new JSONObject().put("ACTION_URL", "/event/" + id + ".do")));
        }
        return new JSONObject().put("APP_ID", "SMTPOT").put("APP_NAME", "Smart Banking").put("APP_VER", "1.0.0")
                .put("APP_MIN_VER", "1.0.0").put("APP_UPDATE_MESSAGE", "Update the app.").put("OID", "OID1")
                .put("SERVER_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).put("SESSION_TIME", 10)
                .put("V3_AVAILABLE", "F").put("EVERSAFE_AVAILABL", "F").put("SMTPOT_BS_AVAILABLE", "T")
                .put("APP_INFO", new JSONArray().put(new JSONObject().put("APP_ID", "SMTPOT").put("STORE_MESSAGE", "")
                        .put("STORE_URL", "market://details?id=com.cyritro.pot.smart").put("SCHEME", "com.cyritro.pot.smart")))
                .put("LINK_INFO", links).put("BANNER_INFO", banners);
    }

    /** Loads the start information as the intro does. */
    protected static void loadStartInfo() throws JSONException {
        StartingInfo.setData(startInfo());
    }

    /** A logged-in customer who agreed to push notices (the personalisation popup already seen). */
    protected void login() throws JSONException {
        SessionManager.getInstance().setLoginSession(app, new JSONObject().put("USER_ID", "user1").put("USER_NM", "Kim")
                .put("SMART_YN", "N").put("PSH_SVC_AGR_YN", "T").put("_bank_list", new JSONArray()));
        SessionManager.getInstance().setPersonalView(true);
    }

    /** Starts MainActivity the way the launcher does and lets the intro finish (the app guide already seen). */
    protected org.robolectric.android.controller.ActivityController<MainActivity> startMain() throws Exception {
        com.cyritro.pot.smart.common.data.WooriPrefs.putHasShownAppGuide(app, true);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        settle();
        while (next(controller.get()) != null) {
            // the start notices the intro opens
        }
        return controller;
    }

    /** Runs the main looper until the background requests to the local server have come back. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a URL in a web view the way a page link does: through its WebViewClient. */
    protected static boolean click(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** An "iwebaction:" bridge URL with its JSON URL-encoded, as the pages send it. */
    protected static String iwebaction(JSONObject action) throws Exception {
        return "iwebaction:" + java.net.URLEncoder.encode(action.toString(), "UTF-8");
    }

    /** The message of the last alert the screens showed. */
    protected static String dialogMessage() {
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
