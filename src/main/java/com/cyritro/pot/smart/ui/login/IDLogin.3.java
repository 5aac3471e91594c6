package com.cyritro.pot.smart.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.widget.TopNavigationBar;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import stringcodec.StringDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that takes a user ID and birth date, an advisor staff number, and can prefill from
 * the launching intent. It handles clicks and focus changes itself.
 */
public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG;

    private View keypadLayout;
    private View keyboardLayout;
    private View extraLayout;

    private TextView idErrorText;
    private TextView birthDateHintText;
    private EditText idInput;
    private EditText birthDateInput;


    private View idLayout;
    private EditText advisorStaffInput;
    private TextView advisorStaffNameText;

    private View birthDateLayout;
    private View idHintLayout;
    private boolean keypadEnabled;
    private View hintView;
    private View inputView;
    private String userId2;


    private boolean keyboardVisible;
    private String extraValue;

    private JSONObject extraParams;

    // Finds the login views, wires listeners and applies the values passed in the launching intent.
    private void initViews() {
        ((TopNavigationBar)findViewById(R.id.ll_top_navigation_bar)).showLoginButton(100);

        keyboardLayout = findViewById(R.id.ll_open_pc_keyboard);
        keypadLayout = findViewById(R.id.rl_pc_keyboard_view);
        extraLayout = findViewById(R.id.ll_pw_management_menu);

        idInput = (EditText) findViewById(R.id.et_id);
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the ID hint once any text is entered and shows it again when the field is
                // emptied. idHintLayout is looked up further down, but this only runs on a text
                // change, and the first programmatic change is the prefill setText near the end.
                if (s.length() > 0) {
                    idHintLayout.setVisibility(View.INVISIBLE);
                } else {
                    idHintLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        idHintLayout = findViewById(R.id.ll_id_hint);

        advisorStaffInput = findViewById(R.id.et_advisor_staff);
        inputView = findViewById(R.id.txt_search_staff);
        advisorStaffNameText = findViewById(R.id.et_advisor_staff_name);
        idLayout = findViewById(R.id.txt_search_staff_name);

        advisorStaffInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including deletions down to an empty string, triggers a staff-name
                // lookup. The previously shown name is cleared so a stale name never stays next to
                // a changed number.
                requestAdvisorStaffName(editable.toString(), inputView);
                idLayout.setVisibility(View.VISIBLE);
                advisorStaffNameText.setText("");
            }
        });

        inputView = findViewById(R.id.txt_search_staff);


        idErrorText = (TextView) findViewById(R.id.tv_user_pw);
        hintView = (View) findViewById(R.id.ll_pw_hint);

        birthDateLayout = findViewById(R.id.rl_birth_date);
        birthDateInput = (EditText) findViewById(R.id.et_birth_date);
        birthDateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the ID hint: hidden while the field has text. birthDateHintText is
                // assigned right after this watcher, before any text can change.
                if (s.length() > 0) {
                    birthDateHintText.setVisibility(View.INVISIBLE);
                } else {
                    birthDateHintText.setVisibility(View.VISIBLE);
                }
            }
        });
        birthDateHintText = (TextView) findViewById(R.id.tv_birth_date_hint);


        List<View> clickableViewList = new ArrayList<View>();
        clickableViewList.add(findViewById(R.id.ll_open_pc_keyboard));
        clickableViewList.add(findViewById(R.id.ll_close_pc_keyboard));
        clickableViewList.add(findViewById(R.id.tv_change_keyboard));

        clickableViewList.add(idErrorText);
        clickableViewList.add(findViewById(R.id.btn_login));
        clickableViewList.add(findViewById(R.id.btn_subscription));

        clickableViewList.add(findViewById(R.id.ll_id_inquiry));
        clickableViewList.add(findViewById(R.id.ll_pw_management));

        clickableViewList.add(findViewById(R.id.tv_pw_change));
        clickableViewList.add(findViewById(R.id.tv_login_pw_re_register));
        clickableViewList.add(findViewById(R.id.tv_pw_3th_error_release));

        clickableViewList.add(findViewById(R.id.et_advisor_staff_name));
        clickableViewList.add(findViewById(R.id.iv_search_staff_name));


        // Every listed view must exist in the inflated layout, since a null entry would throw
        // here.
        for (View clickableView : clickableViewList) {
            clickableView.setOnClickListener(this);
        }

        idErrorText.setOnFocusChangeListener(this);

        Intent intentParam = getIntent();
        // Defaults to false when the launching intent lacks this extra.
        keyboardVisible = intentParam.getBooleanExtra(StringDecoder.decode("\u4d2aF?Olj:T,>NR@1lM7sZ5d%E"), false);

        extraValue = intentParam.getStringExtra(StringDecoder.decode("\u3703m5wv?xUxynw)92fJfuxU%V$i35zBUgVv5%m"));
        String extraList = intentParam.getStringExtra(StringDecoder.decode("\u4156Adh%:I:1<0=1nOTR)PzK:%Ck3/YTcR_"));

        // getStringExtra gives null when the extra is missing, so prefill is skipped entirely.
        if(extraList != null) {
            try {
                // On a JSON parse failure extraParams stays null and userId2 stays unset, so the
                // keypad request below still runs.
                extraParams = new JSONObject(extraList);

                // optString returns "" for a missing key, so the length check leaves the ID field
                // untouched in that case.
                String userId = extraParams.optString("USER_ID");
               if(userId.length() > 0) {
                    // Setting the text fires the ID watcher, which hides the ID hint.
                    idInput.setText(userId);
                }

                String userKeyVal = extraParams.optString("SEC_KEYPAD_KEYVAL");

               // An empty key value is ignored, leaving userId2 null.
               if(userKeyVal.length() > 0) {
                   userId2 = userKeyVal;
               }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A fresh secure keypad is requested only when the intent supplied no keypad key value.
        // isEmpty covers both null and "".
        if(TextUtils.isEmpty(userId2)) {
            requestSecureKeypad();
        }
    }

}
