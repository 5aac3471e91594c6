package com.cyritro.pot.smart.ui.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartJson;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.smart.common.network.LocalServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Starts the app's screens the way the app does and waits for their background work. */
public final class Screens {

    private Screens() {
    }

    /** The start info of the server (StartJson), with the links and banners these screens use. */
    public static void startInfo() throws Exception {
        JSONObject json = StartJson.base();
        json.getJSONArray("APP_INFO").put(StartJson.app("SMTPOT", "com.cyritro.pot.smart", "N"));
        json.getJSONArray("LINK_INFO")
                .put(StartJson.link("LINK_CERT_ISSUE", "SCCRT0100", "Issue", "/cert/issue.do"))
                .put(StartJson.link("LINK_CERT_RENEW", "SCCRT0101", "Renew", "/cert/renew.do?T=1"))
                .put(StartJson.link("LINK_SEARCH_BRCH", "SCMAP0001", "Branches", "/map/search.do"));
        json.getJSONArray("BANNER_INFO")
                .put(new JSONObject().put("BANNER_ID", "SMTPOT_LOGOUTBANNER").put("IMAGE_PATH", "/img/logout.png")
                        .put("IMAGE_ALT", "See you").put("IWEB_ACTION", "iwebaction:" + new JSONObject().put("ACTION_URL", "/bye.do")))
                .put(new JSONObject().put("BANNER_ID", "SMTPOT_BIOBANNER").put("IMAGE_PATH", "/img/bio.png")
                        .put("IMAGE_ALT", "Face login").put("IWEB_ACTION", "iwebaction:" + new JSONObject().put("ACTION_URL", "/bio.do")));
        StartingInfo.setData(json);
    }

    /** The bank's JSON server on 127.0.0.1; Constants point the app at it until stop. */
    public static LocalServer appServer(LocalServer.Responder responder) throws Exception {
        LocalServer server = LocalServer.https(responder);
        Constants.SITE_DOMAIN_URL = server.base();
        Constants.HOST_URL = server.url("/json.do");
        return server;
    }

    private static final String SITE = Constants.SITE_DOMAIN_URL;
    private static final String HOST = Constants.HOST_URL;

    public static void stop(LocalServer server) {
        server.stop();
        Constants.SITE_DOMAIN_URL = SITE;
        Constants.HOST_URL = HOST;
    }

    /** A reply of the JSON server: H_RETURN_CD 0000 with the given _RES_DATA. */
    public static String ok(JSONObject data) {
        return reply("0000", null, data);
    }

    /** A refusal of the JSON server, shown by the app as an error dialog with the message. */
    public static String refused(String code, String message) {
        return reply(code, message, null);
    }

    private static String reply(String code, String message, JSONObject data) {
        try {
            return new JSONObject().put("H_RETURN_CD", code).put("H_RETURN_MSG", message).put("_RES_DATA", data).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request id (component) of a request to the JSON server. */
    public static String requestId(LocalServer.Request request) {
        return request.body.replaceAll("(?s).*[?&]?withyou=([^&]*).*", "$1");
    }

    /** The _REQ_DATA a screen sent to the JSON server ({} when it sent none). */
    public static JSONObject requestData(LocalServer.Request request) {
        try {
            String json = request.body.substring(request.body.indexOf("_JSON_DATA=") + "_JSON_DATA=".length());
            JSONObject data = new JSONObject(json).optJSONObject("_REQ_DATA");
            return data == null ? new JSONObject() : data;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a native page by its id from a plain host, as NativePageLink does for the web pages. */
    public static Activity openNativePage(String appUrl, String reqParam) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PageInfo page = new PageInfo(appUrl);
        page.mReqParam = reqParam;
        if (!NativePageLink.startNativePage(host, page)) {
            throw new AssertionError("no page for " + appUrl);
        }
        return next(host);
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (tasks that the screens delay). */
    public static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for an alert whose message is not the given one (the last alert seen before). */
    public static AlertDialog waitForAlert(AlertDialog before) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog waitForAlert() throws InterruptedException {
        return waitForAlert(null);
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    public static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
