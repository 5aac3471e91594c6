/*
 * Offers to open another app (popup type 0) or to install it from its store page (type 1), with
 * the type read from the "extra_popup_type" argument. The arguments also carry the app info, the
 * page info and an optional SSO token, and the launch helpers read these when the move button is
 * tapped. Only type 0 shows a "do not ask again" checkbox, which writes its inverted state to the
 * app-move notification setting. As in the exit dialog, a talk in progress on MainActivity defers
 * the move until the talk-end callback fires.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.TalkFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 앱 이동 또는 설치 상태창 Dialog 
 *
 */
public class AppMoveDialog extends DialogFragment implements View.OnClickListener {

	private SmartPageActivity activity;
	
	/** 
	 * 팝업 타입
	 * <br> 0 : 이동 팝업
	 * <br> 1 : 설치 팝업
	 */
	private int popupType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Only the close, cancel and move buttons can dismiss the dialog.
		setCancelable(false);
		
		activity = (SmartPageActivity)getActivity();
		
		Bundle bundle = getArguments();
		popupType = bundle.getInt("extra_popup_type", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_move_popup, container, false);
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		View llAppMove = view.findViewById(R.id.ll_app_move);
		View llAppInstall = view.findViewById(R.id.ll_app_install);
		
		SessionManager sessionManager = SessionManager.getInstance();
		if(sessionManager.isTalkIng()) {
			view.findViewById(R.id.ll_talk_finish_msg_app_move).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.ll_talk_finish_msg_app_move).setVisibility(View.GONE);
		}
		// Type 0 shows the move layout and wires the checkbox; any other value shows the install
		// layout and leaves the checkbox unwired.
		if (popupType == 0) {
			llAppMove.setVisibility(View.VISIBLE);
			llAppInstall.setVisibility(View.GONE);
			
			CheckBox cbDontAsk = (CheckBox)view.findViewById(R.id.cb_do_not_ask);
			cbDontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The value is stored inverted: checking "do not ask" saves false, and
					// unchecking it saves true.
					WooriPrefs.putAppMoveNotiSetting(activity, !isChecked);
				}
			});
		} else {
			llAppMove.setVisibility(View.GONE);
			llAppInstall.setVisibility(View.VISIBLE);
		}
		
		List<View> viewList = new ArrayList<View>();
		viewList.add(view.findViewById(R.id.btn_popup_close));
		viewList.add(view.findViewById(R.id.btn_cancel));
		viewList.add(view.findViewById(R.id.btn_move));
		for (View clickableView : viewList) {
			clickableView.setOnClickListener(this);
		}
		
		return view;
	}

	/** Target App 실행 */
	private void startTargetApp() {
		Bundle bundle = getArguments();
		AppInfo appInfo = bundle.getParcelable("extra_app_info");
		PageInfo pageInfo = bundle.getParcelable("extra_page_info");
		String ssoToken = bundle.getString("SSOTOKEN");
		// SSO 토큰이 없는 경우 혹은 현재 로그인 상태가 아닐 경우 SSO 로그인 없이 앱 실행
		if(!SessionManager.getInstance().isLogin() || ssoToken == null) {
			// A null token or a logged-out session launches the app with only its scheme and page
			// info.
			Util.startApplication(activity, appInfo.mScheme, pageInfo);
		} else {
			// This app's session is ended first, and the token is then handed to the target app's
			// launch.
			activity.logout();
			Util.startApplicationUsingSSOToken(activity, appInfo.mScheme, ssoToken, pageInfo);
		}
	}
	
	private void openStorePage() {
		Bundle bundle = getArguments();
		AppInfo appInfo = bundle.getParcelable("extra_app_info");
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.mStoreUrl));
		// NEW_TASK is set because the intent asks for a separate app or task, and CLEAR_TOP is
		// added on top of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_move: {
			// The check uses the exact class, so a subclass of MainActivity goes straight to the
			// else branch.
			if (SessionManager.getInstance().isTalkIng() && activity.getClass() == MainActivity.class) {
				((MainActivity)activity).setTalkCallback(new TalkFragment.TalkEndCallback() {
					@Override
					public void onTalkEnded() {
						dismiss();
						if (popupType == 0) {
							startTargetApp();
						} else {
							openStorePage();
						}
					}
				});
			} else {
				// The dialog is dismissed before the launch, so it is already gone when the target
				// app or store page opens.
				dismiss();
				if (popupType == 0) {
					startTargetApp();
				} else {
					openStorePage();
				}
			}
			break;
		}
		case R.id.btn_popup_close:
		case R.id.btn_cancel: {
			dismiss();
			break;
		}
		}
	}

}
