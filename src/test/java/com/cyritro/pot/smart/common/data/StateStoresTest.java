/*
 * Covers three stores that live for the whole process: WooriPrefs in the "CONFIG"
 * SharedPreferences, the SessionManager login session, and the PageStack singleton. The
 * preferences are read back raw to show how keys and values are encoded. The session is set,
 * cleared and set again to show what a login and a clear leave behind. The stack test shows how
 * push skips repeats and how removal by page id works. None of this state resets between tests
 * unless cleared, so the stack is cleared before use.
 */
package com.cyritro.pot.smart.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.PageStack;
import com.tms.sdk.common.util.DataKeyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateStoresTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * NO_WRAP leaves no trailing newline, so the result matches the stored key strings exactly.
     */
    private static String b64(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void prefsKeepKeysAndValuesInBase64() {
        WooriPrefs.putSettingSimpleLogin(app, "PIN");
        WooriPrefs.putTwitterAccessToken(app, "tw-token");

        SharedPreferences raw = app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        // For the simple-login setting, both the key and the value are stored in Base64.
        assertEquals(b64("PIN"), raw.getString(b64(WooriPrefs.KEY_SETTING_SIMPLE_LOGIN), null));
        // The SNS tokens keep a Base64 key but a plain value.
        assertEquals("tw-token", raw.getString(b64(WooriPrefs.KEY_TWITTER_TOKEN), null));
        assertEquals("PIN", WooriPrefs.getSettingSimpleLogin(app));
        assertEquals("tw-token", WooriPrefs.getTwitterAccessToken(app));
        // Defaults come back as given, undecoded.
        assertEquals("1000", WooriPrefs.getMapSearchRange(app));
        assertTrue(WooriPrefs.getPushPopupSetting(app));

        WooriPrefs.clear(app);
        // After clear, a missing string setting reads as an empty string, not null.
        assertEquals("", WooriPrefs.getSettingSimpleLogin(app));
    }

    @Test
    public void loginSessionFromTheServerAndItsClearing() throws Exception {
        JSONObject login = new JSONObject().put("USER_ID", "hong").put("USER_NM", "Hong").put("PSH_SVC_AGR_YN", "T")
                .put("SEC_KEYPAD_KEY", "k1").put("_bank_list", new JSONArray()
                        .put(new JSONObject().put("_bank_code", "020").put("_bank_name", "Bank").put("_sec_code_yn", "Y")));
        SessionManager session = SessionManager.getInstance();
        // The push agreement "T" in the server data sets noti_flag to "Y" in DataKeyUtil.
        session.setLoginSession(app, login);

        assertTrue(session.isLogin());
        assertEquals("hong", session.getUserId());
        assertEquals("020", session.getBankInfoList().get(0).mBankCode);
        // setLoginSession also stamps the session update time, which clear resets to 0.
        assertTrue(session.getLastSessionUpdateTime() > 0);
        assertEquals("Y", DataKeyUtil.getDBKey(app, "noti_flag"));

        SessionManager.clear();
        assertFalse(session.isLogin());
        assertNull(session.getUserId());
        assertEquals(0, session.getLastSessionUpdateTime());

        // A second-channel login is not a login yet.
        session.setLoginSession(app, login.put("IS_2CH_LOGIN_YN", "Y").put("PSH_SVC_AGR_YN", "F"));
        assertFalse(session.isLogin());
        assertEquals("N", DataKeyUtil.getDBKey(app, "noti_flag"));
    }

    @Test
    public void pageStackSkipsRepeatsAndRemovesTheLatestNativePage() {
        PageStack stack = PageStack.getInstance();
        // The stack is a singleton, so it is cleared first to drop pages pushed by earlier tests.
        stack.clear();
        PageInfo map = new PageInfo(NativePageLink.ACTION_ALL_BRANCH);
        PageInfo config = new PageInfo(NativePageLink.ACTION_CONFIG);
        stack.push(map);
        // Pushing the same page that is already on top returns the existing top and adds nothing,
        // which is why the size below is 3, not 4.
        assertSame(map, stack.push(new PageInfo(NativePageLink.ACTION_ALL_BRANCH)));
        stack.push(config);
        // The same page is pushed again once a different page lies on top of it.
        stack.push(new PageInfo(NativePageLink.ACTION_ALL_BRANCH));
        assertEquals(3, stack.size());

        // Only the most recent ALL_BRANCH entry, the top one, is removed; the older map entry
        // stays under config.
        stack.removeRecentNativePageInfo(NativePageLink.getPageID(NativePageLink.ACTION_ALL_BRANCH));
        assertSame(config, stack.peek());
        assertSame(config, stack.pop());
        assertSame(map, stack.pop());
        assertTrue(stack.empty());
    }
}
