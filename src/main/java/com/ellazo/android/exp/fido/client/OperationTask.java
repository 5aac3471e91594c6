/*
 * Runs one step of an OperationClient operation in onPostExecute on the main thread. Step 0 sends
 * a DISCOVER request, step 1 handles the intent set on the client, and step 5 reports to the Reg,
 * Auth or Dereg callback chosen by the operation name, then finishes the activity. Step 0 jumps to
 * 5 only on error; on success it schedules nothing, and step 1 later reads the intent set through
 * setIntent.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;

final class OperationTask extends AsyncTask {
	private OperationClient owner;
	
	OperationTask(OperationClient owner) {
		this.owner = owner;
	}
	
	private int step = -1;
	private Bundle args = null;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		this.step = (Integer)params[0];
		this.args = (Bundle)params[1];
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Void)result);
		Bundle processResult;
		
		switch (this.step) {
		case 0: // Discover
			processResult = this.owner.service.processAuthRequest(this.owner.context, 
					"DISCOVER", FIDOClientActivity.discoverReq, 1);
			
			int error = processResult.getInt("ErrorCode");
			if (error == 0) {
				this.owner.result = new KICAFIDOResult(0, "성공");
			} else {
				this.owner.result = new KICAFIDOResult(error, processResult.getString("ErrorMessage"));
			}
			
			if (this.owner.result.getErrorCode() != 0) {
				// Passes the helper's result bundle as args to step 5, which does not read it.
				this.owner.runStep(5, processResult);
			}
			
			break;
			
		case 1: // Intent 반환 값 처리
			processResult = this.owner.service.handleIntentResult(this.owner.context, this.owner.intent);			
			
			int errorCode = processResult.getInt("ErrorCode");
			this.owner.result = (errorCode != 0) ? new KICAFIDOResult(errorCode, processResult.getString("ErrorMessage")) 
					: new KICAFIDOResult(errorCode, "SUCCESS");
			
			// The intent is cleared and finished is set even when errorCode is nonzero; the result
			// carries any failure.
			this.owner.intent = null;
			this.owner.finished = true;
			this.owner.runStep(5, this.args);
			break;
			
		case 5: // Result
			// Names are matched ignoring case. A name matching none of the three reports to no
			// callback, but the activity is still finished.
			if (this.owner.operation.equalsIgnoreCase("Reg"))
				KICARegistration.mOperationCallback.onResult(this.owner.finished, this.owner.result);
			else if (this.owner.operation.equalsIgnoreCase("Auth"))
				KICAAuthentication.mOperationCallback.onResult(this.owner.finished, this.owner.result);
			else if (this.owner.operation.equalsIgnoreCase("Dereg"))
				KICADeregistration.mOperationCallback.onResult(this.owner.finished, this.owner.result);
			
			((Activity)this.owner.context).finish();
			((Activity)this.owner.context).overridePendingTransition(0,  0);
			break;
		}
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
