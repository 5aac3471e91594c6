/*
 * Finishes the ASM activity with the authenticator's outcome. RESULT_CODE becomes the activity
 * result code, and RESULT_MESSAGE is returned as the "message" extra.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Intent;

import com.ellazo.android.exp.fido.authenticator.kfido.ResultCallback;

import java.util.HashMap;

final class ASMResultListener implements ResultCallback {

	private ASMActivity activity;

	ASMResultListener(ASMActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResult(HashMap<String, String> tlvMap) {
		Intent i = new Intent();
		i.putExtra("message", tlvMap.get("RESULT_MESSAGE"));
		// Integer.valueOf throws NumberFormatException when RESULT_CODE is missing or not numeric.
		int result = Integer.valueOf(tlvMap.get("RESULT_CODE"));

		this.activity.setResult(result, i);
		this.activity.finish();
		this.activity.overridePendingTransition(0, 0);
	}

}
