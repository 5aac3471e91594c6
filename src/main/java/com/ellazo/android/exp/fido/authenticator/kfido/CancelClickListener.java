/*
 * Dialog button listener for the cancel choice: it closes the dialog, then calls
 * CertSelectActivity.clearUserCancelled with its stored owner activity and false.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.DialogInterface;

/**
 * "인증서 선택"화면에서 사용자가 "취소"버튼을 선택할 때 발생하는 이벤트를 처리한다.
 */

final class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener(CertSelectActivity certSelectActivity) {
		owner = certSelectActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		CertSelectActivity.clearUserCancelled(owner, false);
	}
	
	private CertSelectActivity owner;	
	
}
