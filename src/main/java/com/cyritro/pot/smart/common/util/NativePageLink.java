/*
 * Turns the appUrl carried by a PageInfo into the launch of a native Android screen. A static
 * block builds two tables once at class load, keyed by the action strings: one maps each action to
 * an integer page id and the other to the PermissionEnum the page needs. getPageID,
 * getPageIDPermissionType and isPermissionCheck only read these tables. startNativePage looks up
 * the id, switches on it to build an Intent with extras, and for map pages opened in search mode
 * also records the PageInfo on the shared PageStack singleton. Both maps are written only in the
 * static block, so adding a page means adding an action constant, an id, an entry in both maps and
 * a switch case.
 */
package com.cyritro.pot.smart.common.util;

import android.content.Context;
import android.content.Intent;

import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.permission.PermissionEnum;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.game.findpearl.GameMainActivity;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.cert.CertListViewScreen;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;
import com.cyritro.pot.smart.ui.cert.ExportCertViewScreen;
import com.cyritro.pot.smart.ui.cert.ExportCertViewScreenSmt;
import com.cyritro.pot.smart.ui.cert.ImportCertByAuthCodeScreen;
import com.cyritro.pot.smart.ui.cert.ImportCertByAuthCodeScreenSmt;
import com.cyritro.pot.smart.ui.cert.ImportCertByQRCodeGuide;
import com.cyritro.pot.smart.ui.cert.ImportCertByQRCodeScreen;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.map.WrMapViewerActivity;
import com.cyritro.pot.smart.ui.setting.SettingActivity;
import com.cyritro.pot.smart.ui.setting.SettingAlimActivity;
import com.cyritro.pot.smart.ui.setting.SettingSNSActivity;
import com.cyritro.pot.smart.ui.setting.SettingVersionActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 네이티브 페이지 링크 관리 유틸
 */
public class NativePageLink {

	/**
	 * Log tag for the warnings startNativePage writes when it refuses a page.
	 */
	private static final String TAG = NativePageLink.class.getSimpleName();

	/* 실제 네이티브 페이지 이동 로직에서 내부적으로 사용하는 값 */
	private static final int ID_EASY_ACT				= 1;
	/**
	 * Each id must be distinct because the ids are case labels in startNativePage, where duplicate
	 * values would not compile; the chosen id is also put into the intent as extra_native_page_id
	 * when the page is pushed to PageStack.
	 */
	private static final int ID_MANAGE_PHONE			= 2;
	private static final int ID_QR_CAPTURE				= 3;
	private static final int ID_QR_MY					= 4;
	private static final int ID_APP_LOGIN				= 5;
	private static final int ID_LOGIN_CERT				= 6;
	private static final int ID_MUFFIN_GAME				= 7;
	private static final int ID_CERT_COPY_QR			= 8;
	private static final int ID_CERT_COPY_PUSH			= 9;
	private static final int ID_CERT_COPY_NUM			= 10;
	private static final int ID_CERT_EXPORT				= 11;
	private static final int ID_CERT_MANAGE				= 12;
	private static final int ID_CONFIG					= 13;
	private static final int ID_CONFIG_INIT				= 14;
	private static final int ID_CONFIG_ACT				= 15;
	private static final int ID_CONFIG_CERT				= 16;
	private static final int ID_CONFIG_PUSH				= 17;
	private static final int ID_CONFIG_SNS				= 18;
	private static final int ID_CONFIG_DATA				= 19;
	private static final int ID_CONFIG_VER				= 20;
	private static final int ID_ALL_BRANCH				= 22;

	private static final int ID_MAP_APT					= 23;
	private static final int ID_MAP_COUPON				= 24;
	private static final int ID_CERT_EXPORT_PROC        = 25;
	private static final int ID_TALK					= 26;
	private static final int ID_CONFIG_BEACON			= 27;

