/*
 * Shows a notice about the device UID and records the user's answer. Popup type 1, read from the
 * "extra_popup_type" argument, shows two highlighted message blocks with the second button row;
 * any other type shows only the first button row. Any button saves whether to use the new device
 * UID: cancel means no and either confirm button means yes. Every button also marks the notice as
 * confirmed and dismisses the dialog. When the host is a MainActivity, the dialog then starts the
 * face-biometric login.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.smart.common.device.DeviceUidAsyncTask;
import com.cyritro.smart.common.device.DeviceUidUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceUidNoticeDialog extends DialogFragment implements View.OnClickListener {
	
	/** 로그 태그 */
	private static final String TAG = DeviceUidAsyncTask.class.getSimpleName();

	/**
	 * The host is kept as a plain Activity, so this dialog makes no cast in onCreate and can sit
	 * on any host.
	 */
	private Activity activity;
	
	private int popupType = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Only the buttons can dismiss the dialog, and each button also saves the user's choice.
		setCancelable(false);
		
		activity = getActivity();
		
		Bundle bundle = getArguments();
		popupType = bundle.getInt("extra_popup_type", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_popup_notice_dialog, container, false);
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		LinearLayout lltype1 = (LinearLayout) view.findViewById(R.id.btn_type_1);
		LinearLayout lltype2 = (LinearLayout) view.findViewById(R.id.btn_type_2);
		
		LinearLayout llDeviceUidNoticeMsg1 = (LinearLayout) view.findViewById(R.id.ll_deivce_uid_notice_msg_1);
		LinearLayout llDeviceUidNoticeMsg2 = (LinearLayout) view.findViewById(R.id.ll_deivce_uid_notice_msg_2);

		TextView tvDeviceUidNoticeMsg_1 = (TextView)view.findViewById(R.id.tv_deivce_uid_notice_msg_1);
		TextView tvDeviceUidNoticeMsg_2 = (TextView)view.findViewById(R.id.tv_deivce_uid_notice_msg_2);

		String strDeviceUidNoticeMsg1 = getString(R.string.deivce_uid_notice_msg_10);
		SpannableString spannable1 = new SpannableString(getString(R.string.deivce_uid_notice_msg_01));
		// The highlight is added only when the highlight string appears inside the message; if
		// indexOf returns -1, the text is left uncolored.
		int spanIndex1 = spannable1.toString().indexOf(strDeviceUidNoticeMsg1);
		if (spanIndex1 != -1) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ea5500"));
			spannable1.setSpan(colorSpan, spanIndex1, spanIndex1 + strDeviceUidNoticeMsg1.length(), 0);
		}
		tvDeviceUidNoticeMsg_1.setText(spannable1);

		String strDeviceUidNoticeMsg2 = getString(R.string.deivce_uid_notice_msg_11);
		SpannableString spannable2 = new SpannableString(getString(R.string.deivce_uid_notice_msg_09));
		int spanIndex2 = spannable2.toString().indexOf(strDeviceUidNoticeMsg2);
		if (spanIndex2 != -1) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ea5500"));
			spannable2.setSpan(colorSpan, spanIndex2, spanIndex2 + strDeviceUidNoticeMsg2.length(), 0);
		}
		tvDeviceUidNoticeMsg_2.setText(spannable2);
		
		// Only the value 1 shows the extra messages and the second row; 0, the default, and any
		// other value show the first row.
		if (popupType == 1) {
			llDeviceUidNoticeMsg1.setVisibility(View.VISIBLE);
			llDeviceUidNoticeMsg2.setVisibility(View.VISIBLE);
			lltype1.setVisibility(View.GONE);
			lltype2.setVisibility(View.VISIBLE);
		} else {
			llDeviceUidNoticeMsg1.setVisibility(View.GONE);
			llDeviceUidNoticeMsg2.setVisibility(View.GONE);
			lltype1.setVisibility(View.VISIBLE);
			lltype2.setVisibility(View.GONE);
		}

		List<View> viewList = new ArrayList<View>();
		viewList.add(view.findViewById(R.id.btn_confirm_type_1));
		viewList.add(view.findViewById(R.id.btn_confirm_type_2));
		viewList.add(view.findViewById(R.id.btn_cancel));
		for (View clickableView : viewList) {
			clickableView.setOnClickListener(this);
		}
		
		return view;
	}
	
	private void dismissAndShowMain() {
		// instanceof also matches subclasses of MainActivity, which then start the biometric login
		// after the dialog closes.
		if (activity instanceof MainActivity) {
			dismiss();
			((MainActivity) activity).startBioFaceLogin();
		} else {
			dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// 취소 버튼은 새 Device UID 사용 안 함, 그 외 확인 버튼은 사용함
		switch (v.getId()) {
			case R.id.btn_cancel:
				DeviceUidUtil.setUseNewDeviceUid(activity, false);
				break;
			// The default case covers both confirm buttons, since they are the only other views
			// given this listener.
			default:
				DeviceUidUtil.setUseNewDeviceUid(activity, true);
				break;
		}
		// The notice is marked as confirmed whichever button was pressed.
		WooriPrefs.putDeviceUidNoticeConfirm(activity, true);
		dismissAndShowMain();
	}

}
