/*
 * Shows a push message as a popup over the current screen, including the lock screen, and closes
 * it by itself after a configured time. onCreate sets up the shared TMSPopupUtil, the root layout,
 * the countdown Timer and a broadcast receiver. settingPopupUI then turns the Intent extras into a
 * PushMsg and builds the popup, either from XML layouts or in code with an optional top bar, the
 * content and a bottom button row. Type "H" and "L" messages show in a WebView and all others in a
 * TextView, while button clicks and link taps go to listeners held by TMSPopupUtil. A new Intent
 * rebuilds the popup and restarts the countdown, while the receiver swaps the content in place and
 * leaves the countdown running.
 */
package com.tms.sdk.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tms.sdk.ITMSConsts;
import com.tms.sdk.bean.PushMsg;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.PhoneState;
import com.tms.sdk.common.util.ProPertiesFileUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSPopupUtil;
import com.tms.sdk.common.util.TMSUtil;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class PushPopupActivity extends Activity implements ITMSConsts
{
	/**
	 * Before the first touch, the WebViewClient consumes URLs starting with this prefix, so they
	 * never load in the popup.
	 */
	private final static String APP_SCHEME = "tms:"; 
	private static final int FILL_PARENT	=	ViewGroup.LayoutParams.MATCH_PARENT;
	private static final int WRAP_CONTENT	=	ViewGroup.LayoutParams.WRAP_CONTENT;

	private LayoutInflater inflate			=	null;
	private Context mContext			=	null;



	private String[] mStrBtnName			=	null;

	private RelativeLayout	mRmainLayout	=	null;
	private LinearLayout.LayoutParams		mlilp	=	null;
	private WebView mWv	=	null;
	private TextView mContextView	=	null;
	private PushMsg pushMsg	=	null;
	private Timer mPopupTimer	=	null;
	/**
	 * Set to the newest instance in onCreate and passed to TMSPopupUtil.setActivity; it is never
	 * cleared here.
	 */
	private static Activity pushPopupActivity	=	null;

	/**
	 * Bottom button images and labels, indexed by button position; only dataSetting fills them,
	 * and only in the code-built layout path.
	 */
	private int[]	mnResId						=	null;
	private int		mnBottomTextBtnCount		=	0;
	private int		mnBottomRichBtnCount		=	0;
	private int		mnMaxWidth					=	0;
	/**
	 * Full display time in ms from the "push_popup_showing_time" property; it stays 0 when the
	 * property is empty, and a non-numeric value makes Integer.valueOf throw in onCreate.
	 */
	private int		pushPopupShowingTime		=	0;
	/**
	 * Remaining display time in ms; the timer task lowers it each second and WebView touches raise
	 * it back to the full value.
	 */
	private int		mShowingTime				=	0;
	
	private TMSPopupUtil tMSPopupUtil					=	null;

	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, and setContentView only happens
		// at the end of onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		inflate	=	(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mContext	=	this;

		// Every builder below checks keys in mResData, so this saved map must be loaded before
		// settingPopupUI runs.
		tMSPopupUtil	=	new TMSPopupUtil();
		tMSPopupUtil.setParmSetting(mContext);
		tMSPopupUtil.mResData	=	tMSPopupUtil.getSaveMapData();

		pushPopupActivity			=	this;
		tMSPopupUtil.setActivity(pushPopupActivity);

		int[] device_size	=	PhoneState.getDeviceSize(this);

		// The width cap is 80% of the shorter screen side, so the popup fits in either
		// orientation; for 1080x1920 it gives 864.
		mnMaxWidth	=	device_size[0] < device_size[1]? (int) Math.round(device_size[0] * 0.8) : (int) Math.round(device_size[1] * 0.8);
		mRmainLayout	=	new RelativeLayout(this);
		mRmainLayout.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT));
		mRmainLayout.setGravity(Gravity.CENTER);
		mRmainLayout.setPadding(50, 50, 50, 50);

		// onNewIntent replaces this Timer, because a cancelled Timer cannot schedule new tasks.
		mPopupTimer =	new Timer();
		if(!StringUtil.isEmpty(ProPertiesFileUtil.getString(mContext, "push_popup_showing_time"))){
			pushPopupShowingTime	=	Integer.valueOf(ProPertiesFileUtil.getString(mContext, "push_popup_showing_time"));
		}

		// From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
		// keeps "receiver_popup_change" to broadcasts from this app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mContext.registerReceiver(changeContentReceiver, new IntentFilter("receiver_popup_change"), Context.RECEIVER_NOT_EXPORTED);
		}else{
			mContext.registerReceiver(changeContentReceiver, new IntentFilter("receiver_popup_change"));
		}
		// The popup view is added to the root before the root is set as content.
		settingPopupUI(getIntent());
		setContentView(mRmainLayout);
	}

	public void settingPopupUI(Intent intent)
	{
		// The builders and click listeners all read msgType from this field, so it is set first;
		// the receiver also overwrites it.
		pushMsg			=	new PushMsg(intent.getExtras());
		CLog.i(pushMsg+"");

		tMSPopupUtil.setMsgId(pushMsg.msgId);

		View inflateView	=	null;
		// When true, the app's XML layouts are inflated and their views are looked up by tag;
		// otherwise the whole popup is built in code and sized to mnMaxWidth.
		if(tMSPopupUtil.getXmlAndDefaultFlag())
		{
			if("H".equals(pushMsg.msgType)	||	"L".equals(pushMsg.msgType))
			{
				inflateView	= inflate.inflate(tMSPopupUtil.getLayoutXMLRichResId(), null);
				getXMLRichPopup(inflateView, pushMsg.message);
			}	else	{
				inflateView	= inflate.inflate(tMSPopupUtil.getLayoutXMLTextResId(), null);
				getXMLTextPopup(inflateView, pushMsg.notiMsg);
			}
		}else{//default
			// Button counts, images and labels must be loaded before bottomLayoutSetting indexes
			// into them.
			dataSetting();

			inflateView	=	new LinearLayout(mContext);
			mlilp	=	new LinearLayout.LayoutParams(mnMaxWidth, WRAP_CONTENT);
			mlilp.gravity	=	Gravity.CENTER;
			inflateView.setLayoutParams(mlilp);
			((LinearLayout) inflateView).setOrientation(LinearLayout.VERTICAL);
			// A background color key wins over a background resource key; with neither key, the
			// container keeps its default background.
			if(tMSPopupUtil.mResData.containsKey("popup_background_color"))
			{
				((LinearLayout) inflateView).setBackgroundColor(Color.parseColor(tMSPopupUtil.getPopUpBackColor()));
			}else if(tMSPopupUtil.mResData.containsKey("popup_background_res_id")){
				((LinearLayout) inflateView).setBackgroundResource(tMSPopupUtil.getPopupBackImgResource());
			}

			if("H".equals(pushMsg.msgType)	||	"L".equals(pushMsg.msgType))	//Rich Message
			{
				((LinearLayout) inflateView).addView(getRichPopup(pushMsg.message));
			}else{//Default Text Message
				((LinearLayout) inflateView).addView(getTextPopup(pushMsg.notiMsg));
			}
		}

		mRmainLayout.addView(inflateView);
		// Every rebuild restarts the countdown from the full configured time.
		mShowingTime=pushPopupShowingTime;

		// 스케줄 설정
		mPopupTimer.schedule(new TimerTask() {
			public void run() {
				// 1초마다 남은 표시 시간을 줄이고, 다 지나면 팝업 종료
				if( mShowingTime>-1)
				{
					mShowingTime	=	mShowingTime-1000;
				}else{
					mPopupTimer.cancel();
					finish();
				}
			}
		}, 0, 1000);
	}

	/**
	 * The XML path reads its buttons straight from TMSPopupUtil and never calls this.
	 */
	private void dataSetting()
	{
		mnBottomTextBtnCount		=	tMSPopupUtil.getBottomTextBtnCount();
		mnBottomRichBtnCount		=	tMSPopupUtil.getBottomRichBtnCount();
		mnResId						=	tMSPopupUtil.getBottomBtnImageResource();
		mStrBtnName					=	tMSPopupUtil.getBottomBtnTextName();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Replaces any loaded page with an empty document before teardown; mWv stays null for
		// code-built text popups.
		if(mWv !=	null)	{ mWv.loadData("", "Text/html", "UTF8"); }
		// This is the counterpart of the single registration in onCreate.
		mContext.unregisterReceiver(changeContentReceiver);
	}

	/**
	 * Replaces the shown content when "receiver_popup_change" arrives, without rebuilding the
	 * layout or restarting the countdown. The screen only changes when the matching view exists
	 * ("T" needs the TextView, "H"/"L" the WebView), but pushMsg is replaced in every case.
	 */
	BroadcastReceiver changeContentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			pushMsg			=	new PushMsg(intent.getExtras());
			// A receiver registered without a Handler runs onReceive on the main thread, so this
			// Handler posts the view updates to the main looper.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					CLog.e("Push Popup Receiver!!!");
					if("T".equals(pushMsg.msgType) && mContextView != null)
					{
						mContextView.setText(pushMsg.notiMsg);
					}else if(("H".equals(pushMsg.msgType)	||	"L".equals(pushMsg.msgType)) && mWv != null){
						// The old page is blanked first. An "L" message with an http link loads as
						// a URL, and anything else loads as raw HTML with no base URL and without
						// the script added on the first load.
						mWv.loadData("", "Text/html", "UTF8");

						if("L".equals(pushMsg.msgType) && pushMsg.message.startsWith("http")){
							mWv.loadUrl(pushMsg.message);
						}else{
							mWv.loadDataWithBaseURL(null, pushMsg.message, "text/html", "utf-8", null);
						}
					}
				}
			});
		}
	};

	/**
	 * Runs when a new intent reaches the existing instance: the old timer is cancelled and
	 * replaced, the old views are removed, and the popup is rebuilt from the new extras.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		mPopupTimer.cancel();
		mPopupTimer =	new Timer();
		mRmainLayout.removeAllViews();
		settingPopupUI(intent);
	}

	/**
	 * Builds the content column in this order: optional top bar, message TextView, bottom buttons.
	 * mContextView is kept so the receiver can change the text later.
	 */
	private View getTextPopup(String msgText)
	{
		CLog.i("getTextPopup");
		LinearLayout recPopupMainLayout 	=	new LinearLayout(mContext);

		mlilp	=	new LinearLayout.LayoutParams(0, WRAP_CONTENT);
		mlilp.weight=1;
		recPopupMainLayout.setOrientation(LinearLayout.VERTICAL);
		recPopupMainLayout.setLayoutParams(new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT));

		if(tMSPopupUtil.mResData.containsKey("content_background_color"))
		{
			recPopupMainLayout.setBackgroundColor(Color.parseColor(tMSPopupUtil.getContentBackColor()));
		}else if(tMSPopupUtil.mResData.containsKey("content_background_res_id")){
			recPopupMainLayout.setBackgroundResource(tMSPopupUtil.getContentBackImgResource());
		}

		// mlilp is one field reassigned by every builder, so each view gets a fresh params object
		// just before it is set.
		mlilp =	new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		mlilp.setMargins(15, 15, 15, 15);
		mContextView = new TextView(mContext);
		mContextView.setLayoutParams(mlilp);
		mContextView.setTextColor(Color.parseColor(tMSPopupUtil.getContentTextColor()));
		mContextView.setTextSize(tMSPopupUtil.getContentTextSize());
		mContextView.setText(msgText);

		if(tMSPopupUtil.getTopLayoutFlag())	{ recPopupMainLayout.addView(getTopLayoutSetting()); }
		recPopupMainLayout.addView(mContextView);

		recPopupMainLayout.addView(bottomLayoutSetting());

		return recPopupMainLayout;
	}

	/**
	 * Builds the same column as getTextPopup, but with a WebView and a horizontal ProgressBar
	 * under it. Both share one params object with weight 1, and the bar shows 50 until the chrome
	 * client reports real progress.
	 */
	private View getRichPopup(String msgText)
	{
		CLog.i("getRichPopup");
		mlilp =	new LinearLayout.LayoutParams(0, WRAP_CONTENT);
		mlilp.weight=1;
		LinearLayout recPopupMainLayout 	=	new LinearLayout(mContext);
		recPopupMainLayout.setOrientation(LinearLayout.VERTICAL);
		recPopupMainLayout.setLayoutParams(new ViewGroup.LayoutParams(FILL_PARENT, FILL_PARENT));

		if(tMSPopupUtil.mResData.containsKey("content_background_color"))
		{
			recPopupMainLayout.setBackgroundColor(Color.parseColor(tMSPopupUtil.getContentBackColor()));
		}else if(tMSPopupUtil.mResData.containsKey("content_background_res_id")){
			recPopupMainLayout.setBackgroundResource(tMSPopupUtil.getContentBackImgResource());
		}

		mlilp =	new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		mlilp.weight=1;

		mWv	=	new WebView(mContext);
		mWv.setLayoutParams(mlilp);
		ProgressBar prgOverall	=	new ProgressBar(mContext,null, android.R.attr.progressBarStyleHorizontal);
		prgOverall.setProgress(50);
		prgOverall.setLayoutParams(mlilp);

		webViewSetting(prgOverall, msgText);

		if(tMSPopupUtil.getTopLayoutFlag())	{ recPopupMainLayout.addView(getTopLayoutSetting()); }

		recPopupMainLayout.addView(mWv);
		recPopupMainLayout.addView(prgOverall);
		recPopupMainLayout.addView(bottomLayoutSetting());

		return recPopupMainLayout;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void webViewSetting(final ProgressBar prg, final String msgText)
	{
		// Each popup WebView starts with no cached data, history or form data.
		mWv.clearCache(true);
		mWv.clearHistory();
		mWv.clearFormData();

		mWv.setBackgroundColor(android.R.style.Theme_Translucent);
		mWv.setHorizontalScrollBarEnabled(false);
		mWv.setVerticalScrollBarEnabled(false);

		WebSettings webSettings = mWv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setSupportMultipleWindows(true); 
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true); 
		webSettings.setCacheMode(2); //WebSettings.LOAD_NO_CACHE	:	2
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		mWv.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				CLog.e("webViewClient:url="+url);
				// Every URL other than tms: links loads inside the popup, until the touch listener
				// below swaps this client.
				if (url.startsWith(APP_SCHEME)) {
					return true;		// pass none
				}
				return false;			// internal webview 
			}
		});
		// Mirrors page progress into the bar and removes the bar from the layout once progress
		// reaches 100.
		mWv.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				prg.setProgress(newProgress);
				if(newProgress >= 100){ prg.setVisibility(View.GONE); }
			}
		});

		// Page scripts reach TMSWebViewBridge methods through the JavaScript name "tms".
		TMSWebViewBridge tMSWebViewBridge	=	new TMSWebViewBridge(mContext);
		mWv.addJavascriptInterface(tMSWebViewBridge, "tms");

		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				// An "L" message with an http link loads directly. Other content gets the script
				// from TMSUtil.getAddScript appended, goes through changeUrl, and loads with a
				// fixed base URL.
				if("L".equals(pushMsg.msgType)	&& msgText.startsWith("http"))
				{
					mWv.loadUrl(msgText);
				}else{
					String jsScript = TMSUtil.getAddScript(mContext);
					mWv.loadDataWithBaseURL("tms://popup.example/", changeUrl(msgText+jsScript), "text/html", "utf-8", null);
				}
			}
		});

		// Every touch, moves included, resets the remaining time to the full value. Any non-move
		// touch installs a client that hands every later navigation to setWebLinkUrl and the rich
		// link listener and blocks loading in the popup. Returning false leaves the event for the
		// WebView to handle.
		mWv.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mShowingTime<pushPopupShowingTime) mShowingTime=pushPopupShowingTime;
				if(event.getAction()==MotionEvent.ACTION_MOVE) return false;

				((WebView) v).setWebViewClient(new WebViewClient(){
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						CLog.e("webViewClient:url="+url);
						tMSPopupUtil.setWebLinkUrl(url);
						tMSPopupUtil.getRichLinkTouchListener().onTouch();
						return true;
					}
				});
				return false;
			}
		});
	}

	/**
	 * Above API 16, removes the exact text ", target-densitydpi=device-dpi". For example,
	 * "width=device-width, target-densitydpi=device-dpi" becomes "width=device-width"; any other
	 * spelling is left as is.
	 */
	private String changeUrl(String msgText)
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && (msgText.indexOf("target-densitydpi")!=-1))
		{
			msgText	=	msgText.replace(", target-densitydpi=device-dpi", "");
		}
		return msgText;
	}

	/**
	 * Returns the padded top bar with a centered title TextView for type "text" or a FIT_CENTER
	 * ImageView for "image"; any other value, null included, returns the empty bar.
	 */
	private View getTopLayoutSetting()
	{
		LinearLayout topLinearLayout	= new LinearLayout(mContext);
		mlilp =	new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		mlilp.gravity	=	Gravity.CENTER;
		topLinearLayout.setOrientation(LinearLayout.VERTICAL);
		topLinearLayout.setLayoutParams(mlilp);
		topLinearLayout.setPadding(15, 15, 15, 15);

		if(tMSPopupUtil.mResData.containsKey("top_background_color"))
		{
			topLinearLayout.setBackgroundColor(Color.parseColor(tMSPopupUtil.getTopBackColor()));
		}else if(tMSPopupUtil.mResData.containsKey("top_background_res_id")){
			topLinearLayout.setBackgroundResource(tMSPopupUtil.getTopBackImgResource());
		}

		mlilp =	new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		mlilp.gravity	=	Gravity.CENTER;

		View view	=	null;
		if("text".equals(tMSPopupUtil.getTopTitleType()))
		{
			view	=	new TextView(mContext);
			((TextView) view).setLayoutParams(mlilp);
			((TextView) view).setGravity(Gravity.CENTER);
			((TextView) view).setTextColor(Color.parseColor(tMSPopupUtil.getTopTitleTextColor()));
			((TextView) view).setTextSize(tMSPopupUtil.getTopTitleTextSize());
			((TextView) view).setText(tMSPopupUtil.getTopTitleName());
		}else if("image".equals(tMSPopupUtil.getTopTitleType())){
			view = new ImageView(mContext);
			((ImageView) view).setLayoutParams(mlilp);
			((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
			((ImageView) view).setImageResource(tMSPopupUtil.getTopTitleImgResource());
		}else{
			return topLinearLayout;
		}

		topLinearLayout.addView(view);
		return topLinearLayout;
	}

	/**
	 * Uses the rich button count for "H"/"L" messages and the text count otherwise. Labels come
	 * from mStrBtnName by position, so that array needs at least that many entries, and a count of
	 * zero gives an empty row.
	 */
	private View bottomLayoutSetting()
	{
		LinearLayout bottomBtnLayout	=	new LinearLayout(mContext);
		mlilp	=	new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		mlilp.gravity	=	Gravity.CENTER;
		bottomBtnLayout.setLayoutParams(mlilp);
		bottomBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomBtnLayout.setGravity(Gravity.CENTER);

		if(tMSPopupUtil.mResData.containsKey("bottom_Background_color"))
		{
			bottomBtnLayout.setBackgroundColor(Color.parseColor(tMSPopupUtil.getBottomBackColor()));
		}else if(tMSPopupUtil.mResData.containsKey("bottom_Background_res_id")){
			bottomBtnLayout.setBackgroundResource(tMSPopupUtil.getBottomBackImgResource());
		}

		int maxbtn	=	mnBottomTextBtnCount;
		if("H".equals(pushMsg.msgType)	||	"L".equals(pushMsg.msgType))
		{
			maxbtn	=	mnBottomRichBtnCount;
		}

		LinearLayout[] inflateView	=	new LinearLayout[maxbtn];

		if(maxbtn	!=	0)
		{
			for(int position = 0; position<maxbtn; position++)
			{
				inflateView[position] = (LinearLayout) bottomLinearLayoutSetting(mStrBtnName[position], position, maxbtn);
				bottomBtnLayout.addView(inflateView[position]);
			}
		}

		return bottomBtnLayout;
	}

	/**
	 * Two buttons share the row equally at weight 50 each. Any other count gives each button a
	 * fixed width of half mnMaxWidth, e.g. 432 px when the cap is 864.
	 */
	private View bottomLinearLayoutSetting(final String buttonText,final int position, int maxbtn)
	{
		LinearLayout buttonLayout	=	new LinearLayout(mContext);
		if(maxbtn == 2)
		{
			mlilp	=	new LinearLayout.LayoutParams(0, WRAP_CONTENT);
			mlilp.weight	=	50;
		}else{
			mlilp	=	new LinearLayout.LayoutParams(mnMaxWidth/2, WRAP_CONTENT);
		}
		mlilp.setMargins(15, 15, 15, 15);

		buttonLayout.setLayoutParams(mlilp);

		View view	= null;
		// With a button image key, the layout takes mnResId[position] as its background, gets an
		// optional text label and becomes the click target. Without it, a plain Button filling the
		// layout is the click target.
		if(tMSPopupUtil.mResData.containsKey("bottom_btn_res_id"))
		{
			buttonLayout.setBackgroundResource(mnResId[position]);

			if(tMSPopupUtil.getBottomTextViewFlag()){ buttonLayout.addView(bottomImageBackToText(buttonText)); }
			view	= buttonLayout;
		}else{
			view	=	(Button) new Button(mContext);
			((Button) view).setText(buttonText);
			buttonLayout.addView(view, new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT));
		}

		// The captured position picks the listener: the rich list for "H"/"L" messages, the text
		// list otherwise.
		if("H".equals(pushMsg.msgType)	||	"L".equals(pushMsg.msgType))
		{
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tMSPopupUtil.getRichBottomBtnClickListener(position).onClick();
				}
			});
		}else{
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tMSPopupUtil.getTextBottomBtnClickListener(position).onClick();
				}
			});
		}

		return buttonLayout;
	}

	private View bottomImageBackToText(String buttonText)
	{
		TextView bottomBtnText	=	new TextView(mContext);
		bottomBtnText.setLayoutParams(new ViewGroup.LayoutParams(FILL_PARENT, WRAP_CONTENT));
		bottomBtnText.setText(buttonText);
		bottomBtnText.setTextColor(Color.parseColor(tMSPopupUtil.getBottomBtnTextColor()));
		bottomBtnText.setGravity(Gravity.CENTER);
		bottomBtnText.setPadding(10, 10, 10, 10);
		bottomBtnText.setTextSize(tMSPopupUtil.getBottomBtnTextSize());

		return bottomBtnText;
	}



	/**
	 * WebView.onResume is called by reflection. Any failure, including a null mWv in text popups,
	 * is ignored and also skips resumeTimers. overridePendingTransition(0,0) removes the
	 * transition animation.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		try{
			Method onResume     =  WebView.class.getMethod("onResume");
			onResume.invoke(mWv);
			mWv.resumeTimers();
		} catch(Exception ignored) {}

		super.onResume();		
		overridePendingTransition(0,0);
	}

	/**
	 * Finds the content TextView by view type and tag name. It then wires each configured button,
	 * pairing the type and tag arrays by index and passing that index to the button listener.
	 */
	private void getXMLTextPopup(View view, String serverMsg)
	{
		CLog.i("getXMLTextPopup");

		// 1 : TextView
		mContextView = (TextView) tMSPopupUtil.getSerachView(view, 1, "ContentTextView");
		mContextView.setText(serverMsg);

		final String[] xmlTextButtonType	=	tMSPopupUtil.getXMLTextButtonType();
		final	String[] xmlTextButtonTagName	=	tMSPopupUtil.getXMLTextButtonTagName();

		for(int position = 0 ; position < xmlTextButtonType.length;position++)
		{
			final int buttonTagType		=	tMSPopupUtil.getViewType(xmlTextButtonType[position]);
			final int index	=	position;
			View buttonTag	=	tMSPopupUtil.getSerachView(view, buttonTagType, xmlTextButtonTagName[position]);
			buttonTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tMSPopupUtil.getTextBottomBtnClickListener(index).onClick();
				}
			});
		}
	}

	/**
	 * Finds the progress bar and WebView by tag, sets them up the same way as the code-built path,
	 * then wires each button named in the rich type and tag arrays with a listener for its index.
	 */
	private void getXMLRichPopup(View view, String serverMsg)
	{
		CLog.i("getXMLRichPopup");

		// 4 : ProgressBar, 3 : WebView
		ProgressBar prgOverall	=	(ProgressBar) tMSPopupUtil.getSerachView(view, 4, "ContentProgressBar");
		mWv			=	(WebView) tMSPopupUtil.getSerachView(view, 3, "ContentWebView");

		webViewSetting(prgOverall, serverMsg);

		final String[] xmlTextButtonType	=	tMSPopupUtil.getXMLRichButtonType();
		final String[] xmlTextButtonTagName	=	tMSPopupUtil.getXMLRichButtonTagName();

		for(int position = 0 ; position < xmlTextButtonType.length;position++)
		{
			final int buttonTagType		=	tMSPopupUtil.getViewType(xmlTextButtonType[position]);
			final int index	=	position;
			View buttonTag	=	tMSPopupUtil.getSerachView(view, buttonTagType,xmlTextButtonTagName[position]);
			buttonTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tMSPopupUtil.getTextBottomBtnClickListener(index).onClick();
				}
			});
		}
	}

}
