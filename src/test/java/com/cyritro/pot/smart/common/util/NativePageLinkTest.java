/*
 * Checks how NativePageLink maps a page's APP_URL to the native screen it starts. Each test builds
 * a PageInfo shaped like the server's iwebaction JSON, calls startNativePage on a plain
 * Robolectric activity and pops the started intent from its shadow, one per call and in order.
 * Setup resets the start info, the session and the PageStack, because the game route depends on
 * login state and the map routes push onto the stack. A false return from startNativePage means
 * nothing was started.
 */
package com.cyritro.pot.smart.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.game.findpearl.GameMainActivity;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.cert.CertListViewScreen;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.cert.ExportCertViewScreen;
import com.cyritro.pot.smart.ui.cert.ExportCertViewScreenSmt;
import com.cyritro.pot.smart.ui.cert.ImportCertByAuthCodeScreen;
import com.cyritro.pot.smart.ui.cert.ImportCertByAuthCodeScreenSmt;
import com.cyritro.pot.smart.ui.cert.ImportCertByQRCodeGuide;
import com.cyritro.pot.smart.ui.cert.ImportCertByQRCodeScreen;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.map.WrMapViewerActivity;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.setting.SettingActivity;
import com.cyritro.pot.smart.ui.setting.SettingAlimActivity;
import com.cyritro.pot.smart.ui.setting.SettingSNSActivity;
import com.cyritro.pot.smart.ui.setting.SettingVersionActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePageLinkTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Start info is loaded first because some routes copy values from it, such as mOID for the
        // certificate lists.
        Screens.startInfo();
        SessionManager.clear();
        // The map test counts stack entries, so the stack must start empty.
        PageStack.getInstance().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A page as the server's iwebaction names it. */
    private static PageInfo page(String appUrl, String reqParam) throws Exception {
        // APP_ID is fixed to SMTPOT for every page, REQ_PARAM is added only when given, and
        // ACTION_URL is left empty so only APP_URL varies between cases.
        JSONObject param = new JSONObject().put("APP_ID", "SMTPOT").put("APP_URL", appUrl);
        if (reqParam != null) param.put("REQ_PARAM", reqParam);
        return new PageInfo(new JSONObject().put("ACTION_URL", "").put("ACTION_PARAM", param));
    }

    private Intent open(String appUrl) throws Exception {
        // The APP_URL doubles as the assertion message so a failing route names itself;
        // getNextStartedActivity removes the intent it returns, so each call sees only its own.
        assertTrue(appUrl, NativePageLink.startNativePage(activity, page(appUrl, null)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachActionOpensItsScreen() throws Exception {
        // Each row pairs an APP_URL with the screen it must open; every one of these is started
        // with FLAG_ACTIVITY_CLEAR_TOP.
        Object[][] screens = {
                {"ACTION_APP_LOGIN", LoginSelect.class},
                {"ACTION_CERT_COPY_QR", ImportCertByQRCodeScreen.class},
                {"ACTION_CERT_COPY_PUSH", ImportCertByQRCodeGuide.class},
                {"ACTION_CERT_COPY_NUM", ImportCertByAuthCodeScreen.class},
                {"ACTION_CERT_COPY_NUM_SMT", ImportCertByAuthCodeScreenSmt.class},
                {"ACTION_CERT_MANAGE", CertListViewScreen.class},
                {"ACTION_CONFIG", SettingActivity.class},
                {"ACTION_CONFIG_PUSH", SettingAlimActivity.class},
                {"ACTION_CONFIG_SNS", SettingSNSActivity.class},
                {"ACTION_CONFIG_VER", SettingVersionActivity.class},
        };
        for (Object[] s : screens) {
            Intent intent = open((String) s[0]);
            assertEquals((String) s[0], ((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }

        // 0 is the fallback when the extra is missing, so only an intent that really carries 101
        // passes.
        assertEquals(101, open("ACTION_LOGIN_CERT").getIntExtra("extra_login_type", 0));
        // listTypes and certLists are read by the same index: ACTION_CERT_EXPORT expects 18,
        // ACTION_CONFIG_CERT 1 and ACTION_CERT_EXPORT_SMT 23, and each list gets the start info's
        // mOID as its search value.
        int[] listTypes = {18, 1, 23};
        String[] certLists = {"ACTION_CERT_EXPORT", "ACTION_CONFIG_CERT", "ACTION_CERT_EXPORT_SMT"};
        for (int i = 0; i < certLists.length; i++) {
            Intent intent = open(certLists[i]);
            assertEquals(CertSimpleListScreen.class.getName(), intent.getComponent().getClassName());
            assertEquals(listTypes[i], intent.getIntExtra("extra_cert_list_type", 0));
            assertEquals(StartingInfo.getInstance().mOID, intent.getStringExtra("search_value_key"));
        }

        // The export-process routes take the certificate subject from REQ_PARAM and pass it on
        // unchanged as subject_rdn_key.
        assertTrue(NativePageLink.startNativePage(activity, page("ACTION_CERT_EXPORT_PROC", "cn=hong,ou=personal")));
        Intent export = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportCertViewScreen.class.getName(), export.getComponent().getClassName());
        assertEquals("cn=hong,ou=personal", export.getStringExtra("subject_rdn_key"));
        assertTrue(NativePageLink.startNativePage(activity, page("ACTION_CERT_EXPORT_SMT_PROC", "cn=hong")));
        assertEquals(ExportCertViewScreenSmt.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // ACTION_TALK goes back to MainActivity with the talk extra set and FLAG_ACTIVITY_NEW_TASK
        // added.
        Intent talk = open("ACTION_TALK");
        assertEquals(MainActivity.class.getName(), talk.getComponent().getClassName());
        assertTrue(talk.getBooleanExtra("extra_talk_data", false));
        assertTrue((talk.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theGameNeedsALogin() throws Exception {
        // While logged out, the game route opens the login screen instead and names itself in
        // extra_target_native_page.
        Intent login = open("ACTION_MUFFIN_GAME");
        assertEquals(LoginSelect.class.getName(), login.getComponent().getClassName());
        assertEquals("ACTION_MUFFIN_GAME", login.getStringExtra("extra_target_native_page"));

        // Once the session reports a login, the same route opens the game directly.
        SessionManager.getInstance().setLoginStatusChange(true);
        assertEquals(GameMainActivity.class.getName(), open("ACTION_MUFFIN_GAME").getComponent().getClassName());
    }

    @Test
    public void mapPagesAreStackedUnlessTheyCarryPostData() throws Exception {
        // Without REQ_PARAM each map route opens its search view, pushes onto PageStack and marks
        // the intent with extra_is_added_to_page_stack.
        Intent branches = open("ACTION_ALL_BRANCH");
        assertEquals(WrMapViewerActivity.class.getName(), branches.getComponent().getClassName());
        assertEquals(WrMapViewerActivity.ACTION_BRANCH_SEARCH, branches.getStringExtra("extra_action_data"));
        assertTrue(branches.getBooleanExtra("extra_is_added_to_page_stack", false));
        assertEquals(1, PageStack.getInstance().size());
        assertEquals(WrMapViewerActivity.ACTION_APART_SEARCH, open("ACTION_MAP_APT").getStringExtra("extra_action_data"));
        assertEquals(WrMapViewerActivity.ACTION_COUPON_SEARCH, open("ACTION_MAP_COUPON").getStringExtra("extra_action_data"));

        // With post data the same three routes switch to their show actions, pass the data through
        // as extra_post_data and leave the page-stack extra off.
        String post = "{\"_br_cd\":\"101\"}";
        String[][] shows = {{"ACTION_ALL_BRANCH", WrMapViewerActivity.ACTION_BRANCH_SHOW},
                {"ACTION_MAP_APT", WrMapViewerActivity.ACTION_APART_SHOW}, {"ACTION_MAP_COUPON", WrMapViewerActivity.ACTION_COUPON_SHOW}};
        for (String[] show : shows) {
            assertTrue(NativePageLink.startNativePage(activity, page(show[0], post)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(show[1], intent.getStringExtra("extra_action_data"));
            assertEquals(post, intent.getStringExtra("extra_post_data"));
            assertFalse(intent.hasExtra("extra_is_added_to_page_stack"));
        }
        // Three entries: the three search opens each pushed one and the three show opens pushed
        // none.
        assertEquals(3, PageStack.getInstance().size());
        // Map pages report LOCATION as the permission they need.
        assertEquals(PermissionEnum.LOCATION, NativePageLink.getPageIDPermissionType("ACTION_MAP_APT"));
    }

    @Test
    public void unhandledOrUnknownPagesOpenNothing() throws Exception {
        // Known ids with no screen here return false, as does ACTION_CERT_EXPORT_PROC without
        // REQ_PARAM and an id that is not known at all.
        String[] idle = {"ACTION_EASY_ACT", "ACTION_MANAGE_PHONE", "ACTION_QR_CAPTURE", "ACTION_QR_MY", "ACTION_CONFIG_INIT",
                "ACTION_CONFIG_ACT", "ACTION_CONFIG_DATA", "ACTION_CONFIG_BEACON", "ACTION_CERT_EXPORT_PROC", "ACTION_NOT_THERE"};
        for (String appUrl : idle) {
            assertFalse(appUrl, NativePageLink.startNativePage(activity, page(appUrl, null)));
        }
        // A page with an ACTION_URL but no ACTION_PARAM is not native either.
        assertFalse(NativePageLink.startNativePage(activity, new PageInfo(new JSONObject().put("ACTION_URL", "/acc/list.do"))));
        // Every call above returned false, so no intent at all may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unknown ids map to -1, and isPermissionCheck is true for them but false for
        // ACTION_CONFIG.
        assertEquals(-1, NativePageLink.getPageID("ACTION_NOT_THERE"));
        assertTrue(NativePageLink.isPermissionCheck("ACTION_NOT_THERE"));
        assertFalse(NativePageLink.isPermissionCheck("ACTION_CONFIG"));
    }
}
