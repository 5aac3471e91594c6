/*
 * Caps the height of a vertical scroll view. The limit comes from the maxHeight XML attribute in
 * pixels, or is 300 pixels when none is given. Every measure pass replaces the parent's height
 * constraint with an at-most spec of that limit.
 */
package com.cyritro.smart.common.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.cyritro.smart.common.R;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Pixel limit read by onMeasure. When a constructor receives null attrs, init does not set it
     * and it stays 0.
     */
    private int maxHeight;
    private final int DEFAULT_MAX_HEIGHT = 300;

    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = DEFAULT_MAX_HEIGHT;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    // maxHeight인자 값을 받아옴.
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // getDimensionPixelSize converts a dp or sp value to whole pixels. The TypedArray must
            // be recycled afterwards.
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, DEFAULT_MAX_HEIGHT);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored. Shorter content wraps, and taller content scrolls:
        // with maxHeight 300, a 500-pixel child leaves the view 300 pixels tall.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    }

}
