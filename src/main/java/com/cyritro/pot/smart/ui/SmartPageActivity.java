/*
 * Base activity for MainActivity and its sub-activities. It routes navigation to home, login, web
 * pages, native pages and other apps: a sub-activity sends an intent with extras to MainActivity
 * or LoginSelect, while MainActivity itself calls its own handlers directly. Each activity gets
 * the shared PageStack and LogoutTimer through getInstance in onCreate, and onBackPressed pops
 * that stack to reopen the previous page. onResume registers an auto-logout broadcast receiver,
 * may fetch personalization info and starts the logout timer; onPause stops the timer and
 * unregisters the receiver, so the two calls must stay paired. StartingInfo is saved to the
 * instance bundle and restored in onCreate.
 */
package com.cyritro.pot.smart.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.LogoutTimer;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.common.util.PageStack;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.dialog.AppMoveDialog;
import com.cyritro.pot.smart.ui.dialog.AutoLogoutDialog;
import com.cyritro.pot.smart.ui.dialog.PersonalizationPopup;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.pot.smart.ui.transkey.SecurityCardTransKeyActivity;
import com.cyritro.smart.common.ui.AbstractBaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity 및 서브 Activity의 base Activity임.
 */
public class SmartPageActivity extends AbstractBaseActivity {

	// 개인화 정보 조회를 적용하지 않을 Activity 목록을 static 객체로 저장한다.
	private static final Set<Class<? extends SmartPageActivity>> mPersonalExceptActivitySet = new HashSet<Class<? extends SmartPageActivity>>();
	static {
		// Only these exact classes skip the personalization fetch in onResume; the check uses
		// getClass(), so a subclass of a listed class is not excluded.
		mPersonalExceptActivitySet.add(PopupWebActivity.class);
		mPersonalExceptActivitySet.add(CustomTransKeyActivity.class);
		mPersonalExceptActivitySet.add(SecurityCardTransKeyActivity.class);
	}

	/**
	 * Set in onCreate, and onBackPressed and onResume dereference them, so neither may be used
	 * before onCreate runs.
	 */
	protected PageStack mPageStack;
	private LogoutTimer mLogoutTimer;

	/**
	 * Replaced by a new receiver in each onResume and unregistered in onPause, so each pause
	 * unregisters the receiver registered by the preceding resume.
	 */
	private BroadcastReceiver mEventReceiver;

