/*
 * Robolectric tests that start MainActivity through UiTestBase and drive it the way its web pages
 * do. A page's link is simulated with click on a fragment's WebView, either a plain site URL or a
 * bridge URL built from an action JSON by iwebaction. Native results are checked in two ways: by
 * which fragment fills each container and by the javascript: callback URL the page last received.
 * Screens a bridge call starts are taken with next, and their results are fed back through
 * receiveResult. Shared singletons such as the page stack and the stored preferences carry state
 * between steps within a test.
 */
package com.cyritro.pot.smart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.util.PageStack;
import com.cyritro.pot.smart.ui.bio.BioAuthActivity;
import com.cyritro.pot.smart.ui.dialog.AppExitDialog;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.util.SystemUtil;
import com.selvetra.ks.TestPki;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4 with MainActivity: the home page and its bridge, the side bar, the menu overlay, and the web page bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends UiTestBase {

    /**
     * Kept so the last test can deliver new intents to the running activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        controller = startMain();
        activity = controller.get();
    }

    /**
     * Returns the fragment currently in the given container, or null when none is attached.
     */
    private Fragment fragment(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Fails with a NullPointerException if the fragment or its view is missing, so callers use it
     * only on shown screens.
     */
    private WebView webView(int container) {
        return (WebView) fragment(container).getView().findViewById(R.id.webview);
    }

    /**
     * Each bridge call names an action code; tests fill ACTION_PARAM and may add
     * ACTION_CALLBACK_FUNC for the reply.
     */
    private static JSONObject action(String code) throws Exception {
        return new JSONObject().put("ACTION_CODE", code).put("ACTION_PARAM", new JSONObject());
    }

    @Test
    public void homeBridgeOpensTheMenuKeepsTheBasketAndSendsOtherLinksToAWebPage() throws Exception {
        WebView home = webView(R.id.fl_home);
        JSONObject open = action("ACT1027");
        open.getJSONObject("ACTION_PARAM").put("PAGE_ID", "SCACC0001");
        // ACT1027 with a page id opens the category menu and tells its page to show that base
        // page.
        assertTrue(click(home, iwebaction(open)));
        settle();
        assertTrue(fragment(R.id.fl_category_menu).isVisible());
        assertEquals("javascript:showBasePage('SCACC0001');", shadowOf(webView(R.id.fl_category_menu)).getLastLoadedUrl());
        // Back closes the menu overlay rather than leaving the activity.
        activity.onBackPressed();
        settle();
        assertFalse(fragment(R.id.fl_category_menu).isVisible());

        JSONObject add = action("DVI1003").put("ACTION_CALLBACK_FUNC", "basketDone");
        add.getJSONObject("ACTION_PARAM").put("TYPE", 1).put("REC", new JSONArray()
                .put(new JSONObject().put("PRD_DIS_CD", "01").put("PRD_CD", "P1").put("PAGE_DIS_CD", "D")));
        // The first add of product P1 succeeds with code 0000 passed to the named callback.
        click(home, iwebaction(add));
        assertEquals("javascript:basketDone('{\"ERROR_CODE\":\"0000\",\"ERROR_MSG\":\"\"}');", shadowOf(home).getLastLoadedUrl());
        // Adding the same product again gives 0001 and leaves one item in the stored basket.
        click(home, iwebaction(add));
        assertTrue(shadowOf(home).getLastLoadedUrl().contains("\"ERROR_CODE\":\"0001\""));
        assertEquals(1, new JSONArray(WooriPrefs.getShoppingBasket(app)).length());

        // A plain site link opens a web page fragment carrying the URL as extra_url and hides
        // home.
        click(home, Constants.SITE_DOMAIN_URL + "/acc/list.do");
        settle();
        assertEquals(Constants.SITE_DOMAIN_URL + "/acc/list.do", fragment(R.id.fl_web).getArguments().getString("extra_url"));
        assertFalse(fragment(R.id.fl_home).isVisible());
    }

    @Test
    public void theHomeQuickMenuListsTheStartInformationsQuickLinks() throws Exception {
        LinearLayout rows = (LinearLayout) fragment(R.id.fl_home).getView().findViewById(R.id.ll_list_view);
        assertTrue(rows.getChildCount() > 0);
        JSONArray links = site.data.getJSONObject("START").getJSONArray("LINK_INFO");
        String first = null;
        // Stops at the first LINK_QUICK_ entry; if none exists, first stays null and the assertion
        // fails.
        for (int i = 0; i < links.length() && first == null; i++) {
            if (links.getJSONObject(i).getString("LINK_ID").startsWith("LINK_QUICK_")) {
                first = links.getJSONObject(i).getString("PAGE_TITLE");
            }
        }
        assertEquals(first, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_title_name)).getText().toString());
    }

    @Test
    public void aFullBasketRefusesTheTwentyFirstItem() throws Exception {
        JSONArray full = new JSONArray();
        // Fills the stored basket with 20 distinct products, P0 to P19, before the page adds one
        // more.
        for (int i = 0; i < 20; i++) {
            full.put(new JSONObject().put("PRD_DIS_CD", "01").put("PRD_CD", "P" + i).put("PAGE_DIS_CD", "D"));
        }
        WooriPrefs.putShoppingBasket(app, full.toString());
        JSONObject add = action("DVI1003").put("ACTION_CALLBACK_FUNC", "basketDone");
        add.getJSONObject("ACTION_PARAM").put("TYPE", 1).put("REC", new JSONArray()
                .put(new JSONObject().put("PRD_DIS_CD", "01").put("PRD_CD", "NEW").put("PAGE_DIS_CD", "D")));
        WebView home = webView(R.id.fl_home);
        click(home, iwebaction(add));
        // The 21st product is refused with 0002, and the basket length stays 20.
        assertTrue(shadowOf(home).getLastLoadedUrl().contains("\"ERROR_CODE\":\"0002\""));
        assertEquals(20, new JSONArray(WooriPrefs.getShoppingBasket(app)).length());
    }

    @Test
    public void sideBarOpensAndItsLogoutAsksFirst() throws Exception {
        // Opens the side bar directly, without a page action.
        activity.openSideBar(null);
        settle();
        assertTrue(fragment(R.id.fl_side_bar).isVisible());

        click(webView(R.id.fl_side_bar), iwebaction(action("ACT1002")));
        settle();
        // The logout action shows a confirmation dialog, found by the tag of its class's simple
        // name, instead of logging out at once.
        AppExitDialog dialog = (AppExitDialog) activity.getSupportFragmentManager().findFragmentByTag(AppExitDialog.class.getSimpleName());
        assertEquals(1, dialog.getArguments().getInt("extra_popup_type"));

        // Back then closes the side bar.
        activity.onBackPressed();
        settle();
        assertFalse(fragment(R.id.fl_side_bar).isVisible());
    }

    @Test
    public void webPageKeypadAndBiometricRequestsComeBackToThePage() throws Exception {
        activity.openUrl(Constants.SITE_DOMAIN_URL + "/trf/main.do");
        settle();
        WebView page = webView(R.id.fl_web);

        JSONObject keypads = new JSONObject().put("TITLE", "Password").put("CALLBACK_FUNC", "keyDone").put("ENC_KEY", "00112233")
                .put("KEYPADS", new JSONArray().put(new JSONObject().put("SEQ_NO", 1).put("SECU_TYPE", "P").put("LABEL_NAME", "PIN")
                        .put("MIN_LENGTH", 4).put("MAX_LENGTH", 52)));
        // The iwebkey scheme carries the keypad request as URL-encoded JSON and opens the custom
        // keypad screen.
        click(page, "iwebkey:" + java.net.URLEncoder.encode(keypads.toString(), "UTF-8"));
        Intent keypad = next(activity);
        assertEquals(CustomTransKeyActivity.class.getName(), keypad.getComponent().getClassName());
        ArrayList<com.cyritro.pot.smart.common.data.TransKeyParam> params = keypad.getParcelableArrayListExtra("extra_transkey_param_array");
        // The page asked for a maximum of 52, and the parameter handed to the keypad carries 56.
        assertEquals(56, params.get(0).mMaxLength);

        TransKeyResult result = new TransKeyResult();
        result.mSeqNo = 1;
        // An error code of 1 from the keypad is reported to the page as ERROR_CODE 0000, alongside
        // the cipher text.
        result.mErrorCode = 1;
        result.mCipherData = "CIPHER";
        result.mInputLength = 4;
        ArrayList<TransKeyResult> results = new ArrayList<>();
        results.add(result);
        Intent data = new Intent(keypad).putParcelableArrayListExtra("extra_transkey_result_array", results);
        shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, data);
        String callback = shadowOf(page).getLastLoadedUrl();
        assertTrue(callback, callback.startsWith("javascript:keyDone('"));
        assertTrue(callback.contains("\"ENC_DATA\":\"CIPHER\"") && callback.contains("\"ERROR_CODE\":\"0000\""));

        JSONObject bio = new JSONObject().put("TITLE", "Sign").put("PLAIN_SIGN_DATA", "/20260101").put("AUTHENTICATOR", "Fingerprint")
                .put("CALLBACK_FUNC", "bioDone");
        // The iwebkey3 scheme starts biometric signing, passing PLAIN_SIGN_DATA through as
        // extra_data_for_cert_sign.
        click(page, "iwebkey3:" + java.net.URLEncoder.encode(bio.toString(), "UTF-8"));
        Intent bioAuth = next(activity);
        assertEquals(BioAuthActivity.class.getName(), bioAuth.getComponent().getClassName());
        assertEquals("/20260101", bioAuth.getStringExtra("extra_data_for_cert_sign"));
        // The signed value returned by that screen must reach the page's bioDone callback.
        shadowOf(activity).receiveResult(bioAuth, Activity.RESULT_OK, new Intent(bioAuth).putExtra("extra_bio_cert_sign_result", "SIGNED"));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:bioDone('"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("SIGNED"));
    }

    @Test
    public void aSavedPreferenceWithAQuoteComesBackAsOneString() throws Exception {
        activity.openUrl(Constants.SITE_DOMAIN_URL + "/set/main.do");
        settle();
        WebView page = webView(R.id.fl_web);
        // A stored value containing a single quote is the case under test.
        WooriPrefs.putKeyValuePair(app, "LAST_MENU", "it's");
        JSONObject read = action("DVI1014").put("ACTION_CALLBACK_FUNC", "prefDone");
        read.getJSONObject("ACTION_PARAM").put("KEY", "LAST_MENU");
        click(page, iwebaction(read));
        // The value is passed in double quotes, so the apostrophe does not end the JavaScript
        // string.
        assertEquals("javascript:prefDone(\"it's\");", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void webPageDeviceCertificateAndCardKeypadActionsAnswerThePage() throws Exception {
        activity.openUrl(Constants.SITE_DOMAIN_URL + "/set/main.do");
        settle();
        WebView page = webView(R.id.fl_web);

        JSONObject save = action("DVI1013");
        save.getJSONObject("ACTION_PARAM").put("KEY", "LAST_MENU").put("VALUE", "fund");
        // DVI1013 stores the pair that the DVI1014 read below must return.
        click(page, iwebaction(save));
        JSONObject read = action("DVI1014").put("ACTION_CALLBACK_FUNC", "prefDone");
        read.getJSONObject("ACTION_PARAM").put("KEY", "LAST_MENU");
        click(page, iwebaction(read));
        assertEquals("javascript:prefDone(\"fund\");", shadowOf(page).getLastLoadedUrl());

        // the session key and device id sealed with the public key that the site serves (E2E)
        JSONObject e2e = action("DVI1020").put("ACTION_CALLBACK_FUNC", "e2eDone");
        e2e.getJSONObject("ACTION_PARAM").put("SES_KEY", "S1");
        click(page, iwebaction(e2e));
        // The E2E reply arrives asynchronously, so the test waits for the callback before reading
        // it.
        Screens.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:e2eDone('"));
        // Keeps only the quoted argument, the Base64 cipher text.
        String sealed = shadowOf(page).getLastLoadedUrl().replaceAll("javascript:e2eDone\\('(.*)'\\);", "$1");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, site.e2e.getPrivate());
        // Decrypting with the site's private key must give the session key followed by the
        // device's unique id.
        assertEquals("S1" + SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(app),
                new String(rsa.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8));

        File cert = new File(app.getFilesDir(), "NPKI/yessign/USER/Leaver");
        // Writes a user certificate and its key file in the folder that the DN below names.
        TestPki.write(new File(cert, "SignCert.der"), TestPki.userCert("Leaver", 300));
        TestPki.write(new File(cert, "SignPri.key"), TestPki.userKeyFile(TestPki.PASSWORD));
        JSONObject delete = action("CER1004").put("ACTION_CALLBACK_FUNC", "certDone");
        delete.getJSONObject("ACTION_PARAM").put("USER_DN", "cn=Leaver,ou=personal,o=yessign,c=KR");
        click(page, iwebaction(delete));
        // Deleting by DN reports 0 and removes the whole certificate folder.
        assertEquals("javascript:certDone('0');", shadowOf(page).getLastLoadedUrl());
        assertFalse(cert.exists());

        JSONObject card = new JSONObject().put("TITLE", "Card").put("CALLBACK_FUNC", "cardDone").put("ENC_KEY", "00112233")
                .put("KEYPADS", new JSONArray().put(new JSONObject().put("SEQ_NO", 1).put("SECU_TYPE", "P").put("LABEL_NAME", "Card")));
        // The iwebkey2 scheme opens the security-card keypad instead of the custom one.
        click(page, "iwebkey2:" + java.net.URLEncoder.encode(card.toString(), "UTF-8"));
        Intent keypad = next(activity);
        assertEquals(SecurityCardTransKeyActivity.class.getName(), keypad.getComponent().getClassName());
        TransKeyResult result = new TransKeyResult();
        result.mSeqNo = 1;
        result.mErrorCode = 1;
        result.mCipherData = "CARD";
        ArrayList<TransKeyResult> results = new ArrayList<>();
        results.add(result);
        shadowOf(activity).receiveResult(keypad, Activity.RESULT_OK, new Intent(keypad).putParcelableArrayListExtra("extra_transkey_result_array", results));
        String callback = shadowOf(page).getLastLoadedUrl();
        assertTrue(callback, callback.startsWith("javascript:cardDone('") && callback.contains("\"ENC_DATA\":\"CARD\""));
    }

    @Test
    public void backOnAWebPageWalksThePageStackThenGoesHome() throws Exception {
        // The page stack is a singleton, so it is cleared before pushing the single previous page
        // this test expects.
        PageStack.getInstance().clear();
        PageInfo previous = new PageInfo(new JSONObject().put("ACTION_URL", "/acc/list.do"));
        PageStack.getInstance().push(previous);
        activity.openUrl(Constants.SITE_DOMAIN_URL + "/acc/detail.do");
        settle();
        WebView page = webView(R.id.fl_web);
        // Loads the detail page in the WebView itself, so the first back has a current page to
        // replace.
        page.loadUrl(Constants.SITE_DOMAIN_URL + "/acc/detail.do");

        activity.onBackPressed();
        settle();
        // The first back loads the popped page's ACTION_URL under the site domain.
        assertEquals(Constants.SITE_DOMAIN_URL + "/acc/list.do", shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        settle();
        // With the stack empty, the second back removes the web fragment and shows home.
        assertNull(fragment(R.id.fl_web));
        assertTrue(fragment(R.id.fl_home).isVisible());
    }

    @Test
    public void pushAndPageExtrasAreHandledWhenMainActivityIsBroughtBack() throws Exception {
        PushData push = new PushData();
        push.mPushType = PushData.TYPE_MARKETING_IN_URL;
        // For this push type, the fifth element is the path opened under the site domain.
        push.mPushInfoArray = new String[] {"20260101", "1200", "", "", "/event/push.do"};
        Intent pushed = new Intent(app, MainActivity.class).putExtra("extra_push_data", push);
        controller.newIntent(pushed);
        settle();
        assertEquals(Constants.SITE_DOMAIN_URL + "/event/push.do", fragment(R.id.fl_web).getArguments().getString("extra_url"));

        // extra_go_home drops the web page opened by the push.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("extra_go_home", true));
        settle();
        assertNull(fragment(R.id.fl_web));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("extra_finish_app", true));
        // extra_finish_app finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
