/*
 * Handles Twitter sign-in and status posting with twitter4j over OAuth, keeping the access token
 * and secret in WooriPrefs. post() without a stored pair calls login(). login() fetches a request
 * token on a background thread and opens SnsPopupTwitterLogin with its authorization URL under
 * request code 10. recvAccessToken() then exchanges the popup's verifier, together with that same
 * request token held on the instance, for an access token and saves it. Because the request token
 * lives in a field, the exchange has to happen on the instance that ran login(), which getInstance
 * keeps as one shared object. All network calls run in AsyncTasks, and results are reported by
 * toast.
 */
package com.cyritro.pot.smart.common.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.ui.MainActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SnsTwitter {
    private final String TAG = "SnsTwitter";
    private Activity mActivity;
    private Twitter mTwitter;
    private Fragment mFragment;
    private RequestToken mTwitterRequestToken;
    private AccessToken mTwitterAccessToken;
    private String twitterResultMessage;
    private static SnsTwitter sInstance;
    /**
     * Static, so the verifier the popup stores is visible no matter which instance reads it.
     */
    private static String mTwitterOauthVerifier;
    private String mMessage = "";
    private String mAppLinkUrl = "";
    private boolean mIsAutoShare = false;

    public SnsTwitter(Activity activity) {
        this.mActivity = activity;

        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(Constants.SNS.TWITTER_CONSUMER_KEY,
                Constants.SNS.TWITTER_CONSUMER_SECRET);
    }

    /**
     * Creates the instance once. Later calls ignore their activity argument, so mActivity stays
     * the first one passed in.
     */
    public static SnsTwitter getInstance(Activity activity) {
        if (sInstance == null) sInstance = new SnsTwitter(activity);
        return sInstance;
    }

    public void setTwitterOauthVerifier(String oauthVerifier) {
        mTwitterOauthVerifier = oauthVerifier;
    }


    public String getTwitterOauthVerifier() {
        return mTwitterOauthVerifier;
    }


    /**
     * createInstance is called before CookieManager is used. removeAllCookie clears the WebView
     * cookie store, so the popup opens with no stored cookies.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Counts as logged in only when both the token and the secret are non-empty.
     */
    public boolean isLogin() {
        Logger.d(TAG, "TwitterAccessToken exists : "
                + !TextUtils.isEmpty(WooriPrefs.getTwitterAccessToken(mActivity))
                + " \n TwitterAccessTokenSecret exists : "
                + !TextUtils.isEmpty(WooriPrefs.getTwitterAccessTokenSecret(mActivity)));
        return !TextUtils.isEmpty(WooriPrefs.getTwitterAccessToken(mActivity))
                && !TextUtils.isEmpty(WooriPrefs.getTwitterAccessTokenSecret(mActivity));
    }

    public void login() {
        // Reset on every login, so auto-sharing after sign-in needs setIsAutoShare(true) to be
        // called after login().
        mIsAutoShare = false;
        try {
            // With a stored pair, it only loads the pair into the field: no popup and no network
            // call.
            if (isLogin()) {
                mTwitterAccessToken = new AccessToken(WooriPrefs.getTwitterAccessToken(mActivity),
                        WooriPrefs.getTwitterAccessTokenSecret(mActivity));
            } else {
                new AsyncTask<Void, Void, Boolean>() {

                    protected void onPreExecute() {
                        clearCookies(mActivity);
                        showLoadingView();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        Logger.d("SnsTwitter", "Twitter Login Start!! Has Not AccessToken");
                        try {
                            // mTwitter is replaced by a new client, and recvAccessToken later
                            // exchanges the verifier on this same client.
                            mTwitter = new TwitterFactory().getInstance();
                            mTwitter.setOAuthConsumer(Constants.SNS.TWITTER_CONSUMER_KEY,
                                    Constants.SNS.TWITTER_CONSUMER_SECRET);
                            mTwitterRequestToken = mTwitter.getOAuthRequestToken();
                            Logger.d("SnsTwitter", "mTwitterRequestToken : "
                                    + (mTwitterRequestToken != null));
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            mTwitterRequestToken = null;
                            return false;
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // If fetching the request token failed, nothing opens and the loading view
                        // is hidden.
                        if (!result) {
                            hideLoadingView();
                        } else if (mTwitterRequestToken != null) {
                            Logger.d("SnsTwitter", "AuthorizationURL : "
                                    + mTwitterRequestToken.getAuthorizationURL());

                            Intent popupLoginIntent = new Intent(mActivity, SnsPopupTwitterLogin.class);
                            popupLoginIntent.putExtra("auth_url", mTwitterRequestToken.getAuthorizationURL());
                            // When post() supplied a fragment, the popup is started from it so the
                            // result returns there. Otherwise it starts from the activity; both
                            // use request code 10.
                            if (mFragment != null) {
                                mFragment.startActivityForResult(popupLoginIntent, 10);
                            } else {
                                mActivity.startActivityForResult(popupLoginIntent, 10);
                            }
                            hideLoadingView();
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears cookies, the in-memory token and the stored pair on a background thread. The success
     * toast always appears because doInBackground returns true regardless of errors.
     */
    public void logout() {
        try {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    showLoadingView();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        clearCookies(mActivity);
                        mTwitterAccessToken = null;
                        WooriPrefs.putTwitterAccessToken(mActivity, "");
                        WooriPrefs.putTwitterAccessTokenSecret(mActivity, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    ToastManager.show(mActivity,
                            R.string.toast_message_logout_success);
                    hideLoadingView();
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the arguments for a later auto-share, then either starts login or sends. The tweet
     * text is the message, a space and the link, so "Hi" with link L becomes "Hi L".
     */
    public void post(final Fragment fragment, final String message, final String webLink) {
        mMessage = message;
        mAppLinkUrl = webLink;
        mFragment = fragment;
        if (!isLogin()) {
            login();
        } else {
            try {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        showLoadingView();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // The pair is re-read from prefs on every post, so a pair saved by
                            // recvAccessToken is picked up.
                            mTwitterAccessToken = new AccessToken(
                                    WooriPrefs.getTwitterAccessToken(mActivity),
                                    WooriPrefs.getTwitterAccessTokenSecret(mActivity));
                            mTwitter.setOAuthAccessToken(mTwitterAccessToken);
                            mTwitter.updateStatus(message + " " + webLink);
                            twitterResultMessage = mActivity.
                                    getString(R.string.toast_message_twitter_send_success);

                        } catch (TwitterException e) {
                            // Status codes 401, 400, 403 and 500 each map to their own message
                            // string; any other code gets the generic data-failure string.
                            int statusCode = e.getStatusCode();
                            Logger.d(TAG, "Twitter errCode = " + statusCode);
                            if (statusCode == 401) {
                                twitterResultMessage = mActivity.
                                        getString(R.string.toast_message_twitter_send_fail_401);
                            } else if (statusCode == 400) {
                                twitterResultMessage = mActivity.
                                        getString(R.string.toast_message_twitter_send_fail_400);
                            } else if (statusCode == 403) {
                                twitterResultMessage = mActivity.
                                        getString(R.string.toast_message_twitter_send_fail_403);
                            } else if (statusCode == 500) {
                                twitterResultMessage = mActivity.
                                        getString(R.string.toast_message_twitter_send_fail_500);
                            } else {
                                twitterResultMessage = mActivity.
                                        getString(R.string.toast_message_twitter_send_fail_data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        hideLoadingView();
                        Logger.d(TAG, "Twitter Send Result : " + twitterResultMessage);
                        ToastManager.show(mActivity, twitterResultMessage);
                    }
                }.execute();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Exchanges the verifier for an access token using the request token that login() stored. If
     * the exchange throws, the field keeps its earlier value.
     */
    public void recvAccessToken(final String oauthVerifier) {
        Logger.d(TAG, "=====recvAccessToken");
        new AsyncTask<Void, Void, Boolean>() {

            protected void onPreExecute() {
                hideLoadingView();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    mTwitterAccessToken = mTwitter.getOAuthAccessToken(mTwitterRequestToken,
                            oauthVerifier);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Saves the token and secret only when a token is present, which makes isLogin()
                // true from then on.
                if (mTwitterAccessToken != null) {
                    Logger.d(TAG, "Twitter Access Token received");
                    Logger.d(TAG, "Twitter Access Token Secret received");

                    WooriPrefs.putTwitterAccessToken(mActivity, mTwitterAccessToken.getToken());
                    WooriPrefs.putTwitterAccessTokenSecret(mActivity,
                            mTwitterAccessToken.getTokenSecret());
                }
                // The loading view is hidden on completion. A following post() shows and hides
                // its own.
                hideLoadingView();
                // With auto-share on, it resends the stored message and link with no fragment.
                // Because the pair is now stored, this post() goes straight to sending.
                if (mIsAutoShare) post(null, mMessage, mAppLinkUrl);
            }
        }.execute();
    }

    /**
     * The loading view is shown and hidden only on a MainActivity; other hosts get no indicator.
     */
    private void showLoadingView() {
        if (mActivity != null && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).showLoading();
        }
    }

    private void hideLoadingView() {
        if (mActivity != null && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).hideLoading();
        }
    }

    public void setIsAutoShare(boolean value) {
        mIsAutoShare = value;
    }
}
