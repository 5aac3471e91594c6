/*
 * Forwards a WebView's layout passes and scroll changes to optional listeners. onLayout reports
 * the new bounds together with the bounds from the previous pass, which it keeps in four fields;
 * before the first pass those old bounds are all 0. onScrollChanged passes its arguments straight
 * through after the WebView's own handling.
 */
package com.cyritro.smart.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class WRWebView extends WebView {

    /**
     * Takes its parameters in the same order as View.OnLayoutChangeListener; it is declared here
     * and called only from onLayout.
     */
    public interface OnLayoutChangeListener {
        void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    private int mPreLeft;
    private int mPreTop;
    private int mPreBottom;
    private int mPreRight;
    private OnLayoutChangeListener mOnLayoutChangeListener;
    private OnScrollChangedListener mOnScrollChangedListener;

    public WRWebView(Context context) {
        super(context);
    }

    public WRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WRWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The old bounds are read before the fields are overwritten. The listener is called on
        // every pass, even when changed is false.
        int oldLeft = mPreLeft;
        int oldTop = mPreTop;
        int oldBottom = mPreBottom;
        int oldRight = mPreRight;

        if (mOnLayoutChangeListener != null) {
            mOnLayoutChangeListener.onLayoutChange(this, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }

        mPreLeft = left;
        mPreTop = top;
        mPreBottom = bottom;
        mPreRight = right;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Called with no filtering, so unchanged positions are reported too.
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public void setOnLayoutChangeListener(OnLayoutChangeListener onLayoutChangeListener) {
        mOnLayoutChangeListener = onLayoutChangeListener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }
}