	/**
	 * These ids route to the separate Smt screen classes in startNativePage, beside the
	 * corresponding non-Smt pages above.
	 */
	private static final int ID_CERT_COPY_NUM_SMT		= 28;
	private static final int ID_CERT_EXPORT_SMT			= 29;
	private static final int ID_CERT_EXPORT_SMT_PROC	= 30;

	/* 네이티브 페이지별 고유 id를 담는 상수 테이블 (외부에서 준 appUrl이 key, 고유id가 value) */
	private static final Map<String, Integer> mNativePageMap;

	/**
	 * These strings are the keys that PageInfo.mAppURL must match exactly; lookup is a
	 * case-sensitive HashMap get, so "action_easy_act" would not be found and getPageID would
	 * return -1.
	 */
	public static final String ACTION_EASY_ACT			= "ACTION_EASY_ACT";
	public static final String ACTION_MANAGE_PHONE		= "ACTION_MANAGE_PHONE";
	public static final String ACTION_QR_CAPTURE		= "ACTION_QR_CAPTURE";
	public static final String ACTION_QR_MY				= "ACTION_QR_MY";
	public static final String ACTION_APP_LOGIN			= "ACTION_APP_LOGIN";
	public static final String ACTION_LOGIN_CERT		= "ACTION_LOGIN_CERT";
	public static final String ACTION_MUFFIN_GAME		= "ACTION_MUFFIN_GAME";
	public static final String ACTION_CERT_COPY_QR		= "ACTION_CERT_COPY_QR";
	public static final String ACTION_CERT_COPY_PUSH	= "ACTION_CERT_COPY_PUSH";
	public static final String ACTION_CERT_COPY_NUM		= "ACTION_CERT_COPY_NUM";
	public static final String ACTION_CERT_EXPORT		= "ACTION_CERT_EXPORT";
	public static final String ACTION_CERT_MANAGE		= "ACTION_CERT_MANAGE";
	public static final String ACTION_CONFIG			= "ACTION_CONFIG";
	public static final String ACTION_CONFIG_INIT		= "ACTION_CONFIG_INIT";
	public static final String ACTION_CONFIG_ACT		= "ACTION_CONFIG_ACT";
	public static final String ACTION_CONFIG_CERT		= "ACTION_CONFIG_CERT";
	public static final String ACTION_CONFIG_PUSH		= "ACTION_CONFIG_PUSH";
	public static final String ACTION_CONFIG_SNS		= "ACTION_CONFIG_SNS";
	public static final String ACTION_CONFIG_DATA		= "ACTION_CONFIG_DATA";
	public static final String ACTION_CONFIG_VER		= "ACTION_CONFIG_VER";
	public static final String ACTION_ALL_BRANCH		= "ACTION_ALL_BRANCH";
	public static final String ACTION_MAP_APT			= "ACTION_MAP_APT";
	public static final String ACTION_MAP_COUPON		= "ACTION_MAP_COUPON";
	public static final String ACTION_CERT_EXPORT_PROC  = "ACTION_CERT_EXPORT_PROC";
	public static final String ACTION_TALK				= "ACTION_TALK";
	public static final String ACTION_CONFIG_BEACON		= "ACTION_CONFIG_BEACON";

	/**
	 * ACTION_MUFFIN_GAME is also passed to LoginSelect as extra_target_native_page when the game
	 * is requested without a login.
	 */
	public static final String ACTION_CERT_COPY_NUM_SMT   = "ACTION_CERT_COPY_NUM_SMT";
	public static final String ACTION_CERT_EXPORT_SMT     = "ACTION_CERT_EXPORT_SMT";
	public static final String ACTION_CERT_EXPORT_SMT_PROC = "ACTION_CERT_EXPORT_SMT_PROC";

	/**
	 * Action string to required permission; the three map actions map to LOCATION and every other
	 * entry to NOT.
	 */
	private static final Map<String, PermissionEnum> mNativePageMapPermission;

