/*
 * A custom bottom navigation bar that inflates component_bottom_bar, registers each tab as a click
 * target, and sends clicks to its host activity. Tabs 2 and 3 come in pairs, and changeLoginStatus
 * picks which view of each pair is visible from the login state; setIsMainPage calls it after
 * swapping the home tab's label and icon. The home tab either opens the main page or goes home,
 * depending on mIsMain, and the last tab launches the app registered as SMTMPB through
 * Util.startApplication. setAccessibility switches screen-reader importance for all tabs at once.
 */
package com.cyritro.pot.smart.common.widget;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.AppInfo;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;

public class BottomToolBar extends LinearLayout implements View.OnClickListener {

    /**
     * mTag_2_1 and mTag_3_1 are the logged-in variants of tabs 2 and 3; changeLoginStatus keeps
     * one view of each pair visible.
     */
    private View mTag_1;
    private View mTag_2, mTag_2_1;
    private View mTag_3, mTag_3_1;
    private View mTag_4;

    /**
     * Home tab label whose text and top icon setIsMainPage swaps.
     */
    private TextView mHomeTabText;

    /**
     * Host context, cast to MainActivity or SmartPageActivity in onClick to reach page navigation.
     */
    private Context mContext;

    private RelativeLayout mLlBottomMenu;

    /**
     * Compared with elapsedRealtime in onClick; a click earlier than 400 ms after this time is
     * ignored.
     */
    private long mPreButtonClickedTime;

    /**
     * Selects the home tab's action: true calls openPage on MainActivity, false calls goHome on
     * SmartPageActivity.
     */
    boolean mIsMain = true;

    private Animation mAnimHide;
    private Animation mAnimShow;

    public BottomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with this view as parent but not attached, so the root's layout params fit a
        // LinearLayout; addView at the end attaches it.
        View view = inflater.inflate(R.layout.component_bottom_bar, this, false);

        mLlBottomMenu = (RelativeLayout) view.findViewById(R.id.rl_bottom_menu);

        // The home tab listens on its container, while its label is held separately so it can be
        // restyled.
        mTag_1 = view.findViewById(R.id.rl_bottom_menu_1);
        mTag_1.setOnClickListener(this);
        mHomeTabText = (TextView) view.findViewById(R.id.tv_bottom_menu_1);

        mTag_2 = view.findViewById(R.id.tv_bottom_menu_2);
        mTag_2_1 = view.findViewById(R.id.tv_bottom_menu_2_1);

        mTag_3 = view.findViewById(R.id.tv_bottom_menu_3);
        mTag_3_1 = view.findViewById(R.id.tv_bottom_menu_3_1);

        mTag_4 = view.findViewById(R.id.tv_bottom_menu_4);

        mTag_2.setOnClickListener(this);
        mTag_2_1.setOnClickListener(this);
        mTag_3.setOnClickListener(this);
        mTag_3_1.setOnClickListener(this);
        mTag_4.setOnClickListener(this);

