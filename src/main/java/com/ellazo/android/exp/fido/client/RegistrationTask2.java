/*
 * Runs the registration flow one step per task, in onPostExecute on the main thread. Step 1 reads
 * certificate info from the authenticator and stops with an error if no subject DN is found. Step
 * 2 sends the Reg request carrying that DN. Step 3 reports through KICARegistration's callback and
 * finishes the activity. Between steps 2 and 3, control passes through RegistrationCallback when
 * the server answers.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.authenticator.kfido.Auth_CMP;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.uaf.application.GetUAFRequest;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

import java.util.HashMap;

final class RegistrationTask2 extends AsyncTask {
	private RegistrationClient owner;
	
	RegistrationTask2(RegistrationClient owner) {
		this.owner = owner;
	}
	
	private int step = -1;
	private Bundle args = null;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		step = (Integer)params[0];
		args = (Bundle)params[1];
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Void)result);
		
		switch (this.step) {
		case 1:
			// 인증장치에 등록된 Subject DN 조회
			ProgressManager.show(this.owner.context, this.owner.active);
			
			Auth_CMP cmp = new Auth_CMP();
			
			HashMap<String, String> map = cmp.getCertificateInfo(this.owner.context);
			
			try {
				// A null map, a missing RESULT_MESSAGE or a parse failure is only printed;
				// subjectDN then stays null and the check below routes to step 3.
				KICACertificateInfo certi = KICACertificateInfo.fromJSON(map.get("RESULT_MESSAGE"));
				
				this.owner.subjectDN = certi.getSubjectDN();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (this.owner.subjectDN == null) {
				this.owner.result = new KICAFIDOResult(KICAFIDOResult.ERROR_NOT_REGISTER_SIGNCERT, "인증장치에 등록된 인증서가 없습니다.");
				this.owner.runStep(3, this.args);
				break;
			} else {			
				this.owner.runStep(2, this.args);
			}				
			
			break;
			
		case 2:
			// UAF Reg Request message 전송
			GetUAFRequest request = new GetUAFRequest();
		
			// Writes into the caller's table, so version, certDn and aaid are added to whatever
			// keys it already holds. Step 1 guarantees subjectDN is non-null here, which
			// Hashtable.put requires.
			this.owner.requestParams.put("version", "1.0.0");
			this.owner.requestParams.put("certDn", this.owner.subjectDN);
			this.owner.requestParams.put("aaid", "0100#0010");
			String context = RegistrationClient.buildRpContext(this.owner.requestParams);
			
			request.setOp("Reg");
			request.setContext(context);
			
			String payload = request.toJSON();
			
			// No step is scheduled here; RegistrationCallback runs step 3 on a reply or an error.
			FidoNetwork.sendRequest(this.owner.serverUrl, 1, payload, owner.callback);
			
			break;
			
		case 3: // Result
			ProgressManager.hide();
			// succeeded is set only by RegistrationCallback, so a failure in step 1 reports false.
			KICARegistration.mOperationCallback.onResult(this.owner.succeeded, this.owner.result);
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
