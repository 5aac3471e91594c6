/*
 * Acts as the client Activity that other apps start for a result. onCreate resets shared state and
 * sets the static clientEnabled flag. onResume reads UAFIntentType, clears that flag and passes
 * the intent to UAFProcessor.processRequest, so later resumes of the same launch do not dispatch
 * again. Results delivered to onActivityResult go to UAFProcessor.processResponse. Each failure
 * path clears AsmManager and UAFProcessor state, resets ACCESS_FIDOClient_STATE and returns
 * RESULT_CANCELED with the request type, component name and a short errorCode.
 */
package com.ellazo.android.exp.fido.client.uafprocess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellazo.android.exp.fido.client.AsmManager;
import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.client.RegistrationClient;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;

public class UAFClient extends Activity {
	public final static int ACCESS_ACCEPTED_STATE = 0xA4;
	public final static int ACCESS_REJECTION_STATE = 0xA3;
	/**
	 * Static and shared: OperationCallback and UAFProcessor also set it back to the accepted
	 * value.
	 */
	public static int ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;

	private String uafType;
	/**
	 * Guards onResume: set in onCreate and cleared just before a request is dispatched.
	 */
	private static boolean clientEnabled;
	@SuppressWarnings("unused")
	private static final String TAG = UAFClient.class.getSimpleName();

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		Logger2.debug("KICA_Client", "onActivityResult in...");
		Logger2.debug("KICA_Client", "resultCode = " + resultCode);
		short errorCode = 255;
		if (resultCode == RESULT_OK) {
			try {
				UAFProcessor.processResponse(this, reqCode, data);
				return;
			} catch (UAFException e) {
				AsmManager.clearState();
				UAFProcessor.clear();
				ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
				Intent intent = new Intent();
				intent.putExtra("UAFIntentType", uafType);
				intent.putExtra("componentName",
						getComponentName().flattenToString());
				intent.putExtra("errorCode", (short) e.getStatusCode());
				this.setResult(RESULT_CANCELED, intent);
				this.finish();
				this.overridePendingTransition(0, 0);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				AsmManager.clearState();
				UAFProcessor.clear();
				ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
				Intent intent = new Intent();
				intent.putExtra("UAFIntentType", uafType);
				intent.putExtra("componentName", getComponentName().flattenToString());
				intent.putExtra("errorCode", errorCode);
				this.setResult(RESULT_CANCELED, intent);
			}
		} else {
			AsmManager.clearState();
			UAFProcessor.clear();
			ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", uafType);
			intent.putExtra("componentName", getComponentName().flattenToString());
			if (data != null && data.getExtras() != null) {
				errorCode = data.getExtras().getShort("errorCode");
				intent.putExtra("errorCode", errorCode);
			}
			else {
				intent.putExtra("errorCode", errorCode);
			}
			this.setResult(RESULT_CANCELED, intent);
		}
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(RegistrationClient.getLayoutResource(this, "kica_fc_activity_main"));
		procAct = this;
		turnOnClient();
		AsmManager.clearState();
		UAFProcessor.clear();
		AsmManager.initialize(this);
		Logger2.debug("KICA_Client", "FIDO Client onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getExtras() must be non-null here. uafType is kept so that error intents can echo it.
		uafType = getIntent().getExtras().getString("UAFIntentType");
		Logger2.debug("KICA_Client", "FIDO Client onResume uafType : " + uafType);

		short errorCode = 255;
		try {
			if (!isEnableClient()) {
				Logger2.debug("KICA_Client", "clientstate is UAFClientDisable");
				return;
			}
			// Dispatch happens only when both AsmManager checks return true. Otherwise the
			// activity stays open with clientEnabled still set, and the next resume repeats the
			// check.
			if (AsmManager.isAsmLimitReached() && AsmManager.isAppRegisterLimitReached()) {
				turnOffClient();
				Logger2.debug("KICA_Client", "UAFProcessor.ProcessRequest(this, getIntent()) called");
				UAFProcessor.processRequest(this, getIntent());
			}
		} catch (UAFException e) {
			e.printStackTrace();
			AsmManager.clearState();
			UAFProcessor.clear();
			ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", uafType);
			intent.putExtra("componentName", getComponentName().flattenToString());
			intent.putExtra("errorCode", (short) e.getStatusCode());
			this.setResult(RESULT_CANCELED, intent);

			this.finish();
			this.overridePendingTransition(0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			AsmManager.clearState();
			UAFProcessor.clear();
			ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", uafType);
			intent.putExtra("componentName", getComponentName().flattenToString());
			intent.putExtra("errorCode", errorCode);
			this.setResult(RESULT_CANCELED, intent);
			this.finish();
			this.overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger2.debug("KICA_Client", "FIDO Client onStart");
	}

	public static boolean isEnableClient() {
		Logger2.debug("KICA_Client", "isEnableClient called client : " + clientEnabled);
		return clientEnabled;
	}

	/**
	 * A null listener on the positive button makes OK simply dismiss the dialog.
	 */
	public static void showOkDialogWithText(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	public static void turnOffClient() {
		clientEnabled = false;
		Logger2.debug("KICA_Client", "turnOffClient called client : " + clientEnabled);
	}

	public static void turnOnClient() {
		clientEnabled = true;
		Logger2.debug("KICA_Client", "turnOnClient called client : " + clientEnabled);
	}

	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Activity procAct = null;
}
