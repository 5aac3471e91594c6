/*
 * Hosts the app's main screen and holds every incoming request until the intro checks finish.
 * IntroFragment runs first. onIntroLoadStarted attaches hidden home, side bar, category and talk
 * fragments, and onIntroLoadCompleted loads their pages, shows the start notices and replays
 * pendingIntent through handleIntent. Until introLoaded is set, handleIntent and openWebFragment
 * keep only the latest request in pendingIntent. After that, a web page either replaces home in
 * fl_web or home is shown again. The back key closes whichever layer is on top first.
 */
package com.cyritro.pot.smart.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.constant.LinkID;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.pot.smart.ui.cert.ImportCertByQRCodeScreen;
import com.cyritro.pot.smart.ui.dialog.AppExitDialog;
import com.cyritro.pot.smart.ui.dialog.BioFaceDialog;
import com.cyritro.pot.smart.ui.dialog.DeviceUidNoticeDialog;
import com.cyritro.pot.smart.ui.login.BioFaceLogin;
import com.cyritro.smart.common.util.Convert;

import java.util.HashMap;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.subscriber.impl.DefaultEversafeSubscriberImpl;

import org.json.JSONObject;

/**
 * 앱의 메인 화면. IntroFragment 로 시작 점검을 마친 뒤 홈, 사이드바, 카테고리 메뉴, 톡 Fragment 를 띄우고,
 * 웹 컨텐츠(MainWebFragment)와 다른 화면이 넘겨준 extra(홈, 웹, 톡, 푸시, 페이지 이동, 종료)를 처리한다.
 */
public class MainActivity extends SmartPageActivity {

	/**
	 * Used only while introLoaded is false. onIntroLoadCompleted removes it from the screen but
	 * the field keeps the reference.
	 */
	private IntroFragment introFragment;
	/**
	 * Null until onIntroLoadStarted creates it together with the side bar, category and talk
	 * fragments. Back handling and closeOverlays use those fragments without null checks, so they
	 * rely on the intro having started.
	 */
	private HomeWebFragment homeFragment;
	/**
	 * Non-null only while a web page is over home. startHome2 removes it and clears it in the same
	 * step.
	 */
	private MainWebFragment webFragment;
	private SideBarWebFragment sideBarFragment;
	private CategoryMenuWebFragment categoryFragment;
	private TalkFragment talkFragment;

	private View loadingView;
	private AnimationDrawable loadingAnimation;
	private View progressView;
	private ImageView progressImage;
	private TextView progressText;
	/**
	 * A panel of its own, toggled by showProgressView and hideProgressView and separate from
	 * progressView.
	 */
	private View scrapView;
	private TextView talkBar;