	/**
	 * 미리 정적으로 고유 id table을 정의한다.
	 * 이렇게 정의한 테이블을 아래에서 자주 조회한다.
	 */
	static {
		// Both maps are filled here with the same set of action keys, once, when the class is
		// loaded; nothing else in the class writes to them.
		mNativePageMap = new HashMap<>();

		mNativePageMap.put(ACTION_EASY_ACT			, ID_EASY_ACT);
		mNativePageMap.put(ACTION_MANAGE_PHONE		, ID_MANAGE_PHONE);
		mNativePageMap.put(ACTION_QR_CAPTURE		, ID_QR_CAPTURE);
		mNativePageMap.put(ACTION_QR_MY				, ID_QR_MY);
		mNativePageMap.put(ACTION_APP_LOGIN			, ID_APP_LOGIN);
		mNativePageMap.put(ACTION_LOGIN_CERT		, ID_LOGIN_CERT);
		mNativePageMap.put(ACTION_MUFFIN_GAME		, ID_MUFFIN_GAME);
		mNativePageMap.put(ACTION_CERT_COPY_QR		, ID_CERT_COPY_QR);
		mNativePageMap.put(ACTION_CERT_COPY_PUSH	, ID_CERT_COPY_PUSH);
		mNativePageMap.put(ACTION_CERT_COPY_NUM		, ID_CERT_COPY_NUM);
		mNativePageMap.put(ACTION_CERT_EXPORT		, ID_CERT_EXPORT);
		mNativePageMap.put(ACTION_CERT_MANAGE		, ID_CERT_MANAGE);
		mNativePageMap.put(ACTION_CONFIG			, ID_CONFIG);
		mNativePageMap.put(ACTION_CONFIG_INIT		, ID_CONFIG_INIT);
		mNativePageMap.put(ACTION_CONFIG_ACT		, ID_CONFIG_ACT);
		mNativePageMap.put(ACTION_CONFIG_CERT		, ID_CONFIG_CERT);
		mNativePageMap.put(ACTION_CONFIG_PUSH		, ID_CONFIG_PUSH);
		mNativePageMap.put(ACTION_CONFIG_SNS		, ID_CONFIG_SNS);
		mNativePageMap.put(ACTION_CONFIG_DATA		, ID_CONFIG_DATA);
		mNativePageMap.put(ACTION_CONFIG_VER		, ID_CONFIG_VER);
		mNativePageMap.put(ACTION_CONFIG_BEACON		, ID_CONFIG_BEACON);
		mNativePageMap.put(ACTION_ALL_BRANCH		, ID_ALL_BRANCH);
		mNativePageMap.put(ACTION_MAP_APT			, ID_MAP_APT);
		mNativePageMap.put(ACTION_MAP_COUPON		, ID_MAP_COUPON);
		mNativePageMap.put(ACTION_CERT_EXPORT_PROC	, ID_CERT_EXPORT_PROC);
		mNativePageMap.put(ACTION_TALK				, ID_TALK);

		mNativePageMap.put(ACTION_CERT_COPY_NUM_SMT, ID_CERT_COPY_NUM_SMT);
		mNativePageMap.put(ACTION_CERT_EXPORT_SMT  , ID_CERT_EXPORT_SMT);
		mNativePageMap.put(ACTION_CERT_EXPORT_SMT_PROC, ID_CERT_EXPORT_SMT_PROC);

		mNativePageMapPermission = new HashMap<>();

		mNativePageMapPermission.put(ACTION_EASY_ACT			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_MANAGE_PHONE		, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_QR_CAPTURE			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_QR_MY				, PermissionEnum.NOT);;
		mNativePageMapPermission.put(ACTION_APP_LOGIN			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_LOGIN_CERT			, PermissionEnum.NOT);;
		mNativePageMapPermission.put(ACTION_MUFFIN_GAME			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_COPY_QR		, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_COPY_PUSH		, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_COPY_NUM		, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_EXPORT			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_MANAGE			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG				, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_INIT			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_ACT			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_CERT			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_PUSH			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_SNS			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_DATA			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_VER			, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CONFIG_BEACON		, PermissionEnum.NOT);
		// Only these three map pages declare LOCATION, which is what makes isPermissionCheck
		// return true for them.
		mNativePageMapPermission.put(ACTION_ALL_BRANCH			, PermissionEnum.LOCATION);
		mNativePageMapPermission.put(ACTION_MAP_APT				, PermissionEnum.LOCATION);
		mNativePageMapPermission.put(ACTION_MAP_COUPON			, PermissionEnum.LOCATION);			
		mNativePageMapPermission.put(ACTION_CERT_EXPORT_PROC	, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_TALK				, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_COPY_NUM_SMT	, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_EXPORT_SMT		, PermissionEnum.NOT);
		mNativePageMapPermission.put(ACTION_CERT_EXPORT_SMT_PROC, PermissionEnum.NOT);
	}

