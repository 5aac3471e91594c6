package com.cyritro.pot.smart.ui.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.ui.BaseActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

import strings.StringDecoder;
import java.util.Timer;
import org.json.JSONObject;

/**
 * The activity listens to both clicks and focus changes on its own views.
 */
public class IDLogin extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private static final String TAG = StringDecoder.decode("\u412b5-ih7-UO_OU");
    protected String userId;
    private String userId2;
    private String password;
    private boolean keypadEnabled;
    private JSONObject extraParams;
    private EditText idInput;
    private View idHintLayout;
    private TextView idErrorText;
    private View hintView;
    private EditText advisorStaffInput;
    private View inputView;
    private TextView advisorStaffNameText;
    private View idLayout;

    private View birthDateLayout;
    private EditText birthDateInput;
    private TextView birthDateHintText;

    private View keyboardLayout;

    private View keypadLayout;
    private View extraLayout;

    private boolean keyboardVisible;
    private String extraValue;

    private Timer timer;

    // Shows an OK dialog for the given input validation error type
    private void showInputAlert(int type) {
        String message = null;
        switch (type) {
            // Type 1 is the empty user ID case; types 2 and 4 cover an empty password and an empty
            // birth date.
            case 1:
                message = getString(R.string.login_alert_no_input_id);
                break;
            case 2:
                message = getString(R.string.login_alert_no_input_pw);
                break;
            // Type 3 is the only case here that reports an invalid value rather than a missing
            // one, namely the advisor staff number.
            case 3:
                message = getString(R.string.login_alert_invalid_staff_number);
                break;
            case 4:
                message = getString(R.string.login_alert_no_input_birth_date);
                break;
        }
        // Any type other than 1 to 4 leaves the message null, so the call shows no dialog and does
        // nothing.
        if (message != null) {
            CommonAlertDialog.showOkDialog(mContext, message);
        }
    }

}
