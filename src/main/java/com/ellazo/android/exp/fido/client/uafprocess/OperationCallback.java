/*
 * Continues a UAF_OPERATION request after its https app ID has been fetched asynchronously, using
 * the request fields captured by the constructor. On success the fetched body goes to
 * UAFProcessor.inOperation as the origin, together with a freshly computed caller facet ID, and
 * the activity stays open. On any failure, including a network error, it clears ASM and processor
 * state and accepts the client state again. It then sets a cancelled UAF_OPERATION_RESULT and
 * finishes with no transition animation.
 */
package com.ellazo.android.exp.fido.client.uafprocess;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.android.exp.fido.client.AsmManager;
import com.ellazo.android.exp.fido.client.FetchCallback;
import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;

final class OperationCallback implements FetchCallback {
	
	OperationCallback(final Activity activity, final String fidoOperation, final String protocolMessage, final String channel, final String kExclu) {
		this.activity = activity;
		this.fidoOperation = fidoOperation;
		this.protocolMessage = protocolMessage;
		this.channel = channel;
		this.kExclu = kExclu;
	}
	
	@Override
	public final void onSuccess(final String facetId) {
		try {
			Logger2.debug("KICA_Client", "ResponseBody is " + facetId);
			UAFProcessor.inOperation(this.activity, this.fidoOperation, this.protocolMessage, this.channel, FacetIdResolver.getFacetId(this.activity), facetId, this.kExclu);
			return;
		} catch (UAFException e) {
			AsmManager.clearState();
			UAFProcessor.clear();
			UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
			Intent aInt = new Intent();
			aInt.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			aInt.putExtra("componentName", activity.getComponentName().flattenToString());
			aInt.putExtra("errorCode", (short) e.getStatusCode());
			activity.setResult(Activity.RESULT_CANCELED, aInt);

		} catch (Exception e2) {
			AsmManager.clearState();
			UAFProcessor.clear();
			UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
			Intent aInt = new Intent();
			aInt.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			aInt.putExtra("componentName", this.activity.getComponentName().flattenToString());
			aInt.putExtra("errorCode", (short) 255);
			activity.setResult(Activity.RESULT_CANCELED, aInt);
		}
		
		this.activity.finish();
		this.activity.overridePendingTransition(0, 0);
	}

	/**
	 * Network failures always report errorCode 4001.
	 */
	@Override
	public final void onError(final String message) {
		
		Logger2.debug("KICA_Client", "Network Error : " + message);

		AsmManager.clearState();
		UAFProcessor.clear();
		UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
		Intent aInt = new Intent();
		aInt.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
		aInt.putExtra("componentName", activity.getComponentName().flattenToString());
		aInt.putExtra("errorCode", (short) 4001);
		activity.setResult(Activity.RESULT_CANCELED, aInt);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}
	
	private final Activity activity;
	private final String fidoOperation;
	private final String protocolMessage;
	private final String channel;
	private final String kExclu;
}