        // When the hide animation ends the menu becomes GONE, so it no longer takes space or
        // touches; the animation alone only moves the drawing.
        mAnimHide = AnimationUtils.loadAnimation(mContext, R.anim.slide_to_up);
        mAnimHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mLlBottomMenu.setVisibility(View.GONE);
            }
        });
        mAnimShow = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_up);

        addView(view);
    }

    boolean mShowSlideButton = false;

    public void showBottomBar(boolean showSlideButton, boolean hasAnimation) {
        mShowSlideButton = showSlideButton;
        mLlBottomMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Logged in shows the _1 variants of tabs 2 and 3 and hides the originals; logged out does the
     * reverse, so each pair has exactly one visible view.
     */
    public void changeLoginStatus() {
        if (SessionManager.getInstance().isLogin()) { // 로그인 상태
            mTag_2.setVisibility(View.GONE);
            mTag_2_1.setVisibility(View.VISIBLE);

            mTag_3.setVisibility(View.GONE);
            mTag_3_1.setVisibility(View.VISIBLE);
        } else { // 로그아웃 상태
            mTag_2_1.setVisibility(View.GONE);
            mTag_2.setVisibility(View.VISIBLE);

            mTag_3_1.setVisibility(View.GONE);
            mTag_3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Main page uses bottom_menu_1_1 with selector_bottom_tab1; any other page uses bottom_menu_1
     * with the home icon. The login-dependent tabs are refreshed as well.
     */
    public void setIsMainPage(boolean isMain) {
        if (isMain) {
            mHomeTabText.setText(R.string.bottom_menu_1_1);

            mHomeTabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_bottom_tab1, 0, 0);
        } else {
            mHomeTabText.setText(R.string.bottom_menu_1);
            mHomeTabText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.selector_bottom_tab_home, 0, 0);
        }
        mIsMain = isMain;
        changeLoginStatus();
    }

    @Override
    public void onClick(View view) {
        long clickedTime = SystemClock.elapsedRealtime();
        // A click is dropped when it comes less than 400 ms after mPreButtonClickedTime.
        if (clickedTime < mPreButtonClickedTime + 400) {
            return;
        }

        switch (view.getId()) {
            // Home tab: on the main page it calls openPage with no script; elsewhere it calls
            // goHome. A host of the wrong type does nothing.
            case R.id.rl_bottom_menu_1:
                if (mContext != null) {
                    if (mIsMain) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).openPage(null, view);
                        }
                    } else {
                        if (mContext instanceof SmartPageActivity) {
                            ((SmartPageActivity) mContext).goHome();
                        }
                    }
                }
                return;
            // Logged-out tab 2 opens the page registered under LINK_ALRIME by running showBasePage
            // with its id, so page id P1 gives showBasePage('P1'). Only a MainActivity host
            // reacts.
            case R.id.tv_bottom_menu_2:
                if (mContext != null) {
                    if (mContext instanceof MainActivity) {
                        LinkInfo info = StartingInfo.getInstance().getLinkInfo("LINK_ALRIME");
                        ((MainActivity) mContext).openPage("showBasePage('" + info.mPageId + "')", view);
                    }
                }
                return;
            // Logged-in tab 2 shows the notice popup instead of opening a page.
            case R.id.tv_bottom_menu_2_1:
                if (mContext != null) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).showNoticePopup();
                    }
                }
                return;
            // Tabs 3 and 3_1 run fixed scripts with the 'pot' argument: showCertCenter when logged
            // out, showCustCenter when logged in.
            case R.id.tv_bottom_menu_3:
                if (mContext != null) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openPage("showCertCenter('pot')", view);
                    }
                }
                return;
            case R.id.tv_bottom_menu_3_1:
                if (mContext != null) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openPage("showCustCenter('pot')", view);
                    }
                }
                return;
            // Unlike the other cases this cast has no instanceof check, so the host must be a
            // SmartPageActivity; the SMTMPB app info then goes through the install, SSO and store
            // handling in Util.startApplication.
            case R.id.tv_bottom_menu_4:
                AppInfo info = StartingInfo.getInstance().getAppInfo("SMTMPB");
                Util.startApplication((SmartPageActivity) mContext, info, null);
                return;
        }
    }

    /**
     * Does nothing below Jelly Bean, where setImportantForAccessibility is not available;
     * otherwise every tab view and the home label get YES or NO together, skipping any that are
     * null.
     */
    public void setAccessibility(boolean isVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isVisible) {
                if (mHomeTabText != null) {
                    mHomeTabText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_1 != null) {
                    mTag_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_2 != null) {
                    mTag_2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_2_1 != null) {
                    mTag_2_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_3 != null) {
                    mTag_3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_3_1 != null) {
                    mTag_3_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mTag_4 != null) {
                    mTag_4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            } else {
                if (mHomeTabText != null) {
                    mHomeTabText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_1 != null) {
                    mTag_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_2 != null) {
                    mTag_2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_2_1 != null) {
                    mTag_2_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_3 != null) {
                    mTag_3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_3_1 != null) {
                    mTag_3_1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (mTag_4 != null) {
                    mTag_4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            }
        }
    }
}
