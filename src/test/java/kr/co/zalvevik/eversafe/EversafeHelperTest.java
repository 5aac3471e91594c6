/*
 * Runs EversafeHelper on Robolectric against a BankSite HTTP server that serves the policy. Before
 * each test, the helper's static fields are cleared by reflection so initialize starts from
 * scratch. Each test starts the helper with optional settings and, usually, the Recorder
 * subscriber, then polls with await, idling the main looper, until the asynchronous callbacks
 * arrive. Covered areas: policy storage and bypass decisions, threats and their display, the
 * verification token and cert info encoding, and encryption contexts before and after launch.
 */
package kr.co.zalvevik.eversafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.smart.common.network.LocalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber.EversafeState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EversafeHelperTest {
    /** A policy that matches every device and this library: the module is bypassed. */
    static final String BYPASS_POLICY = "{\"android\":[{\"os\":\"*:*\",\"lib\":\"3.0:3.9\",\"arch\":[\"32\",\"64\",\"x86\",\"NA\"],\"percent\":\"100\"}],\"rList\":[]}";

    private BankSite server;
    /**
     * JUnit creates a new test object per test, so each test starts with an empty Recorder.
     */
    private final Recorder recorder = new Recorder();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Clearing instance and eversafeContext makes getInstance build a new helper. Without
        // this, a previous test's subscriber and state would carry over.
        for (String name : new String[]{"instance", "eversafeContext"}) {
            Field field = EversafeHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        LocalServer.trustTestKeys();
        server = BankSite.start(0); // its policy (bank.json) matches no device: protection runs
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 15 seconds. Each round runs pending main-looper tasks, since Robolectric
     * runs posted callbacks only when idled, then sleeps 10 ms to let background threads progress.
     * The deadline is checked before idling, so the test fails with "timed out" once 15 seconds
     * pass with the condition still false.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The subscriber is attached before initialize so the earliest state changes reach the
     * Recorder. A null options map is passed through as is.
     */
    private EversafeHelper start(Map<String, Object> options, boolean withSubscriber) throws Exception {
        EversafeHelper helper = EversafeHelper.getInstance();
        if (withSubscriber) {
            helper.setSubscriber(recorder);
        }
        assertNotNull(helper.initialize(server.base(), "smartbank", options));
        return helper;
    }

    /**
     * Waits for both e_AUTHORIZED and a session token, since they arrive through separate
     * callbacks.
     */
    private EversafeHelper startAuthorized() throws Exception {
        EversafeHelper helper = start(null, true);
        await(() -> recorder.states.contains(EversafeState.e_AUTHORIZED) && recorder.token != null);
        return helper;
    }

    @Test
    public void initializeDownloadsPolicyRunsProtectionAndReportsStates() throws Exception {
        EversafeHelper helper = startAuthorized();

        // The stored file under files/bypass/policy must equal the served EVERSAFE_POLICY JSON
        // text exactly.
        assertEquals(server.data.getJSONObject("EVERSAFE_POLICY").toString(), new String(Files.readAllBytes(new File(context.getFilesDir(), "bypass/policy").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(EversafeHelper.EversafeStatus.Active, helper.getStatus());
        assertNotNull(recorder.sessionId);
        assertFalse(recorder.states.contains(EversafeState.e_BYPASS));
    }

    @Test
    public void policyMatchingTheDeviceBypassesTheModule() throws Exception {
        // Replacing the entry before start changes the policy that initialize downloads.
        server.data.put("EVERSAFE_POLICY", new JSONObject(BYPASS_POLICY));
        start(null, true);
        await(() -> recorder.states.contains(EversafeState.e_BYPASS));

        // When the module is bypassed, no session token arrives and the state never reaches
        // e_AUTHORIZED.
        assertNull(recorder.token);
        assertFalse(recorder.states.contains(EversafeState.e_AUTHORIZED));
    }

    @Test
    public void policyWithNonIntegerPercentStillRunsProtection() throws Exception {
        server.data.put("EVERSAFE_POLICY", new JSONObject(BYPASS_POLICY.replace("\"100\"", "\"100%\"")));
        startAuthorized();
        assertFalse(recorder.states.contains(EversafeState.e_BYPASS));
    }

    @Test
    public void unreachablePolicyServerStillRunsProtection() throws Exception {
        // With the policy server down, the helper still authorizes and never bypasses.
        server.stop();
        startAuthorized();
        assertFalse(recorder.states.contains(EversafeState.e_BYPASS));
    }

    @Test
    public void engineThreatReachesSubscriberLocalized() throws Exception {
        // Turning ADB on in global settings triggers the ADB threat. The setting is switched back
        // off at the end, which an earlier failed assertion would skip.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        start(null, true);
        await(() -> recorder.threats != null);

        // The first threat carries code "ADB" and its description is the es_threat_adb string. The
        // status stays Active after the report.
        assertEquals("ADB", recorder.threats.get(0).getCode());
        assertEquals(context.getString(com.cyritro.pot.smart.R.string.es_threat_adb),
                recorder.threats.get(0).getLocalizedDescription());
        assertEquals(EversafeHelper.EversafeStatus.Active, EversafeHelper.getInstance().getStatus());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    }

    @Test
    public void defaultSubscriberOpensDashboardWithTheThreat() throws Exception {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Map<String, Object> options = new HashMap<>();
        options.put("esNoti", true);
        // Without a subscriber, the default handling starts EversafeDashboardActivity and passes
        // the localized threat text as the "message" extra.
        start(options, false);
        Application app = (Application) context;
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EversafeDashboardActivity.class.getName(), intent.getComponent().getClassName());
        String message = context.getString(com.cyritro.pot.smart.R.string.es_threat_adb);
        assertEquals(message, intent.getStringExtra("message"));

        // Launching the dashboard from that intent shows an AlertDialog with the same message.
        Robolectric.buildActivity(EversafeDashboardActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    }

    @Test
    public void toastAndNotificationShowTheProtection() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("esNoti", true);
        EversafeHelper helper = start(options, true);
        await(() -> recorder.states.contains(EversafeState.e_AUTHORIZED));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With esNoti set, exactly one notification is posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.showEversafe(activity);
        // The toast uses a custom view whose text view has this package's R.id.text, while its
        // string comes from the com.cyritro.pot.smart resources.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(context.getString(com.cyritro.pot.smart.R.string.es_toast_message), text.getText().toString());
    }

    @Test
    public void verificationTokenCarriesTheSession() throws Exception {
        startAuthorized();
        TokenResult result = token();

        assertEquals(EversafeToken.SUCCESS_TOKEN, (int) result.code);
        // The token bytes start with the value 2, and the Base64 text decodes to the same bytes.
        assertEquals(2, result.bytes[0]);
        assertArrayEquals(result.bytes, Base64.decode(result.text, Base64.DEFAULT));
        // The session token is a UUID. Its 16 bytes, most significant half first, must appear
        // verbatim inside the token bytes. ISO-8859-1 maps each byte to exactly one character, so
        // contains compares raw bytes.
        UUID token = UUID.fromString(recorder.token);
        byte[] tokenBytes = ByteBuffer.allocate(16).putLong(token.getMostSignificantBits())
                .putLong(token.getLeastSignificantBits()).array();
        assertTrue(new String(result.bytes, StandardCharsets.ISO_8859_1)
                .contains(new String(tokenBytes, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void longCertInfoPayloadKeepsTheStreamParseable() {
        // The payload is 300 characters long, but the whole output must equal 3 plus the single
        // length byte, at most 258 bytes. So the encoder writes no more payload than one byte can
        // state. & 0xff reads that byte as 0 to 255 rather than a negative number.
        byte[] out = new EversafeCertInfoEncoder().put(EversafeCertInfoEncoder.EntityFactory.createDependentInfoEntity("1".repeat(300)))
                .toByteArray();
        // version, tag, length, payload
        assertEquals(3 + (out[2] & 0xff), out.length);
    }

    @Test
    public void verificationTokenBeforeInitializeIsAnError() throws Exception {
        // getInstance is called without initialize. The token task then reports ERROR_TOKEN and a
        // null text.
        EversafeHelper.getInstance();
        TokenResult result = token();

        assertEquals(EversafeToken.ERROR_TOKEN, (int) result.code);
        assertNull(result.text);
    }

    /**
     * Runs GetVerificationTokenTask with a 5000 ms timeout and waits until onAction has filled the
     * result. The status is boxed, so null means the callback has not run yet.
     */
    private static TokenResult token() throws Exception {
        TokenResult result = new TokenResult();
        new EversafeHelper.GetVerificationTokenTask() {
            @Override
            public void onAction(byte[] encCertInfo, String strCertInfo, int status) {
                result.bytes = encCertInfo;
                result.text = strCertInfo;
                result.code = status;
            }
        }.setTimeout(5000).execute();
        await(() -> result.code != null);
        return result;
    }

    @Test
    public void encryptionContextRoundTripsAfterLaunch() throws Exception {
        EversafeHelper helper = startAuthorized();
        // The test waits for e_LAUNCHED before asking for a context, since the context is
        // requested only after launch.
        helper.launch();
        await(() -> recorder.states.contains(EversafeState.e_LAUNCHED));

        EncryptionContext[] holder = new EncryptionContext[1];
        boolean[] done = new boolean[1];
        // Arrays serve as holders the lambda can write to, and done separates "called" from
        // "called with null".
        helper.getEncryptionContext(5000, ec -> {
            holder[0] = ec;
            done[0] = true;
        });
        await(() -> done[0]);

        EncryptionContext ec = holder[0];
        assertNotNull(ec);
        assertEquals(EncryptionContext.Result.e_success, ec.result);
        byte[] plain = "이체 100000".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = ec.encrypt(plain);
        // The ciphertext must not contain the plaintext bytes, and decrypt must return them
        // unchanged.
        assertFalse(new String(cipher, StandardCharsets.ISO_8859_1).contains(new String(plain, StandardCharsets.ISO_8859_1)));
        assertArrayEquals(plain, ec.decrypt(cipher));
        assertNotNull(ec.getContextDescriptor());
    }

    @Test
    public void encryptionContextWithoutLaunchIsNull() throws Exception {
        EversafeHelper helper = startAuthorized();
        boolean[] done = new boolean[1];
        // Pre-filling the holder with a non-null context means assertNull proves the callback
        // delivered null, not that it never wrote.
        EncryptionContext[] holder = {new EncryptionContext()};
        helper.getEncryptionContext(5000, ec -> {
            holder[0] = ec;
            done[0] = true;
        });
        await(() -> done[0]);
        assertNull(holder[0]);
    }

    /**
     * The fields are volatile because onAction may run on another thread than the polling test.
     */
    static class TokenResult {
        volatile byte[] bytes;
        volatile String text;
        volatile Integer code;
    }

    /**
     * Keeps the states in the order received, the latest threat list, the session id and the
     * session token. Error and warning callbacks are ignored.
     */
    static class Recorder implements EversafeSubscriber {
        final List<EversafeState> states = new ArrayList<>();
        volatile ArrayList<EversafeThreat> threats;
        volatile String sessionId;
        volatile String token;

        @Override
        public void onEversafeStateChanged(EversafeState state) {
            states.add(state);
        }

        @Override
        public void onEversafeError(String message) {
        }

        @Override
        public void onEversafeError(String code, String message) {
        }

        @Override
        public void onEversafeWarning(String message) {
        }

        @Override
        public void onEversafeThreatFound(ArrayList<EversafeThreat> threats) {
            this.threats = threats;
        }

        @Override
        public void onEversafeSessionIdChanged(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onEversafeSessionTokenChanged(String sessionToken) {
            this.token = sessionToken;
        }
    }
}
