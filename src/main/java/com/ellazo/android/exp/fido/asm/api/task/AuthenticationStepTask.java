/*
 * Runs one stage of the authenticate flow per execution and keeps every result on the shared
 * AuthenticationTask. Each stage then calls task.executeTask with the next stage number and the
 * same Bundle. The normal path parses the request and loads the authenticator (1), offers
 * transaction confirmation (5), builds the sign command (7), runs it (8), decodes the reply (9)
 * and builds the assertion (12). Stages 3, 5 and 10 open UI and call no next stage, and stages 4,
 * 6 and 11 read the outcome from the Bundle. Each failure branch sets m_statusCode and goes to
 * stage 13, which puts the JSON response in the activity result and finishes the activity.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.AuthSignProcessor;
import com.ellazo.android.exp.fido.asm.SignCmdResponse;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticateOut;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticateResponse;
import com.ellazo.android.exp.fido.asm.api.obj.Transaction;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the current run's stage and Bundle; everything a later stage needs is written to the
 * AuthenticationTask, since that is the only place later stages read it from.
 */
final class AuthenticationStepTask extends AsyncTask<Object, Void, Void>
{
	private AuthenticationTask task;
	/**
	 * Set from the first argument at the start of each run; stays -1 until doInBackground begins.
	 */
	private int stage = -1;
	private Bundle bundle = null;

	private AuthenticationStepTask(AuthenticationTask task)  
	{
		super();
		this.task = task;
	}

