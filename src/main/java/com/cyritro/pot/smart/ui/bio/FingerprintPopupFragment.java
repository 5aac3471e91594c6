/*
 * Borderless, transparent dialog that shows fingerprint prompt text. It can be closed only through
 * its cancel button or the back key. Both call popupListener.cancelIdentify, when one is set, and
 * then dismiss. showMessage replaces the text and shakes it. It needs onCreateView to have run
 * first, because messageView is assigned there.
 */
package com.cyritro.pot.smart.ui.bio;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyritro.pot.smart.R;

public class FingerprintPopupFragment extends DialogFragment implements View.OnClickListener {

    private View rootView;
    private TextView messageView;
    private BioAuthHelper popupListener = null;

    /**
     * 문구에 shake 애니메이션을 적용합니다.
     */
    public void shakeMessage() {
        Animation animation = AnimationUtils.loadAnimation(messageView.getContext(), R.anim.shake);
        messageView.startAnimation(animation);
    }

    /**
     * 팝업 취소 시 알림을 받을 리스너를 설정합니다.
     */
    public void setPopupListener(BioAuthHelper listener) {
        popupListener = listener;
    }

    public void showMessage(String msg) {
        messageView.setText(msg);
        shakeMessage();
    }

    @Override
    public void onClick(View view) {
        try {
            // Any exception from cancelIdentify or dismiss is discarded.
            switch (view.getId()) {
                case R.id.btn_cancel:
                    if (popupListener != null) {
                        popupListener.cancelIdentify();
                    }
                    dismiss();
                    break;
            }
        } catch (Exception e) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-frame style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        // Outside taps and the default back handling cannot close the dialog; closing goes through
        // paths that call cancelIdentify.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.fragment_bio_finger_popup, container, false);

        messageView = (TextView) rootView.findViewById(R.id.tv_push_msg);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The back key is consumed by returning true, so it cancels identification and closes the
        // dialog. Returning false for other keys leaves them to normal handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (popupListener != null) {
                        popupListener.cancelIdentify();
                    }
                    dismiss();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }
}
