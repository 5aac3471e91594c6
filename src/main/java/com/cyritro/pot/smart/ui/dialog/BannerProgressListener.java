/*
 * Hides the given progress bar when an image load completes, fails or is cancelled. INVISIBLE
 * keeps the bar's layout space, so the banner does not shift, and the bar stays hidden until other
 * code shows it again.
 */
package com.cyritro.pot.smart.ui.dialog;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Hides a banner's progress bar once its image load ends, whether it completed, failed or was
 * cancelled.
 */
class BannerProgressListener extends SimpleImageLoadingListener {
	private final ProgressBar progressBar;

	BannerProgressListener(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		progressBar.setVisibility(View.INVISIBLE);
	}
}
