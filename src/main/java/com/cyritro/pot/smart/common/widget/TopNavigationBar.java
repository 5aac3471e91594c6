/*
 * Custom top bar for SmartPageActivity screens. The constructor inflates one shared layout, reads
 * a bar type and title from XML attributes, and makeTopView shows the section for that type and
 * wires its buttons to this class's onClick. onClick sends taps to the host activity (home, back,
 * side menu, cart and search pages) or to the start* helpers, which open login screens and carry
 * the host intent's extras along. mTopBarType is the shared state: it decides which section is
 * shown, which view setTitle writes to, and whether the basket count and login-button methods do
 * anything. A center drop menu lives in a PopupWindow that setDropDownMenu fills from StartingInfo
 * link data, and a horizontal login strip shows its left and right arrows only while there is more
 * content in that direction.
 */
package com.cyritro.pot.smart.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyritro.pot.smart.AttrResources;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.banksign.BankSignServiceManager;
import com.cyritro.pot.smart.banksign.BanksignScrollView;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.BioFaceLogin;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.setting.SettingSimpleLoginActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the one click listener for every bar button that makeTopView and showLoginButton
 * register; the drop-menu items and the scroll arrows use their own anonymous listeners.
 */
public class TopNavigationBar extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "TopNavigationBar";

	/**
	 * Bar type values, set from the XML attribute or from setBarType. COMPONENT_TOP_BAR_4 matches
	 * no branch in makeTopView, so that type leaves the inflated layout as it is, and setTitle
	 * writes to the sub title view.
	 */
	public static final int TOP_BAR_TYPE_CENTER = 0; // default
	public static final int TOP_BAR_TYPE_CENTER_SUB_MAIN = 1; // main page type
	public static final int TOP_BAR_TYPE_CENTER_SUB = 2; // 일반 서브페이지 타입
	public static final int COMPONENT_TOP_BAR_4 = 3;
	public static final int TOP_BAR_ONLY_TITLE = 4; // 타이틀만 표시 서브페이지 타입
	public static final int TOP_BAR_TYPE_FULL_NATIVE = -1; // 네이티브 전용타입
	public static final int TOP_BAR_TYPE_LOGIN_BUTTON = -3; // 로그인화면 전용타입
	/**
	 * Read by makeTopView, setTitle, setBasketCount and the login-button methods, so it must hold
	 * the wanted type before any of them run.
	 */
	private int mTopBarType = TOP_BAR_TYPE_CENTER;

	// 로그인 버튼 타입
	public static final int LOGIN_BUTTON_ID = 100;
	/**
	 * Login type codes compared against showLoginButton's argument to pick which login button is
	 * drawn as selected; a value outside these constants changes no styles.
	 */
	public static final int LOGIN_BUTTON_CERT = 101;
	public static final int LOGIN_BUTTON_IC = 102;
	public static final int LOGIN_BUTTON_BIO = 103;
	public static final int LOGIN_BUTTON_BLOCK_CHAIN = 104;

	// Resources
	private Context mContext;
	private SmartPageActivity mActivity; // 상단바를 포함한 액티비티
	private StartingInfo mStartingInfo; // Smart Link Data

	private View mTopView; // 상단 메뉴 뷰 컴포넌트

	// CenterMenu
	private final String[] MENU_LINK_ID = { "LINK_DROPDOWN_1", "LINK_DROPDOWN_2", "LINK_DROPDOWN_3", "LINK_DROPDOWN_4", "LINK_DROPDOWN_5", "LINK_DROPDOWN_6" }; // ID LIST
	/**
	 * Parallel lists rebuilt by setDropDownMenu from the six IDs in MENU_LINK_ID: the title at
	 * index i belongs to the web action at index i, which keeps each menu item bound to its own
	 * page.
	 */
	private ArrayList<String> mDropMenuTitles = new ArrayList<>();
	private List<JSONObject> mIWebActionList = new ArrayList<>();

	private LinearLayout mDropMenuArea; // 중앙 드롭메뉴 리스트 Layout 컴포넌트
	private PopupWindow mPopupDropMenu; // 중앙 드롭메뉴 Popup 컴포넌트

	/**
	 * Horizontal scroller holding the login buttons; comparing its first child's width with its
	 * own width decides whether btn_left and btn_right are shown.
	 */
	private BanksignScrollView hrLoginView;

	public TopNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Requires the host context to be a SmartPageActivity; any other context makes this cast
		// throw ClassCastException.
		mActivity = (SmartPageActivity) mContext;
		mStartingInfo = StartingInfo.getInstance();

		// LayoutInflater 객체를 이용한 xml 레이아웃 파서 생성
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching (attachToRoot false) so the type setup and title can run
		// first; addView attaches it further down.
		mTopView = inflater.inflate(R.layout.component_top_bar, this, false);

		// 속성값을 가져올 배열 생성
		String strTitle = null;
		if (attrs != null) {
			// Index 1 of the styled attributes carries the bar type (default TOP_BAR_TYPE_CENTER)
			// and index 0 the title. The type is read before makeTopView and setTitle because both
			// branch on it; with no attributes, both values keep their defaults.
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AttrResources.TopBarAttrs.TopBarType, 0, 0);
			mTopBarType = typedArray.getInteger(1, TOP_BAR_TYPE_CENTER);
			strTitle = typedArray.getString(0);
		}

		// 상단바 뷰 타입 생성
		makeTopView(mTopBarType);

		// 상단바 타이틀 생성
		if (!TextUtils.isEmpty(strTitle)) {
			// Title views are looked up in mTopView, which is not added to this layout yet here.
			setTitle(strTitle);
		} else {
			// Falls back to the string resource top_menu_ib_title when the XML gives no title or
			// an empty one.
			setTitle(R.string.top_menu_ib_title);
		}

		// 중앙 메뉴
		View popupView = View.inflate((SmartPageActivity) mContext, R.layout.popup_center_drop_menu, null);
		mDropMenuArea = popupView.findViewById(R.id.ll_center_drop_menu);
		// Focusable popup (last argument true) sized to its content; it is built once here and
		// reused by showDropMenu and setDropDownMenu.
		mPopupDropMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		addView(mTopView);

		// Looked up in mTopView for every bar type, so component_top_bar must contain
		// hr_login_view; the listeners below and onLayout use it without a null check.
		hrLoginView = (BanksignScrollView) mTopView.findViewById(R.id.hr_login_view);

		hrLoginView.setBanksignOnscrollListener(new BanksignScrollView.BanksignOnscrollListener() {

			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
				// Distance the strip can scroll. Example: a 900 px child in a 600 px viewport
				// gives 300, so x = 0 hides the left arrow, x = 300 hides the right arrow, and x =
				// 150 shows both.
				int scrollWidth = hrLoginView.getChildAt(0).getMeasuredWidth() - hrLoginView.getMeasuredWidth();

				// An x below 1 means the strip is at its left edge, so there is nothing more to
				// reveal on the left.
				if (x < 1) {
					mTopView.findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
				} else {
					mTopView.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
				}

				// When the content fits the viewport, scrollWidth is zero or negative, so this
				// test holds and both arrows stay hidden at x = 0.
				if (x >= scrollWidth) {
					mTopView.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
				} else {
					mTopView.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
				}
			}
		});

		mTopView.findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps the strip to its left edge; the scroll listener above then hides btn_left.
				hrLoginView.fullScroll(View.FOCUS_LEFT);
			}
		});

		mTopView.findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hrLoginView.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * 링크 아이디로 타이틀을 가져 온다.
	 *
	 * @param linkId 링크아이디
	 * @return 타이틀
	 */
	private String getMenuTitle(String linkId) {
		// Empty rather than null when nothing is found, so setDropDownMenu can test the result
		// with TextUtils.isEmpty.
		String title = "";
		if (mStartingInfo != null) {
			LinkInfo linkInfo = mStartingInfo.getLinkInfo(linkId);
			// A link ID unknown to StartingInfo leaves the title empty.
			if (linkInfo != null) {
				title = linkInfo.mPageTitle;
			}
		}
		return title;
	}

	/**
	 * 웹 페이지 이동 정보를 가져 온다.
	 *
	 * @param linkId 링크아이디
	 * @return 웹 액션 정보
	 */
	private JSONObject getWebPageUrl(String linkId) {
		// Null when StartingInfo is missing; otherwise whatever getIWebAction returns for the
		// link, which setDropDownMenu stores without checking.
		JSONObject iWebAction = null;
		if (mStartingInfo != null) {
			iWebAction = mStartingInfo.getIWebAction(linkId);
		}
		return iWebAction;
	}

	/**
	 * 상단 메뉴 타입별 UI 설정
	 *
	 * @param topBarType 상단 메뉴 타입
	 */
	private void makeTopView(int topBarType) {

		// Inflates only if nothing is there yet; the constructor has already inflated mTopView, so
		// this normally reuses that view.
		if (mTopView == null) {
			//레이아웃 생성
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTopView = inflater.inflate(R.layout.component_top_bar, this, false);
		}

		if (mTopView == null) {
			return;
		}

		// 상단바 타입별 이벤트 처리
		if (mTopBarType == TOP_BAR_TYPE_CENTER) {
			// Shows the main-page section and sends the logo, login, logout, side menu and face
			// buttons to onClick.
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.GONE);

			//중앙
			mTopView.findViewById(R.id.tv_menu_woori_logo).setOnClickListener(this);
			mTopView.findViewById(R.id.tv_menu_login).setOnClickListener(this);
			mTopView.findViewById(R.id.tv_menu_logout).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu).setOnClickListener(this);
			mTopView.findViewById(R.id.tv_menu_face).setOnClickListener(this);
		} else if (mTopBarType == TOP_BAR_TYPE_CENTER_SUB_MAIN) {
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.GONE);
			mTopView.findViewById(R.id.iv_top_menu_back).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_arrow).setVisibility(View.GONE);
			mTopView.findViewById(R.id.fl_top_menu_basket).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.iv_top_menu_search).setVisibility(View.VISIBLE);

			// The dropdown arrow and sub title get null listeners here, so tapping them does not
			// reach showDropMenu in this type.
			mTopView.findViewById(R.id.iv_top_menu_arrow).setOnClickListener(null); // 드롭메뉴 화살표 : 제거됨
			mTopView.findViewById(R.id.fl_top_menu_basket).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_search).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_category).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_menu_sub_title).setOnClickListener(null); // 드롭메뉴 화살표 : 제거됨
			mTopView.findViewById(R.id.iv_top_menu_sub).setOnClickListener(this);

			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.GONE);
		} else if (mTopBarType == TOP_BAR_TYPE_CENTER_SUB) {
			// Same sub section as the main-page type, but with the back button shown and the cart
			// and search buttons hidden.
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_back).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.iv_top_menu_arrow).setVisibility(View.GONE);
			mTopView.findViewById(R.id.fl_top_menu_basket).setVisibility(View.GONE);
			mTopView.findViewById(R.id.iv_top_menu_search).setVisibility(View.GONE);

			mTopView.findViewById(R.id.iv_top_menu_back).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_category).setOnClickListener(this);
			mTopView.findViewById(R.id.iv_top_menu_sub).setOnClickListener(this);

			mTopView.findViewById(R.id.iv_menu_sub_title).setOnClickListener(null); // 드롭메뉴 화살표 : 제거됨

			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.GONE);
		} else if (mTopBarType == TOP_BAR_TYPE_FULL_NATIVE) {
			// Shows only the native section, whose back button is the one clickable control.
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.VISIBLE);

			mTopView.findViewById(R.id.iv_top_native_back).setOnClickListener(this);
		} else if (topBarType == TOP_BAR_TYPE_LOGIN_BUTTON) {
			// Shows the login strip; the individual login-type buttons are wired later by
			// showLoginButton.
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setOnClickListener(this);
			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.GONE);
			mTopView.findViewById(R.id.ll_top_menu_login_button).setVisibility(View.VISIBLE);


			mTopView.findViewById(R.id.iv_back).setOnClickListener(this);
			mTopView.findViewById(R.id.btn_setup).setOnClickListener(this);
			mTopView.findViewById(R.id.btn_close).setOnClickListener(this);
		} else if (topBarType == TOP_BAR_ONLY_TITLE) {
			// Reuses the native section with its back button and native title hidden and the
			// center title shown; no listeners are bound, so nothing in this type responds to
			// taps.
			mTopView.findViewById(R.id.rl_top_menu).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_sub).setVisibility(View.GONE);
			mTopView.findViewById(R.id.rl_top_menu_native).setVisibility(View.VISIBLE);
			mTopView.findViewById(R.id.iv_top_native_back).setVisibility(View.GONE);
			mTopView.findViewById(R.id.iv_menu_native_title).setVisibility(View.GONE);
			mTopView.findViewById(R.id.iv_menu_center_title).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 중앙 드롭메뉴 Popup 삽입 및 실행
	 */
	private void showDropMenu() {
		// Acts as a toggle: a tap while the popup is open closes it.
		if (mPopupDropMenu.isShowing()) {
			mPopupDropMenu.dismiss();
		} else {
			// An empty BitmapDrawable background together with setOutsideTouchable lets a touch
			// outside the popup dismiss it.
			mPopupDropMenu.setBackgroundDrawable(new BitmapDrawable());
			mPopupDropMenu.setOutsideTouchable(true);
			mPopupDropMenu.setTouchable(true);
			// Placed in mTopView's window with no gravity, so 19 and 65, passed through
			// UIUtil.dipToPixel, are x and y offsets from the window's top-left corner.
			mPopupDropMenu.showAtLocation(mTopView, Gravity.NO_GRAVITY, UIUtil.dipToPixel(mContext, 19.0f), UIUtil.dipToPixel(mContext, 65.0f));
		}
	}

	/**
	 * 간편로그인 설정 화면으로 이동
	 */
	private void starSimpleLogin() {
		Intent intent = new Intent(mContext, SettingSimpleLoginActivity.class);
		// Unlike the login helpers below, this keeps the current activity open and copies no
		// extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	/**
	 * 생체인증 로그인 으로 이동
	 */
	private void startBioAuthLogin() {
		// extra_login_type tells LoginSelect which login to open. The three extras copied from the
		// host's intent carry its only-login flag (false when absent), target page and JSON
		// parameter through.
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", 104);
		intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
		intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
		intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
		mContext.startActivity(intent);

		// Finishing the host means going back from the login screen does not return to this
		// activity.
		mActivity.finish();
	}

	/**
	 * Face ID로그인
	 */
	private void startBioFaceLogin() {
		if (!SessionManager.getInstance().isLogin()) {
			// When not logged in, opens BioFaceLogin with the host's extras; unlike the
			// LoginSelect helpers, it leaves the host running.
			Intent intent = new Intent(mContext, BioFaceLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
			intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
			intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
			mContext.startActivity(intent);
		} else {
			// When logged in, goes to the web page of LINK_BIO_FACE_MAIN instead; if StartingInfo
			// lacks that link, nothing happens.
			LinkInfo linkInfo = StartingInfo.getInstance().getLinkInfo("LINK_BIO_FACE_MAIN");
			if (linkInfo != null) {
				mActivity.goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
			}
		}
	}

	/**
	 * 블록체인 로그인으로 이동
	 */
	private void startBlockChainLogin() {
		// On an unsupported OS, shows the support dialog and returns before any intent is built,
		// so the host stays open.
		if (!BankSignServiceManager.getInstance().isSupportOS()) { //블록체인 OS 버전 체크
			BankSignServiceManager.getInstance().showOSSupportDialog(mActivity, false);
			return;
		}

		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", 105);
		intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
		intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
		intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
		mContext.startActivity(intent);
		mActivity.finish();
	}

	/**
	 * 공인인증서 로그인으로 이동
	 */
	private void startCertLogin() {
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", 101);
		intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
		intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
		intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
		mContext.startActivity(intent);

		mActivity.finish();
	}

	/**
	 * IC카드로 로그인으로 이동
	 */
	private void startIcCardLogin() {
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", 103);
		intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
		intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
		intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
		mContext.startActivity(intent);

		mActivity.finish();
	}

	/**
	 * ID 로그인으로 이동
	 */
	private void startIdLogin() {
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", 100);
		intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
		intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
		intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
		mContext.startActivity(intent);

		mActivity.finish();
	}

	/**
	 * 로그인 분기 이동
	 */
	private void startLogin() {

		// The saved simple-login setting picks the type: "CER" gives 101, "ID" 100, "PIN" 102,
		// "BIO" 104 and "IC" 103. "BLOCK_CHAIN" gives 105 only while StartingInfo reports BankSign
		// available.
		String simpleLoginType = WooriPrefs.getSettingSimpleLogin(mContext);

		// Stays -1 for a null or unknown setting and for unavailable block chain, and is passed to
		// LoginSelect unchanged.
		int lastType = -1;

		if ("CER".equals(simpleLoginType)) {
			lastType = 101;
		} else if ("ID".equals(simpleLoginType)) {
			lastType = 100;
		} else if ("PIN".equals(simpleLoginType)) {
			lastType = 102;
		} else if ("BIO".equals(simpleLoginType)) {
			lastType = 104;
		} else if ("IC".equals(simpleLoginType)) {
			lastType = 103;
		} else if ("BLOCK_CHAIN".equals(simpleLoginType)) {
			if (StartingInfo.getInstance().isBankSignAvailable()) {
				lastType = 105;
			} else {
				lastType = -1;
			}
		}

		// Unlike the button helpers, this forwards none of the host's extras and keeps the host
		// open.
		Intent intent = new Intent(mContext, LoginSelect.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("extra_login_type", lastType);
		mContext.startActivity(intent);
	}

	/**
	 * PIN로그인으로 이동
	 */
	private void startPinLogin() {
		String strId = WooriPrefs.getPinNumberDate(mContext);
		// A null or empty stored value means no PIN is set up, so the user gets an OK dialog
		// instead of the PIN login.
		if (strId == null || "".equals(strId)) {
			CommonAlertDialog.showOkDialog(mActivity, R.string.pin_login_no_alert, new CommonAlertDialog.Callback() {

				@Override
				public void onClick(int which) {
					// Only the positive button leads on to startPinSetup; any other result just
					// closes the dialog.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							startPinSetup();
							break;
					}
				}
			});
		} else {
			Intent intent = new Intent(mContext, LoginSelect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_login_type", 102);
			intent.putExtra("extra_only_login", mActivity.getIntent().getBooleanExtra("extra_only_login", false));
			intent.putExtra("extra_target_native_page", mActivity.getIntent().getStringExtra("extra_target_native_page"));
			intent.putExtra("extra_login_json_param", mActivity.getIntent().getStringExtra("extra_login_json_param"));
			mContext.startActivity(intent);

			mActivity.finish();
		}
	}

	/**
	 * PIN로그인 설정 페이지로 이동
	 */
	private void startPinSetup() {
		StartingInfo mStartingInfo = StartingInfo.getInstance();
		LinkInfo linkInfo = mStartingInfo.getLinkInfo("LINK_PIN_MAIN");
		// Expects StartingInfo to hold LINK_PIN_MAIN, since getActionURL is called on linkInfo
		// directly.
		mActivity.goWeb(Constants.SITE_DOMAIN_URL + linkInfo.getActionURL());
	}

	/**
	 * 상단바 타입을 가져 온다.
	 *
	 * @return 상단바 타입
	 */
	public int getBarType() {
		return mTopBarType;
	}

	/**
	 * 키보드를 숨긴다.
	 */
	public void hideInputMethod() {
		if (mActivity == null) {
			Logger.d(TAG, "hideInputMethod() invalid mActivity");
			return;
		}
		final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The soft keyboard is hidden through the focused view's window token; with no focused
			// view there is nothing to hide, and the call is skipped.
			View currentFocus = mActivity.getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 로그인 버튼 보이기를 숨긴다.
	 */
	public void hideLoginButton() {
		// These views are used only by the login-button bar; for any other type the method returns
		// without touching them.
		if (mTopBarType != TOP_BAR_TYPE_LOGIN_BUTTON) {
			return;
		}

		mTopView.findViewById(R.id.btn_setup).setVisibility(View.GONE);
		mTopView.findViewById(R.id.btn_close).setVisibility(View.GONE);
		mTopView.findViewById(R.id.li_login_view).setVisibility(View.GONE);
	}

	/**
	 * 클릭 이벤트 처리
	 */
	@Override
	public void onClick(View v) {
		// With no context there is no host to act on, so every tap is ignored.
		if (mContext == null) {
			return;
		}
		int viewId = v.getId();
		switch (viewId) {
			case R.id.tv_menu_woori_logo: // 로고
				hideInputMethod();
				mActivity.goHome();
				break;

			case R.id.tv_menu_login: // 로그인 화면 이동
				startLogin();
				break;

			case R.id.tv_menu_logout: // 로그 아웃 팝업
				// Logout and side-menu taps act only when the host is a MainActivity; on other
				// SmartPageActivity hosts they do nothing.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).showEventPopup();
				}
				break;

			case R.id.tv_menu_face: // Face ID
				startBioFaceLogin();
				break;
			case R.id.iv_top_menu: // 사이드 메뉴 열기
			case R.id.iv_top_menu_sub:
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).openSideBar(v);
				}
				break;

			case R.id.iv_top_native_back: // 뒤로가기
			case R.id.iv_top_menu_back: // 뒤로가기
				hideInputMethod();
				mActivity.onBackPressed();
				break;

			case R.id.fl_top_menu_basket: // 장바구니 페이지 이동
				// The action JSON comes straight from StartingInfo and is handed to the host's
				// goPage.
				mActivity.goPage(mStartingInfo.getIWebAction("LINK_CART"));
				break;

			case R.id.iv_top_menu_search: // 검색 페이지 이동
				mActivity.goPage(mStartingInfo.getIWebAction("LINK_SEARCH"));
				break;

			// Both views reach showDropMenu only where a listener is set on them; makeTopView
			// gives them null listeners in the sub types.
			case R.id.iv_menu_sub_title: //중앙 드롭 메뉴 레이어팝업
			case R.id.iv_top_menu_arrow: //중앙 드롭 메뉴 레이어팝업
				showDropMenu();
				break;
			case R.id.iv_top_menu_category: // 카테고리 사이드 메뉴 열기
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).openCategory(null, v);
				}
				break;

			case R.id.btn_setup: // 간편로그인 설정
				starSimpleLogin();
				break;
			// Close and back on the login bar behave like the native back button: the keyboard is
			// hidden first, then the host's back handling runs.
			case R.id.btn_close:
			case R.id.iv_back:
				hideInputMethod();
				mActivity.onBackPressed();
				break;
			// These six buttons are registered by showLoginButton, so they respond only after it
			// has run.
			case R.id.tv_cert_login:// 인증서 로그인
				startCertLogin();
				break;
			case R.id.tv_id_login:// 인터넷 ID 로그인
				startIdLogin();
				break;
			case R.id.tv_pin_login:// Pin 로그인
				startPinLogin();
				break;
			case R.id.tv_ic_login:// ic 로그인
				startIcCardLogin();
				break;
			case R.id.tv_bio_login: // 생체인증 로그인
				startBioAuthLogin();
				break;
			case R.id.tv_block_chain_login: // 블록체인 로그인
				startBlockChainLogin();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Repeats the scroll listener's arrow check after each layout, so the arrows are correct
		// before the user has scrolled; the strip must have a first child, or getChildAt(0) yields
		// null.
		super.onLayout(changed, l, t, r, b);
		int scrollWidth = hrLoginView.getChildAt(0).getMeasuredWidth() - hrLoginView.getMeasuredWidth();

		if (hrLoginView.getScrollX() < 1) {
			mTopView.findViewById(R.id.btn_left).setVisibility(View.INVISIBLE);
		} else {
			mTopView.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		}

		if (hrLoginView.getScrollX() >= scrollWidth) {
			mTopView.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		} else {
			mTopView.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 드롭메뉴 삭제
	 */
	public void removeDropMenu() {
		// Empties only the popup's item views; setDropDownMenu clears the title and action lists
		// separately.
		mDropMenuArea.removeAllViews();
	}

	/**
	 * 폰 접근성 처리
	 */
	@SuppressLint("NewApi")
	public void setAccessibility(boolean isAccess) {
		// setImportantForAccessibility exists from API 16 on, hence the version gate; on older
		// devices the call does nothing.
		if (Build.VERSION.SDK_INT >= 16) {
			int code = View.IMPORTANT_FOR_ACCESSIBILITY_YES;

			if (!isAccess) {
				// false marks every listed bar view as not important, so accessibility services
				// such as screen readers skip it.
				code = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
			}
			mTopView.findViewById(R.id.btn_setup).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.btn_close).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.li_login_view).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu_back).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.rl_top_menu_sub).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu_arrow).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.fl_top_menu_basket).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu_search).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu_category).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_menu_sub_title).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu_sub).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.rl_top_menu_native).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.tv_menu_face).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.tv_menu_login).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.tv_menu_logout).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.iv_top_menu).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.rl_top_menu).setImportantForAccessibility(code);
			mTopView.findViewById(R.id.tv_menu_woori_logo).setImportantForAccessibility(code);
		}
	}

	/**
	 * 상단바 타입 셋팅
	 *
	 * @param topBarType 상단바 타입
	 */
	public void setBarType(int topBarType) {
		// Also changes which view setTitle writes to, and a title set before this call is not
		// moved; call setTitle again after switching type.
		mTopBarType = topBarType;
		makeTopView(mTopBarType);
	}


	/**
	 * 장바구니 개수 표시
	 */
	public void setBasketCount(int basketCount) {
		// Only the main-page bar uses the count badge; other types ignore the call.
		if (mTopBarType == TOP_BAR_TYPE_CENTER_SUB_MAIN) {
			if (mTopView == null) {
				return;
			}
			TextView eventTxt = (TextView) mTopView.findViewById(R.id.iv_menu_basket_count);
			if (eventTxt != null) {
				// Example: a count of 3 shows "3", while 0 or a negative count hides the badge.
				if (basketCount > 0) {
					eventTxt.setVisibility(VISIBLE);
					eventTxt.setText(basketCount + "");
				} else {
					eventTxt.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * 중앙메뉴 드롭다운 메뉴 셋팅
	 */
	public void setDropDownMenu() {
		// Rebuilds from scratch on each call, so repeated calls never duplicate items.
		removeDropMenu();

		mDropMenuTitles.clear();
		mIWebActionList.clear();

		// Checks the six fixed link IDs in order, and both lists grow together so their indices
		// stay paired. Example: if only LINK_DROPDOWN_2 has an empty title, five items are built
		// and index 1 holds LINK_DROPDOWN_3.
		for (String str : MENU_LINK_ID) {
			String title = getMenuTitle(str);
			JSONObject iWebAction = getWebPageUrl(str);
			// Only the title is tested, so an entry with a title but a null web action is still
			// added.
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(title)) {
				mDropMenuTitles.add(title);
				mIWebActionList.add(iWebAction);
			}
		}

		for (int i = 0; i < mDropMenuTitles.size(); i++) {
			View item_view = View.inflate(mContext, R.layout.item_drop_down_menu, null);
			// The first item hides its divider so the list starts without a line above it.
			if (i == 0) {
				item_view.findViewById(R.id.view_divider).setVisibility(GONE);
			}
			TextView title = item_view.findViewById(R.id.txt_title_name);
			title.setText(mDropMenuTitles.get(i));

			// Captured as final so each item's listener keeps its own action; the popup is
			// dismissed before navigating.
			final JSONObject iWebAction = mIWebActionList.get(i);
			item_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupDropMenu.dismiss();
					((SmartPageActivity) mContext).goPage(iWebAction);
				}
			});

			mDropMenuArea.addView(item_view);
		}
	}

	/**
	 * 상단바 타이틀 설정
	 *
	 * @param resString 타이틀 문자형 자원
	 */
	public void setTitle(int resString) {
		setTitle(mContext.getString(resString));
	}

	/**
	 * 상단바 타이틀 설정
	 *
	 * @param title 타이틀 문자열
	 */
	public void setTitle(String title) {
		// The sub title is the default target, used by the CENTER, SUB_MAIN, SUB and
		// COMPONENT_TOP_BAR_4 types.
		int resID = R.id.iv_menu_sub_title;
		if (mTopBarType == TOP_BAR_TYPE_FULL_NATIVE) {
			resID = R.id.iv_menu_native_title;
		} else if (mTopBarType == TOP_BAR_ONLY_TITLE) {
			resID = R.id.iv_menu_center_title;
		} else if (mTopBarType == TOP_BAR_TYPE_LOGIN_BUTTON) {
			resID = R.id.tv_title;
		}

		// A missing view, or one that is not a TextView, leaves the title unchanged without error.
		View titleView = mTopView.findViewById(resID);
		if (titleView != null && titleView instanceof TextView) {
			((TextView) titleView).setText(title);
		}
	}

	/**
	 * 로그인 버튼 보이기를 설정 한다.
	 */
	public void showLoginButton(int loginType) {
		// Only the login-button bar shows these controls; other types return untouched.
		if (mTopBarType != TOP_BAR_TYPE_LOGIN_BUTTON) {
			return;
		}
		// 블록체인 가능 단말이면 블록체인 버튼 보여주기
		if (StartingInfo.getInstance().isBankSignAvailable()) {
			// The block chain entry is shown only while StartingInfo reports BankSign available.
			mTopView.findViewById(R.id.ll_block_chain_login_menu).setVisibility(VISIBLE);
		} else {
			mTopView.findViewById(R.id.ll_block_chain_login_menu).setVisibility(GONE);
		}

		mTopView.findViewById(R.id.btn_setup).setVisibility(View.VISIBLE);
		mTopView.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
		mTopView.findViewById(R.id.li_login_view).setVisibility(View.VISIBLE);

		// All six buttons get this listener on every call; setting it again simply replaces it
		// with the same one.
		mTopView.findViewById(R.id.tv_cert_login).setOnClickListener(this);
		mTopView.findViewById(R.id.tv_id_login).setOnClickListener(this);
		mTopView.findViewById(R.id.tv_pin_login).setOnClickListener(this);
		mTopView.findViewById(R.id.tv_ic_login).setOnClickListener(this);
		mTopView.findViewById(R.id.tv_bio_login).setOnClickListener(this);
		mTopView.findViewById(R.id.tv_block_chain_login).setOnClickListener(this);

		// 선택된 로그인 버튼 강조
		if (LOGIN_BUTTON_ID == loginType) {
			((TextView) mTopView.findViewById(R.id.tv_id_login)).setTextAppearance(mContext, R.style.font_16_0091e4);
			((TextView) mTopView.findViewById(R.id.tv_cert_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_ic_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_bio_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_block_chain_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);

			// The selected button gets font_16_0091e4 and the others
			// font_16_selector_0091e4_990091e4. tv_pin_login keeps its style in every branch, and
			// a loginType matching no constant changes no style.
			mTopView.findViewById(R.id.tv_id_login).setOnClickListener(this);
		} else if (LOGIN_BUTTON_CERT == loginType) {
			((TextView) mTopView.findViewById(R.id.tv_id_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_cert_login)).setTextAppearance(mContext, R.style.font_16_0091e4);
			((TextView) mTopView.findViewById(R.id.tv_ic_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_bio_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_block_chain_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);

			mTopView.findViewById(R.id.tv_cert_login).setOnClickListener(this);
		} else if (LOGIN_BUTTON_IC == loginType) {
			((TextView) mTopView.findViewById(R.id.tv_id_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_cert_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_bio_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_ic_login)).setTextAppearance(mContext, R.style.font_16_0091e4);
			((TextView) mTopView.findViewById(R.id.tv_block_chain_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);

			mTopView.findViewById(R.id.tv_ic_login).setOnClickListener(this);
		} else if (LOGIN_BUTTON_BIO == loginType) {
			((TextView) mTopView.findViewById(R.id.tv_id_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_cert_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_ic_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_bio_login)).setTextAppearance(mContext, R.style.font_16_0091e4);
			((TextView) mTopView.findViewById(R.id.tv_block_chain_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);

			mTopView.findViewById(R.id.tv_bio_login).setOnClickListener(this);
		} else if (LOGIN_BUTTON_BLOCK_CHAIN == loginType) {
			((TextView) mTopView.findViewById(R.id.tv_id_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_cert_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_ic_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_bio_login)).setTextAppearance(mContext, R.style.font_16_selector_0091e4_990091e4);
			((TextView) mTopView.findViewById(R.id.tv_block_chain_login)).setTextAppearance(mContext, R.style.font_16_0091e4);

			mTopView.findViewById(R.id.tv_block_chain_login).setOnClickListener(this);
		}
	}

	/**
	 * 로그인 버튼 변경
	 */
	public void toggleLoginButton(boolean isLogin) {
		// isLogin true shows logout and hides login; false does the reverse.
		if (mTopView == null) {
			return;
		}
		View login = mTopView.findViewById(R.id.tv_menu_login);
		View logout = mTopView.findViewById(R.id.tv_menu_logout);
		if (isLogin) {
			login.setVisibility(GONE);
			logout.setVisibility(VISIBLE);
		} else {
			logout.setVisibility(GONE);
			login.setVisibility(VISIBLE);
		}
	}
}
