/*
 * Runs one step of the deregistration flow for a DeregistrationClient. doInBackground only stores
 * the step number and bundle; all the work runs in onPostExecute on the main thread. Each step
 * either chains the next through owner.runStep or waits for the network callback. The steps are 1
 * (DISCOVER for some modes), 2 (intent check), 3 (send the Dereg request, answered through
 * DeregistrationCallback), 4 (process the intent set on the client) and 5 (report through
 * KICADeregistration's callback and finish the activity). Any error jumps to 5.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.application.GetUAFRequest;

final class DeregistrationTask extends AsyncTask {
	private DeregistrationClient owner;
	
	DeregistrationTask(DeregistrationClient owner) {
		this.owner = owner;
	}
	
	private int step = -1;
	private Bundle args = null;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		// The cast assumes params[0] is an Integer, which is what runStep passes.
		step = (Integer)params[0];
		args = (Bundle)params[1];
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Void)result);
		Bundle processResult;
		int errcode;
		
		switch (this.step) {
		case 1: // Init Deregistration
			Logger2.log("KICA_Client", "Stage01_InitDeregistration");
			ProgressManager.show(this.owner.context, this.owner.active);
			
			// groupIndex decides whether step 1 continues: mode 1000 gives 0 and moves on to step
			// 2, while 1001 or 1002 gives 1 or 2 and schedules no further step.
			int groupIndex = owner.mode % 1000;
			Result01:
			{
				switch (owner.mode) {
				case 1001:
					ProgressManager.hide();
					
					processResult = new FidoClientHelper(owner.mode).processAuthRequest(owner.context, "DISCOVER", FIDOClientActivity.deregInitReq, 1);
					
					errcode = processResult.getInt("ErrorCode");
					Logger2.log("KICA_Client", "=== resultCode: " + errcode);
					if (errcode == 0) {
						owner.result = new KICAFIDOResult(0, "성공");
					} else {
						owner.result = new KICAFIDOResult(errcode, processResult.getString("ErrorMessage"));
					}
					break Result01;
					
				case 1002:
					ProgressManager.hide();
					
					processResult = new FidoClientHelper(owner.mode).processAuthRequest(owner.context, "DISCOVER", FIDOClientActivity.deregInitReq, 1);
					
					errcode = processResult.getInt("ErrorCode");
					if (errcode == 0) {
						owner.result = new KICAFIDOResult(0, "성공");
					} else {
						owner.result = new KICAFIDOResult(errcode, processResult.getString("ErrorMessage"));
					}
					break Result01;
					
				// Other modes proceed with a success result.
				default:
					// Other modes skip DISCOVER and count as success.
					owner.result = new KICAFIDOResult(0, "성공");
					break Result01;
				}
			}
			
			Logger2.log("KICA_Client", "Stage01_InitDeregistration Result: " + owner.result.getErrorCode());
			if (owner.result.getErrorCode() != 0) {
				this.owner.runStep(5, this.args);
				break;
			}
			
			if (groupIndex == 0)
			{
				Logger2.log("KICA_Client", "Start Stage02");
				// A blank intent is set so that the null check in step 2 passes.
				owner.setIntent(new Intent());
				this.owner.runStep(2, this.args);
			}
			break;
			
		case 2: // Intent 확인
			Logger2.log("KICA_Client", "Stage02_makeUAFRequest");
			ProgressManager.show(this.owner.context, this.owner.active);
			
			if (this.owner.intent == null) {
				owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER, "전달 인자값이 올바르지 않습니다.");
				owner.runStep(5, this.args);
				break;
			} else
				this.owner.runStep(3, this.args);
			
			break;
			
		case 3: // UAF Dereq 요청
			Logger2.log("KICA_Client", "Stage03_SendUAFRequestMessage");
			GetUAFRequest request = new GetUAFRequest();
		
			// Adds version to the caller's own parameter table, so it appears in rpContext.
			owner.requestParams.put("version", "1.0.0");
			String context = DeregistrationClient.buildRpContext(owner.requestParams);
			
			request.setOp("Dereg");
			request.setContext(context);
			
			String payload = request.toJSON();
			
			// No step is scheduled here; DeregistrationCallback continues the flow when the reply
			// or error arrives.
			FidoNetwork.sendRequest(owner.serverUrl, 1, payload, owner.callback);
			
			break;
			
		case 4: // Intent 반환 값 처리
			ProgressManager.show(this.owner.context, this.owner.active);
			
			if (this.owner.intent == null) {
				owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER, "전달 인자값이 올바르지 않습니다.");
				owner.runStep(5, args);
			} else {
				processResult = this.owner.service.handleIntentResult(this.owner.context, this.owner.intent);
				
				int error = processResult.getInt("ErrorCode");
				KICAFIDOResult baseResult;
				if (error != 0) {
					baseResult = new KICAFIDOResult(error, processResult.getString("ErrorMessage"));
				} else {
					baseResult = new KICAFIDOResult(error, "SUCCESS");
					String userName = processResult.getString("userName");
					this.owner.userName = userName;
					Logger2.log("KICA_Client", "Dereg Task: " + owner.userName);
				}
				owner.result = baseResult;
				
				// completed stays false on failure, so onResult reports failure along with the
				// error result.
				if (owner.result.getErrorCode() == 0)
					owner.completed = true;
				
				this.owner.runStep(5, this.args);
			}
			break;
			
		case 5: // Result
			FidoNetwork.seed = null;
			ProgressManager.hide();
			// Reports, then finishes the owner's context, which must be an Activity; the zero
			// transition suppresses the close animation.
			KICADeregistration.mOperationCallback.onResult(this.owner.completed, this.owner.result);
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
