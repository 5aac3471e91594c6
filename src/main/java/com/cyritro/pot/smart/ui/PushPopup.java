/*
 * Builds a PushData from the incoming push extras, marks the message read through a service, and
 * shows it in a dialog fragment that cannot be cancelled. The fragment picks one of three layouts
 * by push type: an image layout, a cert QR layout, or a default layout with an icon for the type.
 * All buttons in each layout route through one onClick. The show button opens the OS browser,
 * starts an app or links to Google Play, or opens MainActivity with the push data. The close
 * buttons finish the hosting activity. PushData reaches both the fragment and MainActivity under
 * the key "extra_push_data".
 */
package com.cyritro.pot.smart.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tms.sdk.bean.PushMsg;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PushData;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.push.PushMsgReadService;
import com.cyritro.smart.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class PushPopup extends SmartPageActivity {
	/**
	 * The fragment is static and has a default constructor, so the system can recreate it, and its
	 * only state comes from the arguments read in onCreate.
	 */
	@SuppressLint("ValidFragment")
	public static class PushDialogFragment extends DialogFragment implements View.OnClickListener {
		/**
		 * Assigned in onCreate, and read by every view builder and by onClick, all of which rely
		 * on onCreate having run first.
		 */
		private PushData pushData;

		/**
		 * Create an empty default view.
		 *
		 * @param inflater
		 * @param container
		 *
		 * @return
		 */
		private View createDefaultView(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.fragment_push_popup, container, false);

			// Set push data.
			int iconResId;
			// Types 56, 81, 83 and 85 have their own icons; every other type that reaches this
			// layout falls back to the marketing icon.
			switch (pushData.mPushType) {
				case 56:
					iconResId = R.drawable.wtalk_pop_icon;
					break;
				case 81:
					iconResId = R.drawable.pop_notic_icon;
					break;
				case 83:
					iconResId = R.drawable.pop_mes_icon;
					break;
				case 85:
					iconResId = R.drawable.pop_gift_icon;
					break;
				default:
					iconResId = R.drawable.pop_marketing_icon;
			}

			ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_push_icon);
			ivIcon.setBackgroundResource(iconResId);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_push_title);
			TextView tvMsg = (TextView) view.findViewById(R.id.tv_push_msg);

			tvTitle.setText(pushData.mPushTitle);
			tvMsg.setText(pushData.mPushMsg);

			// Set click listener.
			List<View> clickViews = new ArrayList<View>();
			// All three buttons share this fragment's onClick, which dispatches on the view id.
			clickViews.add(view.findViewById(R.id.btn_popup_close));
			clickViews.add(view.findViewById(R.id.btn_close));
			clickViews.add(view.findViewById(R.id.btn_show));

			for (View clickView : clickViews) {
				clickView.setOnClickListener(this);
			}

			return view;
		}

		/**
		 * Callers use this instead of the constructor so that pushData sits in the arguments
		 * bundle and is restored if the fragment is recreated.
		 */
		static PushDialogFragment newInstance(PushData pushData) {
			PushDialogFragment fragment = new PushDialogFragment();

			Bundle args = new Bundle();
			args.putParcelable("extra_push_data", pushData);
			fragment.setArguments(args);

			return fragment;
		}

		/**
		 * Open {@link MainActivity}
		 */
		private void openMainActivity() {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity on top of the
			// stack and delivers this intent to it, instead of creating a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra_push_data", pushData);

			startActivity(intent);
		}

		/**
		 * Create image push view.
		 *
		 * @param inflater
		 * @param container
		 *
		 * @return
		 */
		private View createImagePushView(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.fragment_image_push_popup, container, false);

			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);

			// The configuration is built from the application context, so the singleton holds no
			// reference to this activity.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext().getApplicationContext()).build();

			ImageLoader loader = ImageLoader.getInstance();
			if (!loader.isInited()) {
				loader.init(config);
			}

			String[] infoArray = pushData.mPushInfoArray;
			// Image types need at least four info entries; index 3 holds the image path relative
			// to the site domain.
			String imageUrl = Constants.SITE_DOMAIN_URL + infoArray[3];

			progressBar.setVisibility(View.VISIBLE);
			// The spinner is made visible before the request starts and is hidden in
			// onLoadingComplete.
			loader.displayImage(imageUrl, ivImage, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.INVISIBLE);
						}
					});

			// Set click listeners.
			List<View> clickViews = new ArrayList<View>();
			clickViews.add(view.findViewById(R.id.btn_popup_close));
			clickViews.add(view.findViewById(R.id.btn_close));
			clickViews.add(view.findViewById(R.id.btn_show));
			for (View clickView : clickViews) {
				clickView.setOnClickListener(this);
			}

			return view;
		}

		/**
		 * Create cert QR push view.
		 *
		 * @param inflater
		 * @param container
		 *
		 * @return
		 */
		private View createCertQrView(LayoutInflater inflater, ViewGroup container) {
			View view = inflater.inflate(R.layout.fragment_cert_qr_push_popup, container, false);

			// Set click listener.
			List<View> clickViews = new ArrayList<View>();
			clickViews.add(view.findViewById(R.id.btn_popup_close));
			clickViews.add(view.findViewById(R.id.btn_close));
			// In the QR layout, btn_get takes the place of btn_show, and onClick sends it to
			// MainActivity.
			clickViews.add(view.findViewById(R.id.btn_get));
			for (View clickView : clickViews) {
				clickView.setOnClickListener(this);
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			// The try covers the whole dispatch, so a short info array or a failed launch is only
			// logged.
			try {
				switch (v.getId()) {
				case R.id.btn_show:
					// Types 57, 58, 63, 68, 73 and 78 open the fifth info entry in a browser;
					// types 64, 69, 74 and 79 pass the fifth and sixth entries to
					// startApplicationOrLinkGooglePlay. For example, type 68 uses the image layout
					// and its show button opens mPushInfoArray[4].
					switch (pushData.mPushType) {
						case 57:
						case 58:
						case 63:
						case 68:
						case 73:
						case 78:
							// Open OS browser
							Util.openOSBrowser(getContext(), pushData.mPushInfoArray[4]);
							break;
						case 64:
						case 69:
						case 74:
						case 79:
							// Start application or link google play
							SystemUtil.startApplicationOrLinkGooglePlay(getContext(),
									pushData.mPushInfoArray[4], pushData.mPushInfoArray[5]);
							break;
						default:
							// Start MainActivity.
							openMainActivity();
							break;
					}
					break;
				case R.id.btn_close:
				case R.id.btn_popup_close:
					// The whole activity is finished, not just the dialog, because the activity
					// hosts nothing else.
					getActivity().finish();
					break;
				case R.id.btn_get:
					// Open MainActivity.
					openMainActivity();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// This must run before onCreateView, which reads pushData to choose a layout.
			this.pushData = getArguments().getParcelable("extra_push_data");

			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			// Back presses and outside touches do not dismiss the dialog, so the buttons are how
			// it closes.
			this.setCancelable(false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Set transparent background.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			View view;
			// Types 66–69 and 76–79 use the image layout, type 90 uses the QR layout, and every
			// other type uses the default layout.
			switch (pushData.mPushType) {
				case 66:
				case 67:
				case 68:
				case 69:
				case 76:
				case 77:
				case 78:
				case 79:
					view = createImagePushView(inflater, container);
					break;
				case 90:
					view = createCertQrView(inflater, container);
					break;
				default:
					view = createDefaultView(inflater, container);
					break;
			}

			return view;
		}
	}

	/**
	 * Show {@link com.cyritro.pot.smart.ui.PushPopup.PushDialogFragment}
	 *
	 * @param pushData
	 */
	private void showDialog(PushData pushData) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		PushDialogFragment pushDialogFragment = PushDialogFragment.newInstance(pushData);
		// The tag is the fragment's simple class name.
		pushDialogFragment.show(ft, PushDialogFragment.class.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_popup);

		Intent intent = getIntent();
		PushData pushData = null;

		try {
			// Any exception in this block leaves pushData null, and the activity then finishes
			// without showing a dialog.
			PushMsg pushMsg = new PushMsg(intent.getExtras());

			// Set push message as read
			intent = new Intent(mContext, PushMsgReadService.class);
			intent.putExtra("msgId", pushMsg.msgId);
			startService(intent);

			pushData = new PushData(pushMsg);
			Logger.d(TAG, "pushType:" + pushData.mPushType);
			Logger.d(TAG, "pushInfo:" + pushData.mPushInfo);

			String[] pushInfoArray = pushData.mPushInfoArray;
			if (pushInfoArray != null) {
				for (String pushInfo : pushInfoArray) {
					Logger.d(TAG, "pushInfoArray:" + pushInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// showDialog commits the dialog through the support fragment manager; a null result ends
		// the activity at once.
		if (pushData != null) {
			showDialog(pushData);
		} else {
			finish();
		}
	}
}
