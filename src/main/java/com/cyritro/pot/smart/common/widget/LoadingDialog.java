/*
 * An untitled dialog with a transparent, undimmed window that shows the loading_view layout; its
 * frame animation runs only while the dialog window has focus.
 */
package com.cyritro.pot.smart.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyritro.pot.smart.R;

public class LoadingDialog extends Dialog {
	private AnimationDrawable mLoadingAnimation;

    public LoadingDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = getLayoutInflater().inflate(R.layout.loading_view, null);
        setContentView(v);
        // getWindow() 는 해당 Dialog의 Window를 가져옴
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// 배경의 어두운 설정을 없애고 싶을 경우
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.0f;
		getWindow().setAttributes(lpWindow);
        setCanceledOnTouchOutside(false); // 뒷 배경 클릭시 dialog가 닫히지 않음.
        
        // 애니메이션을 적용시킬 drawable
        ImageView progress = (ImageView) v.findViewById(R.id.iv_loading);
        // The iv_loading background must be an AnimationDrawable, or the cast fails when the
        // dialog is built.
        mLoadingAnimation = (AnimationDrawable) progress.getBackground();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The animation follows focus: it starts when the dialog window gains focus and stops when
        // another window takes it.
        if (hasFocus) {
        	mLoadingAnimation.start();
        } else {
        	mLoadingAnimation.stop();
        }
    }
}
