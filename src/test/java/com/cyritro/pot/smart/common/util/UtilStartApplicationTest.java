/*
 * Checks how Util.startApplication hands the user over to another app, the one start info lists as
 * SMTMPB. Tests make that app count as installed by registering a launcher activity with the
 * shadow package manager, then search the started intents for one aimed at its package. A BankSite
 * from Screens records the requests it receives; setup empties that record after the activity
 * starts so only the tested call's requests remain, and teardown stops the site.
 */
package com.cyritro.pot.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.network.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilStartApplicationTest {

    private BankSite site;
    private SmartPageActivity activity;
    private AppInfo mpb;

    @Before
    public void setUp() throws Exception {
        site = Screens.site();
        SessionManager.clear();
        mpb = StartingInfo.getInstance().getAppInfo("SMTMPB");
        activity = Robolectric.buildActivity(SmartPageActivity.class).setup().get();
        site.received.clear();
    }

    @After
    public void tearDown() {
        Screens.stop(site);
    }

    /**
     * Registers a launcher activity named pkg plus ".Main" so the package looks installed with a
     * launch target.
     */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Pops started intents in order and returns the first addressed to pkg, or null; intents for
     * other packages or with no component, such as a view intent, are consumed and skipped.
     */
    private Intent launchOf(String pkg) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && pkg.equals(i.getComponent().getPackageName())) return i;
        }
        return null;
    }

    @Test
    public void installedAppOpensOnThePageAsked() throws Exception {
        install(mpb.mScheme);
        PageInfo page = new PageInfo(new JSONObject().put("ACTION_URL", "/acc/list.do")
                .put("ACTION_PARAM", new JSONObject().put("APP_ID", "SMTMPB")));
        // The page goes over as JSON in extra_page_move_action; with no login there is no SSOTOKEN
        // and no request to the site.
        Util.startApplication(activity, mpb, page);

        Intent launch = launchOf(mpb.mScheme);
        assertEquals(mpb.mScheme + ".Main", launch.getComponent().getClassName());
        assertEquals("/acc/list.do", new JSONObject(launch.getStringExtra("extra_page_move_action")).getString("ACTION_URL"));
        assertFalse(launch.hasExtra("SSOTOKEN"));
        assertNull(site.received.poll());
    }

    @Test
    public void loggedInUsersCarryAnSsoTokenOver() throws Exception {
        install(mpb.mScheme);
        // Logging in sends its own requests, which are cleared so the next one taken belongs to
        // the hand-over.
        Screens.login(site);
        site.received.clear();
        Util.startApplication(activity, mpb, null);
        // Waits until the session stops reporting a login, the point at which the hand-over has
        // finished.
        LocalServer.awaitMain(() -> !SessionManager.getInstance().isLogin());

        // The hand-over sends SCCOM0068 and the launch intent carries a non-empty SSOTOKEN.
        assertEquals("SCCOM0068", site.take().id());
        assertFalse(launchOf(mpb.mScheme).getStringExtra("SSOTOKEN").isEmpty());
        // The session here ends when the other app takes over.
        assertFalse(SessionManager.getInstance().isLogin());
    }

    @Test
    public void missingAppAsksThenOpensTheStore() {
        // With nothing installed a dialog shows the store message; its positive button opens the
        // store URL with ACTION_VIEW, and no launch of the app follows.
        Util.startApplication(activity, mpb, null);
        assertEquals(mpb.mStoreMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(mpb.mStoreUrl, store.getDataString());
        assertTrue(launchOf(mpb.mScheme) == null);
    }
}
