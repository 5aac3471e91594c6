/*
 * The keypad settings screen, with two checkboxes for input text visibility and auto focus. Each
 * box mirrors a stored preference. onCreate reads both stored values and passes them through the
 * same setters that clicks use, so the preference and the box stay in step.
 */
package com.cyritro.pot.smart.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;

public class SettingKeypadActivity extends SmartPageActivity implements View.OnClickListener {

    private CheckBox inputTextVisibilityBox;
    private CheckBox autoFocusBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_setting_keypad);

        TopNavigationBar tnb = (TopNavigationBar) findViewById(R.id.ll_top_navigation_bar);
        if (tnb != null) {
            tnb.setBarType(-1);
            tnb.setTitle(R.string.setting_menu_keypad);
        }

        inputTextVisibilityBox = (CheckBox) findViewById(R.id.cb_setting_keypad_visibility);
        inputTextVisibilityBox.setOnClickListener(this);

        autoFocusBox = (CheckBox) findViewById(R.id.cb_setting_keypad_auto_focus);
        autoFocusBox.setOnClickListener(this);

        // Writing the value just read leaves storage unchanged, but it sets each box's checked
        // state.
        setInputTextVisible(WooriPrefs.getTranskeyInputTextVisibility(mContext));
        setAutoFocus(WooriPrefs.getTranskeyAutoFoucs(mContext));
    }

    /**
     * Writes the preference first and then the box, so both hold the same value.
     */
    private void setInputTextVisible(boolean visibility) {
        WooriPrefs.putTranskeyInputTextVisibility(mContext, visibility);
        inputTextVisibilityBox.setChecked(visibility);
    }

    private void setAutoFocus(boolean autoFocus) {
        WooriPrefs.putTranskeyAutoFoucs(mContext, autoFocus);
        autoFocusBox.setChecked(autoFocus);
    }

    /**
     * onStart, onStop and onResume here only call through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The cast holds because only the two checkboxes register this listener. Each new checked
     * state is written through its matching setter.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        CheckBox checkBox = (CheckBox) v;
        switch (id) {
            case R.id.cb_setting_keypad_auto_focus:
                setAutoFocus(checkBox.isChecked());
                break;
            case R.id.cb_setting_keypad_visibility:
                setInputTextVisible(checkBox.isChecked());
                break;
        }
    }
}
