/*
 * Drives the web page's ACT1018 share action end to end under Robolectric: each test clicks a
 * share button inside the main activity's web view and checks what the Twitter or Facebook path
 * then does. Setup points twitter4j's shared configuration at a local TwitterServer by reflection,
 * writes matching consumer keys into Constants.SNS and clears the SnsTwitter singleton. Teardown
 * puts every value back in the order it was saved. Facebook is sent to a domain that cannot
 * resolve, so its post can only fail. The tests rely on that setup having run and on the server
 * recording posted statuses in its statuses list.
 */
package com.cyritro.pot.smart.common.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.facebook.LoginActivity;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import twitter4j.conf.ConfigurationContext;
import twitter4j.standin.TwitterServer;

/** The web page's SNS share (ACT1018) through MainWebFragment to SnsTwitter and SnsFacebook. */
@RunWith(RobolectricTestRunner.class)
public class SnsShareTest extends UiTestBase {

    /**
     * Each row pairs a twitter4j configuration property, used to build its get and set method
     * names, with the path on the local server that replaces it; setup and teardown walk the rows
     * by index, so twitterDefaults at position i holds the saved value for row i.
     */
    private static final String[][] TWITTER_URLS = {
            {"OAuthRequestTokenURL", "/oauth/request_token"}, {"OAuthAuthorizationURL", "/oauth/authorize"},
            {"OAuthAccessTokenURL", "/oauth/access_token"}, {"RestBaseURL", "/1.1/"}};

    private TwitterServer twitter;
    /**
     * Filled in TWITTER_URLS order during setup so teardown can restore each URL by the same
     * index.
     */
    private final List<String> twitterDefaults = new ArrayList<>();
    private MainActivity main;
    private WebView page;

    /** twitter4j's configuration class, which holds the service URLs (not public). */
    private static Class<?> configurationBase() throws ClassNotFoundException {
        return Class.forName("twitter4j.conf.ConfigurationBase");
    }

    @Before
    public void openPage() throws Exception {
        // Uses the same consumer key and secret that are written into Constants.SNS below, so the
        // app and this server share credentials.
        twitter = new TwitterServer("ck-test", "cs-test", "http://cyritro.example/cb");
        Object conf = ConfigurationContext.getInstance();
        // The URL getters and setters live on a non-public class, so they are reached by
        // reflection against that class on the shared configuration instance.
        Class<Object> base = (Class<Object>) configurationBase();
        for (String[] url : TWITTER_URLS) {
            // The getter runs before the setter so the default is captured first; for row 0 this
            // calls getOAuthRequestTokenURL, then setOAuthRequestTokenURL with the server's
            // request-token URL.
            twitterDefaults.add(ReflectionHelpers.callInstanceMethod(base, conf, "get" + url[0]));
            ReflectionHelpers.callInstanceMethod(base, conf, "set" + url[0], ClassParameter.from(String.class, twitter.url(url[1])));
        }
        Constants.SNS.TWITTER_CONSUMER_KEY = "ck-test";
        Constants.SNS.TWITTER_CONSUMER_SECRET = "cs-test";
        // Cleared so SnsTwitter cannot reuse an instance from an earlier test that was made before
        // these keys were set.
        ReflectionHelpers.setStaticField(SnsTwitter.class, "sInstance", null);
        // Facebook's SDK builds https://graph.<domain>: it cannot be pointed at 127.0.0.1, so it is pointed nowhere.
        com.facebook.Settings.setFacebookDomain("facebook.invalid");

        main = startMain().get();
        main.openUrl(Constants.SITE_DOMAIN_URL + "/event.do");
        settle();
        // The web view is found inside the fragment hosted in R.id.fl_web; getView() only returns
        // a view once the fragment has created it, hence the settle() before this lookup.
        page = main.getSupportFragmentManager().findFragmentById(R.id.fl_web).getView().findViewById(R.id.webview);
    }

    @After
    public void restore() throws Exception {
        // The server is stopped first; the configuration URLs are then put back from
        // twitterDefaults in the same row order they were saved in.
        twitter.stop();
        Object conf = ConfigurationContext.getInstance();
        Class<Object> base = (Class<Object>) configurationBase();
        for (int i = 0; i < TWITTER_URLS.length; i++) {
            ReflectionHelpers.callInstanceMethod(base, conf, "set" + TWITTER_URLS[i][0], ClassParameter.from(String.class, twitterDefaults.get(i)));
        }
        com.facebook.Settings.setFacebookDomain("facebook.com");
        // Keys come back from system properties, falling back to empty strings when those are
        // unset.
        Constants.SNS.TWITTER_CONSUMER_KEY = System.getProperty("smart.twitter.key", "");
        Constants.SNS.TWITTER_CONSUMER_SECRET = System.getProperty("smart.twitter.secret", "");
        // The singletons keep this test's activity; later tests must get their own.
        ReflectionHelpers.setStaticField(SnsTwitter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SnsFacebook.class, "sInstance", null);
    }

