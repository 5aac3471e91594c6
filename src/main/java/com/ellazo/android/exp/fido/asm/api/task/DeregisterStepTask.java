/*
 * Runs one stage of the deregistration flow per execution, keeping results on the shared
 * DeregisterTask and passing the same Bundle on through task.executeTask. Stage 1 parses the
 * request and checks the authenticator index, and stage 2 builds the deregister command from a
 * key-handle access token. Stage 3 sends the command, and stage 4 parses the reply and deletes the
 * stored registration inside two database transactions. Every other stage ends by reaching stage
 * 5, which returns the status as JSON in the activity result and finishes the activity.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.DeregisterCmdResp;
import com.ellazo.android.exp.fido.asm.DeregisterHandler;
import com.ellazo.android.exp.fido.asm.api.obj.DeregisterResponse;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;

final class DeregisterStepTask extends AsyncTask<Object, Void, Void>
{
	private DeregisterTask task;
	private int stage = -1;
	private Bundle bundle = null;

	private DeregisterStepTask(DeregisterTask task)  
	{
		super();
		this.task = task;
	}

	/**
	 * The byte argument is never read; it only selects this package-visible constructor over the
	 * private one.
	 */
	DeregisterStepTask(DeregisterTask task, byte marker)
	{
		this(task);
	}
	
		
	@Override
    protected final Void doInBackground(Object... o)
	{
		// Expects an Integer stage and a Bundle or null, in that order; other types throw
		// ClassCastException here.
		stage = (Integer) o[0];
		bundle = (Bundle) o[1];
				
		switch(stage)
        {
        	case 1:
        		
        		task.m_currentStage = 1;
        		
        		// 1. Parse DeregisterRequest(JSON)
        		task.m_request = task.createDeregisterRequest();
        		if(task.m_request == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(5, bundle);
        			break;
        		}
        		    
        		// 2. Get DeregisterIn data
        		task.m_deregisterIn = task.m_request.getArgs();
        		short authenticatorIndex = task.m_request.getAuthenticatorIndex();
        		
        		// 3. Validate Authenticator in DeregisterIn data
        		if(task.m_asmDbHelper.getASMAuthenticator(authenticatorIndex) == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(5, bundle);
        			break;
        		}
        		
        		task.executeTask(2, bundle);
        		break;
        		
        	case 2:
        		
        		task.m_currentStage = 2;
        		
        		byte[]  kh_access_token = task.createKHAccessToken();
        		if(kh_access_token == null)
        		{
    				// A missing access token reports status 2, while the other failures in stages
    				// 1 to 4 report status 1 or a mapped code.
    				task.m_statusCode = 2;
        			task.executeTask(5, bundle);
        			break;
        		}
        				
        		task.m_deregisterCmdTLV =	task.createDeregisterCmdTLV(kh_access_token);        	
        		if(task.m_deregisterCmdTLV == null)
        		{
    				task.m_statusCode = 1;
        			task.executeTask(5, bundle);
        			break;
        		}
        		
        		task.executeTask(3, bundle);
        		break;

        	case 3:
        		
        		task.m_currentStage = 3;
        		DeregisterHandler deRegisterHandler = new DeregisterHandler();
        		
        		task.m_deregisterRespTLV = DeregisterHandler.processDeregister(task.m_activity, task.m_deregisterCmdTLV);
        		
        		// A reply of exactly the two bytes 0x07 0x02 counts as success with status 0 and
        		// skips stage 4, so no local registration row is deleted on this path.
        		if((task.m_deregisterCmdTLV != null)&&(task.m_deregisterRespTLV.length == 2 && task.m_deregisterRespTLV[0] == (byte) 0x07 && task.m_deregisterRespTLV[1] == (byte) 0x02))
        		{
//-------- K-FIDO에 없는 kid인 경우 내부적으로 삭제 처리 ----
        		AsmLogger.debug("ACME_ASM","해당 KeyID가 기존부터 없기 때문에 내부적으로 성공 처리" );

				task.m_statusCode = 0;
    			task.executeTask(5, bundle);
    			
        		break;
        		}
        		
        		task.executeTask(4, bundle);
        		break;
        		
        	case 4:
        		
        		task.m_currentStage = 4;
        		
        		// Both transactions start before parsing; the early breaks end both transactions,
        		// uncommitted, before handing off to stage 5.
        		task.m_authDbHelper.beginTransaction();
        		task.m_asmDbHelper.beginTransaction();
	        	try 
	        	{
					task.m_deregisterResp = DeregisterCmdResp.parse(task.m_deregisterRespTLV);
				}
	        	catch (AuthException e) 
	        	{
	        		e.printStackTrace();
					task.m_statusCode = 1;
		        	task.m_authDbHelper.endTransaction();
		        	task.m_asmDbHelper.endTransaction();
	        		task.executeTask(5, bundle);
	        		break;
				}
	        	
	        	// A nonzero status in the parsed reply is mapped through getASMErrorCode, and both
	        	// transactions end unmarked before stage 5.
	        	if(task.m_deregisterResp.getStatusCode().shortValue() != 0)
        		{
        			short kficaFIDOErrorCode = task.m_deregisterResp.getStatusCode();
        			task.m_statusCode = task.getASMErrorCode(kficaFIDOErrorCode);
		        	task.m_authDbHelper.endTransaction();
		        	task.m_asmDbHelper.endTransaction();
			    	
        			task.executeTask(5, bundle);
        			break;
        		}
	        	
	        	// Both transactions are marked successful only when deleteASMRegisterInfo succeeds
	        	// for the request's appID and keyID; otherwise status 1 is set and they end
	        	// unmarked.
	        	if(!task.m_asmDbHelper.deleteASMRegisterInfo(task.m_deregisterIn.getAppID(), task.m_deregisterIn.getKeyID()))
	        	{
	    			task.m_statusCode = 1;
	    			
	        	} else {	        		
	    	        task.m_statusCode = 0;
	    	        task.m_authDbHelper.setTransactionSuccessful();
	    	        task.m_asmDbHelper.setTransactionSuccessful();
 	        	}
	        	
	        	task.m_authDbHelper.endTransaction();
	        	task.m_asmDbHelper.endTransaction();
	        	
        		task.executeTask(5, bundle);
        		break;
        		
        	case 5:
        		task.m_currentStage = 5;
    	        
        		// Only the status code goes into the response, and RESULT_OK is used regardless of
        		// it.
        		DeregisterResponse response = new DeregisterResponse();
        		response.setStatusCode(task.m_statusCode);

        		String res = response.toJSON();
        		AsmLogger.debug("ACME_ASM","ASM Deregister 응답 메시지: " + res);
        		
        		// finish
        		ASMActivity.ACCESS_AUTH_STATE = 164;

    			Intent resIntent = new Intent();
    			resIntent.putExtra("message", res);
        		
        		task.m_activity.setResult(Activity.RESULT_OK, resIntent);
        		task.m_activity.finish();
        		task.m_activity.overridePendingTransition(0, 0);
        		break;
    		// Any unknown stage number does nothing and leaves the activity running.
    		default:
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
