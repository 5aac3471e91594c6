/*
 * Runs one stage of the ASM GetInfo flow on a background thread, reading and writing fields of the
 * owning GetInfoTask that the stages share. Each stage stores its result on the task and then asks
 * the task to run the next stage number with the same Bundle. The main path builds the command
 * (1), passes it to the handler (2), parses and checks the response (3) and builds GetInfoOut (4).
 * Discover types 2 and 3 then look up K-FIDO sign certificates (5–8), where stage 6 may hand
 * control to the activity for a user choice that stage 7 reads back. The stages covered here all
 * end at stage 9, which returns a GetInfoResponse as JSON in the activity result.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.GetInfoCmd;
import com.ellazo.android.exp.fido.asm.GetInfoCmdResp;
import com.ellazo.android.exp.fido.asm.GetInfoHandler;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoOut;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoResponse;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.protocol.Version;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KExclusiveData;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.util.ArrayList;

/**
 * Each instance handles one stage: params[0] is the stage as an Integer and params[1] is the
 * Bundle passed along to the next stage.
 */
final class GetInfoStepTask extends AsyncTask<Object, Object, Void> {

	/**
	 * Stays -1 until doInBackground reads params[0].
	 */
	private int stage = -1;
	private Bundle bundle = null;
	
	/**
	 * Owner task that holds every value passed between stages, such as the request, TLVs, status
	 * code and certificate lists.
	 */
	private GetInfoTask task = null;

	private GetInfoStepTask(GetInfoTask t) {
		super();
		this.task = t;
	}

	/**
	 * Package-visible constructor; it sets the owner task through the private constructor.
	 */
	GetInfoStepTask(GetInfoTask t, byte marker) {
		this(t);
	}