    /**
     * Builds the JSON an iwebaction carries for ACT1018 and clicks it on the page: SNS_TYPE picks
     * the service ("T" and "F" in these tests), MESSAGE holds a two-line text and WEB_BUTTON the
     * link expected after it.
     */
    private void share(String type) throws Exception {
        click(page, iwebaction(new JSONObject().put("ACTION_CODE", "ACT1018").put("ACTION_PARAM", new JSONObject()
                .put("SNS_TYPE", type).put("MESSAGE", "New savings\nat 3%").put("WEB_BUTTON", "https://bank.example/e/1"))));
        settle();
    }

    @Test
    public void twitterLogsInThroughThePopupAndPostsTheMessage() throws Exception {
        share("T");
        // With no stored token the share starts the login popup instead of posting; its auth_url
        // must point at the local server's authorize endpoint with a request token.
        Intent popup = next(main);
        assertEquals(SnsPopupTwitterLogin.class.getName(), popup.getComponent().getClassName());
        String authUrl = popup.getStringExtra("auth_url");
        assertTrue(authUrl.startsWith(twitter.url("/oauth/authorize?oauth_token=")));

        // The user approves; the service sends the browser to the app's callback with the verifier.
        Activity login = Robolectric.buildActivity(SnsPopupTwitterLogin.class, popup).setup().get();
        WebView web = login.findViewById(R.id.wv_twitter);
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());
        // The approval is requested straight from the local server with redirects off, so the
        // callback URL it answers with is read from the Location header and handed to the popup's
        // WebViewClient the way the web view would.
        HttpURLConnection approve = (HttpURLConnection) new URL(authUrl + "&screen_name=bank_user").openConnection();
        approve.setInstanceFollowRedirects(false);
        // A true return means the client handled the callback itself, and it then finishes the
        // popup with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, approve.getHeaderField("Location")));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The popup was built as a separate activity, so its result is passed to the main activity
        // by hand before settling.
        shadowOf(main).receiveResult(popup, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        settle();

        assertEquals(app.getString(R.string.toast_message_twitter_send_success), ShadowToast.getTextOfLatestToast());
        // Exactly one status is expected, made of the screen name given at approval, the two-line
        // message and the WEB_BUTTON link.
        assertEquals(List.of("bank_user: New savings\nat 3% https://bank.example/e/1"), twitter.statuses);
    }

    @Test
    public void aPostWithARevokedTokenEndsInTheFailureToast() throws Exception {
        // A stored token that the server never issued skips the login popup, so the share posts at
        // once and the server's rejection must map to the 401 failure toast.
        WooriPrefs.putTwitterAccessToken(app, "7-revoked");
        WooriPrefs.putTwitterAccessTokenSecret(app, "revoked-secret");
        share("T");
        assertEquals(app.getString(R.string.toast_message_twitter_send_fail_401), ShadowToast.getTextOfLatestToast());
        assertTrue(twitter.statuses.isEmpty());
    }

    @Test
    public void facebookAsksForPublishLoginThenPostsToTheFeed() throws Exception {
        share("F");
        Intent login = next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Without a saved token the Facebook path opens the SDK's LoginActivity and leaves the
        // active session unopened.
        assertFalse(Session.getActiveSession().isOpened());

        // With a token kept from an earlier login the post goes out to me/feed; no server answers here.
        WooriPrefs.putFacebookAccessToken(app, "EAAB-token");
        // Dropping the active session makes the second share start a fresh one with the saved
        // token.
        Session.setActiveSession(null);
        share("F");
        assertEquals(List.of("publish_actions"), Session.getActiveSession().getPermissions());
        // The failure arrives asynchronously, so the loop idles the main looper and sleeps 10 ms
        // per pass until some toast appears, giving up after 1500 passes, about 15 seconds.
        for (int i = 0; i < 1500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_message_facebook_send_fail)));
        // The failed post leaves the saved token in place.
        assertFalse(WooriPrefs.getFacebookAccessToken(app).isEmpty());
    }
}
