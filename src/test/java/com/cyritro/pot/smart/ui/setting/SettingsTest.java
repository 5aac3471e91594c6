/*
 * Robolectric tests of the settings screens, each run against a fresh local BankSite that setUp
 * starts and tearDown stops, with login switched off at both ends so that no test inherits a
 * session. Most tests seed WooriPrefs or StartingInfo first, open a screen through its page id or
 * an explicit intent via Screens, and then check either its views or the intents it starts, which
 * Robolectric records instead of launching. Check-box clicks are asserted through the preferences
 * they store, and network-backed actions through the requests the site records and waits on the
 * main looper.
 */
package com.cyritro.pot.smart.ui.setting;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.standin.BankSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the settings screens, opened by their page ids as the web pages open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp for each test and stopped in tearDown, which also clears the app's pointer to
     * it.
     */
    private BankSite site;

    @Before
    public void setUp() throws Exception {
        site = Screens.site();
        // Login state lives in the SessionManager singleton, which outlives a test, so it is reset
        // here and again in tearDown.
        SessionManager.getInstance().setLogin(false);
    }

    @After
    public void tearDown() {
        Screens.stop(site);
        SessionManager.getInstance().setLogin(false);
    }

    /**
     * Row order follows the menu: 0 simple login, 1 the certificate list, 2 notifications, 3 SNS,
     * 4 version and 5 keypad.
     */
    private static String subtitle(Activity menu, int row) {
        LinearLayout rows = menu.findViewById(R.id.ll_setting_list_view);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_setting_sub_menu_title)).getText().toString();
    }

    @Test
    public void menuShowsTheSettingsAndOpensEachScreen() {
        // Seeds the values the subtitles are read from: a simple-login choice, one stored token
        // pair and one empty token.
        WooriPrefs.putSettingSimpleLogin(context, "BLOCK_CHAIN");
        WooriPrefs.putTwitterAccessToken(context, "t");
        WooriPrefs.putTwitterAccessTokenSecret(context, "s");
        WooriPrefs.putFacebookAccessToken(context, "");

        Activity menu = Screens.openNativePage("ACTION_CONFIG", null);
        assertTrue(menu instanceof SettingActivity);
        LinearLayout rows = menu.findViewById(R.id.ll_setting_list_view);
        assertEquals(6, rows.getChildCount());
        assertEquals("Keypad", ((TextView) rows.getChildAt(5).findViewById(R.id.tv_setting_menu_title)).getText().toString());
        // The BLOCK_CHAIN choice seeded above shows as the setting_simple_banksign string.
        assertEquals(menu.getString(R.string.setting_simple_banksign), subtitle(menu, 0));
        assertEquals("OFF", subtitle(menu, 1));
        assertEquals("OFF", subtitle(menu, 3));
        assertEquals("1.0.0", subtitle(menu, 4));

        // Expected target for each row; null marks the row that opens a certificate list, which is
        // checked by its extras instead of its class.
        Class<?>[] screens = {SettingSimpleLoginActivity.class, null, SettingAlimActivity.class, SettingSNSActivity.class,
                SettingVersionActivity.class, SettingKeypadActivity.class};
        for (int row = 0; row < screens.length; row++) {
            rows.getChildAt(row).findViewById(R.id.rl_setting_menu_item).performClick();
            // Each click starts one activity, and reading it here removes it, so the next row's
            // check sees only its own intent.
            Intent started = shadowOf(menu).getNextStartedActivity();
            if (screens[row] != null) {
                assertEquals(screens[row].getName(), started.getComponent().getClassName());
            } else {
                assertEquals(1, started.getIntExtra("extra_cert_list_type", 0));
                // The certificate row passes list type 1 and the OID that setUp loaded into
                // StartingInfo from the site.
                assertEquals(StartingInfo.getInstance().mOID, started.getStringExtra("search_value_key"));
            }
        }

        WooriPrefs.putSettingSimpleLogin(context, "");
    }

    @Test
    public void notificationsNeedALoginAndTheServerAgreement() throws Exception {
        Activity alim = Screens.openNativePage("ACTION_CONFIG_PUSH", null);
        CheckBox agree = alim.findViewById(R.id.cb_push_noti_agree_setting);
        // Without a login the agreement box is hidden and a login button takes its place.
        assertEquals(View.GONE, agree.getVisibility());
        alim.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(alim).getNextStartedActivity();
        assertEquals(LoginSelect.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("extra_only_login", false));

        // logged in in the app only, agreed: the options show, but the bank has no session of it and
        // refuses (610), which puts the box back
        SessionManager session = SessionManager.getInstance();
        session.setLogin(true);
        session.setPersonalView(true);
        session.setPshSvcAgrYn(context, "T");
        alim = Screens.start(new Intent(context, SettingAlimActivity.class));
        final CheckBox box = alim.findViewById(R.id.cb_push_noti_agree_setting);
        assertTrue(box.isChecked());
        assertEquals(View.VISIBLE, alim.findViewById(R.id.ll_push_setting).getVisibility());
        // Unchecking flips the box at once and sends the change to the bank; the box comes back
        // only when the refusal alert is confirmed.
        box.performClick();
        assertFalse(box.isChecked());
        // The alert that was latest before the click is passed in, so the wait takes only the
        // refusal's alert.
        AlertDialog refusal = Screens.waitForAlert(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[610]\nLog in to use this service.", message(refusal));
        Screens.ok(refusal);
        assertTrue(box.isChecked());

        // logged in at the bank, whose user has agreed: refusing goes through the bank
        Screens.login(site);
        // Personal view is set again after the login has replaced the session data.
        session.setPersonalView(true);
        // Sound is switched on first, so the check below shows that a refusal also turns it off.
        WooriPrefs.putPushSoundSetting(context, true);
        alim = Screens.start(new Intent(context, SettingAlimActivity.class));
        agree = alim.findViewById(R.id.cb_push_noti_agree_setting);
        final View options = alim.findViewById(R.id.ll_push_setting);
        assertTrue(agree.isChecked());
        assertEquals(View.VISIBLE, options.getVisibility());
        // Cleared so that the first request the site records afterwards is the one this click
        // causes.
        site.received.clear();
        agree.performClick();
        // The options hide only once the bank's answer is handled on the main looper, so this wait
        // also covers the request.
        waitFor(() -> options.getVisibility() == View.GONE);
        BankSite.Request sent = site.take();
        assertEquals("SCCNT0007", sent.id());
        assertEquals("F", sent.data().getString("PSH_SVC_AGR_YN"));
        assertEquals("F", session.getPshSvcAgrYn());
        assertFalse(WooriPrefs.getPushSoundSetting(context));

        // local options are stored at once
        session.setPshSvcAgrYn(context, "T");
        CheckBox move = alim.findViewById(R.id.cb_app_move_setting);
        boolean before = WooriPrefs.getAppMoveNotiSetting(context);
        // The option is toggled from whatever value it had, so the check holds either way.
        move.performClick();
        assertEquals(!before, WooriPrefs.getAppMoveNotiSetting(context));
    }

    @Test
    public void keypadOptionsAreStored() {
        // Starts from off, so one click must turn it on.
        WooriPrefs.putTranskeyAutoFoucs(context, false);
        Activity keypad = Screens.start(new Intent(context, SettingKeypadActivity.class));
        CheckBox autoFocus = keypad.findViewById(R.id.cb_setting_keypad_auto_focus);
        assertFalse(autoFocus.isChecked());
        autoFocus.performClick();
        // Stored by the click itself, with no confirm step.
        assertTrue(WooriPrefs.getTranskeyAutoFoucs(context));
    }

    @Test
    public void snsShowsTheLinkedAccountAndUnlinksIt() throws Exception {
        // A stored token pair counts as a linked account, so its login button is hidden.
        WooriPrefs.putTwitterAccessToken(context, "token");
        WooriPrefs.putTwitterAccessTokenSecret(context, "secret");
        Activity sns = Screens.openNativePage("ACTION_CONFIG_SNS", null);
        final View login = sns.findViewById(R.id.bt_twitter_login_button);
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, sns.findViewById(R.id.bt_facebook_login_button).getVisibility());

        sns.findViewById(R.id.bt_twitter_logout_button).performClick();
        // The login button returns at once, but the stored token is cleared later, so the test
        // waits for it.
        assertEquals(View.VISIBLE, login.getVisibility());
        waitFor(() -> WooriPrefs.getTwitterAccessToken(context).isEmpty());
    }

    @Test
    public void simpleLoginKeepsOneChoiceAndAPinNeedsRegistration() {
        // An empty PIN date stands for no registered PIN.
        WooriPrefs.putPinNumberDate(context, "");
        WooriPrefs.putSettingSimpleLogin(context, "PIN");
        Activity simple = Screens.start(new Intent(context, SettingSimpleLoginActivity.class));
        // a PIN choice without a registered PIN is dropped
        assertEquals("", WooriPrefs.getSettingSimpleLogin(context));

        // The boxes map as chk_simple_login_1 to CER, _2 to ID and _3 to PIN; checking one
        // unchecks the others.
        simple.findViewById(R.id.chk_simple_login_2).performClick();
        assertEquals("ID", WooriPrefs.getSettingSimpleLogin(context));
        simple.findViewById(R.id.chk_simple_login_1).performClick();
        assertEquals("CER", WooriPrefs.getSettingSimpleLogin(context));
        assertFalse(((CheckBox) simple.findViewById(R.id.chk_simple_login_2)).isChecked());

        // Picking PIN with none registered shows pin_login_no_alert and keeps the previous CER
        // choice, with the PIN box left unchecked.
        simple.findViewById(R.id.chk_simple_login_3).performClick();
        assertEquals(simple.getString(R.string.pin_login_no_alert), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("CER", WooriPrefs.getSettingSimpleLogin(context));
        assertFalse(((CheckBox) simple.findViewById(R.id.chk_simple_login_3)).isChecked());
    }

    @Test
    public void versionOffersTheStoreOnlyForANewerServerVersion() {
        // A server version equal to the installed one offers no update.
        StartingInfo.getInstance().mAppVer = "1.0.0";
        Activity version = Screens.openNativePage("ACTION_CONFIG_VER", null);
        assertEquals(View.GONE, version.findViewById(R.id.tv_setting_version_update).getVisibility());
        assertEquals("V 1.0.0", ((TextView) version.findViewById(R.id.tv_server_version)).getText().toString());

        // A newer server version, 1.1.0, shows the update link.
        StartingInfo.getInstance().mAppVer = "1.1.0";
        version = Screens.start(new Intent(context, SettingVersionActivity.class));
        View update = version.findViewById(R.id.tv_setting_version_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // the store opens and the app closes (the latest start first)
        Intent exit = shadowOf(version).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        // extra_finish_app is the flag that asks MainActivity to close the app.
        assertTrue(exit.getBooleanExtra("extra_finish_app", false));
        Intent store = shadowOf(version).getNextStartedActivity();
        assertEquals("market://details?id=com.cyritro.pot.smart", store.getDataString());
    }
}
