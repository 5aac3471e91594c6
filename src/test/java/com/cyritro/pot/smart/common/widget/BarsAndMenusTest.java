/*
 * Exercises the top bar, bottom bar and quick menu widgets inside a SmartPageActivity built by
 * Robolectric. Views are clicked directly and the main looper idled, then the started intent,
 * visibility, text or saved preference is checked. Setup loads start info from Screens and clears
 * the session, since the links, titles and login-dependent tabs come from those two. Some tests
 * change the shared start info in place before building a widget.
 */
package com.cyritro.pot.smart.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.LinkInfo;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.pot.smart.ui.setting.SettingSimpleLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarsAndMenusTest {

    private SmartPageActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.startInfo();
        SessionManager.clear();
        activity = Robolectric.buildActivity(SmartPageActivity.class).setup().get();
    }

    /**
     * Clicks, idles the main looper so posted work runs, then pops the next started intent, or
     * null if none was started.
     */
    private Intent clicked(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void loginBarFromLayoutAttributesRoutesEachLoginButton() {
        // topBarType "-3" must be read as TOP_BAR_TYPE_LOGIN_BUTTON, so the login-button row shows
        // and the title comes from topBarTitle.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.topBarTitle, "Log in").addAttribute(R.attr.topBarType, "-3").build();
        TopNavigationBar bar = new TopNavigationBar(activity, attrs);
        assertEquals(TopNavigationBar.TOP_BAR_TYPE_LOGIN_BUTTON, bar.getBarType());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ll_top_menu_login_button).getVisibility());
        assertEquals("Log in", text(bar, R.id.tv_title));

        bar.showLoginButton(TopNavigationBar.LOGIN_BUTTON_CERT);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.ll_block_chain_login_menu).getVisibility());
        // Pairs of view id and the extra_login_type each button must pass to LoginSelect.
        int[][] buttons = {{R.id.tv_id_login, 100}, {R.id.tv_cert_login, 101}, {R.id.tv_ic_login, 103}, {R.id.tv_bio_login, 104}};
        for (int[] b : buttons) {
            Intent login = clicked(bar, b[0]);
            assertEquals(LoginSelect.class.getName(), login.getComponent().getClassName());
            assertEquals(b[1], login.getIntExtra("extra_login_type", 0));
        }
        // Using the login buttons finishes the activity.
        assertTrue(activity.isFinishing());
        assertEquals(SettingSimpleLoginActivity.class.getName(), clicked(bar, R.id.btn_setup).getComponent().getClassName());

        // PIN login needs a registered PIN first.
        bar.findViewById(R.id.tv_pin_login).performClick();
        assertEquals(activity.getString(R.string.pin_login_no_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void barTypesShowTheirGroupsAndLinks() {
        // A null AttributeSet gives the default bar, whose top menu row is visible.
        TopNavigationBar bar = new TopNavigationBar(activity, null);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.rl_top_menu).getVisibility());
        // With the simple-login setting at PIN, the menu's login link opens with login type 102.
        WooriPrefs.putSettingSimpleLogin(activity, "PIN");
        assertEquals(102, clicked(bar, R.id.tv_menu_login).getIntExtra("extra_login_type", 0));
        // toggleLoginButton(true) swaps the login link for the logout link.
        bar.toggleLoginButton(true);
        assertEquals(View.GONE, bar.findViewById(R.id.tv_menu_login).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_menu_logout).getVisibility());

        // The centre sub-main type hides the top menu and shows the basket; the count is shown as
        // plain text, and basket and search open the cart and search pages under SITE_DOMAIN_URL.
        bar.setBarType(TopNavigationBar.TOP_BAR_TYPE_CENTER_SUB_MAIN);
        assertEquals(View.GONE, bar.findViewById(R.id.rl_top_menu).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.fl_top_menu_basket).getVisibility());
        bar.setBasketCount(3);
        assertEquals("3", text(bar, R.id.iv_menu_basket_count));
        assertEquals(Constants.SITE_DOMAIN_URL + "/cart.do", clicked(bar, R.id.fl_top_menu_basket).getStringExtra("extra_url"));
        assertEquals(Constants.SITE_DOMAIN_URL + "/search.do", clicked(bar, R.id.iv_top_menu_search).getStringExtra("extra_url"));

        // The full native type shows its own row with the set title and a back button that
        // finishes the activity.
        bar.setBarType(TopNavigationBar.TOP_BAR_TYPE_FULL_NATIVE);
        bar.setTitle("Settings");
        assertEquals(View.VISIBLE, bar.findViewById(R.id.rl_top_menu_native).getVisibility());
        assertEquals("Settings", text(bar, R.id.iv_menu_native_title));
        bar.findViewById(R.id.iv_top_native_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dropDownListsTheTitledLinks() {
        TopNavigationBar bar = new TopNavigationBar(activity, null);
        bar.setDropDownMenu();
        bar.setDropDownMenu();
        // The drop-down lives in its own popup window.
        LinearLayout menu = ReflectionHelpers.getField(bar, "mDropMenuArea");
        // Links without a title (the unused slots 5 and 6) are left out, and building twice does not repeat them.
        assertEquals(4, menu.getChildCount());
        assertEquals("Deposits", text(menu.getChildAt(0), R.id.txt_title_name));
        // The first row's divider is hidden.
        assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.view_divider).getVisibility());
        assertEquals("Loans", text(menu.getChildAt(1), R.id.txt_title_name));
        // A row click opens that link's page through extra_url.
        menu.getChildAt(1).performClick();
        assertEquals(Constants.SITE_DOMAIN_URL + "/loan.do", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_url"));
    }

    @Test
    public void dropDownLeavesOutALinkTheStartInfoLacks() {
        // Removing LINK_DROPDOWN_2 from the start info's link map drops its row, leaving three
        // with Deposits still first.
        StartingInfo.getInstance().mLinkInfoMap.remove("LINK_DROPDOWN_2");
        TopNavigationBar bar = new TopNavigationBar(activity, null);
        bar.setDropDownMenu();
        LinearLayout menu = ReflectionHelpers.getField(bar, "mDropMenuArea");
        assertEquals(3, menu.getChildCount());
        assertEquals("Deposits", text(menu.getChildAt(0), R.id.txt_title_name));
    }

    @Test
    public void bottomBarTabsFollowTheLoginState() {
        BottomToolBar tabs = new BottomToolBar(activity, null);
        // Taps within 400 ms of boot are ignored; a device has been up longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Logged out and off the main page, the first tab uses bottom_menu_1, and the _2 tab shows
        // while its _2_1 variant stays hidden.
        tabs.setIsMainPage(false);
        assertEquals(activity.getString(R.string.bottom_menu_1), text(tabs, R.id.tv_bottom_menu_1));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.tv_bottom_menu_2).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.tv_bottom_menu_2_1).getVisibility());

        // After login on the main page the tabs switch to their variant labels and views.
        SessionManager.getInstance().setLoginStatusChange(true);
        tabs.setIsMainPage(true);
        assertEquals(activity.getString(R.string.bottom_menu_1_1), text(tabs, R.id.tv_bottom_menu_1));
        assertEquals(View.GONE, tabs.findViewById(R.id.tv_bottom_menu_2).getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.tv_bottom_menu_3_1).getVisibility());

        // The home tab from a non-main page goes back to MainActivity with extra_go_home set.
        tabs.setIsMainPage(false);
        Intent home = clicked(tabs, R.id.rl_bottom_menu_1);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("extra_go_home", false));
        // The banking app is not installed: its store notice comes up.
        tabs.findViewById(R.id.tv_bottom_menu_4).performClick();
        assertEquals(StartingInfo.getInstance().getAppInfo("SMTMPB").mStoreMessage,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Collects the title text of each row in ll_list_view, in order.
     */
    private List<String> rows(QuickMenuCustom menu) {
        List<String> titles = new ArrayList<>();
        LinearLayout list = (LinearLayout) menu.findViewById(R.id.ll_list_view);
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.txt_title_name));
        return titles;
    }

    @Test
    public void quickMenuEditModeSavesTheChoiceInPrefs() {
        // By default every link in the start info's quick-menu list is shown, in list order.
        List<String> titles = new ArrayList<>();
        for (LinkInfo link : StartingInfo.getInstance().getQuickMenuList()) titles.add(link.mPageTitle);
        QuickMenuCustom menu = new QuickMenuCustom(activity, null);
        menu.setQuickMenuInfo();
        assertEquals(titles, rows(menu));

        // The add button enters edit mode, where rows start ticked; clicking row 1 unticks it.
        menu.findViewById(R.id.iv_quick_menu_add).performClick();
        LinearLayout list = (LinearLayout) menu.findViewById(R.id.ll_list_view);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_menu_checkbox)).isChecked());
        list.getChildAt(1).findViewById(R.id.rl_quick_menu_item).performClick();
        // Saving writes the ticked link indexes comma-separated: unticking index 1 of eight leaves
        // 0,2,3,4,5,6,7, and the list then shows every title but the second.
        menu.findViewById(R.id.iv_quick_menu_save).performClick();

        assertEquals("0,2,3,4,5,6,7", WooriPrefs.getPibQuickMenuList(activity));
        titles.remove(1);
        assertEquals(titles, rows(menu));

        // Saving with nothing ticked keeps edit mode and says why.
        menu.findViewById(R.id.iv_quick_menu_add).performClick();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CheckBox) list.getChildAt(i).findViewById(R.id.cb_menu_checkbox)).isChecked()) {
                list.getChildAt(i).findViewById(R.id.rl_quick_menu_item).performClick();
            }
        }
        // The save is refused with the quick_menu_no_select toast and the stored list stays as it
        // was.
        menu.findViewById(R.id.iv_quick_menu_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.quick_menu_no_select), ShadowToast.getTextOfLatestToast());
        assertEquals("0,2,3,4,5,6,7", WooriPrefs.getPibQuickMenuList(activity));

        // Out of edit mode, row 1 is now the third link, so it opens LINK_QUICK_3's page and the
        // menu hides itself.
        menu.changeEditMode(false);
        menu.showQuickMenu(true);
        Intent page = clicked(list.getChildAt(1), R.id.rl_quick_menu_item);
        assertEquals(StartingInfo.getInstance().getWebPageUrl("LINK_QUICK_3"), page.getStringExtra("extra_url"));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void quickMenuWithAnUntitledLinkListsTheOthersByDefault() {
        List<LinkInfo> links = StartingInfo.getInstance().getQuickMenuList();
        // Emptying the second link's title in the shared list makes the menu leave that link out
        // and list the rest in order.
        links.get(1).mPageTitle = "";
        List<String> titles = new ArrayList<>();
        for (LinkInfo link : links) if (!link.mPageTitle.isEmpty()) titles.add(link.mPageTitle);
        QuickMenuCustom menu = new QuickMenuCustom(activity, null);
        menu.setQuickMenuInfo();
        assertEquals(titles, rows(menu));
    }
}
