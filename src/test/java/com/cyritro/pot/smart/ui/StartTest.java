/*
 * Checks how the app starts. GateActivity turns a deep link into a MainActivity intent, and
 * MainActivity's intro runs its start-up checks against the site data before it removes itself and
 * loads the home, side bar and talk fragments. Each test changes one input first: the site's
 * notice data, the device time zone, the installed version name or the Eversafe static fields. It
 * then starts MainActivity through start() and reads the fragment containers, the latest alert and
 * the next started activity. Any state changed outside the site data is put back in finally
 * blocks, so later tests see the defaults.
 */
package com.cyritro.pot.smart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.smart.common.network.LocalServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 2: the launch and deep link through GateActivity, and the start-up checks of IntroFragment. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends UiTestBase {

    /**
     * Builds and resumes MainActivity and waits for the intro's background requests, so callers
     * see the state after the checks have run.
     */
    private MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Looks up the fragment in a container; this gives null once that fragment has been removed,
     * which is how the tests detect that the intro has ended.
     */
    private static Fragment fragment(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void deepLinkStartsMainActivityWhichOpensThePageAfterTheIntro() throws Exception {
        WooriPrefs.putHasShownAppGuide(app, true);
        // The action is URL-encoded because it travels in the iwebaction query parameter, and the
        // gate turns $$ into &, so a=1$$b=2 arrives as a=1&b=2.
        String action = "{\"ACTION_URL\":\"/acc/list.do?a=1$$b=2\"}";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cyritrosmart://gate?iwebaction=" + URLEncoder.encode(action, "UTF-8")));
        GateActivity gate = Robolectric.buildActivity(GateActivity.class, view).setup().get();

        Intent main = next(gate);
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("{\"ACTION_URL\":\"/acc/list.do?a=1&b=2\"}", main.getStringExtra("extra_page_move_action"));
        // The flag is tested by masking, because the intent may carry other flags as well.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MainActivity activity = start(main);
        Fragment web = fragment(activity, R.id.fl_web);
        assertTrue(web instanceof MainWebFragment);
        // The action's path is resolved against SITE_DOMAIN_URL and given to MainWebFragment in
        // fl_web as its extra_url argument.
        assertEquals(Constants.SITE_DOMAIN_URL + "/acc/list.do?a=1&b=2", web.getArguments().getString("extra_url"));
    }

    @Test
    public void introChecksEndWithTheHomePageTheSideBarAndTheMenu() throws Exception {
        MainActivity activity = start(new Intent(app, MainActivity.class));

        // A null fl_intro means every check passed and the intro fragment was removed.
        assertNull(fragment(activity, R.id.fl_intro));
        WebView home = (WebView) fragment(activity, R.id.fl_home).getView().findViewById(R.id.webview);
        assertEquals(Constants.HOME_URL, shadowOf(home).getLastLoadedUrl());
        WebView sideBar = (WebView) fragment(activity, R.id.fl_side_bar).getView().findViewById(R.id.webview);
        assertEquals(Constants.SITE_DOMAIN_URL + "/sidebar.do", shadowOf(sideBar).getLastLoadedUrl());
        // The side bar and talk fragments have loaded their content but stay hidden until they are
        // opened.
        assertFalse(fragment(activity, R.id.fl_side_bar).isVisible());
        assertFalse(fragment(activity, R.id.fl_talk).isVisible());
        // the app guide comes first on a new install
        assertEquals(AppGuide.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void withEversafeOnTheIntroInitialisesItWithTheSitesPolicy() throws Exception {
        // Clearing the helper's static instance and context makes EversafeHelper start afresh
        // inside this test; the finally block clears them again so that other tests do not inherit
        // it.
        ReflectionHelpers.setStaticField(EversafeHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(EversafeHelper.class, "eversafeContext", null);
        File policy = new File(app.getFilesDir(), "bypass/policy");
        try {
            MainActivity activity = start(new Intent(app, MainActivity.class));
            assertNotEquals(EversafeHelper.EversafeStatus.Before_Active, EversafeHelper.getInstance().getStatus());
            assertNull(fragment(activity, R.id.fl_intro));
            String served = site.data.getJSONObject("EVERSAFE_POLICY").toString();
            // The policy file is written in the background, so the test waits on the main looper
            // until the file's length equals the length of the served JSON, and only then reads
            // it.
            LocalServer.awaitMain(() -> policy.length() == served.length());
            // The app fetched the policy from /mode/a on the site.
            assertTrue(site.received.stream().anyMatch(r -> r.path.equals("/mode/a")));
            assertEquals(served, new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8));
        } finally {
            ReflectionHelpers.setStaticField(EversafeHelper.class, "instance", null);
            ReflectionHelpers.setStaticField(EversafeHelper.class, "eversafeContext", null);
        }
    }

    @Test
    public void serviceStopAndClockSkewAreShownAndStopOrPassTheIntro() throws Exception {
        site.data.getJSONObject("NOTICE").put("SERVICE_AVAILABLE", "F");
        MainActivity stopped = start(new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.alert_service_not_available), dialogMessage());
        // With SERVICE_AVAILABLE set to F, the intro shows the alert and stays, so fl_intro still
        // holds a fragment.
        assertTrue(fragment(stopped, R.id.fl_intro) != null);

        // a device set to a time zone an hour off the bank's reads the bank's time an hour off
        site.data.getJSONObject("NOTICE").put("SERVICE_AVAILABLE", "T");
        TimeZone zone = TimeZone.getDefault();
        // The offset is read at the current instant, so daylight saving cannot change the one-hour
        // gap of 3600000 ms.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 3600000, "device"));
        try {
            MainActivity skewed = start(new Intent(app, MainActivity.class));
            assertEquals(app.getString(R.string.alert_system_time_not_match), dialogMessage());
            // Confirming the time alert lets the intro go on, so unlike the service stop it ends
            // with fl_intro empty.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertNull(fragment(skewed, R.id.fl_intro));
        } finally {
            // The default time zone applies to the whole JVM, so it is restored even when an
            // assertion fails; otherwise later tests would run with the skew.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anOlderVersionThanTheMinimumOnlyOffersTheStore() throws Exception {
        // The version name 0.9.0 lies below the app's minimum in the site data, while the 1.0.0
        // that UiTestBase sets passes the check.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        MainActivity activity = start(new Intent(app, MainActivity.class));
        assertEquals("Update the app.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = next(activity);
        // The positive button opens the SMTPOT store URL from StartingInfo with ACTION_VIEW, and
        // the intro is not removed.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(StartingInfo.getInstance().getAppInfo("SMTPOT").mStoreUrl, store.getDataString());
        assertTrue(fragment(activity, R.id.fl_intro) != null);
    }
}
