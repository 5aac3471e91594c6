/*
 * Shows a three-page onboarding guide in a ViewPager locked to portrait. The page listener keeps
 * currentPage, the visibility of the prev and next buttons, and the three indicator images in step
 * with the shown page. The prev and next buttons move the pager by one page within 0 to
 * pageCount-1. The guide closes only through the start button, which records that the guide was
 * shown and returns RESULT_OK; back presses are ignored.
 */
package com.cyritro.pot.smart.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;

/** 앱 가이드 화면 */
public class AppGuide extends SmartPageActivity implements View.OnClickListener {
    private ViewPager viewPager;

    /**
     * Page total, used both by the adapter's getCount and by the next-button bound.
     */
    private int pageCount = 3;
    /**
     * Index of the selected page. It is updated only in onPageSelected, and the buttons read it to
     * compute the target page.
     */
    private int currentPage;

    /**
     * Swallowing back keeps the user in the guide until the start button finishes it with a
     * result.
     */
    @Override
    public void onBackPressed() {
        // Do nothing!!
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // Persists that the guide was shown, then reports RESULT_OK to the starting
                // activity.
                WooriPrefs.putHasShownAppGuide(mContext, true);
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.bt_step_prev:
                if (currentPage > 0) {
                    viewPager.setCurrentItem(currentPage - 1);
                }
                break;

            case R.id.bt_step_next:
                // With pageCount 3, next from page 2 is ignored because 3 < 3 fails; prev from
                // page 0 is likewise ignored by the check above.
                if (currentPage + 1 < pageCount) {
                    viewPager.setCurrentItem(currentPage + 1);
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 세로화면 방향 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_app_guides);

        currentPage = 0;

        final Button prevButton = (Button)findViewById(R.id.bt_step_prev);
        // This initial state mirrors onPageSelected(0), because ViewPager does not call the
        // listener for the first page when the adapter is set.
        prevButton.setVisibility(View.INVISIBLE);
        final Button nextButton = (Button)findViewById(R.id.bt_step_next);
        nextButton.setVisibility(View.VISIBLE);
        final ImageView step1 = (ImageView)findViewById(R.id.img_step_1);
        final ImageView step2 = (ImageView)findViewById(R.id.img_step_2);
        final ImageView step3 = (ImageView)findViewById(R.id.img_step_3);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        // A limit of 2 keeps all three pages attached, so destroyItem is not reached while paging
        // among them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new GuidePagerAdapter(true));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        currentPage = 0;
                        prevButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        step1.setImageResource(R.drawable.hdpi_page_circle_1_on);
                        step2.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        step3.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        break;
                    case 1:
                        currentPage = 1;
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        step1.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        step2.setImageResource(R.drawable.hdpi_page_circle_1_on);
                        step3.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        break;
                    case 2:
                        currentPage = 2;
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        step1.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        step2.setImageResource(R.drawable.hdpi_page_circle_2_off);
                        step3.setImageResource(R.drawable.hdpi_page_circle_1_on);
                        break;
                    case 3:
                        currentPage = 3;
                        prevButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        step1.setImageResource(R.drawable.page_circle_2_off);
                        step2.setImageResource(R.drawable.page_circle_2_off);
                        step3.setImageResource(R.drawable.page_circle_2_off);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        findViewById(R.id.btn_start).setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // After 300 ms the pager takes focus. On API 16 and later, where announceForAccessibility
        // exists, the first-step description is also spoken.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.requestFocus();

                //접근성 읽어주기
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewPager.announceForAccessibility(getString(R.string.content_description_guide_step_guide1));
                }
            }
        }, 300);
    }

    /**
     * Inflates one layout per position. useAltLayouts true, as passed in onCreate, picks the
     * app_guides_* set over app_guide_*.
     */
    class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private boolean useAltLayouts;

        GuidePagerAdapter(boolean useAltLayouts) {
            inflater = getLayoutInflater();
            this.useAltLayouts = useAltLayouts;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added and returned as the page key.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            switch (position) {
                case 0:
                    // Each layout is inflated with a null parent and then added with MATCH_PARENT
                    // params, so each page fills the pager.
                    view = (useAltLayouts) ? inflater.inflate(R.layout.app_guides_1, null) : inflater.inflate(R.layout.app_guide_1, null);
                    break;
                case 1:
                    view = (useAltLayouts) ? inflater.inflate(R.layout.app_guides_2, null) : inflater.inflate(R.layout.app_guide_2, null);
                    break;
                case 2:
                    view = (useAltLayouts) ? inflater.inflate(R.layout.app_guides_3, null) : inflater.inflate(R.layout.app_guide_3, null);
                    break;
            }
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check works because instantiateItem returns the page view itself as the
            // key.
            return view == object;
        }
    }
}
