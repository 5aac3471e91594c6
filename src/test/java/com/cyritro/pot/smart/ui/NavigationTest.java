/*
 * Checks the navigation helpers SmartPageActivity offers to screens other than MainActivity, using
 * SettingKeypadActivity as the host. Most helpers hand their work to MainActivity through an
 * intent with FLAG_ACTIVITY_CLEAR_TOP and a boolean extra that names the job. goLogin opens
 * LoginSelect instead. logout clears the session, tells the server and goes home. The logout timer
 * warns before the session ends and then logs the user out.
 */
package com.cyritro.pot.smart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.dialog.AutoLogoutDialog;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.setting.SettingKeypadActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: SmartPageActivity's navigation from a screen other than MainActivity, and the auto logout it runs. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends UiTestBase {

    private SmartPageActivity screen() throws Exception {
        // SettingKeypadActivity is built and set up to serve as the SmartPageActivity under test.
        return Robolectric.buildActivity(SettingKeypadActivity.class).setup().get();
    }

    private static void assertMain(Intent intent, String extra) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(extra, intent.getBooleanExtra(extra, false));
        // CLEAR_TOP brings back the MainActivity below instead of stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void subScreensHandHomeWebAndExitToMainActivity() throws Exception {
        SmartPageActivity screen = screen();
        screen.goHome();
        assertMain(next(screen), "extra_go_home");

        screen.goWeb("https://127.0.0.1/x.do", new JSONObject().put("ACC", "123"));
        Intent web = next(screen);
        assertMain(web, "extra_go_web");
        assertEquals("https://127.0.0.1/x.do", web.getStringExtra("extra_url"));
        // The JSON params are sent as form post data, here ACC=123.
        assertEquals("ACC=123", new String(web.getByteArrayExtra("extra_post_data")));

        screen.goWebUsingReturnUrl("/find.do?q=a b&bare");
        // A relative return URL gets SITE_DOMAIN_URL; the space becomes + and the bare parameter
        // with no value is dropped, leaving a trailing &.
        assertEquals(Constants.SITE_DOMAIN_URL + "/find.do?q=a+b&", next(screen).getStringExtra("extra_url"));

        screen.goPage(new JSONObject().put("ACTION_URL", "/fund.do"));
        assertEquals(Constants.SITE_DOMAIN_URL + "/fund.do", next(screen).getStringExtra("extra_url"));
        screen.goPage(new JSONObject().put("ACTION_URL", "/x.do").put("ACTION_PARAM", new JSONObject().put("APP_ID", "OTHERAPP")));
        // A page for another APP_ID starts nothing from this screen.
        assertNull(next(screen));

        screen.finishApp();
        assertMain(next(screen), "extra_finish_app");
        screen.restartApp();
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void goLoginOpensLoginSelectWithTheStoredSimpleLogin() throws Exception {
        SmartPageActivity screen = screen();
        WooriPrefs.putSettingSimpleLogin(app, "PIN");
        screen.goLogin();
        Intent login = next(screen);
        assertEquals(LoginSelect.class.getName(), login.getComponent().getClassName());
        // A stored simple login of PIN maps to login type 102; with none stored no type extra is
        // set, so the default -1 comes back.
        assertEquals(102, login.getIntExtra("extra_login_type", 0));

        WooriPrefs.putSettingSimpleLogin(app, "");
        screen.goLogin(new JSONObject().put("target", "/acc.do"));
        login = next(screen);
        // The JSON param is passed as a string, with the slash escaped by JSONObject.
        assertEquals("{\"target\":\"\\/acc.do\"}", login.getStringExtra("extra_login_json_param"));
        assertEquals(-1, login.getIntExtra("extra_login_type", -1));
    }

    @Test
    public void logoutClearsTheSessionAndTellsTheServer() throws Exception {
        SmartPageActivity screen = screen();
        login();
        screen.logout();
        assertFalse(SessionManager.getInstance().isLogin());
        assertMain(next(screen), "extra_go_home");
        settle();
        // settle lets the logout request go out, after which SCLGN0019 must have reached the site.
        assertTrue(Screens.sent(site, "SCLGN0019"));
    }

    @Test
    public void theLogoutTimerWarnsThirtySecondsBeforeTheEndAndThenLogsOut() throws Exception {
        // the timer is one per process: it belongs to this test's application
        java.lang.reflect.Field timer = com.cyritro.pot.smart.common.util.LogoutTimer.class.getDeclaredField("sInstance");
        timer.setAccessible(true);
        // Nulling sInstance makes the next use create a fresh timer for this test's application.
        timer.set(null, null);
        SmartPageActivity screen = screen();
        login();
        // ten minutes of session (SESSION_TIME), 40 seconds left
        SessionManager.getInstance().setLastSessionUpdateTime(SystemClock.elapsedRealtime() - (600 - 40) * 1000L);
        // After 5 s, 35 s remain, so there is no warning yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(AutoLogoutDialog.class.getSimpleName()));

        // After 11 s in all, 29 s remain, past the 30 s mark, so the warning dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(AutoLogoutDialog.class.getSimpleName()));

        // 31 s more runs past the end of the session, so the user is logged out and MainActivity
        // is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(SessionManager.getInstance().isLogin());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
