package com.cyritro.pot.smart.common.network;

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
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartJson;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.security.V3Interface;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.smart.common.network.ErrorCode;
import com.cyritro.smart.common.network.LocalServer;
import com.telsarix.v3mobileplus.interfaces.AppInterfaceService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private LocalServer server;
    private LocalServer cip;
    private SmartPageActivity activity;
    private final List<String> received = new ArrayList<>();
    private JSONObject resData;

    /** The server's JSON answer to each request, by the "withyou" component. */
    private volatile String answer = "{\"H_RETURN_CD\":\"0000\",\"_RES_DATA\":{\"BALANCE\":\"1000\"}}";

    @Before
    public void setUp() throws Exception {
        server = LocalServer.https(r -> answer);
        cip = LocalServer.http(r -> "");
        // A connected Wi-Fi network with its type name, as a device reports it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        System.setProperty("smart.server", server.base());
        System.setProperty("smart.cip.url", cip.url("/cip"));
        Constants.initializeConnectMode(RuntimeEnvironment.getApplication());
        StartingInfo.setData(StartJson.base());
        SessionManager.clear();
        // V3 is reached through process-wide singletons that would keep an earlier test's context.
        ReflectionHelpers.setStaticField(V3Interface.class, "sInstance", null);
        ReflectionHelpers.setStaticField(V3MobilePlusCtl.class, "instance", null);
        activity = Robolectric.buildActivity(SmartPageActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        cip.stop();
        System.clearProperty("smart.server");
        System.clearProperty("smart.cip.url");
        Constants.initializeConnectMode(RuntimeEnvironment.getApplication());
    }

    private JSONResponseHandler handler() {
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
        LocalServer.awaitMain(() -> !received.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void requestPostsTheFormAndDeliversTheResult() throws Exception {
        new NetworkRequest(activity).requestJson("SCACC0010", new JSONObject().put("ACCT_NO", "1002"), handler());
        awaitResult();

        assertEquals(List.of("SCACC0010 0000 0 "), received);
        assertEquals("1000", resData.getString("BALANCE"));
        LocalServer.Request request = server.take();
        assertEquals("/json.do", request.path);
        Map<String, String> form = request.form();
        assertEquals("SCACC0010", form.get("withyou"));
        assertFalse(form.containsKey("__ID"));
        assertEquals("0515", form.get("_SYSTEM_MDI_KDCD"));
        JSONObject json = new JSONObject(form.get("_JSON_DATA"));
        assertEquals("KO", json.getString("H_LANG"));
        assertEquals("1002", json.getJSONObject("_REQ_DATA").getString("ACCT_NO"));
        assertTrue(request.headers.get("User-agent").contains(";nma-siteid=SMTPOT;"));
    }

    @Test
    public void errorCodesShowTheMessageThenRunTheAction() throws Exception {
        Object[][] cases = {
                {1002, "extra_go_home", MainActivity.class},
                {1004, "extra_go_home", MainActivity.class},
                {1005, "extra_go_web", MainActivity.class},
                {1006, "extra_login_type", LoginSelect.class},
                {9999, "extra_finish_app", MainActivity.class},
        };
        for (Object[] c : cases) {
            ShadowAlertDialog.reset();
            if ((int) c[0] == 1002) SessionManager.getInstance().setLoginStatusChange(true);
            answer = "{\"H_RETURN_CD\":\"E100\",\"H_RETURN_MSG\":\"Session ended\",\"H_ACTION_CD\":" + c[0] + ",\"H_RETURN_URL\":\"/main.do\"}";
            new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
            awaitResult();
            assertEquals("[E100]\nSession ended", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            clickOk();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) c[2]).getName(), next.getComponent().getClassName());
            assertTrue(next.hasExtra((String) c[1]));
            if ((int) c[0] == 1002) {
                // Logout: the session is dropped here and the server is told (SCLGN0019).
                assertFalse(SessionManager.getInstance().isLogin());
                LocalServer.awaitMain(() -> server.requests.stream().anyMatch(r -> "SCLGN0019".equals(r.form().get("withyou"))));
                assertTrue(server.requests.stream().anyMatch(r -> "SCLGN0019".equals(r.form().get("withyou"))));
            }
            if ((int) c[0] == 1005) {
                assertEquals(Constants.SITE_DOMAIN_URL + "/main.do", next.getStringExtra("extra_url"));
            }
        }
        assertTrue(received.isEmpty());

        // 1000 and unknown actions hand the error code to onReceive after the dialog.
        ShadowAlertDialog.reset();
        answer = "{\"H_RETURN_CD\":\"E200\",\"H_RETURN_MSG\":\"Try again\",\"H_ACTION_CD\":1000}";
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        awaitResult();
        clickOk();
        assertEquals(List.of("SCACC0010 E200 1000 "), received);
    }

    @Test
    public void transportFailuresBecomeTCodes() throws Exception {
        answer = "<html>maintenance</html>";
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        awaitResult();
        assertEquals("[" + ErrorCode.RESPONSE_PARSING_ERROR + "]\n" + activity.getString(R.string.alert_res_parsing_error_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertEquals(List.of("SCACC0010 T004 1000 null"), received);

        received.clear();
        ShadowAlertDialog.reset();
        server.stop();
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        awaitResult();
        assertEquals("[" + ErrorCode.SOCKET_EXC + "]\n" + activity.getString(R.string.alert_etc_io_error_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loggedInRequestsAnnounceTheSessionTime() throws Exception {
        SessionManager.getInstance().setLoginStatusChange(true);
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        awaitResult();

        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        assertTrue(actions.contains("action_session_time_updated"));
        assertTrue(SessionManager.getInstance().getLastSessionUpdateTime() > 0);
    }

    @Test
    public void loginRequestsAreLoggedToCip() throws Exception {
        new NetworkRequest(activity).requestJson(Constants.LOGIN_URL, "SCLGN0002", "id", new JSONObject(), handler());
        awaitResult();

        LocalServer.Request log = cip.take();
        assertNotNull(log);
        assertEquals("POST", log.method);
        assertEquals("A009", log.headers.get("App_id"));
        assertEquals(Constants.LOGIN_URL + "?withyou=SCLGN0002&__ID=c015321", log.headers.get("Service"));
        assertEquals("false", log.headers.get("Success"));
        assertEquals("Android", log.headers.get("Os"));
    }

    @Test
    public void requestsOtherThanLoginAreNotLogged() throws Exception {
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        awaitResult();
        Thread.sleep(200);
        assertNull(cip.requests.poll());
    }

    @Test
    public void withV3RequiredItsLicenceIsRefusedAndNoRequestGoesThrough() throws Exception {
        // V3 Mobile Plus installed (its service is the telsarix stand-in, which refuses the licence).
        String v3 = "com.telsarix.v3mobileplus";
        PackageInfo info = new PackageInfo();
        info.packageName = v3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = v3;
        info.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(v3, v3 + ".interfaces.AppInterfaceService"),
                Robolectric.buildService(AppInterfaceService.class).create().get().onBind(null));
        StartingInfo.setData(StartJson.base().put("V3_AVAILABLE", "T"));

        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_v3_not_running),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(V3Interface.getInstance(activity).isV3MobileRunning());

        // V3 refused its licence, so the next request is stopped the same way and OK goes home.
        ShadowAlertDialog.reset();
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alert_v3_not_running),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("extra_go_home", false));
        Thread.sleep(200);
        assertNull(server.requests.poll());
        assertTrue(received.isEmpty());
    }

    @Test
    public void withV3RequiredAndNotRunningNothingIsSent() throws Exception {
        StartingInfo.setData(StartJson.base().put("V3_AVAILABLE", "T"));
        new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.alert_v3_not_installed_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("extra_finish_app", false));
        Thread.sleep(200);
        assertNull(server.requests.poll());
    }

    @Test
    public void withEversafeOnLoginRequestsCarryItsToken() throws Exception {
        // The Eversafe policy server answers a policy that runs protection on this device.
        LocalServer policy = LocalServer.http(r -> "{\"android\":[{\"os\":\"*:*\",\"lib\":\"9.0:9.9\","
                + "\"arch\":[\"32\",\"64\",\"x86\",\"NA\"],\"percent\":\"100\"}],\"rList\":[]}");
        try {
            ReflectionHelpers.setStaticField(EversafeHelper.class, "instance", null);
            ReflectionHelpers.setStaticField(EversafeHelper.class, "eversafeContext", null);
            android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            EversafeHelper.getInstance().initialize(policy.base(), "smartbank", new HashMap<String, Object>());
            StartingInfo.setData(StartJson.base().put("EVERSAFE_AVAILABL", "T"));

            new NetworkRequest(activity).requestJson(Constants.LOGIN_URL, "SCLGN0002", "id", new JSONObject(), handler());
            LocalServer.awaitMain(() -> !server.requests.isEmpty());

            LocalServer.Request request = server.take();
            assertEquals("Y", request.headers.get("X-es-cert-mode"));
            assertFalse(request.headers.get("X-es-cert-info").isEmpty());

            // Other components go out without the token.
            new NetworkRequest(activity).requestJson("SCACC0010", null, handler());
            LocalServer.awaitMain(() -> !server.requests.isEmpty());
            assertNull(server.take().headers.get("X-es-cert-info"));
        } finally {
            policy.stop();
        }
    }
}
