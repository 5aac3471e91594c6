/*
 * Drives the web page's BankSign actions from start to finish under Robolectric. openPage logs in
 * and opens the BankSign page. installBankSign makes the BankSign package launchable and bindable.
 * action clicks an iweb action on the WebView, then answer reads the javascript callback URL the
 * app loads in reply. Every encrypted action first takes a fresh key from BSC2901: newKey
 * registers it as a session with IntegratedAppService, and encData seals the request with it.
 * Answers are told apart only by comparing the WebView's last loaded URL before and after each
 * step.
 */
package com.cyritro.pot.smart.banksign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.smart.common.crypto.AES256Cipher;

import kr.or.ixrirel.bankey.messenger.IntegratedAppService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLDecoder;

/**
 * The web page's BankSign actions (BSCxxxx) through MainWebFragment and BankSignServiceManager to
 * the bank's integrated app, whose messenger service is the stand-in IntegratedAppService.
 */
@RunWith(RobolectricTestRunner.class)
public class BankSignBridgeTest extends UiTestBase {

    private MainActivity main;
    private WebView page;

    @Before
    public void openPage() throws Exception {
        // The login comes before the page opens, so the BankSign page is reached with a session in
        // place.
        main = startMain().get();
        login();
        main.openUrl(Constants.SITE_DOMAIN_URL + "/bs/main.do");
        settle();
        // The WebView sits inside the fragment in R.id.fl_web; its shadow records every loaded
        // URL, and that record is the only way answers are read.
        page = main.getSupportFragmentManager().findFragmentById(R.id.fl_web).getView().findViewById(R.id.webview);
    }

    private void installBankSign() {
        // The package name is taken from the BANKSIGN entry of the start information, so the
        // installed activity matches the package the app looks for.
        String bankSign = StartingInfo.getInstance().getAppInfo("BANKSIGN").mScheme;
        ComponentName launcher = new ComponentName(bankSign, bankSign + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        // A MAIN action with the LAUNCHER category makes the package resolve as a launchable app,
        // which is what BSC2900 reports as "T".
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // The bind action and package are hidden strings (""), so the bank app answers any bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(bankSign, bankSign + ".Messenger"),
                Robolectric.buildService(IntegratedAppService.class).create().get().onBind(null));
        // As on a device, unbinding does not report a disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Sends a BankSign action from the page and returns what the app calls back with. */
    private JSONObject action(String code, JSONObject param) throws Exception {
        // The callback name bsResult must match the prefix that answer() strips from the loaded
        // URL.
        JSONObject action = new JSONObject().put("ACTION_CODE", code).put("ACTION_CALLBACK_FUNC", "bsResult");
        if (param != null) action.put("ACTION_PARAM", param);
        // The URL before the click is kept so that an older callback still on the WebView is not
        // taken as this action's answer.
        String before = shadowOf(page).getLastLoadedUrl();
        click(page, iwebaction(action));
        settle();
        return answer(before);
    }

    /** The page's callback loaded since the URL before, or null. */
    private JSONObject answer(String before) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        // Null when nothing new was loaded or the load was not a bsResult call, for instance when
        // the app showed a dialog instead of answering.
        if (url == null || url.equals(before) || !url.startsWith("javascript:bsResult('")) return null;
        // Cuts off the "javascript:bsResult('" prefix and the trailing "');", then URL-decodes the
        // rest, so the app must URL-encode the JSON it passes back.
        return new JSONObject(URLDecoder.decode(url.substring("javascript:bsResult('".length(), url.length() - "');".length()), "UTF-8"));
    }

    /** The page's request, encrypted with the key of the last BSC2901 as the page does. */
    private static JSONObject encData(byte[] key, JSONObject msg) throws Exception {
        // A 16-byte key is 24 Base64 characters with NO_WRAP; appending eight more and cutting at
        // 32 gives 24 + 8 = 32 characters, the length of the AES key string.
        String aesKey = (android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP) + "00000000").substring(0, 32);
        AES256Cipher cipher = AES256Cipher.getInstance();
        cipher.setKey(aesKey);
        return new JSONObject().put("encData", cipher.AES_Encode(msg.toString()));
    }

    private byte[] newKey() throws Exception {
        // BSC2901 answers with the key in Base64 under encKey; a length other than 16 bytes fails
        // here, before anything is encrypted.
        byte[] key = android.util.Base64.decode(action("BSC2901", null).getString("encKey"), android.util.Base64.NO_WRAP);
        assertEquals(16, key.length);
        // The session id is "S-" plus the key's first byte, so a key starting with byte -3 gives
        // "S--3"; msg puts the same id in sessionKey.
        IntegratedAppService.openSession("S-" + key[0], key);   // the page hands the key to the bank's server
        return key;
    }

    private JSONObject msg(byte[] key, String comTy) throws Exception {
        // Only comTy differs between actions; the other fields are the same request data each
        // time.
        return new JSONObject().put("comTy", comTy).put("sessionKey", "S-" + key[0]).put("bankCd", "020").put("bankNm", "Bank")
                .put("userId", "user1").put("soriginDoc", "login|20260101").put("signTyCd", "01");
    }

    @Test
    public void bankSignActionsReachTheBankAppAndAnswerThePage() throws Exception {
        installBankSign();
        assertEquals("T", action("BSC2900", null).getString("BANKSIGN"));

        byte[] key = newKey();
        assertEquals("0000", action("BSC2001", encData(key, msg(key, "2"))).getString("resCd"));

        // Every action takes a new key, because a newer key replaces the previous one, as the
        // second test shows.
        key = newKey();
        JSONObject registered = action("BSC2006", encData(key, msg(key, "6")));
        assertEquals("0000", registered.getString("resCd"));
        assertTrue(registered.getString("SIGNEDDOC").length() > 0);
        assertTrue(registered.getString("RANDOMNUM").length() > 0);

        key = newKey();
        assertEquals("0000", action("BSC2010", encData(key, msg(key, "4"))).getString("resCd"));

        key = newKey();
        // BSC2020 asks for confirmation first, so its answer arrives only after the positive
        // button is pressed.
        action("BSC2020", encData(key, msg(key, "5")));
        assertEquals(app.getString(R.string.banksign_delete_cert_alert_message), dialogMessage());
        // The URL before the button press is kept so that answer() returns only the callback that
        // the confirmation caused.
        String asked = shadowOf(page).getLastLoadedUrl();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0000", answer(asked).getString("resCd"));

        key = newKey();
        // With a certificate already present, BSC2902 shows a dialog instead of calling back.
        action("BSC2902", encData(key, msg(key, "2")));
        assertEquals(app.getString(R.string.banksign_already_has_cert), dialogMessage());
    }

    @Test
    public void withoutTheBankAppOrWithAForeignKeyNothingIsSent() throws Exception {
        // With no BankSign package installed, BSC2900 shows the store message from the start
        // information.
        action("BSC2900", null);
        assertEquals(StartingInfo.getInstance().getAppInfo("BANKSIGN").mStoreMessage, dialogMessage());

        installBankSign();
        byte[] key = newKey();
        newKey();   // a newer key replaces it: data sealed with the old one is not read
        // Dialogs are reset so that any dialog found afterwards must come from this action.
        ShadowAlertDialog.reset();
        // A request sealed with a replaced key yields neither a callback nor a dialog: it is
        // dropped silently.
        assertEquals(null, action("BSC2001", encData(key, msg(key, "2"))));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
