/*
 * Drives MainActivity's top navigation bar under Robolectric after a login. It finds the bar
 * inside the home fragment's view and clicks its menu icon to show the side bar fragment. It then
 * clicks logout, which must raise an AppExitDialog. Finally it switches the bar type so the
 * category icon opens the category menu fragment. Each click is followed by settle() so the
 * fragment transactions it posts have run before visibility is checked.
 */
package com.cyritro.pot.smart.common.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.ui.MainActivity;
import com.cyritro.pot.smart.ui.UiTestBase;
import com.cyritro.pot.smart.ui.dialog.AppExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The top bar's MainActivity actions: the side bar, the logout popup and the category menu. */
@RunWith(RobolectricTestRunner.class)
public class BarsInMainActivityTest extends UiTestBase {

    @Test
    public void menuOpensTheSideBarAndLogoutAsksFirst() throws Exception {
        login();
        MainActivity main = startMain().get();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
        TopNavigationBar bar = home.findViewById(R.id.ll_top_navigation_bar);
        // The side bar fragment exists but starts hidden, so the later true check shows that the
        // click is what made it visible.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fl_side_bar).isVisible());

        bar.findViewById(R.id.iv_top_menu).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_side_bar).isVisible());

        bar.findViewById(R.id.tv_menu_logout).performClick();
        settle();
        boolean asked = false;
        // The dialog is found by scanning every fragment rather than by tag; any AppExitDialog
        // among them counts as the question being asked.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            asked |= f instanceof AppExitDialog;
        }
        assertTrue(asked);

        // A sub page's bar opens the category menu.
        bar.setBarType(TopNavigationBar.TOP_BAR_TYPE_CENTER_SUB_MAIN);
        // The same bar instance is clicked after setBarType, so the category icon is reached in
        // the sub page layout of the home bar.
        bar.findViewById(R.id.iv_top_menu_category).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_category_menu).isVisible());
    }
}
