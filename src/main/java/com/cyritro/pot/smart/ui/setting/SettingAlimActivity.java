/*
 * The notification settings screen. A server-backed consent checkbox shows only when the user is
 * logged in; when logged out, a login button shows instead. The popup, sound and vibration panel
 * is opened only while consent is on. The app-move checkbox and the status line from
 * SystemUtil.isGMSRunning show regardless of login. Each click goes through onClick: the consent
 * box sends a request under "SCCNT0007", and every other box writes its own preference at once.
 * Login state is read in onCreate and checked again in onResume, so coming back from the login
 * screen redraws the consent controls.
 */
package com.cyritro.pot.smart.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.network.JSONResponseHandler;
import com.cyritro.pot.smart.common.network.NetworkRequest;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.util.Util;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.login.LoginSelect;
import com.cyritro.smart.common.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAlimActivity extends SmartPageActivity implements View.OnClickListener {

    private View pushSettingLayout;
    private Button loginButton;
    /**
     * The map is keyed by view id, so onClick and the reply handler fetch a box by the same id the
     * view reports. All five boxes are put here in onCreate, and each gets this activity as its
     * click listener.
     */
    private Map<Integer, CheckBox> checkBoxes;

    /**
     * The login state last applied to the UI. onResume compares it with the session and redraws
     * only when it changes.
     */
    private boolean loggedIn;

    @SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_alim);

        TopNavigationBar tnb = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
        if (tnb != null) {
            tnb.setBarType(-1);
            tnb.setTitle(R.string.setting_menu_alim);
        }

        checkBoxes = new HashMap<Integer, CheckBox>();
        checkBoxes.put(R.id.cb_push_noti_agree_setting,
                (CheckBox) findViewById(R.id.cb_push_noti_agree_setting));
        checkBoxes.put(R.id.cb_push_noti_popup_setting,
                (CheckBox) findViewById(R.id.cb_push_noti_popup_setting));
        checkBoxes.put(R.id.cb_push_sound_setting,
                (CheckBox) findViewById(R.id.cb_push_sound_setting));
        checkBoxes.put(R.id.cb_push_vibration_setting,
                (CheckBox) findViewById(R.id.cb_push_vibration_setting));
        checkBoxes.put(R.id.cb_app_move_setting,
                (CheckBox) findViewById(R.id.cb_app_move_setting));

        boolean running = SystemUtil.isGMSRunning(mContext);
        TextView gmsTextView = (TextView) findViewById(R.id.tv_gms_status);
        gmsTextView.setText(running ? R.string.setting_alim_running : R.string.setting_alim_stopped);

        loginButton = (Button) findViewById(R.id.btn_login);
        pushSettingLayout = findViewById(R.id.ll_push_setting);

        loggedIn = SessionManager.getInstance().isLogin();
        // The field is assigned just before this call because updateAgreeState reads the field,
        // not only its parameter, when deciding whether to show the panel.
        updateAgreeState(loggedIn);

        // The app-move box is filled only here, from its stored flag, and does not depend on
        // login.
        checkBoxes.get(R.id.cb_app_move_setting).setChecked(WooriPrefs.getAppMoveNotiSetting(mContext));

        // One listener serves all five boxes, and onClick tells them apart by view id.
        for (CheckBox cb : checkBoxes.values()) {
            cb.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This local shadows the field. The field is updated before updateAgreeState because that
        // method reads it.
        boolean loggedIn = SessionManager.getInstance().isLogin();
        if (loggedIn != this.loggedIn) {
            this.loggedIn = loggedIn;
            updateAgreeState(this.loggedIn);
        }
    }

    /**
     * When logged in, it shows the consent box checked if the session flag is "T", hides the login
     * button, and shows the panel only while consent is on. When logged out, it hides the consent
     * box and shows the login button, and leaves the panel's visibility as it was.
     */
    private void updateAgreeState(boolean isLogin) {
        CheckBox agreeCheckBox = checkBoxes.get(R.id.cb_push_noti_agree_setting);
        if (isLogin) {
            String pshSvcAgrYn = SessionManager.getInstance().getPshSvcAgrYn();
            boolean agree = "T".equals(pshSvcAgrYn);

            agreeCheckBox.setVisibility(View.VISIBLE);
            agreeCheckBox.setChecked(agree);

            loginButton.setVisibility(View.GONE);

            setPushSettingsVisible(loggedIn && agree);
        } else {
            agreeCheckBox.setVisibility(View.GONE);

            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(this);
        }
    }

    /**
     * Showing the panel also reloads its three boxes from the stored flags, so they match values
     * written elsewhere, such as by the consent reply.
     */
    private void setPushSettingsVisible(boolean visible) {
        if (visible) {
            pushSettingLayout.setVisibility(View.VISIBLE);

            CheckBox popupCheckBox = checkBoxes.get(R.id.cb_push_noti_popup_setting);
            CheckBox soundCheckBox = checkBoxes.get(R.id.cb_push_sound_setting);
            CheckBox vibeCheckBox = checkBoxes.get(R.id.cb_push_vibration_setting);

            popupCheckBox.setChecked(WooriPrefs.getPushPopupSetting(mContext));
            soundCheckBox.setChecked(WooriPrefs.getPushSoundSetting(mContext));
            vibeCheckBox.setChecked(WooriPrefs.getPushVibrationSetting(mContext));

        } else {
            pushSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the new consent with a fixed TYPE of "U2". When this runs, the box already shows the
     * user's new state, and the reply decides whether it stays.
     */
    private void requestPushAgreement(final boolean on) {
        Logger.d(TAG, "requestPushAgreeYn, isOn:" + on);
        JSONObject params = new JSONObject();
        try {
            params.put("TYPE", "U2");
            params.put("MCN_UNQ_INF_ID", Util.getPushToken(mContext));
            params.put("APP_DSCD", "03");
            params.put("SMTPH_OS_TP_NM", "00");
            params.put("PSH_SVC_AGR_YN", on ? "T" : "F");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkRequest networkRequest = new NetworkRequest(mContext);
        networkRequest.requestJson("SCCNT0007", params, new JSONResponseHandler(this) {
            @Override
            public void onReceive(String action, String rspcode, int httpStatus, String msg, JSONObject rspbody) {
                CheckBox checkBox = checkBoxes.get(R.id.cb_push_noti_agree_setting);
                // On a success with STATUS "PUSH0000", a "T" turns all three flags on and opens
                // the panel, and an "F" turns them off and hides it; the session flag follows in
                // both cases. For example, unchecking sends "F", and a "0000"/"PUSH0000"/"F" reply
                // leaves the box off and the panel hidden.
                if ("0000".equals(rspcode)) {
                    try {
                        String pshCae = rspbody.getString("STATUS");
                        String pshAggYn = rspbody.getString("PSH_SVC_AGR_YN");
                        if ("PUSH0000".equals(pshCae)) {
                            if ("T".equals(pshAggYn)) {
                                SessionManager.getInstance().setPshSvcAgrYn(mContext, "T");
                                WooriPrefs.putPushPopupSetting(mContext, true);
                                WooriPrefs.putPushSoundSetting(mContext, true);
                                WooriPrefs.putPushVibrationSetting(mContext, true);
                                checkBox.setChecked(true);
                                setPushSettingsVisible(true);
                            } else if ("F".equals(pshAggYn)) {
                                SessionManager.getInstance().setPshSvcAgrYn(mContext, "F");
                                WooriPrefs.putPushPopupSetting(mContext, false);
                                WooriPrefs.putPushSoundSetting(mContext, false);
                                WooriPrefs.putPushVibrationSetting(mContext, false);
                                checkBox.setChecked(false);
                                setPushSettingsVisible(false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other response code flips the box back, undoing the user's click.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        });
    }

    /**
     * This setter and the three after it write the preference first and then the box, so the
     * stored value and the UI agree. onClick calls them with the box's new checked state.
     */
    private void setPushPopupEnabled(boolean enabled) {
        WooriPrefs.putPushPopupSetting(mContext, enabled);
        checkBoxes.get(R.id.cb_push_noti_popup_setting).setChecked(enabled);
    }

    private void setPushSoundEnabled(boolean enabled) {
        WooriPrefs.putPushSoundSetting(mContext, enabled);
        checkBoxes.get(R.id.cb_push_sound_setting).setChecked(enabled);
    }

    private void setPushVibrationEnabled(boolean enabled) {
        WooriPrefs.putPushVibrationSetting(mContext, enabled);
        checkBoxes.get(R.id.cb_push_vibration_setting).setChecked(enabled);
    }

    private void setAppMoveNotiEnabled(boolean enabled) {
        WooriPrefs.putAppMoveNotiSetting(mContext, enabled);
        checkBoxes.get(R.id.cb_app_move_setting).setChecked(enabled);
    }

    /**
     * Opens the login screen with CLEAR_TOP and extra_only_login set to true. onResume picks up
     * the new login state on return.
     */
    @Override
    public void goLogin() {
        Intent intent = new Intent(mContext, LoginSelect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_only_login", true);
        startActivity(intent);
    }

    /**
     * Checkboxes are routed by id, and cb.isChecked() already gives the state after the click. The
     * login button is the only other view that registers this listener, in updateAgreeState.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v instanceof CheckBox) {
            CheckBox cb = (CheckBox) v;
            switch (id) {
                case R.id.cb_push_noti_agree_setting:
                    requestPushAgreement(cb.isChecked());
                    break;
                case R.id.cb_push_noti_popup_setting:
                    setPushPopupEnabled(cb.isChecked());
                    break;
                case R.id.cb_push_sound_setting:
                    setPushSoundEnabled(cb.isChecked());
                    break;
                case R.id.cb_push_vibration_setting:
                    setPushVibrationEnabled(cb.isChecked());
                    break;
                case R.id.cb_app_move_setting:
                    setAppMoveNotiEnabled(cb.isChecked());
                    break;
            }
        } else if (id == R.id.btn_login) {
            goLogin();
        }
    }
}