	/**
	 * 주어진 appUrl에 해당하는 고유 id를 반환
	 * @param appUrl 외부적으로 처리하는 id
	 * @return 고유 id (못 찾은 경우, -1)
	 */
	public static int getPageID(String appUrl) {
		// The null check must come before unboxing, or a missing key would throw
		// NullPointerException; e.g. "ACTION_CONFIG" gives 13, while an unknown or null appUrl
		// gives -1 because HashMap.get returns null for a key it does not hold.
		Integer i = mNativePageMap.get(appUrl);
		return i == null ? -1 : i;
	}

	public static PermissionEnum getPageIDPermissionType(String appUrl) {

		// An appUrl missing from the table, including null, is treated as needing no permission.
		PermissionEnum i = mNativePageMapPermission.get(appUrl);

		return i == null ? PermissionEnum.NOT : i;
	}

	public static boolean isPermissionCheck(String appUrl){

		boolean rtn = false;

		try {
			// Compares by enum identity: "ACTION_MAP_APT" maps to LOCATION, so the result becomes
			// true, while "ACTION_CONFIG" maps to NOT and the result stays false.
			PermissionEnum i = mNativePageMapPermission.get(appUrl);

			if(i != PermissionEnum.NOT){
				rtn = true;
			}
		}catch (Exception e){

		}

		return rtn;
	}

	/**
	 * 네이티브 페이지를 다른 화면에서 쉽게 호출하기 위한 편의적인 메서드 (기본값을 자주 사용하므로)
	 */
	public static boolean startNativePage(Context context, PageInfo pageInfo) {
		// Passes reuseTask as false, so the launched intent gets FLAG_ACTIVITY_CLEAR_TOP but not
		// FLAG_ACTIVITY_SINGLE_TOP.
		return startNativePage(context, pageInfo, false);
	}

