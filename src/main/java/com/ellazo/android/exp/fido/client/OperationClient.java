/*
 * Holds the state that OperationTask uses to run a Reg, Auth or Dereg operation: context,
 * operation name, helper, the intent to handle and the result. Each runStep call starts a new
 * task, so these fields carry state between steps.
 */
package com.ellazo.android.exp.fido.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

public class OperationClient implements FidoClient {
	
	Context context = null;
	KICAFIDOResult result = null;
	Intent intent = null;
	
	FidoClientHelper service = null;
	
	String operation = null;
	/**
	 * Set in step 1 once the intent is handled, even if its error code is nonzero; step 5 reports
	 * it as the success flag.
	 */
	boolean finished = false;
	
	static {
		OperationClient.class.getSimpleName();
	}
	
	public OperationClient(Context context, String operation) {
		this.context = context;
		this.operation = operation;
		
		service = new FidoClientHelper(1001);
	}
	
	public final void runStep(int step, Bundle args) {
		new OperationTask(this).execute(step, args);
	}

	public final void setIntent(Intent i) {
		this.intent = i;
	}
	
}
