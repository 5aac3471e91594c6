package com.cyritro.pot.smart.ui.login;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.PageInfo;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.common.util.NativePageLink;
import com.cyritro.pot.smart.ui.PopupWebActivity;
import com.cyritro.pot.smart.ui.SmartPageActivity;

import stringcrypt.StringDecoder;

public class IDLogin extends SmartPageActivity implements View.OnClickListener, View.OnFocusChangeListener {
    protected String userId;
    private boolean keyboardVisible;
    private String extraValue;

    // 입력 길이만큼 마스킹 문자를 보여주고, 입력이 있으면 힌트를 숨긴다
    private void setMaskedInput(int length, TextView target, View hintTextView) {
        // A zero or negative length clears the text and shows the hint again.
        if (length > 0) {
            StringBuilder maskedAppender = new StringBuilder();
            for (int i = 0; i < length; i++) {
                maskedAppender.append(StringDecoder.decode("\u4e15oX{8A"));
            }
            target.setText(maskedAppender.toString());
            if (hintTextView != null) {
                hintTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            target.setText("");
            if (hintTextView != null) {
                hintTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void navigateAfterLogin(int requestCode, String returnUrl) {
        if (!keyboardVisible) {
            // A pending extraValue opens that native page unless the session's 2-channel login
            // flag matches the decoded value; that case falls through to the return-URL handling.
            if (extraValue != null && !StringDecoder.decode("\u5420>fq").equals(SessionManager.getInstance().getLogin2ChYn())) {
                PageInfo pageInfo = new PageInfo(extraValue);
                NativePageLink.startNativePage(mContext, pageInfo);
            } else if (requestCode != 1003 && requestCode == 1005) {
                if (returnUrl.indexOf("SCLGN0020") != -1) {
                    // SCLGN0020 페이지는 팝업으로 연다
                    openPopupWeb(returnUrl);
                } else {
                    goWebUsingReturnUrl(returnUrl);
                }
            }
        }
        // Runs on every path, including while the keyboard is visible, so the login screen always
        // closes even when nothing is opened.
        finish();
    }

    private void openPopupWeb(String returnUrl) {
        Intent intent = new Intent(mContext, PopupWebActivity.class);
        intent.putExtra(StringDecoder.decode("\u39217EDa([)oaUdQ}d"), Constants.SITE_DOMAIN_URL + returnUrl);
        // CLEAR_TOP reuses an existing PopupWebActivity in the task and drops the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void updateHintVisibility(String hint, View hintView) {
        // Whitespace-only hint counts as empty and keeps the hint view visible; a null hint does
        // the same.
        hintView.setVisibility(hint != null && !"".equals(hint.trim()) ? View.INVISIBLE : View.VISIBLE);
    }
}