	public void dismissAutoLogoutInfoPopup() {
		try {
			// Looks up the dialog by the same tag showAutoLogoutInfoPopup uses; if none is
			// showing, nothing happens, and any exception is only printed.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(AutoLogoutDialog.class.getSimpleName());
			if (prev != null) {
				AutoLogoutDialog newFragment = (AutoLogoutDialog) prev;
				newFragment.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void finishApp() {
		// Exact class comparison, so a subclass of MainActivity takes the else branch; it brings
		// MainActivity to the top with CLEAR_TOP|SINGLE_TOP, closing the activities above it, and
		// passes extra_finish_app for MainActivity to act on.
		if (this.getClass() == MainActivity.class) {
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("extra_finish_app", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * MainActivity 외의 경우 extra_go_home 값과 함께 MainActivity를 실행한다.
	 */
	@Override
	public void goHome() {
		// Same exact-class test as finishApp; only MainActivity itself calls startHome2 directly.
		if (this.getClass() != MainActivity.class) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_go_home", true);
			startActivity(intent);
		} else {
			((MainActivity) this).startHome2();
		}
	}

	/**
	 * 설정된 간편 로그인 방식에 맞는 로그인 화면을 실행한다.
	 */
	@Override
	public void goLogin() {
		// Maps the stored simple-login setting to a login type code; for example "PIN" gives 102,
		// and a null or unrecognized value gives -1, the default selection.
		String simpleLoginType = WooriPrefs.getSettingSimpleLogin(mContext);
		int loginType = -1;
		if ("CER".equals(simpleLoginType)) {	loginType = 101; }
		else if ("ID".equals(simpleLoginType)) {	loginType = 100; }
		else if ("BIO".equals(simpleLoginType)) {	loginType = 104; }
		else if ("PIN".equals(simpleLoginType)) {	loginType = 102; }
		else if ("IC".equals(simpleLoginType)) {	loginType = 103; }
		else {	loginType = -1;		}	// 기본 선택
		goLogin(loginType);
	}

	public void goLogin(int loginType) {
		goLogin(loginType, null);
	}

	/**
	 * 로그인 진행을 위해서 LoginSelect Activity을 실행한다. <br>
	 * FLAG_ACTIVITY_CLEAR_TOP을 적용한다.
	 * 
	 * @param loginType
	 *            로그인 방식
	 * @param reqParam
	 *            로그인 이후에 바로 이동할 페이지의 요청 파라메터 값
	 */
	public void goLogin(int loginType, String reqParam) {
		Intent intent = new Intent(mContext, LoginSelect.class);
		if (reqParam != null)
			intent.putExtra("extra_login_json_param", reqParam);
		intent.putExtra("extra_login_type", loginType);
		// setFlags replaces any existing flags rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * @param jo
	 *            로그인 후 이동할 페이지 정보
	 */
	@Override
	public void goLogin(JSONObject jo) {
		// Unlike goLogin(int, String), no extra_login_type is set here, only the optional page
		// JSON.
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (jo != null)
			intent.putExtra("extra_login_json_param", jo.toString());
		startActivity(intent);
	}

	/**
	 * 이동할 페이지 정보({@link PageInfo})를 갖는 JSONObject 객체를 받아 Native/Web/외부앱에 따라 페이지 이동을 처리한다.
	 * 
	 * @param jo
	 *            응답정보를 갖는 JSONObject 객체
	 */
	@Override
	public void goPage(JSONObject jo) {
		// In-app native pages go to NativePageLink; in-app web pages go to goWeb with the site
		// domain prefixed, but only when the action URL is non-empty, otherwise nothing happens;
		// other apps are looked up by app ID and only logged if unknown.
		PageInfo pageInfo = new PageInfo(jo);
		if (pageInfo.isInAppPage()) {
			if (pageInfo.isNativePage()) {
				NativePageLink.startNativePage(mContext, pageInfo);
				mPageStack.printStack();
			} else if (pageInfo.isWebPage() && !TextUtils.isEmpty(pageInfo.mActionURL)) {
				goWeb(Constants.SITE_DOMAIN_URL + pageInfo.mActionURL);
			}
		} else {
			// 다른 App 실행
			AppInfo appInfo = StartingInfo.getInstance().getAppInfo(pageInfo.mAppID);
			if (appInfo != null) {
				Util.startApplication(this, appInfo, pageInfo);
			} else {
				Logger.w(TAG, "goPage, Couldn't execute other application, appId=" + pageInfo.mAppID);
			}
		}
	}

	@Override
	public void goWeb(String url) {
		// A sub-activity hands the URL to MainActivity through extras; MainActivity opens it
		// itself.
		if (this.getClass() != MainActivity.class) {
			Intent intent = new Intent(mActivity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_go_web", true);
			intent.putExtra("extra_url", url);
			mActivity.startActivity(intent);
		} else {
			((MainActivity) this).openUrl(url);
		}
	}

	@Override
	public void goWeb(String url, JSONObject params) {
		String postData = null;
		// Builds a form-encoded body in which only the values are URL-encoded as UTF-8, not the
		// keys; for example {"a":"x y"} gives "a=x+y". On a JSONException the part built so far is
		// still used, and an empty object gives "", which falls through to a plain goWeb(url).
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = params.keys();
			try {
				while (keys.hasNext()) {
					String key = keys.next();
					sb.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
					if (keys.hasNext())
						sb.append("&");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			postData = sb.toString();
		}

		if (TextUtils.isEmpty(postData)) {
			goWeb(url);
		} else {
			// The body string is turned into bytes by EncodingUtils with the named charset and
			// sent as POST data.
			byte[] data = EncodingUtils.getBytes(postData, "BASE64");
			goWeb(url, data);
		}

	}

	@Override
	public void goWeb(String url, byte[] postData) {
		// Same routing as goWeb(String), with the post bytes added as an extra.
		if (this.getClass() != MainActivity.class) {
			Intent intent = new Intent(mActivity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_go_web", true);
			intent.putExtra("extra_url", url);
			intent.putExtra("extra_post_data", postData);
			mActivity.startActivity(intent);
		} else {
			((MainActivity) this).openUrlWithPostData(url, postData);
		}
	}

	public void goWebUsingReturnUrl(String url, JSONObject... params) {
		// The url argument is relative, so the site domain is always prefixed before the query is
		// processed.
		url = Constants.SITE_DOMAIN_URL + url;

		// ?이후 URL 인코딩 처리.
		int index = url.indexOf("?");
		// Runs only when a '?' exists and something follows it. Only pairs that split into exactly
		// two parts are kept and their values re-encoded; for example "?a=x y&b" becomes
		// "?a=x+y&", since "b" is dropped. If no pair survives, the query is left as it was.
		if (index > 0 && url.length() > index + 1) {
			String queryString = url.substring(index + 1);
			try {
				String[] vars = queryString.split("\\&");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < vars.length; i++) {
					String varKeyAndValues[] = vars[i].split("\\=");
					if (varKeyAndValues.length == 2) {
						sb.append(varKeyAndValues[0]).append("=").append(URLEncoder.encode(varKeyAndValues[1], "UTF-8"));
						if (i != vars.length - 1) {
							sb.append("&");
						}
					}
				}
				if (sb.length() > 0) {
					url = url.substring(0, index + 1) + sb;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String postData = null;
		// Only a single params object is used; zero or several give no post data and a plain
		// goWeb(url). Unlike goWeb(String, JSONObject), an exception here leaves postData null,
		// which also falls back to goWeb(url).
		if (params.length == 1) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = params[0].keys();
			try {
				while (keys.hasNext()) {
					String key = keys.next();
					sb.append(key).append("=").append(URLEncoder.encode(params[0].getString(key), "UTF-8"));
					if (keys.hasNext())
						sb.append("&");
				}
				postData = sb.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		Logger.d(TAG, "goWebUsingReturnUrl, url=" + url + ", params=" + postData);

		if (TextUtils.isEmpty(postData)) {
			goWeb(url);
		} else {
			byte[] data = EncodingUtils.getBytes(postData, "BASE64");
			goWeb(url, data);
		}
	}

	@Override
	public void logout() {
		// The logout request gets true only when this is exactly MainActivity; the session is then
		// cleared locally and goHome runs in every case.
		boolean goHome = (this.getClass() == MainActivity.class);
		SessionManager.requestLogout(mContext, goHome);
		SessionManager.clear();
		goHome();
	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		// Finishes when the stack is empty or this screen was not marked as added to the page
		// stack. Otherwise it removes this screen's entry by native page ID (-1 if missing) and
		// reopens the newest remaining entry. A web entry is opened with its stored request params
		// parsed as JSON; if that parse fails, the error is printed and no navigation happens.
		// When no entry remains, it goes home.
		if (mPageStack.size() == 0 || !intent.getBooleanExtra("extra_is_added_to_page_stack", false))
			finish();
		else {
			mPageStack.removeRecentNativePageInfo(intent.getIntExtra("extra_native_page_id", -1));
			mPageStack.printStack();
			if (mPageStack.size() > 0) {
				PageInfo pageInfo = mPageStack.pop();
				if (!pageInfo.isWebPage()) {
					NativePageLink.startNativePage(mContext, pageInfo, true);
				} else {
					if (TextUtils.isEmpty(pageInfo.mReqParam)) {
						goWeb(Constants.SITE_DOMAIN_URL + pageInfo.mActionURL);
					} else {
						try {
							goWeb(Constants.SITE_DOMAIN_URL + pageInfo.mActionURL, new JSONObject(pageInfo.mReqParam));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				goHome();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate, savedInstanceState=" + savedInstanceState);

		// StartingInfo is restored from the bundle only when its JSON is null, and this happens
		// before super.onCreate; onSaveInstanceState stores that JSON string in the bundle.
		if (savedInstanceState != null) {
			if (StartingInfo.getInstance().mJSONString == null)
				StartingInfo.restore(savedInstanceState);
		}

		super.onCreate(savedInstanceState);
		mPageStack = PageStack.getInstance();
		mLogoutTimer = LogoutTimer.getInstance(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.d(TAG, "onLowMemory");
		Runtime rt = Runtime.getRuntime();
		// Values are in KiB and are only logged.
		long free = rt.freeMemory() / 1024;
		long max = rt.maxMemory() / 1024;
		long total = rt.totalMemory() / 1024;
		Logger.d(TAG, "onLowMemory, free=" + free + ", total=" + total + ", max=" + max);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mLogoutTimer != null)
			mLogoutTimer.stop();

		if (mEventReceiver != null)
			mActivity.unregisterReceiver(mEventReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");

		// Because of the broadcastPermission argument, only senders holding the INNER_MESSAGE
		// permission reach this receiver; repeated broadcasts show at most one dialog, because
		// showAutoLogoutInfoPopup checks the tag.
		mEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action_auto_logout_info")) {
					showAutoLogoutInfoPopup();
				}
			}
		};
		IntentFilter filters = new IntentFilter();
		filters.addAction("action_auto_logout_info");
		mActivity.registerReceiver(mEventReceiver, filters, "com.cyritro.pot.smart.permission.INNER_MESSAGE", null);

		// 로그인 상태이고 개인화 제외 Activity가 아닐 경우 개인화 정보를 적용한다.
		if (!mPersonalExceptActivitySet.contains(this.getClass())) {
			SessionManager sessionManager = SessionManager.getInstance();
			if (sessionManager.isLogin()) {
				if (!sessionManager.getIsPersonalView()) {
					try {
						PersonalizationPopup.newInstance().fetchInfo(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// 페이지 스택에 추가된 화면이면 웹 컨텐츠 정리를 알린다.
		if (getIntent().getBooleanExtra("extra_is_added_to_page_stack", false)) {
			// Tells receivers holding the INNER_MESSAGE permission to clear web contents whenever
			// this screen came from the page stack.
			Intent intentWebContentsClear = new Intent("action_web_contents_clear");
			mActivity.sendBroadcast(intentWebContentsClear, "com.cyritro.pot.smart.permission.INNER_MESSAGE");
		}

		// Started last in onResume; onPause stops it.
		mLogoutTimer.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("extra_starting_info", StartingInfo.getInstance().mJSONString);
	}

	@Override
	public void restartApp() {
		// Unlike finishApp and goHome, only CLEAR_TOP is added, without SINGLE_TOP, and no extras
		// are passed.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// 앱설치 알림 팝업
	public void showAppInstallNotiDialog(AppInfo appInfo) {
		Bundle bundle = new Bundle();
		// The install and move dialogs share one class and one tag and differ in the popup type
		// value; the move variant also passes page info and an SSO token.
		bundle.putInt("extra_popup_type", 1);
		bundle.putParcelable("extra_app_info", appInfo);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		DialogFragment newFragment = new AppMoveDialog();
		newFragment.setArguments(bundle);
		newFragment.show(ft, AppMoveDialog.class.getSimpleName());
	}

	// 앱이동 알림 팝업
	public void showAppMoveNotiDialog(AppInfo appInfo, PageInfo pageInfo, String ssoToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("extra_popup_type", 0);
		bundle.putParcelable("extra_app_info", appInfo);
		bundle.putParcelable("extra_page_info", pageInfo);
		bundle.putString("SSOTOKEN", ssoToken);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		DialogFragment newFragment = new AppMoveDialog();
		newFragment.setArguments(bundle);
		newFragment.show(ft, AppMoveDialog.class.getSimpleName());
	}

	public void showAutoLogoutInfoPopup() {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment prev = fragmentManager.findFragmentByTag(AutoLogoutDialog.class.getSimpleName());
			// A new dialog is shown only when none with this tag exists, so repeated auto-logout
			// broadcasts do not stack dialogs.
			if (prev == null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				DialogFragment newFragment = new AutoLogoutDialog();
				newFragment.show(ft, AutoLogoutDialog.class.getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
