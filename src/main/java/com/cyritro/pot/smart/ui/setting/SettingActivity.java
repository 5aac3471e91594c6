/*
 * The main settings menu. Each row of a list container gets a title, a content description and a
 * status subtitle, and a tap on a row opens the settings screen for that position. The subtitles
 * are rebuilt from stored preferences in onCreate and again in onResume, so a value changed in a
 * child screen shows on return. Row position is the only link between the layout children, the
 * string arrays, the subtitle slots and the switch in openMenu, so their order must match.
 */
package com.cyritro.pot.smart.ui.setting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.cert.CertSimpleListScreen;

public class SettingActivity extends SmartPageActivity implements FragmentManager.OnBackStackChangedListener {

    private LinearLayout menuContainer;

    /**
     * These arrays are indexed by row position. Each one needs at least as many entries as the
     * container has children, or binding throws ArrayIndexOutOfBoundsException.
     */
    public String[] menuTitles = null;
    public String[] menuDescriptions = null;
    /**
     * refreshSubtitles fills slots 0, 1, 3 and 4. Slots 2 and 5 are never assigned here, so those
     * rows keep an empty subtitle.
     */
    public String[] menuSubtitles = { "", "", "", "", "", "" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        // Both arrays are loaded before bindMenuItems, which indexes into them.
        menuTitles = getResources().getStringArray(R.array.setting_menu_list);
        menuDescriptions = getResources().getStringArray(R.array.setting_menu_list_content_description);

        TopNavigationBar tnb = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
        if (tnb != null) {
            tnb.setBarType(-1);
            tnb.setTitle(R.string.setting_menu);
        }

        menuContainer = (LinearLayout) findViewById(R.id.ll_setting_list_view);

        // Subtitles are computed before the first bind, so rows show current values rather than
        // the empty defaults.
        refreshSubtitles();
        bindMenuItems();
    }

    /**
     * Does nothing when the container view is missing. For each child it sets the title,
     * description and subtitle, hides the divider on the first row only, and wires a click that
     * passes the row's position to openMenu.
     */
    private void bindMenuItems() {
        if (menuContainer != null) {
            for (int i = 0; i < menuContainer.getChildCount(); i++) {
                TextView title = (TextView) menuContainer.getChildAt(i).findViewById(R.id.tv_setting_menu_title);
                title.setText(menuTitles[i]);
                title.setContentDescription(menuDescriptions[i]);

                TextView subtitle = (TextView) menuContainer.getChildAt(i).findViewById(R.id.tv_setting_sub_menu_title);
                subtitle.setText(menuSubtitles[i]);
                if (i == 0) {
                    menuContainer.getChildAt(i).findViewById(R.id.view_divider).setVisibility(View.GONE);
                }

                // Each row's listener captures its own final copy of the loop index, because an
                // anonymous class cannot capture the changing i.
                final int index = i;
                menuContainer.getChildAt(i).findViewById(R.id.rl_setting_menu_item)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMenu(index);
                            }
                        });
            }
        }
    }

    /**
     * Maps a row position to a target screen. An index outside 0 to 5 leaves intent null, and
     * nothing opens.
     */
    private void openMenu(int index) {
        Intent intent = null;
        switch (index) {
            case 0:
                intent = new Intent(mContext, SettingSimpleLoginActivity.class);
                break;
            case 1:
                intent = new Intent(mContext, CertSimpleListScreen.class);
                // Row 1 opens the certificate list with CLEAR_TOP. It passes StartingInfo's mOID
                // as search_value_key and list type 1.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("search_value_key", StartingInfo.getInstance().mOID);
                intent.putExtra("extra_cert_list_type", 1);
                break;
            case 2:
                intent = new Intent(mContext, SettingAlimActivity.class);
                break;
            case 3:
                intent = new Intent(mContext, SettingSNSActivity.class);
                break;
            case 4:
                intent = new Intent(mContext, SettingVersionActivity.class);
                break;
            case 5:
                intent = new Intent(mContext, SettingKeypadActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Only the subtitles are reapplied here. The titles, descriptions and click listeners set in
     * onCreate stay as they are.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSubtitles();
        if (menuContainer != null) {
            for (int i = 0; i < menuContainer.getChildCount(); i++) {
                TextView subtitle = (TextView) menuContainer.getChildAt(i).findViewById(R.id.tv_setting_sub_menu_title);
                subtitle.setText(menuSubtitles[i]);
            }
        }
    }

    /**
     * Slot 0 names the stored quick-login method. A value other than the six checked, including
     * null, shows the empty-method string; for example, a stored "BIO" shows the bio string. Each
     * branch reads the preference again.
     */
    private void refreshSubtitles() {
        if ("PIN".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_pin);
        } else if ("CER".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_cer);
        } else if ("IC".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_ic);
        } else if ("ID".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_id);
        } else if ("BIO".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_bio);
        } else if ("BLOCK_CHAIN".equals(WooriPrefs.getSettingSimpleLogin(mContext))) {
            menuSubtitles[0] = getString(R.string.setting_simple_banksign);
        } else {
            menuSubtitles[0] = getString(R.string.setting_simple_empty);
        }

        // Slot 1 shows ON when a principal subject RDN is stored, and OFF when it is null or
        // empty.
        if (TextUtils.isEmpty(WooriPrefs.getPrincipalSubjectRDN(mContext))) {
            menuSubtitles[1] = "OFF";
        } else {
            menuSubtitles[1] = "ON";
        }

        // Slot 3 shows ON only when the Twitter token, the Twitter secret and the Facebook token
        // are all non-empty. If any one of them is missing, it shows OFF.
        if (TextUtils.isEmpty(WooriPrefs.getTwitterAccessToken(mContext)) ||
                TextUtils.isEmpty(WooriPrefs.getTwitterAccessTokenSecret(mContext)) ||
                TextUtils.isEmpty(WooriPrefs.getFacebookAccessToken(mContext))) {
            menuSubtitles[3] = "OFF";
        } else {
            menuSubtitles[3] = "ON";
        }

        // Slot 4 shows the installed version name. If the package lookup fails, the slot keeps its
        // previous value, which is empty on the first run.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            menuSubtitles[4] = versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The back-stack listener is required by the interface but takes no action on a change.
     */
    @Override
    public void onBackStackChanged() {

    }
}
