/*
 * Horizontal scroll view that reports every scroll position change to at most one registered
 * listener, after the base class has handled it.
 */
package com.cyritro.pot.smart.banksign;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 스크롤 변화를 리스너로 알려주는 가로 ScrollView
 *
 */
public class BanksignScrollView extends HorizontalScrollView {

    public interface BanksignOnscrollListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    BanksignOnscrollListener	banksignOnscrollListener;
    public BanksignScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The listener is null by default, and a null listener simply skips the callback.
        if(banksignOnscrollListener != null){
            banksignOnscrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }



    public void setBanksignOnscrollListener(BanksignOnscrollListener banksignOnscrollListener) {
        // Replaces any earlier listener; passing null stops notifications.
        this.banksignOnscrollListener = banksignOnscrollListener;
    }

}
