/*
 * Test helpers that drive the app's screens under Robolectric against a local BankSite. site()
 * starts the server, points the app at it through the smart.server system property and loads its
 * start information; stop() undoes all three, so every site() needs a matching stop(). Requests go
 * out through the app's own HttpClient with the device uid and request id in the form body, and
 * only the _RES_DATA part of each answer is kept. Screens are built one at a time from the intents
 * Robolectric records, and the wait helpers pump the paused main looper so that work posted back
 * by background tasks runs before a test checks it.
 */
package com.cyritro.pot.smart.ui.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.cyritro.smart.common.network.HttpClient;
import com.cyritro.smart.common.network.LocalServer;
import com.cyritro.smart.common.network.Protocol;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Starts the app's screens the way the app does and waits for their background work. */
public final class Screens {

    private Screens() {
    }

    /**
     * The bank's site stand-in (stubs) on 127.0.0.1, the app pointed at it (smart.server) and its
     * start information loaded as the intro loads it.
     */
    public static BankSite site() throws Exception {
        LocalServer.trustTestKeys();
        // a device has an ANDROID_ID (Eversafe's token carries it); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "9774d56d682e549c");
        BankSite site = BankSite.start(0);
        System.setProperty("smart.server", site.base());
        // Re-runs the app's connect-mode setup now that smart.server is set; stop() runs it again
        // after clearing the property.
        Constants.initializeConnectMode(RuntimeEnvironment.getApplication());
        // Must come after the property and the connect setup, since it posts to whatever the app
        // points at.
        loadStartInfo();
        return site;
    }

    /**
     * Mirrors site() in reverse: stop the server, drop the property, then re-run the connect setup
     * without it.
     */
    public static void stop(BankSite site) {
        site.stop();
        System.clearProperty("smart.server");
        Constants.initializeConnectMode(RuntimeEnvironment.getApplication());
    }

    /** The site's start information (STCNT0012), loaded without keeping the site. */
    public static void startInfo() throws Exception {
        // Starts a site only to fill StartingInfo and stops it at once; the loaded data stays in
        // StartingInfo after the site is gone.
        stop(site());
    }

    /** Loads the start information of the site the app points at (STCNT0012). */
    public static void loadStartInfo() throws Exception {
        StartingInfo.setData(post("STCNT0012", new JSONObject()));
    }

    /** Logs in at the site as its first user, as a login screen does, and keeps the session. */
    public static void login(BankSite site) throws Exception {
        // Takes the first entry of the site's USERS array, so a site with no users makes this
        // throw a JSONException; the login answer's _RES_DATA becomes the session.
        JSONObject user = site.data.getJSONArray("USERS").getJSONObject(0);
        SessionManager.getInstance().setLoginSession(RuntimeEnvironment.getApplication(), post("SCLGN0005",
                new JSONObject().put("USER_ID", user.getString("USER_ID")).put("PWD", user.getString("PWD"))));
    }

    /** Whether the site has received a request of the given id (withyou). */
    public static boolean sent(BankSite site, String id) {
        // True once any recorded request carries this id; a test can clear the site's received
        // list to look only at later requests.
        return site.received.stream().anyMatch(r -> id.equals(r.id()));
    }

    /** Posts a request to the site as the app does, from this device (_COM_SSAID). */
    private static JSONObject post(String id, JSONObject data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Builds the same form body the app sends: the device uid made from the Android id with
        // argument 3, the request id in withyou, and the payload wrapped by Protocol.
        String answer = new HttpClient(app).requestPost(Constants.HOST_URL, "_COM_SSAID="
                + DeviceUidUtil.getDeviceUidBase64(DeviceUidUtil.getAndroidId(app), 3) + "&withyou=" + id
                + "&_JSON_DATA=" + Protocol.makeRequestJSONDataString(data));
        // An answer without a _RES_DATA object throws here, so a refused request fails the test at
        // the call.
        return new JSONObject(answer).getJSONObject("_RES_DATA");
    }

    /** Opens a native page by its id from a plain host, as NativePageLink does for the web pages. */
    public static Activity openNativePage(String appUrl, String reqParam) {
        // A bare activity serves as the starter, so the page's own screen is the only activity it
        // starts and next() can pick up that intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PageInfo page = new PageInfo(appUrl);
        page.mReqParam = reqParam;
        // startNativePage returns false when it has no screen for the id, so the test fails naming
        // the id.
        if (!NativePageLink.startNativePage(host, page)) {
            throw new AssertionError("no page for " + appUrl);
        }
        return next(host);
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's record, so each start is
        // consumed once and a second call reads another one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            // Only explicit intents work: the class comes from the component's name and must be an
            // Activity, else asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible;
            // idle() then runs what the screen posted during that.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // Runs everything already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (tasks that the screens delay). */
    public static void after(long millis) {
        // Moves the looper's clock forward and runs what falls due; after(1000) runs a task posted
        // with a 1000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, since background threads run in real time while the
        // main looper only runs when idled.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep lets background threads make progress before the next round of
            // idling.
            Thread.sleep(20);
        }
    }

    /** Waits for an alert whose message is not the given one (the last alert seen before). */
    public static AlertDialog waitForAlert(AlertDialog before) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A progress dialog is also an AlertDialog and would end the wait early, so it is
            // skipped; the dialog passed in is compared by identity, so an alert already up before
            // the action does not count.
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // Reads the latest alert again, which is the one that met the condition unless yet another
        // appeared in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog waitForAlert() throws InterruptedException {
        // With null, any new showing alert that is not a progress dialog counts.
        return waitForAlert(null);
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        // getButton needs the dialog to be showing; idle() then runs what the click posted.
        dialog.getButton(button).performClick();
        idle();
    }

    public static void ok(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
