/*
 * Runs one stage of two certificate flows per execution, keeping results on the shared
 * GetCertContextTask. Stages 1 and 2 load the signing certificate described by m_jsonKCert and
 * copy its subject, issuer, validity dates and first policy identifier into a KICACertificateInfo.
 * Stage 3 then returns that info as JSON. Stages 10 and 11 find the certificate's local
 * registration and delete its key info and ASM registration inside two database transactions,
 * reporting through stage 12. Both result stages put ResStatus and ResMessage extras on a
 * RESULT_OK intent and finish the activity.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.kfido.BioKeyRegistrar;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificate;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICAFIDOType;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

final class GetCertContextStepTask extends AsyncTask<Object, Void, Void>
{
	private GetCertContextTask task;
	private int stage = -1;
	private Bundle bundle = null;

	private GetCertContextStepTask(GetCertContextTask task)  
	{
		super();
		this.task = task;
	}

	/**
	 * The byte argument is never read; it only selects this package-visible constructor over the
	 * private one.
	 */
	GetCertContextStepTask(GetCertContextTask task, byte marker)
	{
		this(task);
	}
	
	
	@Override
    protected final Void doInBackground(Object... o)
	{
		// Expects an Integer stage and a Bundle or null; other types throw ClassCastException
		// here.
		stage = (Integer) o[0];
		bundle = (Bundle) o[1];
        
        switch(stage)
        {
        	case 1:
        		
        		task.m_currentStage = 1;
        		
        		try {
        			// Any exception while parsing the JSON or loading the certificate is caught
        			// and treated the same as a null certificate.
        			KICACertificate kcerts = KICACertificate.fromJSON(task.m_jsonKCert);
        		
        			BioKeyRegistrar bioKeyRegistrar = new BioKeyRegistrar(task.m_activity);
        		
        			task.m_SignCert = bioKeyRegistrar.loadCertificate(kcerts);
            		
        		} catch (Exception e) {
        			AsmLogger.debug("ACME_ASM", "Parse Error Exception : " + e.getMessage());
        			task.m_SignCert = null;
        		}
        		
        		if(task.m_SignCert!=null) {
        			task.executeTask(2, bundle);
        		} else {
        			task.m_errorData = "Convert Error to SignCert";
        			// This conversion failure reports status 1, so stage 3 puts the status
        			// in ResStatus and the message comes from m_errorData.
        			task.m_statusCode = 1;
        			task.executeTask(3, bundle);
        		}
        		break;
        		
        	case 2:

        		task.m_currentStage = 2;
        		
        		// m_SignCert is non-null here only after stage 1 succeeded; only the first policy
        		// identifier is used, and it is set on the info only when non-null.
        		String subjectDN = task.m_SignCert.getSubjectDN();
        		String issuerDN = task.m_SignCert.getIssuerDN();
        		String start_date = task.m_SignCert.getStartDate();
        		String end_date = task.m_SignCert.getEndDate();
        		task.m_SignCert.getPolicyOid();
        		String policyID = task.m_SignCert.getPolicyIdentifier()[0];
        		
        		KICACertificateInfo kiCertInfo = new KICACertificateInfo();

        		kiCertInfo.setSubjectDN(subjectDN);
        		kiCertInfo.setIssuer(issuerDN);
        		kiCertInfo.setValidityNotBefore(start_date);
        		kiCertInfo.setValidityNotAfter(end_date);
        		if(policyID != null)
        			kiCertInfo.setPolicyID(policyID);
        		
        		try {
        			AsmLogger.debug("ACME_ASM", "[KContext] KCertInfo : " + kiCertInfo.toString());
        			// A JSON failure sets status 1 and returns right away, so stage 3 is reached
        			// exactly once on either path.
        			task.m_jsonKCertInfo = kiCertInfo.toJSON();
        			
        		} catch (Exception e) {
        			e.printStackTrace();
        			AsmLogger.debug("ACME_ASM", "Parse Error Exception : " + e.getMessage());
        			task.m_statusCode = 1;
        			task.m_errorData = "CertificateInfo Json Error";
        			task.executeTask(3, bundle);
        			return null;
        		}
        		
        		// The success path leaves m_statusCode unchanged, so stage 3 returns the
        		// certificate info only if the status is still 0.
        		task.executeTask(3, bundle);
        		
        		break;
        		
        	case 10:
        		task.m_currentStage = 10;
        		
        		try {
        			KICACertificate kcert = KICACertificate.fromJSON(task.m_jsonKCert);
        		
        			BioKeyRegistrar bioKeyRegistrar = new BioKeyRegistrar(task.m_activity);
        			// The Base64URL form of the bytes from readSignCert is the value stage 11
        			// looks up; any exception leaves it null and leads to status 1.
        			byte[] signKeyId = bioKeyRegistrar.readSignCert(kcert);

        			task.m_targetBa64SignCert = Base64URLHelper.encodeToString(signKeyId);

        		} catch (Exception e) {
        			AsmLogger.debug("ACME_ASM", "Parse Error Exception : " + e.getMessage());
        			task.m_targetBa64SignCert = null;
        		}
        		
        		if(task.m_targetBa64SignCert!=null) {
        			// The transactions are opened before stage 11; stage 12 ends them, so it
        			// must be reached with both still open.
        			task.m_authDbHelper.beginTransaction();
	        		task.m_asmDbHelper.beginTransaction();
        			
	        		task.executeTask(11, bundle);
	        		
        		} else {
        			task.m_statusCode = 1;
        			task.m_errorData = "Convert Error to SignCert";
        			// Stage 12 always calls endTransaction, so both transactions are opened
        			// here as well.
        			task.m_authDbHelper.beginTransaction();
	        		task.m_asmDbHelper.beginTransaction();
        			task.executeTask(12, bundle);
        		}
        		break;
        		
        	case 11:
        		task.m_currentStage = 11;
        		
        		// 로컬에서 인증서 삭제
        		String authInfo = task.getDeleteAuthInfo();
				// A return of -1 means no matching certificate and is reported as success;
				// otherwise the AAID and key ID to delete come from the helper's no-argument
				// getters, which are called after this lookup.
				int signKeyHandle = task.m_asmDbHelper.getKFIDODelCert(authInfo,task.m_targetBa64SignCert);
				if(signKeyHandle == -1) {
					// 삭제할 인증서가 없으면 성공으로 응답
					task.m_statusCode = 0;
	    			task.executeTask(12, bundle);
	    		} else {
	    			
	    			String aaid = task.m_asmDbHelper.getdeleteAAID();
	    			String keyID = task.m_asmDbHelper.getdeleteKeyID();
	    				
	    			// Key info is deleted by the AAID bytes (platform charset) and the
	    			// Base64URL-decoded key ID; the ASM registration is removed only if that
	    			// succeeds, so status 0 requires both deletions.
	    			boolean kfId_result = task.m_authDbHelper.deleteKeyInfo(aaid.getBytes(), Base64URLHelper.decode(keyID));
	    			if (kfId_result == false ) {
	    				AsmLogger.error("ACME_ASM", "K-FIDO의 KeyInfo 삭제에 실패함");
	    				task.m_statusCode = 1;
	    				task.executeTask(12, bundle);
	    			}
					// ASM에서 RegisterInfo삭제
	    			else if (task.m_asmDbHelper.kFIDODelASMRegisterInfo(aaid, keyID)) {
						
						task.m_statusCode = 0;
						task.executeTask(12, bundle);
					} else {
						task.m_statusCode = 1;
						task.executeTask(12, bundle);
					}
	    		}
        		
        		break;
        		
        	case 3:
        		
        		task.m_currentStage = 3;

        		Intent resIntent = new Intent();
        		// ResMessage carries the certificate-info JSON on status 0 and m_errorData on any
        		// other status.
        		resIntent.putExtra(KICAFIDOType.ResStatus, task.m_statusCode);
        		
				if (task.m_statusCode == 0) {
					resIntent.putExtra(KICAFIDOType.ResMessage, task.m_jsonKCertInfo);
				} else {
					resIntent.putExtra(KICAFIDOType.ResMessage, task.m_errorData);
				}

        		task.m_activity.setResult(Activity.RESULT_OK, resIntent);
        		task.m_activity.finish();
        		
        		task.m_activity.overridePendingTransition(0, 0);
        		break;

        	case 12:
        		
        		task.m_currentStage = 12;
        		
        		Intent cdelIntent = new Intent();
        		cdelIntent.putExtra(KICAFIDOType.ResStatus, task.m_statusCode);
        		
				// Only status 0 marks both transactions successful, so the deletions from stage 11
				// are kept only when every step succeeded.
				if (task.m_statusCode == 0) {
					task.m_authDbHelper.setTransactionSuccessful();
					task.m_asmDbHelper.setTransactionSuccessful();
					cdelIntent.putExtra(KICAFIDOType.ResMessage, "SUCCESS");
				} else {
					cdelIntent.putExtra(KICAFIDOType.ResMessage, task.m_errorData);
				}

				// Both transactions are always ended here, which is why every path into stage 12
				// opens them first.
				task.m_authDbHelper.endTransaction();
        		task.m_asmDbHelper.endTransaction();
        		
        		task.m_activity.setResult(Activity.RESULT_OK, cdelIntent);
        		task.m_activity.finish();
        		task.m_activity.overridePendingTransition(0, 0);
        		break;
        }

        return null;
	}

	
	@Override
    protected final void onPostExecute(Void v)
	{
        super.onPostExecute(v);
    }

	
	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}
}
