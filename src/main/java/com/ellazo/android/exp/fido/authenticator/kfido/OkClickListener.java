/*
 * Dialog button listener for the OK choice: it closes the dialog, then passes its stored
 * CertSelectActivity and null to CertSelectActivity.finishWithResult.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.DialogInterface;

/**
 * "인증서 선택"화면에서 사용자가 "확인"버튼을 선택할 때 발생하는 이벤트를 처리한다.
 */

final class OkClickListener implements DialogInterface.OnClickListener {

    OkClickListener(CertSelectActivity certSelectActivity) {
        owner = certSelectActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        CertSelectActivity.finishWithResult(owner, null);
    }

    private CertSelectActivity owner;

}
