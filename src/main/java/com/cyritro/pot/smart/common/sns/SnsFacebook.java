/*
 * Wraps the Facebook SDK Session so the app can sign in with publish permission, keep the access
 * token in WooriPrefs and post a message with a link to the user's feed. post() is the entry
 * point: with no stored token it runs login(), and FacebookLoginCallback saves the token and, when
 * auto-share is on, calls post() again with the message and link that post() kept in fields. The
 * constructor runs init() to set up an active Session and reopen it from a stored token. Logout
 * and send results are shown as toasts, and the loading view is toggled only when the host
 * activity is a MainActivity.
 */
package com.cyritro.pot.smart.common.sns;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.ToastManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import java.util.Arrays;

public class SnsFacebook {
    public static final String TAG = "SnsFacebook";
    /**
     * Replaced on every getInstance call, so it always holds the most recently built instance.
     */
    private static SnsFacebook sInstance;
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * When true, a login that yields a token immediately posts the pending mMessage and
     * mAppLinkUrl.
     */
    private boolean mIsAutoShare = false;
    /**
     * mMessage and mAppLinkUrl hold the last post() arguments so the post can resume after login
     * finishes.
     */
    private String mMessage = "";
    private String mAppLinkUrl = "";

    /**
     * Runs on each session state change during login; only a call whose session carries a
     * non-empty token has any effect.
     */
    private class FacebookLoginCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            String token = session.getAccessToken();
            Logger.d(TAG, "Facebook accessToken exists = " + !TextUtils.isEmpty(token));
            // Calls without a token leave the stored token untouched and do not post.
            if (!TextUtils.isEmpty(token)) {
                WooriPrefs.putFacebookAccessToken(mActivity, token);
                if (mIsAutoShare) {
                    // The null fragment clears mFragment, and because isLogin() now finds the
                    // saved token, this post goes straight to the publish path.
                    post(null, mMessage, mAppLinkUrl);
                }
            }
        }
    }

    /**
     * Closes the active session and wipes its cached token, then blanks the stored token so
     * isLogin() reports false afterwards.
     */
    private void facebookClear() {
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        WooriPrefs.putFacebookAccessToken(mActivity, "");
    }

    /**
     * Handles the feed POST result: an error shows a failure toast, and any other response shows
     * the success toast. The loading view is hidden in every case.
     */
    private Request.Callback mFacebookSendCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
            Logger.d(TAG, "post() : " + response);
            FacebookRequestError error = response.getError();
            if (error != null) {
                Logger.e(TAG, "FaceBook Share error : " + error);
                // Error code 506 gets its own fixed message; every other code appends the server's
                // error message to the generic failure text.
                if (error.getErrorCode() != 506) {
                    ToastManager.show(mActivity, mActivity
                            .getString(R.string.toast_message_facebook_send_fail)
                            + error.getErrorMessage());
                } else {
                    ToastManager.show(mActivity,
                            R.string.toast_message_facebook_send_fail_506);
                }
            } else {
                ToastManager.show((SmartPageActivity) mActivity,
                        R.string.toast_message_facebook_send_success);
            }
            hideLoadingView();
        }
    };

    /**
     * post() returns silently unless the active session has been granted "publish_actions".
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null
                && session.getPermissions().contains("publish_actions");
    }

    public SnsFacebook(Activity activity) {
        mActivity = activity;
        init(mActivity, null);
    }

    /**
     * Builds a fresh instance on each call, so no earlier pending message, fragment or auto-share
     * flag carries over.
     */
    public static SnsFacebook getInstance(Activity activity) {
        sInstance = new SnsFacebook(activity);
        return sInstance;
    }

    /**
     * Sets up a session only when none is active: it restores one from the bundle if possible,
     * otherwise builds one with the app id, and makes it active. A session that already has a
     * cached token (CREATED_TOKEN_LOADED) is opened for reading with no callback.
     */
    public void init(Activity activity, Bundle savedInstanceState) {
        // Keeps access tokens out of the SDK's logging.
        Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, null, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity)
                        .setApplicationId(Constants.SNS.FACEBOOK_APPID)
                        .build();
            }
            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity)
                        .setCallback(null));
            }
        }

        // A token stored in prefs but not backing an open session is used to open the session
        // directly with the configured permissions. The callback only logs.
        final String token = WooriPrefs.getFacebookAccessToken(mActivity);
        if (!TextUtils.isEmpty(token) && !session.isOpened()) {
            Logger.d(TAG, "exist token");
            session.open(AccessToken.createFromExistingAccessToken(
                            token, null, null, null,
                            Arrays.asList(Constants.SNS.PERMISSIONS)),
                    new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state,
                                         Exception exception) {
                            Logger.d(TAG, "migrated token call() : "
                                    + !TextUtils.isEmpty(session.getAccessToken()));
                        }
                    });
        }
    }

    /**
     * Login state depends only on the stored token, not on the session's state.
     */
    public boolean isLogin() {
        Logger.d(TAG, "FacebookAccessToken exists = "
                + !TextUtils.isEmpty(WooriPrefs.getFacebookAccessToken(mActivity)));
        return !TextUtils.isEmpty(WooriPrefs.getFacebookAccessToken(mActivity));
    }

    /**
     * Does nothing when a token is already stored. Otherwise it clears the old session and token,
     * then starts a publish login.
     */
    public void login() {
        if (mActivity == null) {
            Logger.e(TAG, "facebook login() - activity object is null!");
            return;
        }
        if (!isLogin()) {
            facebookClear();
            Session session = Session.getActiveSession();
            // The active session is reused only when it is neither open nor closed; in the other
            // cases a new session is built and made active.
            if (session == null || session.isOpened() || session.isClosed()) {
                session = new Session.Builder(mActivity)
                        .setApplicationId(
                                Constants.SNS.FACEBOOK_APPID)
                        .build();
                Session.setActiveSession(session);
            }
            // When post() supplied a fragment, the request is bound to it so the login result is
            // delivered to that fragment rather than to the activity.
            Session.OpenRequest request = (mFragment != null) ?
                    new Session.OpenRequest(mFragment).setCallback(new FacebookLoginCallback()) :
                    new Session.OpenRequest(mActivity).setCallback(
                            new FacebookLoginCallback());
            request.setPermissions(Arrays
                    .asList(Constants.SNS.PERMISSIONS));
            // The login result comes back under request code 11. SSO_WITH_FALLBACK tries single
            // sign-on first and falls back to the web dialog.
            request.setRequestCode(11);
            request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            session.openForPublish(request);
        }
    }

    /**
     * Clears the session and token on a background thread. The success toast always appears
     * because doInBackground returns true even when clearing throws.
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
                        facebookClear();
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
     * Newlines become spaces: "Hi\nthere" is posted as "Hi there". The arguments are stored before
     * the login check so the login callback can resume this post.
     */
    public void post(Fragment fragment, String message, String webLink) {
        if (message.contains("\n")) message = message.replaceAll("\n", " ");
        mFragment = fragment;
        mMessage = message;
        mAppLinkUrl = webLink;
        if (!isLogin()) {
            login();
        } else {
            // A login without publish permission returns here with no loading view and no toast.
            if (!hasPublishPermission()) return;
            showLoadingView();
            Bundle params = new Bundle();
            params.putString("message", message);
            params.putString("link", webLink);
            params.putString("name", mActivity.getString(R.string.sns_title_woori_bank));
            params.putString("caption", Constants.SITE_DOMAIN_URL);

            Session session = Session.getActiveSession();
            // Posts to the user's own feed asynchronously, and mFacebookSendCallback reports the
            // outcome.
            Request request = new Request(session, "me/feed", params,
                    HttpMethod.POST, mFacebookSendCallback);
            Request.executeBatchAsync(request);
        }
    }

    /**
     * The loading view is shown and hidden only on a MainActivity; any other host gets no
     * indicator.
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