	/**
	 * A stage number without a case matches nothing in the switch, so the call returns null and
	 * queues no further stage.
	 */
	protected final Void doInBackground(Object... params) {
		this.stage = ((Integer) params[0]).intValue();
		this.bundle = ((Bundle) params[1]);

		switch (this.stage) {
		case 1:
			task.m_currentStage = 1;

			// A null request ends the flow at stage 9 with status 1.
			task.m_request = this.task.createGetInfoRequest();
			
			if (task.m_request != null) {
				Extension[] exts = task.m_request.getExts();
				// The owner task receives the request extensions only when some are present.
				if (exts != null)
	    			task.setIsSelectSignCert(exts);

				try {
					// The encoded command TLV is kept on the task for stage 2.
					task.m_getInfoCmdTLV = GetInfoCmd.createCmd();
				} catch(AuthException e) {
					AsmLogger.error("KICA_ASM"," GetInfoCmd.encode error: " + e.getMessage());
					// Status 1 is the general error code in this file, so stage 9 then returns a
					// response without data.
					task.m_statusCode = 1;
					task.executeTask(9, bundle);
					return null;
				}
			} else {
				AsmLogger.error("KICA_ASM", "Generate GetInfo is null");
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}

			task.executeTask(2, bundle);

			AsmLogger.info("KICA_ASM", "Stage1_ASM GetInfo handler [end]");
			break;

		case 2:
			task.m_currentStage = 2;

			GetInfoHandler handler = new GetInfoHandler();
			// The raw response TLV is stored for stage 3 to parse.
			task.m_getInfoRespTLV = handler.handleGetInfo(task.m_activity, task.m_getInfoCmdTLV);
			task.executeTask(3, bundle);

			AsmLogger.info("KICA_ASM", "Stage2_GetInfoCmd [end]");
			break;

		case 3:
			task.m_currentStage = 3;

			try {
				task.m_getInfoResp = GetInfoCmdResp.parse(task.m_getInfoRespTLV);
			} catch(AuthException e) {
				AsmLogger.error("KICA_ASM", "GetInfoCmdResp.decode error: " + e.getMessage());
				task.m_statusCode = 1;
				task.executeTask(9, bundle);
				return null;
			}
			// A non-zero authenticator status is converted to an ASM error code by the owner task
			// before the flow ends.
			if (task.m_getInfoResp.getStatusCode().shortValue() != 0) {
				task.m_statusCode = task.getASMErrorCode(task.m_getInfoResp.getStatusCode());
				task.executeTask(9, bundle);
				return null;
			}
			task.executeTask(4, bundle);

			AsmLogger.info("KICA_ASM", "Stage3_CheckGetInfoCmdResp [end]");
			break;

		case 4:
			task.m_currentStage = 4;

    		task.m_getInfoOut = new GetInfoOut();
    		AuthenticatorInfo[] infos = task.getAuthenticatorInfos();

    		/**
    		 * 등록된 AuthenticatorInfo 가 없는 경우 빈 배열 할당
    		 */
	        if (infos == null)
	        	infos = new AuthenticatorInfo[0];
	        
			task.m_getInfoOut.setAuthenticators(infos);

			// Status 0 is set here, so later discover stages that stop early without changing it
			// still return m_getInfoOut as a successful response.
			task.m_statusCode = 0;

			// Only types 2 and 3 continue to the sign certificate stages. Any other type returns
			// right away.
			switch(task.mGetInfoType) {
			case 2:
			case 3:
				AsmLogger.debug("KICA_ASM", "Discover -> Select UserID");
				task.executeTask(5, bundle);
				break;

			default:
				AsmLogger.debug("KICA_ASM", "General GetInfo");
				task.executeTask(9, bundle);
				break;
			}

			AsmLogger.info("KICA_ASM", "Stage4_GenerateGetInfoOut [end]");
			break;

		case 5:
			task.m_currentStage = 5;
			
			// Only the first authenticator's AAID is used. If stage 4 stored an empty array, the
			// flow goes to stage 9 with m_statusCode still 0.
			if (task.m_getInfoOut.getAuthenticators().length == 0) {
				task.executeTask(9, bundle);
				return null;
			}
			// The AAID selects which stored sign certificate list the database helper returns.
			String AAID = task.m_getInfoOut.getAuthenticators()[0].getAAID();
			
			task.m_signCertList = task.m_asmDbHelper.getSignCertList(AAID);
			// A null or empty list ends at stage 9 with status still 0, so the plain authenticator
			// list is returned.
			if (task.m_signCertList == null || task.m_signCertList.length <= 0) {
				AsmLogger.error("KICA_ASM", "It is not K-FIDO Style"); // K-FIDO Style 아님
				task.executeTask(9, bundle);
				return null;
			}

			// Type 2 wants one certificate, kept in a one-slot array that stage 6 or 7 fills. Type
			// 3 passes the whole list to stage 8.
			if (task.mGetInfoType == 2) {
				task.m_selectedB64URLCert = new String[1];

				task.executeTask(6, bundle);
			} else {
				task.m_selectedB64URLCert = task.m_signCertList;
				
				task.executeTask(8, bundle);
			}

			AsmLogger.info("KICA_ASM", "Stage5_SearchKSignCert [end]");
			break;

		case 6:
			task.m_currentStage = 6;

			// With exactly one certificate no selection screen is needed.
			if (task.m_signCertList.length == 1) {
				AsmLogger.debug("KICA_ASM", "K-FIDO Selected SignCert");

				task.m_selectedB64URLCert[0] = task.m_signCertList[0];
				task.executeTask(8, bundle);
			} else {
				AsmLogger.debug("KICA_ASM", "K-FIDO Multi SignCert");

				ArrayList<String> arrCertList = new ArrayList<String>();
				for (String s : task.m_signCertList)
					arrCertList.add(s);

				// No next stage is queued here. The selection result is expected later in the
				// Bundle that stage 7 reads.
				task.m_activity.startSelectUserSignCert(arrCertList, 2);

				AsmLogger.info("KICA_ASM", "Stage6_SelectKSignCert [end]");
			}
			break;

		case 7:
			task.m_currentStage = 7;

			// Bundle.getBoolean returns false for a missing key, so a bundle without these flags
			// is treated as a normal selection.
			boolean userCancel = bundle.getBoolean("usercancel");
			if (userCancel) {
				// A user cancel maps to status 3 and an internal error to status 1.
				task.m_statusCode = 3;

				task.executeTask(9, bundle);
				return null;
			}
			boolean intentError = bundle.getBoolean("internalerror");
			if (intentError) {
				task.m_statusCode = 1;

				task.executeTask(9, bundle);
				return null;
			}

			// The chosen certificate string goes into slot 0 of the one-slot array created in
			// stage 5.
			task.m_selectedB64URLCert[0] = bundle.getString("SelectedSignCert");
			if (task.m_selectedB64URLCert != null) {
				task.executeTask(8, bundle);

				AsmLogger.info("KICA_ASM", "Stage7_GetKSignCert");
			} else {
				task.m_statusCode = 1;

				task.executeTask(9, bundle);
				return null;
			}
			break;

		case 8:
			task.m_currentStage = 8;

			if (task.m_selectedB64URLCert == null) {
				AsmLogger.error("KICA_ASM", "Does not select SignCert");
				task.executeTask(9, bundle);
				return null;
			}
			
			// The info array matches the selected list by index. Null certificate strings are
			// skipped, which leaves their slots null.
			task.m_kCertInfo = new KICACertificateInfo[task.m_selectedB64URLCert.length];
			
			// SGAPI.init() is called before any NPKICertificate is built from the decoded bytes.
			SGAPI.init();
			
			for(int i=0; i<task.m_selectedB64URLCert.length; i++) {
				if(task.m_selectedB64URLCert[i] == null) continue;
				
				byte baSignCert[] = Base64URLHelper.decode(task.m_selectedB64URLCert[i]);
				// A decode failure ends at stage 9 without changing m_statusCode.
				if (baSignCert == null) {
					AsmLogger.error("KICA_ASM", "Base64URL Decode Error: baSignCert is null");
					task.executeTask(9, bundle);
					return null;
				}
				
				NPKICertificate signCert = null;
				try {
					signCert = new NPKICertificate(baSignCert);
					task.m_kCertInfo[i] = task.setKCertInfo(signCert);
				} catch (SGCertificateException ex) {
					AsmLogger.error("KICA_ASM", "SGCertificateException: " + ex.getMessage());
					task.executeTask(9, bundle);
					return null;
				}
			}

			task.executeTask(9, bundle);
			
			AsmLogger.info("KICA_ASM", "Stage8_GenerateKCertificateInfo [end]");
			break;

		case 9:
			task.m_currentStage = 9;

			GetInfoResponse getInfoResponse = new GetInfoResponse();
			getInfoResponse.setStatusCode(task.m_statusCode);
			// Response data and the certificate extension are attached only on success. Otherwise
			// only the status code is serialized.
			if (task.m_statusCode == 0) {
				getInfoResponse.setResponseData(task.m_getInfoOut);

				try {
					// The extension is added only when stage 8 created m_kCertInfo.
					if(task.m_kCertInfo != null) {
		    			AsmLogger.debug("KICA_ASM", "Input KCertificateInfo");
		    			
		    			KExclusiveData kExclusiveData = new KExclusiveData();
		    			
		    			Version version = new Version();
		    			version.setMajor((short)1);
		    			version.setMinor((short)0);
		    			kExclusiveData.setVersion(version);

		    			if(task.m_kCertInfo != null)
		    				kExclusiveData.setKCertificateInfo(task.m_kCertInfo);
		                
		    			Extension extension = new Extension();
		    			extension.setId("ID_KFIDO_CERTIFICATE_INFO");
		    			// KExclusiveData with version 1.0 and the certificate info is serialized
		    			// to JSON and Base64URL-encoded as the extension data. With
		    			// fail_if_unknown false, a receiver that does not know this id may ignore
		    			// it.
		    			extension.setData(Base64URLHelper.encodeToString(kExclusiveData.toJSON().getBytes()));
		    			extension.setFail_if_unknown(false);
		    			
		    			getInfoResponse.setExts(new Extension[]{extension});
					}
				} catch(Exception e) {
	    			AsmLogger.error("KICA_ASM", "KCertificateInfo Json error: " + e.getMessage());
				}
			}

			String getInfoResponseStr = getInfoResponse.toJSON();
			AsmLogger.info("KICA_ASM", "Stage9_ASM GetInfo Response: " + getInfoResponseStr);

			// A shared static state on ASMActivity is set before the result is returned.
			ASMActivity.ACCESS_AUTH_STATE = 164;
			Intent returnIntent = new Intent();
			returnIntent.putExtra("message", getInfoResponseStr);
			// The JSON travels in the "message" extra, and the activity closes with no transition
			// animation.
			task.m_activity.setResult(Activity.RESULT_OK, returnIntent);
			task.m_activity.finish();
			task.m_activity.overridePendingTransition(0, 0);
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