	/** IntroFragment 의 점검이 끝났는지 여부. 끝나기 전에 받은 intent 는 pendingIntent 로 미룬다. */
	private boolean introLoaded;
	/**
	 * Starts as the launch intent, so the first request is replayed after the intro. Each later
	 * request before the intro ends overwrites it, so only the most recent one runs.
	 */
	private Intent pendingIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		loadingView = findViewById(R.id.rl_loading_view);
		loadingAnimation = (AnimationDrawable) findViewById(R.id.iv_loading).getBackground();
		progressView = findViewById(R.id.ll_progress_view);
		progressImage = (ImageView) findViewById(R.id.iv_progress);
		progressText = (TextView) findViewById(R.id.tv_progress);
		scrapView = findViewById(R.id.ll_scrap_view);
		talkBar = (TextView) findViewById(R.id.tv_talk_bar);
		talkBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				talkFragment.showTalkFragment(true);
			}
		});

		// A launch that asks to finish returns before IntroFragment is added, so no fragment is
		// ever attached to the finishing activity.
		pendingIntent = getIntent();
		if (pendingIntent.getBooleanExtra("extra_finish_app", false)) {
			finish();
			return;
		}

		introFragment = new IntroFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.fl_intro, introFragment).commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent for any later reader.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 다른 화면이 넘겨준 extra 를 처리한다. 인트로가 끝나기 전이면 끝난 뒤에 처리한다.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Checked before the introLoaded test so a finish request is honoured even in the middle
		// of the intro.
		if (intent.getBooleanExtra("extra_finish_app", false)) {
			finish();
			return;
		}
		if (!introLoaded) {
			pendingIntent = intent;
			return;
		}
		// Cleared so that onIntroLoadCompleted cannot replay this intent a second time.
		pendingIntent = null;

		// Only the first matching extra is handled. For example, an intent carrying both
		// extra_go_home and extra_push_data only goes home.
		if (intent.getBooleanExtra("extra_go_home", false)) {
			startHome2();
		} else if (intent.getBooleanExtra("extra_go_web", false)) {
			String url = intent.getStringExtra("extra_url");
			byte[] postData = intent.getByteArrayExtra("extra_post_data");
			// Both branches reach openWebFragment. A missing extra_post_data just selects the
			// entry without post data.
			if (postData == null) {
				openUrl(url);
			} else {
				openUrlWithPostData(url, postData);
			}
		} else if (intent.getBooleanExtra("extra_talk_data", false)) {
			beginTalk(intent.getStringExtra("extra_talk_param"));
		} else if (intent.hasExtra("extra_push_data")) {
			handlePushData((PushData) intent.getParcelableExtra("extra_push_data"));
		} else if (intent.hasExtra("extra_page_move_action")) {
			try {
				// The JSONObject constructor throws on a null or malformed string. The error is
				// logged and nothing opens.
				goPage(new JSONObject(intent.getStringExtra("extra_page_move_action")));
			} catch (Exception e) {
				Logger.e(TAG, "handleIntent, page move action", e);
			}
		}
	}

	/**
	 * 톡 파라미터를 세션에 두고 톡을 시작한다 (푸시 동의 뒤 톡은 세션의 파라미터로 다시 시작한다).
	 */
	private void beginTalk(String talkParam) {
		SessionManager.getInstance().setTalkParam(talkParam);
		talkFragment.beginTalk(talkParam);
	}

	/**
	 * 푸시로 열린 경우: 톡 메시지는 톡을, 앱 내 URL 은 웹 페이지를, 인증서 QR 은 QR 복사 화면을 연다.
	 */
	private void handlePushData(PushData pushData) {
		if (pushData == null) {
			return;
		}
		String[] info = pushData.mPushInfoArray;
		switch (pushData.mPushType) {
			case PushData.TYPE_TALK_HELPER_MESSAGE:
				// A talk already in progress is only brought forward, and any new talk data in the
				// push is ignored.
				if (SessionManager.getInstance().isTalkIng()) {
					talkFragment.showTalkFragment(true);
				} else if (info != null && info.length > PushData.TalkIndex.JSON_DATA) {
					beginTalk(info[PushData.TalkIndex.JSON_DATA]);
				}
				break;
			case PushData.TYPE_MARKETING_IN_URL:
			case PushData.TYPE_MARKETING_IN_URL_IMAGE:
			case PushData.TYPE_SECURITY_IN_URL:
			case PushData.TYPE_SECURITY_IN_URL_IMAGE:
				if (info != null && info.length > PushData.PushInfoIndex.IN_URL) {
					// The stored value is appended to SITE_DOMAIN_URL with no separator added, so
					// it must carry its own leading path separator.
					goWeb(Constants.SITE_DOMAIN_URL + info[PushData.PushInfoIndex.IN_URL]);
				}
				break;
			case PushData.TYPE_CERT_QR:
				Intent intent = new Intent(this, ImportCertByQRCodeScreen.class);
				// The QR screen receives the whole mPushInfo rather than the split array.
				intent.putExtra("extra_push_qrcode", pushData.mPushInfo);
				startActivity(intent);
				break;
			default:
				// Any push type not listed falls back to showing home.
				startHome2();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!introLoaded) {
			// The result is ignored, so during the intro back does nothing beyond this call.
			introFragment.isSecureScreen();
		} else if (talkFragment.isVisible()) {
			// The mode passed depends only on whether a talk is in progress.
			talkFragment.hideTalkFragment(SessionManager.getInstance().isTalkIng() ? 2 : 0);
		} else if (categoryFragment.isVisible()) {
			categoryFragment.hideWebView();
		} else if (sideBarFragment.isVisible()) {
			closeSideBar();
		} else if (webFragment != null && webFragment.isVisible()) {
			webFragment.isSecureScreen();
		} else if (!homeFragment.isSecureScreen()) {
			showNoticePopup();
		}
	}

	// ----------------------------------------------------------------
	// 인트로

	/**
	 * 인트로 점검이 진행되는 동안 홈, 사이드바, 카테고리 메뉴, 톡 Fragment 를 숨긴 채로 붙여 둔다.
	 */
	public void onIntroLoadStarted() {
		// This guard makes the method safe to call twice, because onIntroLoadCompleted calls it
		// again.
		if (homeFragment != null) {
			return;
		}
		homeFragment = new HomeWebFragment();
		sideBarFragment = new SideBarWebFragment();
		categoryFragment = new CategoryMenuWebFragment();
		talkFragment = new TalkFragment();
		// The commit is synchronous, so the fragments already exist when onIntroLoadCompleted
		// loads URLs into them right afterwards.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fl_home, homeFragment)
				.add(R.id.fl_side_bar, sideBarFragment).hide(sideBarFragment)
				.add(R.id.fl_category_menu, categoryFragment).hide(categoryFragment)
				.add(R.id.fl_talk, talkFragment).hide(talkFragment)
				.commitNowAllowingStateLoss();
	}

	/**
	 * 인트로 점검이 끝나면 인트로를 내리고 홈, 사이드바, 카테고리 메뉴 페이지와 홈의 퀵메뉴를 읽은 뒤, 시작 안내 화면과 미뤄 둔 intent 를 처리한다.
	 */
	public void onIntroLoadCompleted() {
		onIntroLoadStarted();
		// Set before handleIntent runs below, so the pending intent is processed instead of being
		// queued again.
		introLoaded = true;
		getSupportFragmentManager().beginTransaction().remove(introFragment).commitAllowingStateLoss();

		homeFragment.loadUrl(Constants.HOME_URL);
		homeFragment.refreshQuickMenu();
		StartingInfo startingInfo = StartingInfo.getInstance();
		String sideBarUrl = startingInfo.getWebPageUrl(LinkID.LINK_SLIDE_BAR);
		// A null or empty start-info URL leaves that fragment without a page.
		if (!TextUtils.isEmpty(sideBarUrl)) {
			sideBarFragment.loadUrl(sideBarUrl);
		}
		String categoryUrl = startingInfo.getWebPageUrl(LinkID.LINK_CATEGORY_MENU);
		if (!TextUtils.isEmpty(categoryUrl)) {
			categoryFragment.loadUrl(categoryUrl);
		}

		showStartNotices();
		// handleIntent returns at once if nothing is pending.
		handleIntent(pendingIntent);
	}

	/**
	 * 앱 가이드(처음 한 번), 오늘 보지 않기를 하지 않은 인트로 이미지 공지, 단말 UID 안내를 띄운다.
	 * 단말 UID 안내가 없으면 바로 얼굴 인증 로그인 안내로 넘어간다.
	 */
	private void showStartNotices() {
		// The app guide and the image notice never both open. The notice needs the
		// SMTPOT_INTRO_NOTICE banner and a stored check date that differs from today's yyyyMMdd
		// string.
		if (!WooriPrefs.getHasShownAppGuide(this)) {
			startActivity(new Intent(this, AppGuide.class));
		} else if (StartingInfo.getInstance().getBannerInfo("SMTPOT_INTRO_NOTICE") != null
				&& !Convert.ComDate.today().equals(WooriPrefs.getImageNoticeCheckDate(this))) {
			startActivity(new Intent(this, ImageNotice.class));
		}

		// Either the UID notice or the face-login step runs here, never both.
		if (WooriPrefs.getDeviceUidNoticeVisibility(this) && !WooriPrefs.getDeviceUidNoticeConfirm(this)) {
			// 이전 버전을 쓰던 단말은 새 UID 사용 여부를 고르게 한다.
			showDialog(new DeviceUidNoticeDialog(), WooriPrefs.getUsePrevVersion(this) ? 1 : 0);
		} else {
			startBioFaceLogin();
		}
	}

	/**
	 * The popup type travels in the arguments under extra_popup_type, and the dialog's simple
	 * class name serves as the fragment tag.
	 */
	private void showDialog(DialogFragment dialog, int popupType) {
		Bundle bundle = new Bundle();
		bundle.putInt("extra_popup_type", popupType);
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager().beginTransaction(), dialog.getClass().getSimpleName());
	}

	/**
	 * 얼굴 인증을 지원하는 단말에서 얼굴 인증 로그인을 등록했으면 로그인 화면을, 아니면 얼굴 인증 안내 팝업을 띄운다.
	 */
	public void startBioFaceLogin() {
		// Devices without Faceprint support get neither the login screen nor the popup.
		if (!DeviceUtil.isAuthenticatorSupported(this, "Faceprint")) {
			return;
		}
		if ("Y".equals(WooriPrefs.getBIOFaceLoginUse(this))) {
			// If face login is registered and the user is already logged in, nothing happens.
			if (!SessionManager.getInstance().isLogin()) {
				Intent intent = new Intent(this, BioFaceLogin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		} else if (WooriPrefs.getBioFaceNotiSetting(this)
				&& StartingInfo.getInstance().getBannerInfo("SMTPOT_BIOBANNER") != null) {
			showDialog(new BioFaceDialog(), 0);
		}
	}

	/**
	 * 시작정보가 Eversafe 사용을 알리면 Eversafe 를 앱 ID 로 초기화한다. 실행(launch)은 로그인 화면이 한다.
	 */
	public void initEversafe2() {
		EversafeHelper eversafe = EversafeHelper.getInstance();
		// The subscriber is set before initialize. The options map is empty.
		eversafe.setSubscriber(new DefaultEversafeSubscriberImpl(getApplicationContext(), true));
		eversafe.initialize(Constants.SITE_DOMAIN_URL, StartingInfo.getInstance().mAppId, new HashMap<String, Object>());
	}

	// ----------------------------------------------------------------
	// 홈과 웹 페이지

	/**
	 * 웹 페이지를 닫고 홈을 보여 준다.
	 */
	public void startHome2() {
		// Before the intro has started there is no home to show, so nothing happens.
		if (homeFragment == null) {
			return;
		}
		closeOverlays();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (webFragment != null) {
			ft.remove(webFragment);
			webFragment = null;
		}
		ft.show(homeFragment).commitAllowingStateLoss();
		// The page history in mPageStack, from SmartPageActivity, is dropped along with the web
		// page.
		mPageStack.clear();
		homeFragment.refreshMainState();
		homeFragment.scrollWebViewToTop();
	}

	public void openUrl(String url) {
		openWebFragment(url, null);
	}

	public void openUrlWithPostData(String url, byte[] postData) {
		openWebFragment(url, postData);
	}

	/**
	 * 새 MainWebFragment 로 url 을 연다. 인트로가 끝나기 전이면 끝난 뒤에 연다.
	 */
	private void openWebFragment(String url, byte[] postData) {
		// Before the intro ends, the request is rebuilt as an intent with the same extras. It is
		// replayed later through the extra_go_web branch of handleIntent and replaces any request
		// already waiting.
		if (!introLoaded) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("extra_go_web", true);
			intent.putExtra("extra_url", url);
			intent.putExtra("extra_post_data", postData);
			pendingIntent = intent;
			return;
		}
		closeOverlays();
		Bundle args = new Bundle();
		args.putString("extra_url", url);
		args.putByteArray("extra_post_data", postData);
		// Every call makes a new fragment, and replace discards the one already in fl_web.
		webFragment = new MainWebFragment();
		webFragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_web, webFragment)
				.hide(homeFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * Only the side bar and the category menu are closed. The talk layer is left as it is.
	 */
	private void closeOverlays() {
		if (sideBarFragment.isVisible()) {
			closeSideBar();
		}
		if (categoryFragment.isVisible()) {
			categoryFragment.hideWebView();
		}
	}

	/**
	 * 홈에서 하단 메뉴 버튼을 누르면 카테고리 메뉴를 js 와 함께 연다.
	 */
	public void openPage(String js, View view) {
		openCategory(js, view);
	}

	public void openCategory(String js, View view) {
		// The focus view is set before the menu is shown.
		categoryFragment.setPendingFocusView(view);
		categoryFragment.showWebView(js);
	}

	public void openSideBar(View view) {
		sideBarFragment.setCategoryMenuView(view);
		getSupportFragmentManager().beginTransaction().show(sideBarFragment).commitAllowingStateLoss();
		// Content under the side bar leaves accessibility while the bar is open. closeSideBar
		// restores it.
		setCurrentFragmentVisible(false);
		sideBarFragment.focusWebView();
	}

	public void closeSideBar() {
		getSupportFragmentManager().beginTransaction().hide(sideBarFragment).commitAllowingStateLoss();
		setCurrentFragmentVisible(true);
		sideBarFragment.closeCategoryMenu();
	}

	/**
	 * 메뉴가 열리고 닫힐 때 아래에 있는 홈이나 웹 페이지를 접근성에서 빼고 넣는다.
	 */
	public void setCurrentFragmentVisible(boolean visible) {
		// The visible web page takes priority. Otherwise home is used, if it exists.
		if (webFragment != null && webFragment.isVisible()) {
			webFragment.applyAccessibility(visible);
		} else if (homeFragment != null) {
			homeFragment.setAccessibilityEnabled(visible);
		}
	}

	public void showNavigationBar() {
		homeFragment.setBottomBarVisible(true);
	}

	public void hideNavigationBar() {
		homeFragment.setBottomBarVisible(false);
	}

	/** 종료 팝업 */
	public void showNoticePopup() {
		showDialog(new AppExitDialog(), 0);
	}

	/** 로그아웃 팝업 */
	public void showEventPopup() {
		showDialog(new AppExitDialog(), 1);
	}

	// ----------------------------------------------------------------
	// 톡

	/**
	 * 진행 중인 톡을 끝내고, 끝난 뒤 callback 을 부른다.
	 */
	public void setTalkCallback(TalkFragment.TalkEndCallback callback) {
		talkFragment.endTalkWithCallback(callback);
	}

	public void setTalkBarState(int state) {
		updateTalkIcon(state);
	}

	/**
	 * 톡 바로가기: 0 숨김, 2 톡 진행 중, 3 새 메시지.
	 */
	public void updateTalkIcon(int state) {
		if (state == 0) {
			talkBar.setVisibility(View.GONE);
		} else {
			// Only 3 selects the new-message text. Any other nonzero state, such as 2 or 1, shows
			// the plain text.
			talkBar.setText(state == 3 ? R.string.talk_bar_new : R.string.talk_bar);
			talkBar.setVisibility(View.VISIBLE);
		}
	}

	// ----------------------------------------------------------------
	// 로딩과 진행 표시

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		// The animation runs only while the view is shown. hideLoading stops it again.
		loadingAnimation.start();
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	public boolean isLoadingShown() {
		return loadingView.getVisibility() == View.VISIBLE;
	}

	public void showProgress() {
		// Every showProgress starts again at 0% with the first drawable.
		setLoadingProgress(0, R.drawable.loading_progress_00);
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	public boolean isProgressShown() {
		return progressView.getVisibility() == View.VISIBLE;
	}

	public void setLoadingProgress(int percent, int drawableId) {
		progressImage.setImageResource(drawableId);
		// The percent is not clamped. For example, 40 shows "40%" and 120 shows "120%".
		progressText.setText(percent + "%");
	}

	public void showProgressView() {
		scrapView.setVisibility(View.VISIBLE);
	}

	public void hideProgressView() {
		scrapView.setVisibility(View.GONE);
	}

	public boolean isProgressViewShown() {
		return scrapView.getVisibility() == View.VISIBLE;
	}
}
