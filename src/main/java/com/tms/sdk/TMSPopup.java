/*
 * Keeps one shared popup configuration and hands every look, layout and listener setting to a
 * TMSPopupUtil built at construction; commit saves what has been set. The four-argument
 * getInstance writes the package name, popup state and title into static fields before the first
 * construction, so InitSetting can read them. When the popup state is true, construction applies a
 * default look with two text buttons and a link-touch handler. The handlers finish the popup
 * activity, and the detail button and link touch also write the message id to the "read_list"
 * preference.
 */
package com.tms.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.ProPertiesFileUtil;
import com.tms.sdk.common.util.TMSPopupUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.push.PushReceiver;

import java.io.Serializable;

/**
 * TMS 팝업 액티비티를 컨트롤하기 위한 클래스이다. <br/>
 * TMSPopup.getInstance(context)를 호출하여 사용한다. <br/>
 */
public class TMSPopup implements ITMSConsts, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once by either getInstance overload and shared after that; nothing in this class
	 * resets it to null.
	 */
	private static TMSPopup instance = null;
	/**
	 * These three statics are written only by the four-argument getInstance. If the one-argument
	 * form creates the instance first, InitSetting sees false and empty strings, so no default
	 * popup is applied.
	 */
	private static Boolean mPopupState = false;
	private static String mstrPackName = "";
	private static String mstrTitleName = "";

	/**
	 * 팝업 액티비티 설정
	 * 
	 */
	public TMSPopupUtil mTmsPopUtil = null;

	/**
	 * A direct call builds a separate object that is not stored in instance, so getInstance will
	 * not return it.
	 */
	public TMSPopup(Context context) {
		InitSetting(context);
	}

	/**
	 * The context is passed to setParmSetting before the package name is set. Default settings run
	 * only when mPopupState is true, so setXmlAndDefaultFlag always receives false here.
	 */
	private void InitSetting(Context context) {
		mTmsPopUtil = new TMSPopupUtil();
		mTmsPopUtil.setParmSetting(context);
		mTmsPopUtil.setPackageName(mstrPackName);
		if (mPopupState) {
			setXmlAndDefaultFlag(!mPopupState);
			setDefaultPopup();
		}
	}

	/**
	 * Once an instance exists, later calls return it and ignore the context passed in.
	 */
	public static TMSPopup getInstance(Context context) {

		if (null == instance) {
			instance = new TMSPopup(context);
		}

		return instance;
	}

	/**
	 * The statics are overwritten on every call, but InitSetting does not run again for an
	 * existing instance. A new title therefore shows only if setDefaultPopup is called again,
	 * because that method reads mstrTitleName.
	 */
	public static TMSPopup getInstance(Context context, String packname, Boolean popupstate, String titlename) {
		mPopupState = popupstate;
		mstrPackName = packname;
		mstrTitleName = titlename;
		if (null == instance) {
			instance = new TMSPopup(context);
		}
		return instance;
	}

	/**
	 * Cancels the notification whose id PushReceiver reports, so the popup and its notification
	 * are cleared together.
	 */
	private void hideNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationId = PushReceiver.getNotificationId();
		notificationManager.cancel(notificationId);
	}

	/**
	 * Setting값 저장
	 * 
	 */
	public void commit() {
		// The setters only fill the util's pending settings; call commit after them so the values
		// are saved.
		mTmsPopUtil.saveMapData();
	}

	/**
	 * context상의 activity 리턴
	 * 
	 */
	public Activity getActivity() {

		return mTmsPopUtil.getActivity();
	}

	/**
	 * 웹 링크 URL 리턴
	 * 
	 */
	public String getWebLinkUrl() {
		return mTmsPopUtil.getWebLinkUrl();
	}

	/**
	 * BottomButtonBarColor 설정
	 * 
	 */
	public void setBottomBackColor(int a, int r, int g, int b) {
		mTmsPopUtil.setBottomBackColor(a, r, g, b);
	}

	/**
	 * setBottomBackgroundImage 설정
	 * 
	 */
	public void setBottomBackImgResource(String imgResource) {
		mTmsPopUtil.setBottomBackImgResource(imgResource);
	}

	/**
	 * setBottomBtnIconImage 설정
	 * 
	 */
	public void setBottomBtnImageResource(String... imgResource) {
		mTmsPopUtil.setBottomBtnImageResource(imgResource);
	}

	/**
	 * BottomBtnTextColor 설정
	 * 
	 */
	public void setBottomBtnTextColor(int r, int g, int b) {
		mTmsPopUtil.setBottomBtnTextColor(r, g, b);
	}

	/**
	 * BottomBtnTextName 설정
	 * 
	 */
	public void setBottomBtnTextName(String... strarry) {

		mTmsPopUtil.setBottomBtnTextName(strarry);
	}

	/**
	 * BottomBtnTextSize 설정
	 * 
	 */
	public void setBottomBtnTextSize(int pixel) {

		mTmsPopUtil.setBottomBtnTextSize(pixel);
	}

	/**
	 * BottomRichBtnCount 설정
	 * 
	 */
	public void setBottomRichBtnCount(int size) {
		mTmsPopUtil.setBottomRichBtnCount(size);
	}

	/**
	 * BottomTextBtnCount 설정
	 * 
	 */
	public void setBottomTextBtnCount(int size) {
		mTmsPopUtil.setBottomTextBtnCount(size);
	}

	/**
	 * BottomTextViewFlag 설정
	 * 
	 */
	public void setBottomTextViewFlag(Boolean flag) {
		mTmsPopUtil.setBottomTextViewFlag(flag);
	}

	/**
	 * ContentBackColor 설정
	 * 
	 */
	public void setContentBackColor(int a, int r, int g, int b) {
		mTmsPopUtil.setContentBackColor(a, r, g, b);
	}

	/**
	 * ContentBackImg 설정
	 * 
	 */
	public void setContentBackImgResource(String imgResource) {
		mTmsPopUtil.setContentBackImgResource(imgResource);
	}

	/**
	 * ContentTextColor 설정
	 * 
	 */
	public void setContentTextColor(int r, int g, int b) {

		mTmsPopUtil.setContentTextColor(r, g, b);
	}

	/**
	 * ContentTextSize 설정
	 * 
	 */
	public void setContentTextSize(int pixel) {
		mTmsPopUtil.setContentTextSize(pixel);
	}

	/**
	 * Arguments follow (a, r, g, b), so the popup background is alpha 128 with RGB (128, 128,
	 * 200). The text buttons get the labels "닫기" and "자세히 보기" in order, matched to btnEvent and
	 * btnEvent1. The single rich button reuses btnEvent. The final commit saves everything set
	 * here.
	 */
	public void setDefaultPopup() {
		setPopUpBackColor(128, 128, 128, 200);
		setTopLayoutFlag(true);
		setTopTitleType("text");
		setTopTitleTextColor(255, 255, 255);
		setTopTitleName(mstrTitleName);

		setContentTextColor(255, 255, 255);
		setBottomTextBtnCount(2);
		setBottomRichBtnCount(1);
		setBottomTextViewFlag(false);

		setBottomBtnTextName("닫기", "자세히 보기");

		setTextBottomBtnClickListener(btnEvent, btnEvent1);
		setRichBottomBtnClickListener(btnEvent);
		setRichLinkTouchListener(touchEvent);

		commit();
	}

	public void setLayoutXMLRichResId(String strid) {
		mTmsPopUtil.setLayoutXMLRichResId(strid);
	}

	public void setLayoutXMLTextResId(String strid) {
		mTmsPopUtil.setLayoutXMLTextResId(strid);
	}

	/**
	 * PopUpBackColor 설정
	 * 
	 */
	public void setPopUpBackColor(int a, int r, int g, int b) {
		mTmsPopUtil.setPopUpBackColor(a, r, g, b);
	}

	/**
	 * PopUpBackgroundImage 설정
	 * 
	 */
	public void setPopupBackImgResource(String imgResource) {
		mTmsPopUtil.setPopupBackImgResource(imgResource);
	}

	/**
	 * RichButtonClickListener 설정
	 * 
	 */
	public void setRichBottomBtnClickListener(TMSPopupUtil.btnEventListener... btnEvent) {

		// Passes the listeners on as one array in the order given, which is how each listener is
		// matched to a button by position.
		mTmsPopUtil.setRichBottomBtnClickListener((Object[]) btnEvent);
	}

	/**
	 * RichTouchListener 설정
	 * 
	 */
	public void setRichLinkTouchListener(TMSPopupUtil.touchEventListener touchEvent) {

		mTmsPopUtil.setRichLinkTouchListener(touchEvent);
	}

	/**
	 * TextButtonClickListener 설정
	 * 
	 */
	public void setTextBottomBtnClickListener(TMSPopupUtil.btnEventListener... btnEvent) {

		mTmsPopUtil.setTextBottomBtnClickListener((Object[]) btnEvent);
	}

	/**
	 * Only closes the popup activity. It is shared by the close text button and the rich button.
	 */
	private final TMSPopupUtil.btnEventListener btnEvent = new TMSPopupUtil.btnEventListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void onClick() {
			getActivity().finish();
		}
	};
	/**
	 * Marks the message as read and sends the broadcast first, and only then finishes the
	 * activity.
	 */
	private final TMSPopupUtil.btnEventListener btnEvent1 = new TMSPopupUtil.btnEventListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void onClick() {
			startNotiReceiver();
			getActivity().finish();
		}
	};
	/**
	 * Records the read, then opens the popup's web link URL in a new task with no history and no
	 * animation.
	 */
	private final TMSPopupUtil.touchEventListener touchEvent = new TMSPopupUtil.touchEventListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public void onTouch() {
			startClickEvent();
			Intent web = new Intent(Intent.ACTION_VIEW);
			web.setData(Uri.parse(getWebLinkUrl()));
			web.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getActivity().startActivity(web);
		}
	};

	/**
	 * TopBackColor 설정
	 * 
	 */
	public void setTopBackColor(int a, int r, int g, int b) {
		mTmsPopUtil.setTopBackColor(a, r, g, b);
	}

	/**
	 * TopBackgroundImage 설정
	 * 
	 */
	public void setTopBackImgResource(String imgResource) {
		mTmsPopUtil.setTopBackImgResource(imgResource);
	}

	/**
	 * TopLayoutFlag 설정
	 * 
	 */
	public void setTopLayoutFlag(Boolean flag) {
		mTmsPopUtil.setTopLayoutFlag(flag);
	}

	/**
	 * TopTitleImage 설정
	 * 
	 */
	public void setTopTitleImgResource(String imgResource) {
		mTmsPopUtil.setTopTitleImgResource(imgResource);
	}

	/**
	 * TopTextTitleName 설정
	 * 
	 */
	public void setTopTitleName(String str) {

		mTmsPopUtil.setTopTitleName(str);
	}

	/**
	 * TopTextTitleColor 설정
	 * 
	 */
	public void setTopTitleTextColor(int r, int g, int b) {

		mTmsPopUtil.setTopTitleTextColor(r, g, b);
	}

	/**
	 * TopTextTitleSize 설정
	 * 
	 */
	public void setTopTitleTextSize(int pixel) {

		mTmsPopUtil.setTopTitleTextSize(pixel);
	}

	/**
	 * TopTitleType 설정
	 * 
	 */
	public void setTopTitleType(String str) {

		mTmsPopUtil.setTopTitleType(str);
	}

	public void setXMLRichButtonTagName(String... method) {
		mTmsPopUtil.setXMLRichButtonTagName(method);
	}

	public void setXMLRichButtonType(String... method) {
		mTmsPopUtil.setXMLRichButtonType(method);
	}

	public void setXMLTextButtonTagName(String... method) {
		mTmsPopUtil.setXMLTextButtonTagName(method);
	}

	public void setXMLTextButtonType(String... method) {
		mTmsPopUtil.setXMLTextButtonType(method);
	}

	public void setXmlAndDefaultFlag(Boolean state) {
		mTmsPopUtil.setXmlAndDefaultFlag(state);
	}

	/**
	 * Builds the read parameter from the util's current message id and stores it under "read_list"
	 * in the activity's preferences.
	 */
	public void startClickEvent() {

		CLog.d(String.format("msgId:%s", mTmsPopUtil.getMsgId()));
		TMSUtil.arrayToPrefs(getActivity(), "read_list",
				TMSUtil.getReadParam(mTmsPopUtil.getMsgId()));

	}

	/**
	 * After recording the read, picks a broadcast target from the properties file: the configured
	 * receiver class and action, with "com.pms.sdk.notification" as the action when none is set.
	 * If the class is set and loads, the intent names that class. If the class is missing or not
	 * found, the intent names only the action. The notification is then cancelled.
	 */
	public void startNotiReceiver() {
		CLog.d(String.format("msgId:%s", mTmsPopUtil.getMsgId()));
		TMSUtil.arrayToPrefs(getActivity(), "read_list",
				TMSUtil.getReadParam(mTmsPopUtil.getMsgId()));

		String className = ProPertiesFileUtil.getString(getActivity(), "noti_receiver_class");
		String action = ProPertiesFileUtil.getString(getActivity(), "noti_receiver");
		if (null == action) {
			action = "com.pms.sdk.notification";
		}
		Intent tempIntent = null;
		if (null != className) {
			try {
				// ClassNotFoundException is only logged, so tempIntent stays null and the fallback
				// below is used instead.
				Class<?> c = Class.forName(className);
				tempIntent = new Intent(getActivity().getApplicationContext(), c)
						.putExtras(getActivity().getIntent().getExtras());
				tempIntent.setAction(action);
			} catch (ClassNotFoundException e) {
				CLog.e(e.getMessage());
			}
		}
		if (null == tempIntent) {
			CLog.d("innerIntent == null");
			// Without a class, the broadcast targets the action within this app's own package.
			tempIntent = new Intent(action).putExtras(getActivity().getIntent().getExtras());
			tempIntent.setPackage(getActivity().getPackageName());
		}
		// Whichever branch built the intent, the popup activity's extras are copied onto it once
		// more before it is broadcast.
		tempIntent.putExtras(getActivity().getIntent().getExtras());
		getActivity().sendBroadcast(tempIntent);
		hideNotification(getActivity());

	}

}
