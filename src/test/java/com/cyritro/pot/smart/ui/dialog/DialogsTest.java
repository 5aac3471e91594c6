/*
 * Drives the app's popup dialogs through the screens' own entry points under Robolectric and
 * checks each dialog's text, banners and buttons, plus the session, prefs, started intents or site
 * requests that its buttons change. setUp gets a fresh site, clears the session and sets the
 * device's biometric type through the base class. tearDown stops the site and clears the session
 * again, so every test starts logged out. The helpers find a dialog by the fragment tag equal to
 * its class's simple name, read a TextView inside it, or click a view and then run idle so the
 * click's posted work finishes before the next assertion.
 */
package com.cyritro.pot.smart.ui.dialog;

import static com.cyritro.pot.smart.ui.setting.Screens.sent;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.FingerprintPopupFragment;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.setting.SettingActivity;
import com.cyritro.smart.common.device.DeviceUidUtil;
import com.samsung.android.authfw.pass.sdk.PassTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 15: the app's dialogs, shown by the screens that show them, on a device with Samsung Pass
 * (face) whose framework is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends PassTestBase {

    /**
     * Application context used to build the intents and to read and write the prefs that the
     * dialogs change.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the test data (site.data) and records the requests the app sends, which Screens.sent
     * checks.
     */
    private BankSite site;

    @Before
    public void setUp() throws Exception {
        site = Screens.site();
        // Cleared so a login left by an earlier test cannot change which dialog a screen chooses.
        SessionManager.clear();
        // Face is the biometric type for every test here except the fingerprint one, which calls
        // device again before starting its screen.
        device(30000, 0L, "Faceprint");
    }

    @After
    public void tearDown() {
        Screens.stop(site);
        SessionManager.clear();
    }

    /**
     * Returns null when no fragment has that tag, which the tests use to assert that a dialog has
     * closed.
     */
    private static DialogFragment shown(FragmentActivity host, Class<?> type) {
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static String text(DialogFragment dialog, int id) {
        // getView is null until the dialog has been created, so callers run idle after opening a
        // dialog and before reading it.
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment dialog, int id) {
        // idle after the click lets the dismissal, fragment transactions and any started work run
        // before the caller asserts.
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void exitAndLogoutPopupsOfTheHome() throws Exception {
        MainActivity main = (MainActivity) Screens.start(new Intent(context, MainActivity.class));
        // On a logged-out home screen this call opens AppExitDialog with the exit question, as the
        // assertions below check.
        main.showNoticePopup();
        idle();
        DialogFragment exit = shown(main, AppExitDialog.class);
        assertEquals(main.getString(R.string.alert_exit_confirm_msg), text(exit, R.id.tv_question));
        assertEquals("See you", exit.getView().findViewById(R.id.iv_banner).getContentDescription());
        // Cancel only dismisses the dialog; the activity keeps running.
        click(exit, R.id.btn_cancel);
        assertNull(shown(main, AppExitDialog.class));
        assertFalse(main.isFinishing());

        // The dialog is opened again because the cancel removed it.
        main.showNoticePopup();
        idle();
        click(shown(main, AppExitDialog.class), R.id.btn_confirm);
        assertTrue(main.isFinishing());

        // A new MainActivity is needed because the previous one is already finishing after the
        // confirm.
        SessionManager.getInstance().setLogin(true);
        main = (MainActivity) Screens.start(new Intent(context, MainActivity.class));
        // When logged in, the same AppExitDialog class carries the logout question instead of the
        // exit question.
        main.showEventPopup();
        idle();
        DialogFragment logout = shown(main, AppExitDialog.class);
        assertEquals(main.getString(R.string.alert_logout_confirm_msg), text(logout, R.id.tv_question));
        click(logout, R.id.btn_confirm);
        assertFalse(SessionManager.getInstance().isLogin());
        // The logout request reaches the site asynchronously, so waitFor polls until SCLGN0019 has
        // been recorded.
        waitFor(() -> sent(site, "SCLGN0019"));
    }

    @Test
    public void exitPopupWithoutALogoutBannerInTheStartInformation() throws Exception {
        org.json.JSONArray banners = site.data.getJSONObject("START").getJSONArray("BANNER_INFO");
        // Walks backwards so that removing an entry never shifts one not yet visited: with four
        // banners, removing index 2 moves index 3 down to 2, which a forward loop would then skip.
        for (int i = banners.length() - 1; i >= 0; i--) {
            if (banners.getJSONObject(i).getString("BANNER_ID").endsWith("_LOGOUTBANNER")) {
                banners.remove(i);
            }
        }
        // Reloads the start information from the edited data before the screen starts, so the
        // dialog sees no logout banner.
        Screens.loadStartInfo();
        MainActivity main = (MainActivity) Screens.start(new Intent(context, MainActivity.class));
        main.showNoticePopup();
        idle();
        DialogFragment exit = shown(main, AppExitDialog.class);
        // Without the banner the image view is GONE, and confirming still finishes the activity.
        assertEquals(View.GONE, exit.getView().findViewById(R.id.iv_banner).getVisibility());
        click(exit, R.id.btn_confirm);
        assertTrue(main.isFinishing());
    }

    @Test
    public void appMovePopupOpensTheAppOrItsStorePage() throws Exception {
        SettingActivity screen = (SettingActivity) Screens.start(new Intent(context, SettingActivity.class));
        AppInfo app = StartingInfo.getInstance().getAppInfo("SMTMPB");
        // With this app info the dialog shows its install layout and hides its move layout, and
        // btn_move starts an intent whose data is the app's store URL.
        screen.showAppInstallNotiDialog(app);
        idle();
        DialogFragment install = shown(screen, AppMoveDialog.class);
        assertEquals(View.VISIBLE, install.getView().findViewById(R.id.ll_app_install).getVisibility());
        assertEquals(View.GONE, install.getView().findViewById(R.id.ll_app_move).getVisibility());
        click(install, R.id.btn_move);
        assertEquals(app.mStoreUrl, shadowOf(screen).getNextStartedActivity().getDataString());

        // Set to true first, so that the checkbox click below has something to switch off.
        WooriPrefs.putAppMoveNotiSetting(context, true);
        screen.showAppMoveNotiDialog(app, new PageInfo("ACTION_CONFIG"), null);
        idle();
        DialogFragment move = shown(screen, AppMoveDialog.class);
        assertEquals(View.VISIBLE, move.getView().findViewById(R.id.ll_app_move).getVisibility());
        // Ticking the checkbox writes the pref at once, before any button closes the dialog.
        click(move, R.id.cb_do_not_ask);
        assertFalse(WooriPrefs.getAppMoveNotiSetting(context));
        click(move, R.id.btn_cancel);
        assertNull(shown(screen, AppMoveDialog.class));
    }

    @Test
    public void autoLogoutCountsDownAndExtendsTheSession() throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.setLogin(true);
        session.setPersonalView(true);
        SettingActivity screen = (SettingActivity) Screens.start(new Intent(context, SettingActivity.class));
        // mSessionTime is in minutes and is converted to seconds: with 10, the session is 600 s
        // and the last update is set 580 s back, leaving 20 s.
        int sessionSeconds = StartingInfo.getInstance().mSessionTime * 60;
        session.setLastSessionUpdateTime(SystemClock.elapsedRealtime() - (sessionSeconds - 20) * 1000L);

        // the logout timer's notice reaches the screen as a broadcast
        context.sendBroadcast(new Intent("action_auto_logout_info"), "com.cyritro.pot.smart.permission.INNER_MESSAGE");
        idle();
        final DialogFragment notice = shown(screen, AutoLogoutDialog.class);
        assertNotNull(notice);
        // The remaining time is filled in once the dialog's countdown runs, so the test waits
        // until the text is not empty.
        waitFor(() -> !text(notice, R.id.tv_remain_time).isEmpty());
        int shown = Integer.parseInt(text(notice, R.id.tv_remain_time));
        // Accepts one second either side of the 20 s left, to allow for the time that passes
        // between setting the clock and reading the text.
        assertTrue(String.valueOf(shown), shown >= 19 && shown <= 21);

        // Extending sends SCCOM0071, closes the dialog and keeps the user logged in.
        click(notice, R.id.btn_extension);
        waitFor(() -> sent(site, "SCCOM0071"));
        assertNull(shown(screen, AutoLogoutDialog.class));
        assertTrue(session.isLogin());
    }

    @Test
    public void autoLogoutLogsOut() throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.setLogin(true);
        session.setPersonalView(true);
        SettingActivity screen = (SettingActivity) Screens.start(new Intent(context, SettingActivity.class));
        // Leaves 5 s of session time; the popup is opened by a direct call instead of by the
        // broadcast.
        session.setLastSessionUpdateTime(SystemClock.elapsedRealtime() - (StartingInfo.getInstance().mSessionTime * 60 - 5) * 1000L);
        screen.showAutoLogoutInfoPopup();
        idle();
        click(shown(screen, AutoLogoutDialog.class), R.id.btn_logout);
        assertFalse(session.isLogin());
        // Logging out both ends the session and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceUidNoticeAfterTheIntroRecordsTheChoice() throws Exception {
        // These prefs make onIntroLoadCompleted show the device UID notice first and then the face
        // notice: guide already shown, UID notice visible but unconfirmed, face notice on and face
        // login not in use.
        WooriPrefs.putHasShownAppGuide(context, true);
        WooriPrefs.putDeviceUidNoticeVisibility(context, true);
        WooriPrefs.putDeviceUidNoticeConfirm(context, false);
        WooriPrefs.putBioFaceNotiSetting(context, true);
        WooriPrefs.putBIOFaceLoginUse(context, "N");
        MainActivity main = (MainActivity) Screens.start(new Intent(context, MainActivity.class));
        main.onIntroLoadCompleted();
        idle();
        DialogFragment notice = shown(main, DeviceUidNoticeDialog.class);
        boolean previous = WooriPrefs.getUsePrevVersion(context);
        // btn_type_2 is visible only when the previous-version pref is true, so the expected value
        // is read from that pref.
        assertEquals(previous ? View.VISIBLE : View.GONE, notice.getView().findViewById(R.id.btn_type_2).getVisibility());
        // Cancelling keeps the existing device UID, yet it still records the notice as confirmed.
        click(notice, R.id.btn_cancel);
        assertFalse(DeviceUidUtil.isUseNewDeviceUid(context));
        assertTrue(WooriPrefs.getDeviceUidNoticeConfirm(context));
        assertNull(shown(main, DeviceUidNoticeDialog.class));

        // then the face login notice of this Samsung Pass device, with its banner
        DialogFragment face = shown(main, BioFaceDialog.class);
        assertEquals("Face login", face.getView().findViewById(R.id.iv_banner).getContentDescription());
        // As in the app move dialog, ticking the checkbox clears the notice pref straight away.
        click(face, R.id.cb_do_not_ask);
        assertFalse(WooriPrefs.getBioFaceNotiSetting(context));
        click(face, R.id.btn_confirm);
        assertNull(shown(main, BioFaceDialog.class));
    }

    @Test
    public void personalizationPopupOnALoggedInScreen() throws Exception {
        // Logs in with the site's data; the first user in USERS is the one whose name and message
        // the popup shows.
        Screens.login(site);
        JSONObject user = site.data.getJSONArray("USERS").getJSONObject(0);
        SettingActivity screen = (SettingActivity) Screens.start(new Intent(context, SettingActivity.class));
        // The popup is attached under the tag "f" only after the screen's loading finishes, so the
        // test waits for it.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("f") != null);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("f");
        // iv_custormer_intro is read as a TextView and holds the user's USER_NM.
        assertEquals(user.getString("USER_NM"), text(popup, R.id.iv_custormer_intro));
        assertEquals(user.getString("MESSAGE_TEXT"), text(popup, R.id.tv_message_text));
        click(popup, R.id.iv_close);
        // After the popup is closed, the session's personal-view flag is set.
        assertTrue(SessionManager.getInstance().getIsPersonalView());
    }

    @Test
    public void fingerprintPopupOfTheBiometricHelperCancelsTheIdentification() throws Exception {
        // Switches the device to fingerprint before the screen and helper start.
        device(30000, 0L, "Fingerprint");
        SettingActivity screen = (SettingActivity) Screens.start(new Intent(context, SettingActivity.class));
        List<Integer> results = new ArrayList<>();
        BioAuthHelper helper = new BioAuthHelper(screen, "Fingerprint",
                (authenticator, operation, errorCode, result, details) -> results.add(errorCode));
        idle();
        // Anything reported while the helper was set up is dropped, so only the cancel's result is
        // counted.
        results.clear();
        helper.showAuthDialog();
        idle();
        FingerprintPopupFragment popup = (FingerprintPopupFragment) shown(screen, FingerprintPopupFragment.class);
        // The popup cannot be cancelled from outside, so btn_cancel is the way to close it.
        assertFalse(popup.isCancelable());
        popup.showMessage("Try again");
        assertEquals("Try again", text(popup, R.id.tv_push_msg));
        click(popup, R.id.btn_cancel);
        // Cancelling reports exactly one result, with error code 8.
        assertEquals(List.of(8), results);
        assertNull(shown(screen, FingerprintPopupFragment.class));
    }
}
