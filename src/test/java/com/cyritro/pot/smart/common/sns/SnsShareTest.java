package com.cyritro.pot.smart.common.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.smart.common.network.LocalServer;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import twitter4j.conf.ConfigurationContext;

/** The web page's SNS share (ACT1018) through MainWebFragment to SnsTwitter and SnsFacebook. */
@RunWith(RobolectricTestRunner.class)
public class SnsShareTest extends UiTestBase {

    private static final String[][] TWITTER_URLS = {
            {"OAuthRequestTokenURL", "/oauth/request_token"}, {"OAuthAuthorizationURL", "/oauth/authorize"},
            {"OAuthAccessTokenURL", "/oauth/access_token"}, {"RestBaseURL", "/1.1/"}};

    private LocalServer twitter;
    private final List<String> twitterDefaults = new ArrayList<>();
    private MainActivity main;
    private WebView page;

    /** Twitter's OAuth 1.0a and REST endpoints, on 127.0.0.1. */
    private static String twitterAnswer(LocalServer.Request r) throws Exception {
        String auth = r.headers.getOrDefault("Authorization", "");
        if (!auth.startsWith("OAuth ") || !auth.contains("oauth_consumer_key=\"ck-test\"") || !auth.contains("oauth_signature=")) {
            return "";
        }
        if (r.path.startsWith("/oauth/request_token")) {
            return "oauth_token=rt-1&oauth_token_secret=rts-1&oauth_callback_confirmed=true";
        }
        if (r.path.startsWith("/oauth/access_token")) {
            return auth.contains("oauth_token=\"rt-1\"") && r.body.contains("oauth_verifier=v-42")
                    ? "oauth_token=at-1&oauth_token_secret=ats-1&user_id=7&screen_name=bank_user" : "";
        }
        if (r.path.startsWith("/1.1/statuses/update.json") && auth.contains("oauth_token=\"at-1\"")) {
            String text = URLDecoder.decode(r.body.substring(r.body.indexOf("status=") + 7).split("&")[0], "UTF-8");
            String when = "Thu Jan 01 12:00:00 +0000 2026";
            return new JSONObject().put("id", 1).put("id_str", "1").put("text", text).put("created_at", when)
                    .put("user", new JSONObject().put("id", 7).put("screen_name", "bank_user").put("name", "Bank user").put("created_at", when))
                    .toString();
        }
        return "";
    }

    /** twitter4j's configuration class, which holds the service URLs (not public). */
    private static Class<?> configurationBase() throws ClassNotFoundException {
        return Class.forName("twitter4j.conf.ConfigurationBase");
    }

    @Before
    public void openPage() throws Exception {
        twitter = LocalServer.http(SnsShareTest::twitterAnswer);
        Object conf = ConfigurationContext.getInstance();
        Class<Object> base = (Class<Object>) configurationBase();
        for (String[] url : TWITTER_URLS) {
            twitterDefaults.add(ReflectionHelpers.callInstanceMethod(base, conf, "get" + url[0]));
            ReflectionHelpers.callInstanceMethod(base, conf, "set" + url[0], ClassParameter.from(String.class, twitter.url(url[1])));
        }
        Constants.SNS.TWITTER_CONSUMER_KEY = "ck-test";
        Constants.SNS.TWITTER_CONSUMER_SECRET = "cs-test";
        ReflectionHelpers.setStaticField(SnsTwitter.class, "sInstance", null);
        // Facebook's SDK builds https://graph.<domain>: it cannot be pointed at 127.0.0.1, so it is pointed nowhere.
        com.facebook.Settings.setFacebookDomain("facebook.invalid");

        main = startMain().get();
        main.openUrl(Constants.SITE_DOMAIN_URL + "/event.do");
        settle();
        page = main.getSupportFragmentManager().findFragmentById(R.id.fl_web).getView().findViewById(R.id.webview);
    }

    @After
    public void restore() throws Exception {
        twitter.stop();
        Object conf = ConfigurationContext.getInstance();
        Class<Object> base = (Class<Object>) configurationBase();
        for (int i = 0; i < TWITTER_URLS.length; i++) {
            ReflectionHelpers.callInstanceMethod(base, conf, "set" + TWITTER_URLS[i][0], ClassParameter.from(String.class, twitterDefaults.get(i)));
        }
        com.facebook.Settings.setFacebookDomain("facebook.com");
        Constants.SNS.TWITTER_CONSUMER_KEY = System.getProperty("smart.twitter.key", "");
        Constants.SNS.TWITTER_CONSUMER_SECRET = System.getProperty("smart.twitter.secret", "");
        // The singletons keep this test's activity; later tests must get their own.
        ReflectionHelpers.setStaticField(SnsTwitter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SnsFacebook.class, "sInstance", null);
    }

    private void share(String type) throws Exception {
        click(page, iwebaction(new JSONObject().put("ACTION_CODE", "ACT1018").put("ACTION_PARAM", new JSONObject()
                .put("SNS_TYPE", type).put("MESSAGE", "New savings\nat 3%").put("WEB_BUTTON", "https://bank.example/e/1"))));
        settle();
    }

    @Test
    public void twitterLogsInThroughThePopupAndPostsTheMessage() throws Exception {
        share("T");
        Intent popup = next(main);
        assertEquals(SnsPopupTwitterLogin.class.getName(), popup.getComponent().getClassName());
        assertEquals(twitter.url("/oauth/authorize?oauth_token=rt-1"), popup.getStringExtra("auth_url"));

        // The user approves; the service sends the browser to the app's callback with the verifier.
        Activity login = Robolectric.buildActivity(SnsPopupTwitterLogin.class, popup).setup().get();
        WebView web = login.findViewById(R.id.wv_twitter);
        assertEquals(popup.getStringExtra("auth_url"), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cyritro.example/cb?oauth_token=rt-1&oauth_verifier=v-42"));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        shadowOf(main).receiveResult(popup, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        settle();

        assertEquals("at-1", WooriPrefs.getTwitterAccessToken(app));
        assertEquals("ats-1", WooriPrefs.getTwitterAccessTokenSecret(app));
        assertEquals(app.getString(R.string.toast_message_twitter_send_success), ShadowToast.getTextOfLatestToast());
        List<String> posted = new ArrayList<>();
        for (LocalServer.Request r : twitter.requests) if (r.path.startsWith("/1.1/statuses/update.json")) posted.add(r.body);
        assertEquals(1, posted.size());
        assertTrue(URLDecoder.decode(posted.get(0), "UTF-8").contains("status=New savings\nat 3% https://bank.example/e/1"));
    }

    @Test
    public void aPostThatFailsEndsInTheFailureToast() throws Exception {
        WooriPrefs.putTwitterAccessToken(app, "at-1");
        WooriPrefs.putTwitterAccessTokenSecret(app, "ats-1");
        twitter.setResponder(r -> { throw new IllegalStateException("twitter is down"); });
        share("T");
        assertEquals(app.getString(R.string.toast_message_twitter_send_fail_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAsksForPublishLoginThenPostsToTheFeed() throws Exception {
        share("F");
        Intent login = next(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(Session.getActiveSession().isOpened());

        // With a token kept from an earlier login the post goes out to me/feed; no server answers here.
        WooriPrefs.putFacebookAccessToken(app, "EAAB-token");
        Session.setActiveSession(null);
        share("F");
        assertEquals(List.of("publish_actions"), Session.getActiveSession().getPermissions());
        LocalServer.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.toast_message_facebook_send_fail)));
        assertFalse(WooriPrefs.getFacebookAccessToken(app).isEmpty());
    }
}
