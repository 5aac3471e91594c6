/*
 * Tests the channel to the bank app end to end inside Robolectric: an IntegratedAppService with an
 * open session stands in as the bound service, AppToAppManager binds to it and sends commands, and
 * replies come back sealed with the session key. setUp clears the manager singleton and reopens
 * "SESSION-1" before every test, so each test starts with no bound manager. Work started by a bind
 * or a reply is posted to the main looper and runs only when a test idles it, so each test idles
 * before it asserts.
 */
package kr.or.ixrirel.bankey.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.cyritro.pot.smart.banksign.BankSignMsg;
import com.cyritro.pot.smart.banksign.BankSignServiceCollect;
import com.cyritro.pot.smart.common.data.StartingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppToAppManagerTest {
    /**
     * Session key shared by openSession, the request builder and the decryption of replies; a
     * sealed reply is opened with these same 16 bytes.
     */
    private final byte[] key = "0123456789abcdef".getBytes();
    /**
     * Collects what the manager reports for a bind; checkCertReplySealedWithTheSessionKey expects
     * ERROR_OK as the first entry.
     */
    private final List<String> bindResults = new ArrayList<>();
    /**
     * Collects the sealed reply strings that come back after send.
     */
    private final List<String> replies = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // one manager a process: each test starts as a new process does
        java.lang.reflect.Field instance = AppToAppManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance call cannot return a manager left over
        // from an earlier test.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Opens the session whose key the service seals replies with;
        // checkCertReplySealedWithTheSessionKey opens its reply with the same key.
        IntegratedAppService.openSession("SESSION-1", key);
        // Every bind in these tests connects to the binder of this created IntegratedAppService.
        IBinder binder = Robolectric.buildService(IntegratedAppService.class).create().get().onBind(null);
        // the bind action and package are hidden strings (""): the bank app is mapped for any bind
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("bank.app", "bank.app.Service"), binder);
    }

    private void bind() {
        // The bind result reaches bindResults only once the main looper is idled on the next line.
        AppToAppManager.getInstance(app, bindResults::add).startBindService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginSignThroughBankSignServiceIsRepliedAndDecrypted() throws Exception {
        // the app knows the bank app by its scheme (StartingInfo APP_INFO "BANKSIGN"); it is installed
        StartingInfo.setData(new JSONObject("{APP_ID:'smart',APP_NAME:'Smart',APP_VER:'1',APP_MIN_VER:'1',"
                + "APP_UPDATE_MESSAGE:'',SESSION_TIME:600,OID:'',SERVER_TIME:'',V3_AVAILABLE:'N',"
                + "APP_INFO:[{APP_ID:'BANKSIGN',STORE_MESSAGE:'',STORE_URL:'',SCHEME:'bank.app'}],"
                + "LINK_INFO:[],BANNER_INFO:[]}"));
        ComponentName launcher = new ComponentName("bank.app", "bank.app.Main");
        // Registering a MAIN/LAUNCHER activity for the bank.app package makes it resolve as an
        // installed app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        List<AppToAppDefine.AppToAppResponse> signed = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // The message carries the same key and session id as setUp, so the service can open the
        // request and seal its answer.
        BankSignMsg msg = new BankSignMsg.Builder().key(key).sessionKey("SESSION-1")
                .comTy(AppToAppDefine.COMMAND_TYPE_LOGIN).bankCd("020").userId("user01").phoneNo("01012345678")
                .acctermsYn("Y").authYn("Y").soriginDoc("login-doc").signTyCd("1").bankNm("Bank")
                .signAbleAuthTy("1").birthDay("19800101").build();
        // Each callback only records what it receives, so the assertions can tell a success from
        // either kind of error.
        new BankSignServiceCollect.Login(app, msg) {
            @Override
            public void onSuccess(AppToAppDefine.AppToAppResponse response) {
                signed.add(response);
            }

            @Override
            public void onError(String code) {
                errors.add(code);
            }

            @Override
            public void onInternalError(String message) {
                errors.add(message);
            }
        }.request();
        shadowOf(Looper.getMainLooper()).idle();

        // The error list is the assertion message, so a failed login shows the code or message
        // that came back.
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals("0000", signed.get(0).getResParam(AppToAppDefine.ERRCD));
        // The reply must hold a signed document and a RANDOMNUM value, not only its error code.
        assertFalse(signed.get(0).getResParam(AppToAppDefine.SIGNEDDOC).isEmpty());
        assertFalse(signed.get(0).getResParam(AppToAppDefine.RANDOMNUM).isEmpty());
    }

    @Test
    public void checkCertReplySealedWithTheSessionKey() {
        bind();
        Bundle bundle = new Bundle();
        bundle.putString(AppToAppDefine.TRTYPE, "CHECK_CERT");
        bundle.putString(AppToAppDefine.BANKCD, "020");
        bundle.putString(AppToAppDefine.SESSIONKEY, "SESSION-1");
        // The bind must have reported ERROR_OK before the command is sent.
        assertEquals(AppToAppDefine.ERROR_OK, bindResults.get(0));
        // The reply is expected in replies, the listener given on this call, while the bind result
        // went to bindResults.
        AppToAppManager.getInstance(app, replies::add).send(AppToAppDefine.COMMAND_TYPE_CHECK_CERT, bundle);
        shadowOf(Looper.getMainLooper()).idle();

        AppToAppDefine.AppToAppResponse response = new AppToAppDefine.AppToAppResponse();
        // setDecResParam returns ERROR_OK only when key opens the sealed reply, and it fills the
        // response it is called on, so ERRCD is read from that object.
        assertEquals(AppToAppDefine.ERROR_OK, response.setDecResParam(key, replies.get(0)));
        assertEquals("0000", response.getResParam(AppToAppDefine.ERRCD));
    }

    @Test
    public void replyUnderAnotherKeyIsRejected() {
        String sealed = new AppToAppDefine.AppToAppRequest().setReqParam(key, "SESSION-1", "1", "020", "u", "", "",
                "Y", "Y", "doc", "1", "Bank", "1", "19800101");
        AppToAppDefine.AppToAppResponse response = new AppToAppDefine.AppToAppResponse();
        // The same sealed text under a different 16-byte key must fail with ERROR_DEFAULT instead
        // of yielding fields.
        assertEquals(AppToAppDefine.ERROR_DEFAULT, response.setDecResParam("fedcba9876543210".getBytes(), sealed));
        // Text that was never sealed fails the same way.
        assertEquals(AppToAppDefine.ERROR_DEFAULT, response.setDecResParam(key, "not sealed"));
        // After both failures no field was filled, so ERRCD stays empty.
        assertEquals("", response.getResParam(AppToAppDefine.ERRCD));
        // Sealing with key succeeded, so the rejections above came from the wrong key or unsealed
        // text and not from an error string.
        assertNotEquals(AppToAppDefine.ERROR_DEFAULT, sealed);
        // A null key makes sealing itself return ERROR_DEFAULT.
        assertEquals(AppToAppDefine.ERROR_DEFAULT, new AppToAppDefine.AppToAppRequest().setReqParam(null, "S", "1",
                "020", "u", "", "", "Y", "Y", "doc", "1", "Bank", "1", "19800101"));
        // This test never binds, and none of the calls above reached the bind listener.
        assertTrue(bindResults.isEmpty());
    }
}
