/*
 * Runs one numbered step of an authentication run on the main thread, then moves on by calling
 * flow.runStep again. Steps 1 and 2 discover authenticators and check for a result intent. Steps 3
 * and 5 post to the start and finish URLs, with replies going to flow.callback, and step 4 turns
 * the authenticator intent into messageData. Steps 6 and 7 report to
 * KICAAuthentication.mOperationCallback and close the activity. Progress is shown in steps 1, 2
 * and 4, and hidden in steps 6 and 7 or by the callback.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.application.GetUAFRequest;

final class AuthenticationTask2 extends AsyncTask<Object, Void, Void> {
	private AuthenticationFlow flow;
	private int step = -1;
	private Bundle bundle = null;

	AuthenticationTask2(AuthenticationFlow flow) {
		this.flow = flow;
	}
	
	@Override
	protected final Void doInBackground(Object... params) {
		// runStep always passes exactly two arguments: an Integer step, and a Bundle or null.
		step = (Integer) params[0];
		bundle = (Bundle) params[1];
		
		return null;
	}	
	
	@Override
	protected final void onPostExecute(Void result) 
	{
	    super.onPostExecute(result);

	    // A step outside 1 to 7 does nothing, so the run stops there and any progress dialog
	    // already shown stays visible.
	    switch (step) {
	    case 1: // start application :  ASM를 호출하여 인증기를 검색한다.
	    	ProgressManager.show(flow.context, flow.cancelable);
	    	// Worked numbers: 2000 gives remainder 0, leaves result null and moves to step 2; 1003
	    	// gives remainder 3 and starts no step.
	    	int odd = flow.errorCode%1000;
	    	
	    	// Only 1001 and 1002 run DISCOVER. Any other code leaves the result null, so the
	    	// error check below is skipped.
	    	switch (flow.errorCode) {
			case 1001:
				ProgressManager.hide();
				Bundle b9 = new FidoClientHelper(flow.errorCode).processAuthRequest(flow.context, "DISCOVER", FIDOClientActivity.authInitReq, 1);
		    	int rc9 = b9.getInt("ErrorCode");
		    	
		    	if ( rc9 == 0 ) {
		    		flow.result = new KICAFIDOResult(0, "성공");
		    	} else {
		    		flow.result = new KICAFIDOResult(rc9, b9.getString("ErrorMessage"));
		    	}
				break;

			case 1002:
				ProgressManager.hide();
				Bundle b0 = new FidoClientHelper(flow.errorCode).processAuthRequest(flow.context, "DISCOVER", FIDOClientActivity.authInitReq, 1);
		    	int rc0 = b0.getInt("ErrorCode");
		    	
		    	if ( rc0 == 0 ) {
		    		flow.result = new KICAFIDOResult(0, "성공");
		    	} else {
		    		flow.result = new KICAFIDOResult(rc0, b0.getString("ErrorMessage"));
		    	}
				break;

			// The progress shown above is not hidden on this path.
			default:
				flow.result = null;
				break;
			}
	    	
	    	if (flow.result != null && flow.result.getErrorCode() != 0) {
	    		flow.runStep(6, bundle);
	    		return;
	    	}
	    	
			// 1001 and 1002 have a nonzero remainder, so step 2 is started here only for
			// other codes whose remainder is 0.
			if (odd == 0) {
				Intent i = new Intent();
				// An empty Intent is enough to pass the null test in step 2.
				flow.setResultIntent(i);

				flow.runStep(2, bundle);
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
			// Writes into the caller's table, so the caller sees version 1.0.0 afterwards, and any
			// version value it supplied is replaced.
			flow.parameters.put("version", "1.0.0");
			String context = flow.buildRpContext(flow.parameters);
			
			getUAFRequest.setOp("Auth");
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
				
				// Clearing the intent means that a second step 4 without a new setResultIntent
				// reports ERROR_INVALID_PARAMETER.
				flow.resultIntent = null;
				
				if (flow.result.getErrorCode() != 0) {
					Logger2.log(flow.tag, "Error>> Check LastError() API");
					flow.runStep(6, bundle);
				} else {
					flow.runStep(5, bundle);
				}
			}
			
			break;
	    // Sends the messageData kept by a successful step 4 to finishUrl; the reply is handled by
	    // flow.callback.
	    case 5: // 결과 메시지를 서버로 전달 
			// FINISH 
			FidoNetwork.sendRequest(flow.finishUrl, 2, flow.messageData, flow.callback);
	    	break;
	    // Post data goes to onMessage only on success, and always before onResult. context must be
	    // an Activity, or the casts below throw ClassCastException.
	    case 6: // 종료 처리 단계
	    	ProgressManager.hide();
	    	
	    	if (flow.succeeded)
	    		KICAAuthentication.mOperationCallback.onMessage(flow.service.getPostData());
	    	KICAAuthentication.mOperationCallback.onResult(flow.succeeded, flow.result);
	    		    
	    	((Activity)flow.context).finish();
	    	((Activity)flow.context).overridePendingTransition(0, 0);
	    	
	    	this.cancel(true);
	    	
	    	break;
	    // Reports the user-check outcome without calling onMessage or reading post data.
	    case 7:
	    	// 사용자 식별 결과 전달
	    	ProgressManager.hide();
	    	KICAAuthentication.mOperationCallback.onResult(flow.succeeded, flow.result);
	    	((Activity)flow.context).finish();
	    	((Activity)flow.context).overridePendingTransition(0, 0);
	    	break;
	    default:
	    
	    	break;
	   }

	}
	
	@Override
	protected final void onPreExecute() 
	{
	    super.onPreExecute();
	}
}
