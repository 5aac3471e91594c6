/*
 * Activity that loads the Twitter authorization URL from the "auth_url" extra in a WebView and
 * captures the OAuth verifier. It has two routes: a redirect to a URL containing "cyritro" with an
 * oauth_verifier query parameter, or, on pages whose host matches the auth URL, a script that
 * reads the first code element and passes it to showHTML through the HTMLOUT interface. Either
 * route puts the verifier on the result intent, stores it in SnsTwitter's static field, sets
 * RESULT_OK and finishes. A URL containing "denied=" finishes without a result.
 */
package com.cyritro.pot.smart.common.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;

public class SnsPopupTwitterLogin extends SmartPageActivity {
    private final String TAG = "SnsPopupTwitterLogin";
    private WebView mWebVeiew;
    private Intent mIntent;
    private Activity mActivity;
    private String mAuthHost;
    /**
     * Written by WebView callbacks on the UI thread and read in showHTML, which the WebView calls
     * on a different thread.
     */
    private volatile String mPageHost;

    /**
     * Case-insensitive host match. It is false when either host is null, so without an auth_url
     * the script is never injected and showHTML always rejects.
     */
    private boolean isAuthHost(String host) {
        return host != null && mAuthHost != null && host.equalsIgnoreCase(mAuthHost);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_twitter_login);

        mWebVeiew = (WebView) findViewById(R.id.wv_twitter);

        mWebVeiew.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at page start so showHTML checks the page that is loading now, not the
                // last finished one.
                mPageHost = (url != null) ? Uri.parse(url).getHost() : null;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d(TAG, "onPageFinished, url=" + url);
                super.onPageFinished(view, url);
                String host = (url != null) ? Uri.parse(url).getHost() : null;
                mPageHost = host;
                // The script runs only on pages from the authorization host.
                if (!isAuthHost(host)) {
                    return;
                }
                // Passes the innerHTML of the page's first code element to showHTML. If the page
                // has no code element, the script throws and showHTML is not called.
                mWebVeiew.loadUrl("javascript:window.HTMLOUT.showHTML"
                        + "(document.getElementsByTagName('code')[0].innerHTML);");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d(TAG, "shouldOverrideUrlLoading, url=" + url);
                if (url.contains("denied=")) {
                    finish();
                    return true;
                } else if (url.contains("cyritro")) {
                    if (url.contains("oauth_verifier")) {
                        Uri uri = Uri.parse(url);
                        String oauthVerifier = uri.getQueryParameter("oauth_verifier");

                        // With an empty verifier, the WebView loads the URL normally instead of
                        // closing.
                        if (oauthVerifier.length() <= 0) {
                            return false;
                        }
                        mIntent.putExtra("oauth_verifier", oauthVerifier);
                        SnsTwitter.getInstance(mActivity).setTwitterOauthVerifier(oauthVerifier);
                        SnsPopupTwitterLogin.this.setResult(Activity.RESULT_OK, mIntent);
                        finish();
                        return true;
                    }
                    finish();
                    return true;
                }
                return false;
            }
        });

        // The launching intent is reused as the result data carrying the verifier.
        mIntent = getIntent();
        String authUrl = mIntent.getStringExtra("auth_url");
        mAuthHost = (authUrl != null) ? Uri.parse(authUrl).getHost() : null;
        mWebVeiew.getSettings().setJavaScriptEnabled(true);
        // Registered as window.HTMLOUT to match the script in onPageFinished, and before the first
        // loadUrl so it exists on the first page.
        mWebVeiew.addJavascriptInterface(
                new MyJavaScriptInterface(), "HTMLOUT");
        mWebVeiew.loadUrl(authUrl);
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            // Rejects the value unless the current page is on the authorization host.
            if (html == null || !isAuthHost(mPageHost)) {
                Logger.d(TAG, "Javascript Interface get pin failed...");
                return;
            }
            String oauthVerifier = html;

            Logger.d(TAG, "Javascript Interface oauthVerifier = " + oauthVerifier);
            // Any non-empty text is taken as the verifier exactly as given, with no trimming.
            if (oauthVerifier.length() > 0) {
                mIntent.putExtra("oauth_verifier", oauthVerifier);
                SnsTwitter.getInstance(mActivity).setTwitterOauthVerifier(oauthVerifier);
                SnsPopupTwitterLogin.this.setResult(Activity.RESULT_OK, mIntent);
                SnsPopupTwitterLogin.this.finish();
            } else {
                Logger.d(TAG, "Javascript Interface get pin failed...");
            }
        }
    }
}
