package com.cyritro.pot.smart.ui.login;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.transkey.CustomTransKeyActivity;
import com.cyritro.smart.common.util.Convert;

import obfuscation.StringDecoder;
import java.util.ArrayList;

/**
 * 아이디 로그인
 */
public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private View idLayout;
    private EditText idInput;
    private String userId2;

    private View birthDateLayout;
    private EditText birthDateInput;

    private View keyboardLayout;
    private View keypadLayout;

    /**
     * 특수문자 보안키보드 버튼 Click
     */
    private void toggleSpecialKeyboard() {

        // Only one of the keyboard and keypad layouts is visible at a time.
        if (keyboardLayout.getVisibility() == View.VISIBLE) {
            keyboardLayout.setVisibility(View.GONE);
            keypadLayout.setVisibility(View.VISIBLE);

            TextView tvChangeKeyboard = (TextView) keypadLayout.findViewById(R.id.tv_change_keyboard);
            ImageView ivKeyboard = (ImageView) keypadLayout.findViewById(R.id.iv_keyboard);

            // Opening the keypad resets its switch key to the special-sign label and Korean
            // keyboard image, so switchKeyboardLabel starts from a known state.
            tvChangeKeyboard.setText(R.string.login_change_special_sign_keyboard);
            ivKeyboard.setBackgroundResource(R.drawable.ko_keyboard);

        } else {
            keyboardLayout.setVisibility(View.VISIBLE);
            keypadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 키패드의 키보드 전환키와 타이틀 변경
     */
    private void switchKeyboardLabel() {
        TextView tvChangeKeyboard = (TextView) keypadLayout.findViewById(R.id.tv_change_keyboard);
        ImageView ivKeyboard = (ImageView) keypadLayout.findViewById(R.id.iv_keyboard);

        int resId;
        // The current label decides the next state: special-sign label switches to the Hangul
        // label with the special-sign image, anything else switches back.
        if (tvChangeKeyboard.getText().toString().equals(getString(R.string.login_change_special_sign_keyboard))) {
            tvChangeKeyboard.setText(R.string.login_change_hangul_keyboard);
            resId = R.drawable.sg_keyboard;
        } else {
            tvChangeKeyboard.setText(R.string.login_change_special_sign_keyboard);
            resId = R.drawable.ko_keyboard;
        }
        ivKeyboard.setBackgroundResource(resId);
    }

    /**
     * 비밀번호 입력용 보안 키패드 화면을 띄운다.
     */
    private void startTransKeyActivity() {

        Intent intent = new Intent(mContext, CustomTransKeyActivity.class);
        intent.putExtra(StringDecoder.decode("\u4b14mCIL$5sf|OC#Fb&L,dXj**7?iCi"), getString(R.string.login_user_pw));
        // The secure keypad always receives a user id; when none is set, a random key is generated
        // once and kept in the field, so later launches reuse the same value.
        if (TextUtils.isEmpty(userId2)) {
            userId2 = Convert.getRandomKey();
        }
        intent.putExtra(StringDecoder.decode("\u5446(DSuL-F7!8XKaWz{,_1}(wf&8T*37;3Zz"), userId2);

        TransKeyParam transKeyParam = new TransKeyParam();
        transKeyParam.mSecuType = StringDecoder.decode("\u3c2am$<");
        transKeyParam.mTransKeyXecureEncrypted = 0;
        transKeyParam.mKeypadType = 0;
        transKeyParam.mLabelName = getString(R.string.login_user_pw_label);
        transKeyParam.mHint = "";
        // Password length accepted by the keypad is 4 to 15 characters, and the entered count is
        // shown.
        transKeyParam.mMinLength = 4;
        transKeyParam.mMaxLength = 15;
        transKeyParam.mIsShowInputLength = true;

        // The keypad takes its fields as a list; this screen sends a single password field.
        ArrayList<TransKeyParam> paramList = new ArrayList<>();
        paramList.add(transKeyParam);

        intent.putExtra(StringDecoder.decode("\u3548TeDy__DfyS;_&|{/a]g]&p]Zmb}[%#o;pbfgFy"), paramList);

        // Request code 0 identifies the keypad result when it returns.
        startActivityForResult(intent, 0);
    }

}
