/*
 * Shows the Facebook and Twitter connection state on a settings screen as paired login/logout
 * buttons, with one button of each pair visible. Clicks start or end a session through the
 * SnsFacebook and SnsTwitter singletons. A logout switches its pair at once, while login results
 * come back through onActivityResult, which either stores a Facebook access token or exchanges a
 * Twitter OAuth verifier before refreshing the buttons. The Facebook pair is re-read on every
 * resume, but the Twitter pair only when the screen is created, and the active Facebook Session is
 * written into the saved-instance bundle.
 */
package com.cyritro.pot.smart.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.sns.SnsFacebook;
import com.cyritro.pot.smart.common.sns.SnsTwitter;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;

public class SettingSNSActivity extends SmartPageActivity implements View.OnClickListener {

	private Button facebookLoginButton;
	private Button facebookLogoutButton;
	private Button twitterLoginButton;
	private Button twitterLogoutButton;
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Asks the Facebook singleton whether it is logged in and swaps the pair to match. The buttons
	 * must already be bound in onCreate, or this dereferences null fields.
	 */
	public void updateFacebookState() {
		boolean isLogin = SnsFacebook.getInstance(mActivity).isLogin();
		
		if (isLogin) {
			facebookLoginButton.setVisibility(View.GONE);
			facebookLogoutButton.setVisibility(View.VISIBLE);
		} else {
			facebookLogoutButton.setVisibility(View.GONE);
			facebookLoginButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does the same swap, but trusts the caller's flag instead of querying, so it can be used
	 * right after a logout.
	 */
	public void updateFacebookState(boolean isLogin) {
		if (isLogin) {
			facebookLoginButton.setVisibility(View.GONE);
			facebookLogoutButton.setVisibility(View.VISIBLE);
		} else {
			facebookLogoutButton.setVisibility(View.GONE);
			facebookLoginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Twitter counterpart of the querying Facebook method; in this class it runs only from
	 * onCreate.
	 */
	public void updateTwitterState() {
		boolean isLogin = SnsTwitter.getInstance(mActivity).isLogin();
		
		if (isLogin) {
			twitterLoginButton.setVisibility(View.GONE);
			twitterLogoutButton.setVisibility(View.VISIBLE);
		} else {
			twitterLogoutButton.setVisibility(View.GONE);
			twitterLoginButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void updateTwitterState(boolean isLogin) {
		if (isLogin) {
			twitterLoginButton.setVisibility(View.GONE);
			twitterLogoutButton.setVisibility(View.VISIBLE);
		} else {
			twitterLogoutButton.setVisibility(View.GONE);
			twitterLoginButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any exception in either branch, such as a null intent or no active Facebook Session, is
		// only printed, and the buttons stay as they were.
		try {
			Logger.d(TAG, "===onActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
			switch (requestCode) {
			case 10: // Twitter 로그인
				if (resultCode == RESULT_OK) {
			        // oAuth 승인 이후 parameter를 통해 oauth_verifier 값이 넘어온다.
			        // Intent를 통해 전달된 값을 추출한다.
					String oauthVerify = intent.getStringExtra("oauth_verifier");

			        // oAuth Verify 값을 전달 후 Twitter Access Token 을 발급 받는다.
					SnsTwitter sns = SnsTwitter.getInstance(mActivity);
					// The verifier is exchanged for an access token before the Twitter pair is set
					// to logged-in. The flag is passed directly rather than re-queried.
					sns.recvAccessToken(oauthVerify);
					updateTwitterState(true);
				}
				break;
	
			case 11: // Facebook 로그인
				if (resultCode == RESULT_OK) {
					Session session = Session.getActiveSession();
					
					// Handing the result to the active Session first lets it finish the login, so
					// that getAccessToken below can return the new token.
					session.onActivityResult(mActivity, requestCode, resultCode, intent);
					
					String accessToken = session.getAccessToken();
					Logger.d(TAG, "================= accessToken received : " + !TextUtils.isEmpty(accessToken));
	
					// An empty token skips both storing it in WooriPrefs and refreshing, so a
					// login that yields no token leaves the logged-out buttons showing.
					if (!TextUtils.isEmpty(accessToken)) {
						WooriPrefs.putFacebookAccessToken(mActivity, accessToken);
						updateFacebookState();
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_facebook_login_button:
			SnsFacebook snsFacebook = SnsFacebook.getInstance(mActivity);
			// Auto-share is turned off on the shared singleton before logging in. The buttons are
			// not changed here; they refresh when the result reaches onActivityResult or on the
			// next onResume.
			snsFacebook.setIsAutoShare(false);
			snsFacebook.login();
			break;
		case R.id.bt_facebook_logout_button:
			SnsFacebook.getInstance(mActivity).logout();
			updateFacebookState(false);
			break;
		case R.id.bt_twitter_login_button:
			// A Twitter login also leaves the buttons untouched; they switch only when request
			// code 10 returns RESULT_OK.
			SnsTwitter.getInstance(mActivity).login();
			break;
		case R.id.bt_twitter_logout_button:
			SnsTwitter.getInstance(mActivity).logout();
			updateTwitterState(false);
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Puts the active Facebook Session into the bundle so it can be restored along with the
		// activity.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reading the Facebook state on every resume picks up a session that changed while the
		// screen was in the background.
		updateFacebookState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before any SNS singleton call, since each of those calls passes mActivity.
		mActivity = this;
		
		setContentView(R.layout.activity_setting_sns);
		
		TopNavigationBar bar = (TopNavigationBar)findViewById(R.id.ll_top_navigation_bar);
		if( bar != null ) {
			bar.setBarType( -1 );
			bar.setTitle( R.string.setting_menu_sns );
		}
		
		facebookLoginButton = (Button) findViewById(R.id.bt_facebook_login_button);
		facebookLogoutButton = (Button) findViewById(R.id.bt_facebook_logout_button);
		twitterLoginButton = (Button) findViewById(R.id.bt_twitter_login_button);
		twitterLogoutButton = (Button) findViewById(R.id.bt_twitter_logout_button);
		
		facebookLoginButton.setOnClickListener(this);
		facebookLogoutButton.setOnClickListener(this);
		twitterLoginButton.setOnClickListener(this);
		twitterLogoutButton.setOnClickListener(this);
		
		// Runs only after the buttons are bound and their listeners attached, because the update
		// dereferences the button fields.
		updateTwitterState();
	}
}