	/**
	 * 입력받은 정보에 따라 특정 네이티브 화면 이동 처리한다.
	 * @param context 전체 페이지 중 이동 시작 페이지
	 * @param pageInfo 이동시킬 특정 페이지에 대한 정보
	 * @param reuseTask true이면 FLAG_ACTIVITY_SINGLE_TOP 플래그를 추가
 	 * @return true(적절한 네이티브 화면 이동 발생), false(처리안함 or appUrl로 활성화 가능한 네이티브 페이지가 아닌 경우)
	 */
	public static boolean startNativePage(Context context, PageInfo pageInfo, boolean reuseTask) {

		// 화면 표시할 수 없는 액션 URL
		if (!pageInfo.isNativePage()) {
			// pageInfo is dereferenced without a null check, so it must not be null; a page that
			// PageInfo reports as non-native is refused before any table lookup.
			Logger.w(TAG, "startNativePage, Not native page, actionURL=" + pageInfo.mActionURL);
			return false;
		}

		// The id table is read directly rather than through getPageID, so an unknown appURL shows
		// up as null here and ends the call with false.
		Integer nativePageId = mNativePageMap.get(pageInfo.mAppURL);

		if (nativePageId == null) {
			Logger.w(TAG, "startNativePage, Unknown appURL=" + pageInfo.mAppURL);
			return false;
		}

		// intent stays null in every case that builds nothing, which makes the shared tail below
		// return false; addToPageStack becomes true only for the search mode of the three map
		// pages.
		Intent intent = null;
		boolean addToPageStack = false;			// Page Stack에 출력한 페이지정보 추가할지 여부 (true : 추가, false : 미추가)

		switch (nativePageId) {
			// These four ids build no intent, so requesting them makes startNativePage return
			// false.
			case ID_EASY_ACT:
				break;

			case ID_MANAGE_PHONE:
				break;

			case ID_QR_CAPTURE:
				// do nothing
				break;

			case ID_QR_MY:
				break;

			case ID_APP_LOGIN:
				intent = new Intent(context, LoginSelect.class);
				break;

			// Opens the same login screen as ID_APP_LOGIN, differing only by the extra_login_type
			// value 101.
			case ID_LOGIN_CERT:
				intent = new Intent(context, LoginSelect.class);
				intent.putExtra("extra_login_type", 101);
				break;

			// The game screen is opened only with an active session; otherwise the login screen is
			// opened and given ACTION_MUFFIN_GAME as its target page.
			case ID_MUFFIN_GAME:
				if (SessionManager.getInstance().isLogin()) {
					intent = new Intent(context, GameMainActivity.class);
				} else {
					intent = new Intent(context, LoginSelect.class);
					intent.putExtra("extra_target_native_page", ACTION_MUFFIN_GAME);
				}
				break;

			case ID_CERT_COPY_QR:
				intent = new Intent(context, ImportCertByQRCodeScreen.class);
				break;

			case ID_CERT_COPY_PUSH:
				intent = new Intent(context, ImportCertByQRCodeGuide.class);
				break;

			case ID_CERT_COPY_NUM:
				intent = new Intent(context, ImportCertByAuthCodeScreen.class);
				break;

			// ID_CERT_EXPORT, ID_CONFIG_CERT and ID_CERT_EXPORT_SMT all open CertSimpleListScreen
			// with the OID from StartingInfo and differ only in extra_cert_list_type (18, 1 and
			// 23).
			case ID_CERT_EXPORT:
				intent = new Intent(context, CertSimpleListScreen.class);
				intent.putExtra("search_value_key", StartingInfo.getInstance().mOID);
				intent.putExtra("extra_cert_list_type", 18);
				break;

			case ID_CERT_MANAGE:
				intent = new Intent(context, CertListViewScreen.class);
				break;

			case ID_CONFIG:
				intent = new Intent(context, SettingActivity.class);
				break;

			case ID_CONFIG_CERT:
				intent = new Intent(context, CertSimpleListScreen.class);
				intent.putExtra("search_value_key", StartingInfo.getInstance().mOID);
				intent.putExtra("extra_cert_list_type", 1);
				break;

			case ID_CONFIG_PUSH:
				intent = new Intent(context, SettingAlimActivity.class);
				break;

			case ID_CONFIG_SNS:
				intent = new Intent(context, SettingSNSActivity.class);
				break;

			case ID_CONFIG_VER:
				intent = new Intent(context, SettingVersionActivity.class);
				break;

			// The three map cases share one rule: a null or empty mReqParam opens search mode and
			// pushes the page onto PageStack, while any other value opens show mode with the
			// parameter as extra_post_data; e.g. mReqParam "" gives ACTION_BRANCH_SEARCH and a
			// push, and a non-empty value gives ACTION_BRANCH_SHOW with no push.
			case ID_ALL_BRANCH:
				intent = new Intent(context, WrMapViewerActivity.class);

				if (pageInfo.mReqParam == null || pageInfo.mReqParam.length() == 0) {
					addToPageStack = true;
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_BRANCH_SEARCH);
				} else {
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_BRANCH_SHOW);
					intent.putExtra("extra_post_data", pageInfo.mReqParam);
				}
				break;

