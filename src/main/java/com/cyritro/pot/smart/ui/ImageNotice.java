/*
 * Shows a notice image taken from the startup banner info, with a loading animation that runs
 * until the image request ends. Universal Image Loader fetches the image. Completion, failure and
 * cancellation each set imageLoaded and hide the loader, and onWindowFocusChanged starts the
 * animation only while that flag is still false. If the banner carries an action, tapping the
 * image passes that JSON action to goPage and closes the screen. The checkbox saves today's date,
 * or null, to preferences, and the footer button finishes.
 */
package com.cyritro.pot.smart.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.BannerInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.smart.common.util.Convert;

import org.json.JSONObject;

public class ImageNotice extends SmartPageActivity {
	/** 자신 */
	private SmartPageActivity baseActivity;

	/** 로딩 레이아웃 */
	private View loadingView;
	/** 로딩 애니메이션 */
	private AnimationDrawable loadingAnimation;

	/**
	 * The null check covers calls made before onCreate has looked up the views.
	 */
	public void showLoading() {
		if (null != loadingView) {
			loadingView.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}

	public void hideLoading() {
		if (null != loadingView) {
			loadingView.setVisibility(View.INVISIBLE);
			loadingAnimation.stop();
		}
	}

	/**
	 * Set once the image request ends, however it ends, so that a later focus gain does not
	 * restart the animation.
	 */
	private boolean imageLoaded;

	/**
	 * The empty body swallows the back key, so the notice is closed with the footer button or by
	 * tapping the image.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing.
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_notice);

		// 자신을 저장
		baseActivity = this;

		// 로딩
		loadingView = findViewById(R.id.rl_loading_view);
		ImageView imgvv = (ImageView) findViewById(R.id.iv_loading);
		// The background of iv_loading must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) imgvv.getBackground();

		// 이미지 표시
		final ImageView ivNotice = (ImageView) findViewById(R.id.iv_notice);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).build();

		ImageLoader loader = ImageLoader.getInstance();
		// The loader is a shared singleton that PushPopup initialises with the same check, so
		// whichever screen runs first sets its configuration.
		if (!loader.isInited()) {
			loader.init(config);
		}

		BannerInfo banner = StartingInfo.getInstance().getBannerInfo(
				"SMTPOT_INTRO_NOTICE");
		// The banner image path is relative and is appended to the site domain.
		String imageUrl = Constants.SITE_DOMAIN_URL + banner.mImagePath;
		if (!TextUtils.isEmpty(banner.mImageAlt)) {
			ivNotice.setContentDescription(banner.mImageAlt);
		}
		try {
			// If mIWebAction is null, toString throws, the catch below handles it, and the image
			// gets no click handler.
			if (!TextUtils.isEmpty(banner.mIWebAction.toString())) {
				ivNotice.setTag(banner.mIWebAction);
				ivNotice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							JSONObject iwebAction = (JSONObject) ivNotice
									.getTag();

							// The action is read back from the view tag, and finish closes the
							// notice so the page opened by goPage is shown.
							baseActivity.goPage(iwebAction);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		loader.displayImage(imageUrl, ivNotice, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageLoaded = true;
				hideLoading();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				imageLoaded = true;
				hideLoading();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				imageLoaded = true;
				hideLoading();
			}
		});

		// Don't show today
		CheckBox cbNotShow = (CheckBox) findViewById(R.id.cb_today_not_show);
		cbNotShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean b) {
				String date = null;

				// Checking the box stores today's date; unchecking it stores null, which clears
				// the saved date.
				if (b) {
					date = Convert.ComDate.today();
				}

				WooriPrefs.putImageNoticeCheckDate(mContext, date);
			}
		});

		// 닫기 버튼
		findViewById(R.id.ll_pop_footer_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus arrives after onCreate, when the window is attached, and that is the usual point
		// at which an AnimationDrawable can start.
		if (!imageLoaded && hasFocus) {
			showLoading();
		}
	}
}
