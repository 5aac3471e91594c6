/*
 * Sends JSON requests through NetworkRequest to the local BankSite and checks what reaches the
 * site and what reaches the handler. setUp fakes a connected Wi-Fi network, clears the login and
 * the V3 singletons, and starts a SmartPageActivity. The handler appends one line per answer to
 * received. Refusals and transport errors first show an AlertDialog and run their action only
 * after OK. V3 and Eversafe are switched on through the site's start information, and they change
 * whether a request is sent at all and which headers it carries.
 */
package com.cyritro.pot.smart.common.network;

import static com.cyritro.pot.smart.ui.setting.Screens.message;
import static com.cyritro.pot.smart.ui.setting.Screens.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.network.ErrorCode;
import com.cyritro.smart.common.network.LocalServer;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private BankSite site;
    private SmartPageActivity activity;
    private final List<String> received = new ArrayList<>();
    private JSONObject resData;

    @Before
    public void setUp() throws Exception {
        // A connected Wi-Fi network with its type name, as a device reports it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no name argument, so the type name field is set
        // directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        site = Screens.site();
        // The login is cleared so that a session left by an earlier test does not change what the
        // requests send.
        SessionManager.clear();
        // V3 is reached through process-wide singletons that would keep an earlier test's context.
        ReflectionHelpers.setStaticField(V3Interface.class, "sInstance", null);
        ReflectionHelpers.setStaticField(V3MobilePlusCtl.class, "instance", null);
        activity = Robolectric.buildActivity(SmartPageActivity.class).setup().get();
        // Requests made while the activity starts are dropped, so site.take() returns the request
        // under test.
        site.received.clear();
    }

    @After
    public void tearDown() {
        // The site is stopped after every test, including the one that stops it itself.
        Screens.stop(site);
    }

    private JSONResponseHandler handler() {
        // Each answer becomes "pageId returnCd actionCd returnUrl"; for example, a normal answer
        // with an empty URL gives "SCCNT0010 0000 0 " with a trailing space.
        return new JSONResponseHandler(activity) {
            @Override
            public void onReceive(String pageId, String returnCd, int actionCd, String returnUrl, JSONObject data) {
                received.add(pageId + " " + returnCd + " " + actionCd + " " + returnUrl);
                resData = data;
            }
        };
    }

    /** Runs the main looper until the request's answer (or its dialog) has arrived. */
    private void awaitResult() throws InterruptedException {
        // Either condition ends the wait, because errors show a dialog before any onReceive call.
        LocalServer.awaitMain(() -> !received.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void requestPostsTheFormAndDeliversTheResult() throws Exception {
        // the branches within a kilometre of Myeongdong
        JSONObject here = new JSONObject().put("_search_type", "2").put("_range", "1000").put("_map_y_pt", "37.5636")
                .put("_map_x_pt", "126.9826");
        new NetworkRequest(activity).requestJson("SCCNT0010", here, handler());
        awaitResult();

        // Action code 0 and the trailing space, from an empty return URL, mark a plain success.
        assertEquals(List.of("SCCNT0010 0000 0 "), received);
        assertTrue(resData.has("_info_list"));
        BankSite.Request request = site.take();
        assertEquals("/json.do", request.path);
        Map<String, String> form = request.form();
        assertEquals("SCCNT0010", form.get("withyou"));
        // A request made without an id sends no __ID field.
        assertFalse(form.containsKey("__ID"));
        assertEquals("0515", form.get("_SYSTEM_MDI_KDCD"));
        // "_JSON_DATA=" is 11 characters, so the substring starts at the JSON itself; the field
        // must be the last one in the body.
        assertEquals("KO", new JSONObject(request.body.substring(request.body.indexOf("_JSON_DATA=") + 11)).getString("H_LANG"));
        assertEquals("37.5636", request.data().getString("_map_y_pt"));
        // The site id is carried in the User-agent header.
        assertTrue(request.headers.get("User-agent").contains(";nma-siteid=SMTPOT;"));
    }

    @Test
    public void refusalsShowTheMessageThenRunTheirAction() throws Exception {
        // Without a login the bank refuses with 610 and action 1000: the code reaches onReceive after the message.
        new NetworkRequest(activity).requestJson("SCCNT0013", null, handler());
        awaitResult();
        assertEquals("[610]\nLog in to use this service.", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        // The refusal arrives only after OK: return code 610, action code 1000 and an empty return
        // URL.
        assertEquals(List.of("SCCNT0013 610 1000 "), received);

        // A session that the bank has ended (here by a logout request while the app keeps its login):
        // 611 with action 1002, so the app logs out, tells the bank and goes home.
        Screens.login(site);
        // The bank ends the session while the app still counts itself logged in.
        SessionManager.requestLogout(activity, false);
        // The wait lasts until the bank has received this logout, so that it is not counted below.
        LocalServer.awaitMain(() -> sent(site, "SCLGN0019"));
        received.clear();
        site.received.clear();
        ShadowAlertDialog.reset();
        new NetworkRequest(activity).requestJson("SCCNT0013", null, handler());
        awaitResult();
        assertEquals("[611]\nYour session has ended. Log in again.", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        // OK on a 611 starts MainActivity with extra_go_home and ends the app's login.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_go_home", false));
        assertFalse(SessionManager.getInstance().isLogin());
        // A second SCLGN0019 follows the 611, so the test waits for it to reach the site.
        LocalServer.awaitMain(() -> sent(site, "SCLGN0019"));
        assertTrue(sent(site, "SCLGN0019"));
        // Unlike 610, a 611 never reaches onReceive.
        assertTrue(received.isEmpty());
    }

    @Test
    public void transportFailuresBecomeTCodes() throws Exception {
        // the home page's address answers its HTML page, which is no JSON
        new NetworkRequest(activity).requestJson(Constants.HOME_URL, "SCCOM0071", null, null, handler());
        awaitResult();
        assertEquals("[" + ErrorCode.RESPONSE_PARSING_ERROR + "]\n" + activity.getString(R.string.alert_res_parsing_error_msg),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        // The return URL is null here, where answers from the server give an empty string.
        assertEquals(List.of("SCCOM0071 T004 1000 null"), received);

        received.clear();
        ShadowAlertDialog.reset();
        // With the site stopped, the connection itself fails and the error shown is SOCKET_EXC.
        site.stop();
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        awaitResult();
        assertEquals("[" + ErrorCode.SOCKET_EXC + "]\n" + activity.getString(R.string.alert_etc_io_error_msg),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void loggedInRequestsAnnounceTheSessionTime() throws Exception {
        // With the login status flag set, the answer is followed by an action_session_time_updated
        // broadcast and a new session time.
        SessionManager.getInstance().setLoginStatusChange(true);
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        awaitResult();

        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        assertTrue(actions.contains("action_session_time_updated"));
        assertTrue(SessionManager.getInstance().getLastSessionUpdateTime() > 0);
    }

    @Test
    public void loginRequestsAreLoggedToCip() throws Exception {
        // Eversafe is started first, because login requests wait for its token.
        startEversafe();
        // a login of a user the bank does not know: refused, and logged as a failure
        new NetworkRequest(activity).requestJson(Constants.LOGIN_URL, "SCLGN0002", "id",
                new JSONObject().put("USER_ID", "nobody").put("PWD", "x"), handler());
        awaitResult();
        assertEquals("[E100]\nThe ID or password is wrong.", message(ShadowAlertDialog.getLatestAlertDialog()));

        // The CIP log comes over its own connection, so it is polled for up to 10 seconds.
        BankSite.Request log = site.cipLog.poll(10, TimeUnit.SECONDS);
        assertNotNull(log);
        assertEquals("POST", log.method);
        assertEquals("A009", log.headers.get("App_id"));
        // The Service header is the login URL with withyou and __ID as its query.
        assertEquals(Constants.LOGIN_URL + "?withyou=SCLGN0002&__ID=c015321", log.headers.get("Service"));
        // The bank refused the login, so the log reports Success as "false".
        assertEquals("false", log.headers.get("Success"));
        assertEquals("Android", log.headers.get("Os"));
    }

    @Test
    public void requestsOtherThanLoginAreNotLogged() throws Exception {
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        awaitResult();
        // The 200 ms pause gives a stray log time to arrive before the poll without a wait.
        Thread.sleep(200);
        assertNull(site.cipLog.poll());
    }

    @Test
    public void withV3RequiredItsLicenceIsRefusedAndNoRequestGoesThrough() throws Exception {
        // V3 Mobile Plus installed (its service is the telsarix stand-in, which refuses the licence).
        UiTestBase.installV3(RuntimeEnvironment.getApplication());
        // The start information is reloaded after the install, so V3 is both present and required.
        requireV3();

        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        // The V3 check stops the request before any network call, so idling the looper is enough
        // and no wait is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_v3_not_running), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Because the licence was refused, V3 does not count as running.
        assertFalse(V3Interface.getInstance(activity).isV3MobileRunning());

        // V3 refused its licence, so the next request is stopped the same way and OK goes home.
        ShadowAlertDialog.reset();
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_v3_not_running), message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        // For a refused licence, OK sends the app home rather than ending it.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("extra_go_home", false));
        Thread.sleep(200);
        // Neither request reached the site, and the handler was never called.
        assertNull(site.received.poll());
        assertTrue(received.isEmpty());
    }

    /** The bank's start information asks for V3 (V3_AVAILABLE). */
    private void requireV3() throws Exception {
        // The site's START data is edited and then reloaded, so the new flag takes effect.
        site.data.getJSONObject("START").put("V3_AVAILABLE", "T");
        Screens.loadStartInfo();
        // The start-information request made by the reload is dropped, so it is not counted as a
        // request under test.
        site.received.clear();
    }

    @Test
    public void withV3RequiredAndNotRunningNothingIsSent() throws Exception {
        requireV3();
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.alert_v3_not_installed_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        // With V3 required but not installed, OK ends the app (extra_finish_app) instead of going
        // home.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("extra_finish_app", false));
        Thread.sleep(200);
        assertNull(site.received.poll());
    }

    /**
     * The start information turns Eversafe on: the app starts it, as the intro does, with the site's policy (which runs
     * protection); login requests wait for its token.
     */
    private void startEversafe() throws Exception {
        // Both Eversafe singletons are cleared so that a context from an earlier test is not
        // reused.
        ReflectionHelpers.setStaticField(EversafeHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(EversafeHelper.class, "eversafeContext", null);
        // The activity is only built, not set up; initEversafe2 is called on it directly.
        Robolectric.buildActivity(MainActivity.class).get().initEversafe2();
        // The wait lasts until the site has seen /mode/a, and that request is dropped so it cannot
        // be taken for the login.
        LocalServer.awaitMain(() -> site.received.stream().anyMatch(r -> r.path.equals("/mode/a")));
        site.received.clear();
    }

    @Test
    public void withEversafeOnLoginRequestsCarryItsToken() throws Exception {
        startEversafe();

        new NetworkRequest(activity).requestJson(Constants.LOGIN_URL, "SCLGN0002", "id", new JSONObject(), handler());
        LocalServer.awaitMain(() -> !site.received.isEmpty());

        BankSite.Request request = site.take();
        // A login request carries the cert mode "Y" and a non-empty token.
        assertEquals("Y", request.headers.get("X-es-cert-mode"));
        assertFalse(request.headers.get("X-es-cert-info").isEmpty());

        // Other components go out without the token.
        new NetworkRequest(activity).requestJson("SCCOM0071", null, handler());
        LocalServer.awaitMain(() -> !site.received.isEmpty());
        // A request to another component has no token header.
        assertNull(site.take().headers.get("X-es-cert-info"));
    }
}
