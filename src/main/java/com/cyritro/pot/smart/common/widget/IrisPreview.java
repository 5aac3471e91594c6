/*
 * Wraps the iris_preview layout: it gives access to the inner preview view, shows or hides this
 * container and the iris area together, and runs a frame-animated loading image.
 */
package com.cyritro.pot.smart.common.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyritro.pot.smart.R;

public class IrisPreview extends LinearLayout{
	private final static String TAG = "IrisPreview";

	private View irisView;
	private Context mContext;

	private ImageView mIvLoading;
	private AnimationDrawable mLoadingAnimation;

    public IrisPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

		mContext = context;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.iris_preview, this, false);

		irisView = view.findViewById(R.id.ll_bio_iris_area);

		mIvLoading = (ImageView) view.findViewById(R.id.iv_loading);
		// The iv_loading background must be an AnimationDrawable, or the constructor throws
		// ClassCastException.
		mLoadingAnimation =  (AnimationDrawable)mIvLoading.getBackground();

		addView(view);
    }

	public View getIrisPreview() {
		// Searched inside the iris area, so irisPreview_view must be a descendant of
		// ll_bio_iris_area, or null is returned.
		return irisView.findViewById(R.id.irisPreview_view);
	}

	public void showIrisView(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;

		setVisibility(visibility);

		irisView.setVisibility(visibility);
	}

	public void showLoadingView() {
		if(mIvLoading != null) {
			mIvLoading.setVisibility(VISIBLE);
			mLoadingAnimation.start();
		}
	}

	public void hideLoadingView() {
		if(mIvLoading != null) {
			// INVISIBLE rather than GONE keeps the image's space in the layout, so hiding it does
			// not move nearby views.
			mIvLoading.setVisibility(INVISIBLE);
			mLoadingAnimation.stop();
		}
	}
}
