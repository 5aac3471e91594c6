/*
 * Answers an ASM GetRegistrations request in two background stages that share state through the
 * owning GetRegistrationsTask. Stage 1 builds the request, looks up the authenticator by index and
 * lists app registrations. The app ID is the Base64URL form of the calling app's signing
 * certificate hash, and the user is the encoded "defaultUser". Stage 1 always queues stage 2, even
 * after a failure that only set status 1. Stage 2 serializes the response as JSON and returns it
 * as the activity result.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.api.obj.AppRegistration;
import com.ellazo.android.exp.fido.asm.api.obj.GetRegistrationsOut;
import com.ellazo.android.exp.fido.asm.api.obj.GetRegistrationsResponse;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

/**
 * One instance per stage: params[0] is the stage as an Integer and params[1] is the Bundle that is
 * forwarded.
 */
final class GetRegistrationsStepTask extends AsyncTask<Object, Object, Void> {

	private int stage = -1;
	private Bundle bundle = null;
	
	private GetRegistrationsTask task = null;

	private GetRegistrationsStepTask(GetRegistrationsTask task) {
		super();
		this.task = task;
	}

	/**
	 * Package-visible constructor; it sets the owner task through the private constructor.
	 */
	GetRegistrationsStepTask(GetRegistrationsTask task, byte marker) {
		this(task);
	}

	protected final Void doInBackground(Object... params) {
		stage = ((Integer) params[0]).intValue();
		bundle = ((Bundle) params[1]);
		
		switch (stage) {
		case 1:
			task.m_currentStage = 1;

			task.m_request = task.createGetRegistrationsRequest();
			
			AsmLogger.debug("KICA_ASM", "createGetRegistrationsRequest: " + task.m_request);
			
			if (task.m_request != null) {
				short index = task.m_request.getAuthenticatorIndex();
				// The authenticator index from the request selects the authenticator record. A
				// null result sets status 1.
				task.m_authenticator = task.m_asmDBHelper.getASMAuthenticator(index);
				if (task.m_authenticator != null) {

					// The app ID comes from the calling activity's signing certificate hash,
					// encoded as Base64URL.
					String appID = Base64URLHelper.encodeToString(AsmHelper
							.getSigningCertHash(task.m_activity));

					// defaultUser 기준으로 등록 정보를 조회함
					String user = Base64URLHelper.encodeToString("defaultUser".getBytes());
					// Registrations are looked up for this app and the encoded default user only.
					AppRegistration[] appregs = task.getAppRegistrations(appID, user);
					task.m_getRegistrationsOut = new GetRegistrationsOut();
					task.m_getRegistrationsOut.setAppRegs(appregs);
				} else {
					task.m_statusCode = 1;
				}
			} else {
				task.m_statusCode = 1;
			}

			// Stage 2 is queued whether or not stage 1 succeeded. On failure the response carries
			// only status 1.
			task.executeTask(2, bundle);
			break;

		case 2:
			task.m_currentStage = 2;

			GetRegistrationsResponse getRegsResponse = new GetRegistrationsResponse();
			getRegsResponse.setStatusCode(task.m_statusCode);
			// m_getRegistrationsOut is attached only when the status is 0.
			if (task.m_statusCode == 0)
				getRegsResponse.setResponseData(task.m_getRegistrationsOut);

			String getRegsResponseStr = getRegsResponse.toJSON();
			AsmLogger.debug("KICA_ASM", "ASM GetRegistrations Response: " + getRegsResponseStr);

			// A shared static state on ASMActivity is set before the JSON is returned in the
			// "message" extra and the activity closes without animation.
			ASMActivity.ACCESS_AUTH_STATE = 164;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("message", getRegsResponseStr);
			task.m_activity.setResult(Activity.RESULT_OK, returnIntent);
			task.m_activity.finish();
			task.m_activity.overridePendingTransition(0, 0);
			break;
		}
		return null;
	}

	protected final void onPostExecute(Void rlt) {
		super.onPostExecute(rlt);
	}

	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
