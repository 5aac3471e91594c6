/*
 * Shows a notice about the face biometric feature, with a banner and a "do not ask again" checkbox
 * whose inverted state is saved to the bio-face notification setting. The banner is looked up by
 * key in StartingInfo and loaded through the shared ImageLoader. Its web action is stored as the
 * tag on both the banner image and the confirm button. Tapping either one passes that action to
 * goPage on the host SmartPageActivity and dismisses the dialog, while cancel and close only
 * dismiss it.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.BannerInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 생체얼굴사용기능 안내 Dialog
 *
 */
public class BioFaceDialog extends DialogFragment implements View.OnClickListener {

	private SmartPageActivity activity;
	
	/** 팝업 타입 */
	private int popupType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Only the dialog's own buttons and banner can dismiss it.
		setCancelable(false);
		
		activity = (SmartPageActivity)getActivity();
		popupType = getArguments().getInt("extra_popup_type", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bio_face_popup, container, false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		view.findViewById(R.id.ll_bio_face);
		
		CheckBox cbDontAsk = (CheckBox)view.findViewById(R.id.cb_do_not_ask);
		cbDontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking "do not ask" saves false, and unchecking it saves true.
				WooriPrefs.putBioFaceNotiSetting(activity, !isChecked);
			}
		});
		
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		final ImageView ivBanner = (ImageView)view.findViewById(R.id.iv_banner);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The image loader singleton is initialized only once and shared with the other dialogs.
		if(!imageLoader.isInited()) {
			imageLoader.init(config);
		}
		// The retry looks up the same key again, so a missing banner stays null and the banner is
		// left unset.
		BannerInfo bannerInfo = StartingInfo.getInstance().getBannerInfo("SMTPOT_BIOBANNER");
		if (bannerInfo == null) {
			bannerInfo = StartingInfo.getInstance().getBannerInfo("SMTPOT_BIOBANNER");
		}
		if (bannerInfo != null) {
			String url = Constants.SITE_DOMAIN_URL + bannerInfo.mImagePath;
			progressBar.setVisibility(View.VISIBLE);
			ivBanner.setContentDescription(bannerInfo.mImageAlt);
			ivBanner.setTag(bannerInfo.mIWebAction);
			imageLoader.displayImage(url, ivBanner, new BannerProgressListener(progressBar));
		}
		
		List<View> viewList = new ArrayList<View>();
		viewList.add(ivBanner);
		viewList.add(view.findViewById(R.id.btn_popup_close));
		viewList.add(view.findViewById(R.id.btn_cancel));
		Button btnConfirm = (Button)view.findViewById(R.id.btn_confirm);
		if (bannerInfo != null) {
			// Without a banner the confirm button has no tag, so a tap reads null from getTag and
			// passes it on to goPage.
			btnConfirm.setTag(bannerInfo.mIWebAction);
		}
		viewList.add(btnConfirm);
		for (View clickableView : viewList) {
			clickableView.setOnClickListener(this);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			dismiss();
			break;
		
		case R.id.iv_banner:
		case R.id.btn_confirm: {
			// A failed cast or a throwing goPage is printed, and the dialog stays open.
			try {
				JSONObject iWebAction = (JSONObject)v.getTag();
				activity.goPage(iWebAction);
				dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		
		case R.id.btn_popup_close: {
			dismiss();
			break;
		}
		}
	}

}
