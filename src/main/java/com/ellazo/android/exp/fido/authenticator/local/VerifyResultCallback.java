/*
 * Receives the verification or registration outcome from Authenticate_Wrapper and moves
 * NormalVerificationActivity to its next step by writing its fields directly. On success it
 * derives respTlv from the returned key string and the activity's wrapKey, then calls
 * setUVToken(null). A null derivation or any failure sets a flag and calls finishWithResult.
 */
package com.ellazo.android.exp.fido.authenticator.local;

import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.authenticator.local.wrapper.Authenticate_Callback;

import java.nio.charset.Charset;

final class VerifyResultCallback implements Authenticate_Callback {

	private NormalVerificationActivity activity = null;

	VerifyResultCallback(NormalVerificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onResultVerify(boolean result, String mResult) {
		

		if (result) {

			if (mResult == null) {
				// UniqueKey가 없어서 임시값을 넣음.
				Logger2.log(getClass().getName(), "UniqueKey가 없음.");
				// Without a key string, derivation still runs on the bytes of this fixed
				// placeholder.
				mResult = "Temp_Unique_Key";
			}

			// The sign path tries deriveKey first and falls back to deriveKeyWithTag with
			// deviceId; register uses only the tagged form.
			if(activity.opType != 0) {
				activity.respTlv = activity.authenticator.deriveKey(
						mResult.getBytes(Charset.forName("UTF-8")),
						activity.wrapKey);
				
				if(activity.respTlv == null) {
					
					activity.respTlv = activity.authenticator.deriveKeyWithTag(
							mResult.getBytes(Charset.forName("UTF-8")),
							activity.wrapKey, activity.deviceId);			
				}
			} else {
				activity.respTlv = activity.authenticator.deriveKeyWithTag(
						mResult.getBytes(Charset.forName("UTF-8")),
						activity.wrapKey, activity.deviceId);
			}

			// If derivation returns null, the activity ends here and the command never runs.
			if (activity.respTlv == null) {
				activity.internalError = true;
				activity.finishWithResult();
			} else {
				Logger2.log(getClass().getName(), "일반FIDO 요청");
				activity.setUVToken(null);
			}
			
			return;

		}

		// Reached only on failure; a null mResult fails both comparisons and counts as an internal
		// error.
		if (!result
				&& "AuthResult_UserCancel".equalsIgnoreCase(mResult)) {
			activity.userCancelled = true;
		} else if (!result && "AuthResult_Locking_Wait".equalsIgnoreCase(mResult)) {
			activity.fingerMismatch = true;
		} else {
			activity.internalError = true;
		}

		activity.finishWithResult();

	}

	@Override
	public final void onResultRegister(boolean result, String mResult) {
		if (result) {
			
			if (mResult == null) {
				// UniqueKey가 없어서 임시값을 넣음.
				Logger2.log(getClass().getName(), "UniqueKey가 없음.");
				mResult = "Temp_Unique_Key";
			}
			
			if(activity.opType != 0) {
				activity. respTlv = activity.authenticator
						.deriveKey(
								mResult.getBytes(Charset
										.forName("UTF-8")),
								activity.wrapKey);
				
				if(activity.respTlv == null) {
					
					activity. respTlv = activity.authenticator
							.deriveKeyWithTag(
									mResult.getBytes(Charset
											.forName("UTF-8")),
									activity.wrapKey, activity.deviceId);			
				}
			} else {
				activity. respTlv = activity.authenticator
						.deriveKeyWithTag(
								mResult.getBytes(Charset
										.forName("UTF-8")),
								activity.wrapKey, activity.deviceId);
			}

			if (activity.respTlv == null) {
				activity.internalError = true;
				activity.finishWithResult();
			} else {
				Logger2.log(getClass().getName(), "일반FIDO 요청");
				activity.setUVToken(null);
			}
			
			return;

		}

		activity.userCancelled = true;
		activity.finishWithResult();

	}
}
