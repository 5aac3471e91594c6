/*
 * Asks the user to confirm leaving the app (popup type 0) or logging out (type 1), with the type
 * read from the "extra_popup_type" argument in onCreate. onCreateView picks the matching question,
 * colors the action word in it, shows a talk-finish notice while a talk is in progress and loads a
 * logout banner through the shared ImageLoader. onClick runs finishApp or logout on the host
 * SmartPageActivity. If a talk is in progress and the host is exactly MainActivity, that action is
 * held in a TalkEndCallback until the talk ends. Tapping the banner opens the web action stored in
 * its tag.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.BannerInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.TalkFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppExitDialog extends DialogFragment implements View.OnClickListener {

	private SmartPageActivity activity = null;
	
	/** 
	 * 팝업 타입
	 * <br> 0 : 종료 팝업
	 * <br> 1 : 로그아웃 팝업
	 */
	private int popupType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches do not close the dialog, so only the buttons or the
		// banner can dismiss it.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(false);
		// The host must be a SmartPageActivity; any other host throws ClassCastException here.
		activity = (SmartPageActivity)getActivity();
		Bundle bundle = getArguments();
		// Arguments must be set before the dialog is shown, because a null bundle makes this call
		// throw; a missing key gives 0, the exit popup.
		popupType = bundle.getInt("extra_popup_type", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_popup_app_exit, container, false);
		// The transparent window background lets the inflated layout draw its own shape.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView tvQuestion = (TextView)view.findViewById(R.id.tv_question);
		String contentDescription = getString(R.string.content_description_popup);
		if (popupType == 0) {
			String strExit = getString(R.string.exit);
			SpannableString spannable = new SpannableString(getString(R.string.alert_exit_confirm_msg));
			// indexOf returns -1 when the message does not contain the action word, and the text
			// is then left uncolored; if the word starts at index 5 and is 2 characters long, the
			// span covers 5 to 7.
			int spanIndex = spannable.toString().indexOf(strExit);
			if (spanIndex != -1) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ea5500"));
				spannable.setSpan(colorSpan, spanIndex, spanIndex + strExit.length(), 0);
			}
			tvQuestion.setText(spannable);
			
			contentDescription = strExit + contentDescription + getString(R.string.alert_exit_confirm_msg);
		} else {
			String strExit = getString(R.string.logout);
			SpannableString spannable = new SpannableString(getString(R.string.alert_logout_confirm_msg));
			int spanIndex = spannable.toString().indexOf(strExit);
			if (spanIndex != -1) {
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ea5500"));
				spannable.setSpan(colorSpan, spanIndex, spanIndex + strExit.length(), 0);
			}
			tvQuestion.setText(spannable);
			
			contentDescription = strExit + contentDescription + getString(R.string.alert_logout_confirm_msg);
		}

		SessionManager sessionManager = SessionManager.getInstance();
		// The talk-finish notice is shown only while the session reports an active talk.
		if(sessionManager.isTalkIng()) {
			view.findViewById(R.id.ll_talk_finish_msg_app_exit).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.ll_talk_finish_msg_app_exit).setVisibility(View.GONE);
		}

		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		final ImageView ivBanner = (ImageView)view.findViewById(R.id.iv_banner);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is initialized only on first use and
		// later dialogs reuse that setup.
		if(!imageLoader.isInited()) {
			imageLoader.init(config);
		}
		// Falls back to the common logout banner when no app-specific one exists. If neither
		// exists, bannerInfo stays null and the banner is hidden.
		BannerInfo bannerInfo = StartingInfo.getInstance().getBannerInfo("SMTPOT_LOGOUTBANNER");
		if (bannerInfo == null) {
			bannerInfo = StartingInfo.getInstance().getBannerInfo("SMTCOM_LOGOUTBANNER");
		}
		if (bannerInfo != null) {
			// The banner holds a path relative to the site domain, so the full URL is the domain
			// followed by that path.
			String url = Constants.SITE_DOMAIN_URL + bannerInfo.mImagePath;
			progressBar.setVisibility(View.VISIBLE);
			ivBanner.setContentDescription(bannerInfo.mImageAlt);
			// The tag carries the banner's web action JSON, which onClick reads back when the
			// banner is tapped.
			ivBanner.setTag(bannerInfo.mIWebAction);
			imageLoader.displayImage(url, ivBanner, new BannerProgressListener(progressBar));
		} else {
			progressBar.setVisibility(View.GONE);
			ivBanner.setVisibility(View.GONE);
		}
		
		List<View> viewList = new ArrayList<View>();
		viewList.add(ivBanner);
		viewList.add(view.findViewById(R.id.btn_popup_close));
		viewList.add(view.findViewById(R.id.btn_confirm));
		viewList.add(view.findViewById(R.id.btn_cancel));
		// All four views share this listener, and onClick tells them apart by view id.
		for (View clickableView : viewList) {
			clickableView.setOnClickListener(this);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm: {
			// The exact-class check means a subclass of MainActivity takes the immediate branch.
			// On the deferred branch the dialog stays open until onTalkEnded runs the action and
			// dismisses it.
			if (SessionManager.getInstance().isTalkIng() && activity.getClass() == MainActivity.class) {
				((MainActivity)activity).setTalkCallback(new TalkFragment.TalkEndCallback() {
					@Override
					public void onTalkEnded() {
						if (popupType == 0) {
							activity.finishApp();
						} else {
							activity.logout();
						}
						dismiss();
					}
				});
			} else {
				if (popupType == 0) {
					activity.finishApp();
				} else {
					activity.logout();
				}
				dismiss();
			}
			break;
		}
		case R.id.btn_cancel:
		case R.id.btn_popup_close: {
			dismiss();
			break;
		}
		case R.id.iv_banner: {
			try {
				// If the tag cast or goPage throws, the exception is printed and the dialog stays
				// open.
				JSONObject iWebAction = (JSONObject)v.getTag();
				activity.goPage(iWebAction);
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}
	}

}