			case ID_MAP_APT:
				intent = new Intent(context, WrMapViewerActivity.class);

				if (pageInfo.mReqParam == null || pageInfo.mReqParam.length() == 0) {
					addToPageStack = true;
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_APART_SEARCH);
				} else {
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_APART_SHOW);
					intent.putExtra("extra_post_data", pageInfo.mReqParam);
				}
				break;

			case ID_MAP_COUPON:
				intent = new Intent(context, WrMapViewerActivity.class);

				if (pageInfo.mReqParam == null || pageInfo.mReqParam.length() == 0) {
					addToPageStack = true;
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_COUPON_SEARCH);
				} else {
					intent.putExtra("extra_action_data", WrMapViewerActivity.ACTION_COUPON_SHOW);
					intent.putExtra("extra_post_data", pageInfo.mReqParam);
				}
				break;

			// The export screen needs a non-empty mReqParam, sent as subject_rdn_key; with a null
			// or empty parameter no intent is built and the call returns false.
			case ID_CERT_EXPORT_PROC:

				if (pageInfo.mReqParam != null && pageInfo.mReqParam.length() > 0) {
					intent = new Intent(context, ExportCertViewScreen.class);
					intent.putExtra("subject_rdn_key", pageInfo.mReqParam);
				}

				break;

			case ID_CERT_EXPORT_SMT:
				intent = new Intent(context, CertSimpleListScreen.class);
				intent.putExtra("search_value_key", StartingInfo.getInstance().mOID);
				intent.putExtra("extra_cert_list_type", 23);
				break;

			// Same rule as ID_CERT_EXPORT_PROC, but it opens the Smt export screen.
			case ID_CERT_EXPORT_SMT_PROC:
				if (pageInfo.mReqParam != null && pageInfo.mReqParam.length() > 0) {
					intent = new Intent(context, ExportCertViewScreenSmt.class);
					intent.putExtra("subject_rdn_key", pageInfo.mReqParam);
				}

				break;
			case ID_CERT_COPY_NUM_SMT:
				intent = new Intent(context, ImportCertByAuthCodeScreenSmt.class);
				break;
			// Bypasses the shared tail: MainActivity is started here with flags replaced by
			// CLEAR_TOP, SINGLE_TOP and NEW_TASK, so reuseTask has no effect, nothing is pushed to
			// PageStack, and mReqParam is passed even when null.
			case ID_TALK:
				addToPageStack = false;
				Intent talkIntent = new Intent(context, MainActivity.class);
				talkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				talkIntent.putExtra("extra_talk_data", true);
				talkIntent.putExtra("extra_talk_param", pageInfo.mReqParam);
				context.startActivity(talkIntent);
				return true;

			// ID_CONFIG_INIT, ID_CONFIG_ACT, ID_CONFIG_DATA and ID_CONFIG_BEACON have no case of
			// their own and land here with no intent, so the call returns false.
			default:
				break;
		}

		if (intent != null) {
			// CLEAR_TOP is always added; reuseTask adds SINGLE_TOP, under which an existing
			// instance of the target activity receives the intent through onNewIntent instead of
			// being recreated.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(reuseTask) {
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}

			// The push happens before the launch, and PageStack.push skips a PageInfo equal to the
			// current top, so reopening the same search page does not stack a duplicate; the two
			// extras tell the started screen that it was recorded and under which page id.
			if (addToPageStack) {
				PageStack.getInstance().push(pageInfo);				// 출력한 페이지정보 pageStack에 추가
				intent.putExtra("extra_is_added_to_page_stack", true);
				intent.putExtra("extra_native_page_id", nativePageId);
			}

			// This path adds no FLAG_ACTIVITY_NEW_TASK, so context is expected to be an Activity;
			// Android rejects starting an activity this way from most non-Activity contexts.
			context.startActivity(intent);

			return true;
		}

		// Reached only when the chosen case left intent null.
		return false;
	}
}
