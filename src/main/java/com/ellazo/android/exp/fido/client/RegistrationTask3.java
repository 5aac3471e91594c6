/*
 * Executes one numbered step of a registration run on the main thread and moves on by calling
 * flow.runStep. Step 1 discovers authenticators, step 2 checks for a result intent, and step 3
 * posts the Reg request to startUrl. Step 4 extracts messageData from the authenticator intent,
 * step 5 posts it to finishUrl, and step 6 reports to KICARegistration.mOperationCallback and
 * closes the activity. Network replies come back through flow.callback, not through this class.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.application.GetUAFRequest;

final class RegistrationTask3 extends AsyncTask<Object, Void, Void> {
	private RegistrationFlow flow;
	private int step = -1;
	private Bundle bundle = null;

	RegistrationTask3(RegistrationFlow flow) {
		this.flow = flow;
	}
	
	@Override
	protected final Void doInBackground(Object... params) {
		step = (Integer) params[0];
		bundle = (Bundle) params[1];
		
		return null;
	}	
	
	@Override
	protected final void onPostExecute(Void result) 
	{
	    super.onPostExecute(result);

	    switch (step) {
	    case 1: // start application :  ASM를 호출하여 인증기를 검색한다.
	    	ProgressManager.show(flow.context, flow.cancelable);
	    	// Discovery runs here whatever errorCode is, using a fresh helper rather than
	    	// flow.service.
	    	Bundle b = new FidoClientHelper(flow.errorCode).processAuthRequest(flow.context, "DISCOVER", FIDOClientActivity.regiInitReq, 1);
	    	int rc = b.getInt("ErrorCode");
	    	
	    	if ( rc == 0 ) {
	    		flow.result = new KICAFIDOResult(0, "성공");
	    	} else {
	    		flow.result = new KICAFIDOResult(rc, b.getString("ErrorMessage"));
	    	}
	    	
	    	// On success no further step is started from here, and the progress dialog stays
	    	// shown.
	    	if (flow.result.getErrorCode() != 0) {
	    		flow.runStep(6, bundle);
	    	}
	    	
	    	break;
	    case 2: // 클라이언트에서 전달된 파라미터를 수신 하는 단계.  >>> Intent Receiver 기능 수행
	    	ProgressManager.show(flow.context, flow.cancelable);
			if (flow.resultIntent == null) {
				flow.result = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER, "전달 인자값이 올바르지 않습니다.");
				flow.runStep(6, bundle);
			} else {
				flow.runStep(3, bundle);
			}
			
			break;
	    case 3: // 서버로 UAF 메시지를 생성하여 전달하는 단계
			GetUAFRequest getUAFRequest = new GetUAFRequest();
			// Modifies the caller's table: version becomes 1.0.0, replacing any value it held.
			// This also means buildRpContext never receives an empty table from this step.
			flow.parameters.put("version", "1.0.0");
			String context = flow.buildRpContext(flow.parameters);

			getUAFRequest.setOp("Reg");
			getUAFRequest.setContext(context);
			String startUAFProtocol = getUAFRequest.toJSON();
			
			// Hands the request text to the helper before it is sent.
			flow.service.setContext(startUAFProtocol);
			
			// START OPERATION
			FidoNetwork.sendRequest(flow.startUrl, 1, startUAFProtocol, flow.callback);	
			
	    	break;
	    case 4: // 클라이언트에서 전달된 파라미터 중 UAFMessage를 이용해 UAF 분석 후 처리하는 단계.  
	    	ProgressManager.show(flow.context, flow.cancelable);
			if (flow.resultIntent == null) {
				flow.result = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER, "전달 인자값이 올바르지 않습니다.");
				flow.runStep(6, bundle);
			} else {
				Bundle b2 = flow.service.handleIntentResult(flow.context, flow.resultIntent);
				int rc2 = b2.getInt("ErrorCode");
				
				if (rc2 != 0) {
					flow.result = new KICAFIDOResult(rc2, b2.getString("ErrorMessage"));
				} else {
					flow.result = new KICAFIDOResult(rc2, "SUCCESS");
					flow.messageData = b2.getString("MessageData");
				}
				
				// Cleared so that a later step 4 needs a fresh setResultIntent; without one, that
				// step reports ERROR_INVALID_PARAMETER.
				flow.resultIntent = null;
				
				if (flow.result.getErrorCode() != 0) {
					Logger2.log(flow.tag, "Error>> Check LastError() API");
					flow.runStep(6, bundle);
				} else {
					flow.runStep(5, bundle);
				}
			}
			
			break;
	    // Relies on the messageData set by a successful step 4.
	    case 5: // 결과 메시지를 서버로 전달 
			// FINISH 
			FidoNetwork.sendRequest(flow.finishUrl, 2, flow.messageData, flow.callback);
	    	break;
	    // onMessage with the post data runs only for a successful run, and before onResult.
	    // context must be an Activity for the finish calls.
	    case 6: // 종료 처리 단계
	    	ProgressManager.hide();
	    	
	    	if (flow.succeeded)
	    		KICARegistration.mOperationCallback.onMessage(flow.service.getPostData());
	    	KICARegistration.mOperationCallback.onResult(flow.succeeded, flow.result);
	    	
	    	((Activity)flow.context).finish();
	    	((Activity)flow.context).overridePendingTransition(0, 0);
	    	break;
	    // Any other step number, including 7, does nothing here.
	    default:
	    
	    	break;
	   }

	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