	/**
	 * The byte argument is never read; this is the only constructor callable from outside the
	 * class, because the one-argument one is private.
	 */
	AuthenticationStepTask(AuthenticationTask task, byte marker)
	{
		this(task);
	}
	
		
	@Override
    protected final Void doInBackground(Object... o)
	{
		// The arguments must be an Integer stage followed by a Bundle or null; any other types
		// throw ClassCastException before any stage runs.
		stage = (Integer) o[0];
		bundle = (Bundle) o[1];
		
        switch(stage)
        {
        	case 1:
        		
        		// Each stage first records its own number in m_currentStage, so the shared task
        		// always names the step being run.
        		task.m_currentStage = 1;
        		task.m_request = task.createAuthenticateRequest();
        		// A null request, or an authenticator index with no stored authenticator, ends the
        		// flow with status 1 before any signing work.
        		if(task.m_request == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		task.m_authenticateIn = task.m_request.getArgs();
        		short authenticatorIndex = task.m_request.getAuthenticatorIndex();
        		
        		task.m_authenticator = task.m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
        		if(task.m_authenticator == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		task.m_UVToken = task.m_asmDbHelper.getUVToken();
        		
        		// Stage 1 goes straight to 5; stage 2 only re-enters 5 without reloading the
        		// request.
        		task.executeTask(5, bundle);
        		break;

        	case 2:
        		
        		task.m_currentStage = 2;
        		task.executeTask(5, bundle);
        		break;
        		
        	case 5:
        		
        		task.m_currentStage = 5;
        		// With no transactions in the request, confirmation is skipped and stage 7 follows
        		// directly.
        		Transaction[] transaction = task.m_authenticateIn.getTransaction();
        		
        		if(transaction != null)
        		{
        			// The content is Base64URL-decoded; text/plain becomes a String in the
        			// platform default charset and image/png is passed as raw bytes. Both dialog
        			// branches end this run without calling executeTask, and any other content
        			// type gives status 1.
        			task.m_transaction = task.selectTransaction(transaction);
        			if(task.m_transaction.getContentType().equalsIgnoreCase("text/plain"))
        			{
        				byte[] losContent = Base64URLHelper.decode(task.m_transaction.getContent());
        				String strContent = new String(losContent);
        		
        				task.m_activity.openTransactionContentConfirmDialog(strContent);
        				break;
        			}
        			else if(task.m_transaction.getContentType().equalsIgnoreCase("image/png"))
        			{
        				byte[] bimage = Base64URLHelper.decode(task.m_transaction.getContent());
        		
        				task.m_activity.openTransactionImageConfirmDialog(bimage);
        				break;
        			}
        			
        			// 지원하지 않는 content type
        			task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		task.executeTask(7, bundle);
        		break;

        	case 6:
        		
        		task.m_currentStage = 6;
        		// Stage 6 needs a non-null Bundle; a false or absent userconfirm flag (getBoolean
        		// returns false when the key is missing) ends with status 3.
        		if(!bundle.getBoolean("userconfirm"))
        		{
        			task.m_statusCode = 3;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		task.executeTask(7, bundle);
        		break;
        		
        	case 7:
        		
        		task.m_currentStage = 7;
        		// The access token and the final-challenge hash are both needed to build the sign
        		// command, so either one being null stops here with status 1.
        		byte[]  kh_access_token = task.createKHAccessToken();
        		if(kh_access_token == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		String finalChallenge = task.m_authenticateIn.getFinalChallenge();
        		byte[] final_challenge_hash = task.hashFinalChallenge(finalChallenge);
        		if(final_challenge_hash == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        				
        		// keyhandle값 얻기
        		AsmLogger.debug("ACME_ASM","aaid: " + task.m_authenticator.getAAID());
        		// Finding no key handles for this AAID reports status 2, kept apart from the
        		// generic status 1.
        		task.m_keyHandles = task.getKeyHandles(task.m_authenticator.getAAID());
        		AsmLogger.debug("ACME_ASM","m_keyHandles: " + task.m_keyHandles);
        		
        		/** 등록된 keyhandle이 없을 때 **/
        		if (task.m_keyHandles == null){
        			task.m_statusCode = 2;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
       			task.m_signCmdTLV =	task.createSignCmdTLV(final_challenge_hash, kh_access_token);        	

        		if(task.m_signCmdTLV == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		task.executeTask(8, bundle);
        		break;
        		
        	case 8:
        		
        		task.m_currentStage = 8;
        		AuthSignProcessor signProcessor = new AuthSignProcessor();
        		
        		try {
					// Any exception from the signer, not only AuthException, is caught and
					// reported as status 1.
					task.m_signRespTLV = signProcessor.processSignCommand(task.m_activity, task.m_signCmdTLV, true, null, false, null);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					task.m_statusCode = 1;
					task.executeTask(13, bundle);
					break;
				}
        		
        		if(task.m_signRespTLV == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		// A reply of exactly the two bytes 0x10 0x04 is not decoded as a sign response; it
        		// routes the flow to stage 3 instead.
        		if(task.m_signRespTLV.length == 2 && task.m_signRespTLV[0] == (byte) 0x10 && task.m_signRespTLV[1] == (byte) 0x04)
        		{
        			task.executeTask(3, bundle);
        			break;
        		}
        		task.executeTask(9, bundle);
        		break;
        		
        	case 9:
        		
        		task.m_currentStage = 9;
        		try 
        		{
					task.m_signResp = SignCmdResponse.decode2(task.m_signRespTLV);
				}
        		catch (AuthException e) 
        		{
					task.m_statusCode = 1;
		    		task.executeTask(13, bundle);
		    		break;
				}
        		
        		// A nonzero status from the authenticator is translated through getASMErrorCode
        		// rather than returned as is.
        		if(task.m_signResp.getStatusCode() != 0)
        		{
        			short kficaFIDOErrorCode = task.m_signResp.getStatusCode();
        			task.m_statusCode = task.getASMErrorCode(kficaFIDOErrorCode);
			    	
        			task.executeTask(13, bundle);
        			break;
        		}
        		
        		// If the reply lists user-name key handles, a choice is needed before the
        		// assertion can be built, so stage 10 runs instead of 12.
        		if(task.m_signResp.getUserNameKeyHandles() != null)
        			task.executeTask(10, bundle);
        		else
        			task.executeTask(12, bundle);
        		
        		break;
        		
        	case 10:
        		
        		task.m_currentStage = 10;
        		task.m_activity.openSelectUserNameDialog(task.m_signResp.getUserNameKeyHandles());
        		break;

        	case 3:
        		task.m_currentStage = 3;
        		// The sign command is rebuilt and passed to local verification together with
        		// isKFIDO; this stage has no failure branch and starts no next stage.
        		byte[] reSignCmd = task.reCombinationSignCMD();
        		task.m_activity.startLocalVerificationActivity(1, reSignCmd, task.isKFIDO);
        		break;
        	
        	case 4:
        		task.m_currentStage = 4;
        		Bundle verifyBundle = bundle;
        		
        		// A result of 0 makes the TLV stored under bundle_respTLV the input that stage 9
        		// decodes; any other result becomes the status code itself.
        		short result = task.checkUserVerification(verifyBundle);
        		if(result == 0)
        		{
            		task.m_signRespTLV = verifyBundle.getByteArray("bundle_respTLV");
        			task.executeTask(9, verifyBundle);	
        		}
        		else
        		{
        			task.m_statusCode = result;
        			task.executeTask(13, verifyBundle);
        		}
        		
        		break;
        		
        	case 11:
        		task.m_currentStage = 11;
        		Bundle nameBundle = bundle;
        		
        		// A cancelled name choice ends with status 3, the same status as a declined
        		// transaction.
        		if(nameBundle.getBoolean("usercancel"))
        		{
            		task.m_statusCode = 3;
        			task.executeTask(13, nameBundle);
        			break;
        		}
        		
        		// usernameindex must be a valid index into m_keyHandles; the list is cut down to
        		// that one handle and the stored sign command is re-encoded before stage 8 signs
        		// again, so with three handles and index 1 only the second remains.
        		int keyhandle_index = nameBundle.getInt("usernameindex");
        		byte[][] keyhandles = {task.m_keyHandles[keyhandle_index]};
        		task.m_keyHandles = keyhandles;
        		task.m_signCmd.setKeyHandles(task.m_keyHandles);
        		
        		try 
        		{
					task.m_signCmdTLV = task.m_signCmd.encode();
				}
        		catch (AuthException e) 
				{
					e.printStackTrace();
					task.m_statusCode = 1;
        			task.executeTask(13, nameBundle);
        			break;
				}
        		
				task.executeTask(8, nameBundle);
        		break;
        		
        	case 12:
        		
        		task.m_currentStage = 12;
        		
        		// The assertion TLV is Base64URL-encoded into the output together with the
        		// authenticator's assertion scheme; this is the only place in the class that sets
        		// status 0.
        		task.m_authenticateOut = new AuthenticateOut();
        		task.m_authenticateOut.setAssertionScheme(task.m_authenticator.getAssertionScheme());
        		
    			byte[] authAssertionTLV = task.m_signResp.getAuthAssertionTLV();
        		task.m_authenticateOut.setAssertion(Base64URLHelper.encodeToString(authAssertionTLV));
        		
        		task.m_statusCode = 0;
    			task.executeTask(13, bundle);
    			
        		break;
        		
        	case 13:
        		
        		task.m_currentStage = 13;
        		
        		// Both database transactions are marked successful only when the status is 0 and
        		// are ended either way, so on any other status they end without
        		// setTransactionSuccessful.
        		task.m_authDbHelper.beginTransaction();
        		task.m_asmDbHelper.beginTransaction();
        		
        		AuthenticateResponse resp = new AuthenticateResponse();
        		resp.setStatusCode(task.m_statusCode);
        		if(task.m_statusCode == 0)
        		{
        			resp.setResponseData(task.m_authenticateOut);
        			
        			
        			//확장 처리 
        			Extension[] signcomextensions = task.m_signResp.getExtensions();
        			if(signcomextensions != null) {
	        			List<Extension> kdata = new ArrayList<Extension>();
        			
	        			for(int i = 0; i < signcomextensions.length; i++)
	    	        	{
	        				if(signcomextensions[i].getId().equalsIgnoreCase("ID_KFIDO_SIGNED_DATA"))
	        					kdata.add(signcomextensions[i]);
	        				if(signcomextensions[i].getId().equalsIgnoreCase("ID_KFIDO_RP_SIGNED_DATA"))
	        					kdata.add(signcomextensions[i]);
	    	        	}
	        			
	        			if(kdata.size() > 0) {
	        				Extension[] e = new Extension[kdata.size()];
	        				kdata.toArray(e);
	        				resp.setExts(e);
	        			}
        			}
        			
        			task.m_authDbHelper.setTransactionSuccessful();
        			task.m_asmDbHelper.setTransactionSuccessful();
        		}
        		
        		task.m_authDbHelper.endTransaction();
        		task.m_asmDbHelper.endTransaction();
        		
        		String res = resp.toJSON();
        		AsmLogger.debug("ACME_ASM","ASM Authenticate 응답 메시지: " + res);
        		
        		// finish
        		ASMActivity.ACCESS_AUTH_STATE = 164;
        		
    			// RESULT_OK is used even on failure, because the status inside the JSON carried in
    			// the message extra is what reports the outcome.
    			Intent resIntent = new Intent();
    			resIntent.putExtra("message", res);
        		
        		task.m_activity.setResult(Activity.RESULT_OK, resIntent);
        		task.m_activity.finish();
        		task.m_activity.overridePendingTransition(0, 0);
        		break;
    		// Any other stage number does nothing, so no result is set and the activity is not
    		// finished.
    		default:
        }
        
        return null;
	}
	

	/**
	 * Both lifecycle hooks only defer to AsyncTask; all the work happens in doInBackground.
	 */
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
