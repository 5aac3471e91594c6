/*
 * Counts down the last seconds before automatic logout and lets the user log out now or extend the
 * session. A Timer runs RemainingTimeTask once a second. It works out the seconds left from the
 * session length in minutes and the last session update time, shows them while 0 to 30 remain and
 * otherwise dismisses the dialog. While the dialog is up, the LogoutTimer's timeout-info broadcast
 * is switched off. onDismiss switches it back on and cancels the timer.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.LogoutTimer;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AutoLogoutDialog extends DialogFragment implements View.OnClickListener {
	
	/** 로그 태그 */
	private static final String TAG = AppExitDialog.class.getSimpleName();

	private SmartPageActivity activity = null;
	
	private TextView remainTimeView = null;
	
	private Timer timer = null;
	
	/**
	 * The task runs on the Timer's background thread, so it posts text changes to the UI thread
	 * and reads the activity and remainTimeView that onCreate and onCreateView set.
	 */
	class RemainingTimeTask extends TimerTask {

		@Override
		public void run() {
			SessionManager sessionManager = SessionManager.getInstance();
			if (sessionManager.isLogin()) {
				// Both times are divided by 1000 into whole seconds, which treats them as
				// milliseconds on the same clock.
				long currentTime = SystemClock.elapsedRealtime() / 1000;
				long lastTime = sessionManager.getLastSessionUpdateTime() / 1000;
				// With mSessionTime 10 the session lasts 600 seconds; after 580 seconds 20 remain
				// and are shown, while after 500 (100 left) or 610 (-10 left) the dialog closes.
				final int remainTime = StartingInfo.getInstance().mSessionTime * 60 - (int)(currentTime - lastTime);
				if (remainTime >= 0 && remainTime <= 30) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							remainTimeView.setText(String.valueOf(remainTime));
						}
					});
				} else {
					// The state-loss variant dismisses even after the activity's state has been
					// saved, where plain dismiss would throw.
					dismissAllowingStateLoss();
				}
			} else {
				dismissAllowingStateLoss();
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		setCancelable(false);
		activity = (SmartPageActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_popup_auto_logout_info, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		remainTimeView = (TextView)view.findViewById(R.id.tv_remain_time);
		
		TextView tvAutoLogoutInfo = (TextView)view.findViewById(R.id.tv_auto_logout_info);
		// strTime, the formatted session length, is inserted into the info message and then found
		// again in that message so it can be colored.
		String strTime = String.format(getString(R.string.auto_logout_format_while, StartingInfo.getInstance().mSessionTime));
		String strInfoMsg = String.format(getString(R.string.auto_logout_format_msg), strTime);
		
		SpannableString spannable = new SpannableString(strInfoMsg);
		int spanIndex = spannable.toString().indexOf(strTime);
		if (spanIndex != -1) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#a77a40"));
			spannable.setSpan(colorSpan, spanIndex, spanIndex + strTime.length(), 0);
		}
		tvAutoLogoutInfo.setText(spannable);
		
		List<View> viewList = new ArrayList<View>();
		viewList.add(view.findViewById(R.id.btn_logout));
		viewList.add(view.findViewById(R.id.btn_extension));
		for (View clickableView : viewList) {
			clickableView.setOnClickListener(this);
		}
		
		timer = new Timer();
		// A zero delay makes the first tick run at once, and later ticks run every 1000 ms.
		timer.schedule(new RemainingTimeTask(), 0, 1000);
		// 자동 로그아웃 연장 팝업창이 표시될 때는 자동 로그아웃 연장 처리 broadcast는 발생시키지 않는다.
		LogoutTimer.getInstance(activity).setTimeoutInfoBroadcastEnabled(false);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout: {
			activity.logout();
			break;
		}
		case R.id.btn_extension: {
			SessionManager.requestSessionTimeUpdate(activity);
			break;
		}
		// Any other id returns early, so the dialog stays open.
		default:
			return;
		}
		dismissAllowingStateLoss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The timer is null if the view was never created.
		if (timer != null) {
			timer.cancel();
		}
		// 자동 로그아웃 연장 처리 broadcast를 발생시킨다.
		LogoutTimer.getInstance(activity).setTimeoutInfoBroadcastEnabled(true);
	}

}
