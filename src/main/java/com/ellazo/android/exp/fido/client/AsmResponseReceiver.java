/*
 * Handles ASM replies that arrive as JSON. Each method parses an ASMResponse, turns a non-zero
 * status into a UAFException through throwStatusError, then updates shared state. GetInfo and
 * GetRegistrations replies fill AsmSession objects in AsmManager and raise its current counters,
 * finding the session from the request code that AsmRequester built. Register and Authenticate
 * replies are buffered as assertions until the receive count equals AsmRequester's send count; the
 * last reply builds the UAF response, returns it as UAFClient.procAct's result, and clears
 * counters and buffers for the next operation.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.android.exp.fido.client.asmobj.ASMResponse;
import com.ellazo.android.exp.fido.client.asmobj.AuthenticateOut;
import com.ellazo.android.exp.fido.client.asmobj.GetInfoOut;
import com.ellazo.android.exp.fido.client.asmobj.GetRegistrationOut;
import com.ellazo.android.exp.fido.client.asmobj.RegisterOut;
import com.ellazo.android.exp.fido.client.uafprocess.UAFClient;
import com.ellazo.android.exp.fido.client.uafprocess.UAFProcessor;
import com.ellazo.android.exp.fido.uaf.application.UAFMessage;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticationResponse;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;
import com.ellazo.android.exp.fido.uaf.protocol.RegistrationResponse;

import java.util.ArrayList;

public class AsmResponseReceiver {
	static {
		AsmResponseReceiver.class.getSimpleName();
	}

	/**
	 * Replies received since clearAssertions; compared with AsmRequester's send counts to detect
	 * the last one.
	 */
	private static int registerReceiveCount = 0;
	private static int authReceiveCount = 0;
	
	/**
	 * Assertions gathered from successive replies until every request sent has been answered.
	 */
	private static ArrayList<AuthenticatorRegistrationAssertion> registrationAssertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	private static ArrayList<AuthenticatorSignAssertion> authenticationAssertions = new ArrayList<AuthenticatorSignAssertion>();
	
	/**
	 * Runs after a completed operation so the next one starts from empty lists and zero counts.
	 */
	public static void clearAssertions () {
		registrationAssertions.clear();
		authenticationAssertions.clear();
		authReceiveCount = 0;
		registerReceiveCount = 0;
	}
	
	// maps ASM status codes to UAF error codes
	private static void throwStatusError(int statusCode)
		throws UAFException
	{
		// Always throws: statuses 1, 2 and 3 become UAF codes 0xff, 0x01 and 0x3e7, and any other
		// status, for example 7, is thrown unchanged as UAFException(7).
		if ( 1 == statusCode) throw new UAFException(0xff);
		else if (2 == statusCode) throw new UAFException(0x01);
		else if (3  == statusCode) throw new UAFException(0x3e7);
		
		throw new UAFException(statusCode);
	}
	
	public static void receiveGetInfoOut(int lastReqCode, String message)
			throws UAFException {
		Logger2.log("KICA_Client", "receiveGetInfoOut in===================================");
		
		// Inverts discovery's request code: 0x08000002 selects the third session in AsmManager's
		// list.
		AsmSession asm = AsmManager.getAsmList().elementAt(lastReqCode - 0x08000000);
		
		ASMResponse asmResponse = new ASMResponse("GetInfoOut");
		asmResponse.fromJSON(message);

		short statusCode = asmResponse.getStatusCode();

		if (statusCode != 0) {
			throwStatusError(statusCode);
		} 
		
		GetInfoOut gi = (GetInfoOut) asmResponse.getResponseData();
		AuthenticatorInfo[] authInfos = gi.getAuthenticators();
		// A reply without authenticators fails with UAFException(0x05) and never reaches the
		// currentAsmCount increment.
		if (authInfos == null || authInfos.length == 0) {
			Logger2.log("KICA_Client", "Authenticators is required field");
			throw new UAFException(0x05);
		}
		
		asm.addAuthenticatorInfos(authInfos); // add authInfos from ASM

		if (asmResponse.getExts() != null) {
			for (Extension ext : asmResponse.getExts()) {
				// If several extensions carry this ID, the last one's data is kept.
				if ("ID_KFIDO_CERTIFICATE_INFO".equals(ext.getId())) {
					AsmManager.kExclusiveData = ext.getData();
				}
			}
		}

		// Counts only successful replies, so it can be compared with availableAsmCount to tell
		// when discovery is complete.
		AsmManager.currentAsmCount++;
		Logger2.log("KICA_Client",	"receiveGetInfoOut end [currentASMCount] = " + AsmManager.currentAsmCount);
	}
	
	public static void receiveRegisterOut(Activity act, String message)
		throws UAFException {
		Logger2.log("KICA_Client", "receiveRegisterOut = " + message);
		
		ASMResponse asmResponse = new ASMResponse("RegisterOut");
		asmResponse.fromJSON(message);
		
		short statusCode = asmResponse.getStatusCode();
		
		if (statusCode != 0) {
			throwStatusError(statusCode);
		}
		
		RegisterOut ro = (RegisterOut) asmResponse.getResponseData();
		
		AuthenticatorRegistrationAssertion regAssertion = new AuthenticatorRegistrationAssertion();
		regAssertion.setAssertionScheme(ro.getAssertionScheme());
		regAssertion.setAssertion(ro.getAssertion());
		// Extensions from the ASM are not carried over; the assertion is sent with an empty
		// extension array.
		regAssertion.setExtensions(new Extension[0]);
		
		registrationAssertions.add(regAssertion);
		registerReceiveCount++;
		Logger2.log("KICA_Client", "ASMRequester.getRegSendCount()" + AsmRequester.getRegisterSendCount());
		Logger2.log("KICA_Client", "regRecvCount " + registerReceiveCount);

		// With two registrations sent, the first reply only stores its assertion; the second makes
		// both counts 2 and builds the response.
		if (AsmRequester.getRegisterSendCount() == registerReceiveCount) {
			RegistrationResponse registrationResponse = new RegistrationResponse(1,0);
			// Header and final challenge come from the request stored in UAFProcessor, so that
			// state must still describe the operation being answered.
			registrationResponse.setHeader(UAFProcessor.getRegistrationRequest().getHeader());
			registrationResponse.setFCParams(UAFProcessor.getFinalChallengeParams());
			
			for (int i=0; i < registrationAssertions.size(); i++) {
				registrationResponse.addAssertion(registrationAssertions.get(i));
			}

			UAFMessage uafMsg = new UAFMessage();
			
			String strRegistResponse = registrationResponse.toJSON();
			
			uafMsg.setUafProtocolMessage(strRegistResponse);

			Logger2.log("KICA_Client", "RegistrationResponse : " + strRegistResponse);

			UAFClient.ACCESS_FIDOClient_STATE = 164;
			
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			intent.putExtra("componentName", UAFClient.procAct.getComponentName().flattenToString());
			intent.putExtra("message", uafMsg.toJSON()); // reg
			intent.putExtra("errorCode", (short) 0);

			// Cleared only after the response JSON has been built, since the loop above reads the
			// buffered assertions.
			AsmRequester.resetCounters();
			clearAssertions();
			
			// Both the ASM-handling activity and UAFClient.procAct are finished; the result
			// reaches the caller through procAct.
			act.finish();
			act.overridePendingTransition(0, 0);
			
			Logger2.log("KICA_Client", "all received regAssertions.. from ASM...");
			UAFClient.procAct.setResult(Activity.RESULT_OK, intent);
			UAFClient.procAct.finish();
			UAFClient.procAct.overridePendingTransition(0, 0);
		}
	}
	
	public static void receiveGetRegistrationsOut(int lastReqCode, String message)
		throws UAFException {
		Logger2.log("KICA_Client", "receiveGetRegistrationsOut in===================================");
		
		// Unpacks AsmRequester's code: 0x18003 gives ASM 1 and authenticator 0x8003 - 0x8000 = 3.
		int asmCount = (lastReqCode >>> 16) & 0x000000ff;
		int authCount = (lastReqCode & 0x0000ffff) - 0x8000;
		
		ASMResponse asmResponse = new ASMResponse("GetRegistrationOut");
		asmResponse.fromJSON(message);
		
		short statusCode = asmResponse.getStatusCode();

		if (statusCode != 0) {
			throwStatusError(statusCode);
		} 
		
		GetRegistrationOut gro = (GetRegistrationOut) asmResponse.getResponseData();
		
		// A reply without registrations still counts as received but leaves the session unchanged.
		if (gro != null && gro.getAppRegs() != null) {
			Logger2.log("KICA_Client", "AppRegistration is seted..");
			
			AsmSession asm = AsmManager.getAsmList().get(asmCount);
			asm.setAppRegistration(authCount, gro.getAppRegs());
		}

		AsmManager.currentAppRegisterCount++;
		Logger2.log("KICA_Client", "receiveGetRegistrationsOut out");
	}

	public static void receiveAuthenticateOut(Activity act, String message)
			throws UAFException {
		Logger2.log("KICA_Client", "receiveAuthenticateOut = " + message);

		ASMResponse asmResponse = new ASMResponse("AuthenticateOut");
		asmResponse.fromJSON(message);

		short statusCode = asmResponse.getStatusCode();

		if (statusCode != 0) {
			throwStatusError(statusCode);
		}

		AuthenticateOut ao = (AuthenticateOut) asmResponse.getResponseData();
		AuthenticatorSignAssertion authSignAssertion = new AuthenticatorSignAssertion();
		authSignAssertion.setAssertionScheme(ao.getAssertionScheme());
		authSignAssertion.setAssertion(ao.getAssertion());
		authSignAssertion.setExtensions(new Extension[0]);

		authenticationAssertions.add(authSignAssertion);
		authReceiveCount++;
		Logger2.log("KICA_Client", "authRecvCount " + authReceiveCount);

		// Same completion rule as registration: only the reply that makes the receive count equal
		// authSendCount builds and returns the response.
		if (AsmRequester.getAuthSendCount() == authReceiveCount) {
			AuthenticationResponse authRes = new AuthenticationResponse(1,0);
			authRes.setHeader(UAFProcessor.getAuthenticationRequest().getHeader());
			authRes.setFcParams(UAFProcessor.getFinalChallengeParams());

			for (int i = 0; i < authenticationAssertions.size(); i++) {
				authRes.addAssertion(authenticationAssertions.get(i));
			}

			UAFMessage uafMsg = new UAFMessage();
			
			String jsonString = authRes.toJSON();
			uafMsg.setUafProtocolMessage(jsonString);

			Logger2.log("KICA_Client", "AuthenticateResponse : " + jsonString);

			UAFClient.ACCESS_FIDOClient_STATE = 164;

			// FinishOperation
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			intent.putExtra("componentName", UAFClient.procAct.getComponentName().flattenToString());
			intent.putExtra("message", uafMsg.toJSON()); // auth
			intent.putExtra("errorCode", (short) 0);

			AsmRequester.resetCounters();
			clearAssertions();

			act.finish();
			act.overridePendingTransition(0, 0);
			
			Logger2.log("KICA_Client", "all received authAssertion..from ASM...");
			
			UAFClient.procAct.setResult(Activity.RESULT_OK, intent);
			UAFClient.procAct.finish();
			UAFClient.procAct.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Deregistration replies are not counted; each successful reply sets the result on act itself
	 * and finishes it.
	 */
	public static void receiveDeregistrationOut(Activity act, String message)
		throws UAFException {
		Logger2.log("KICA_Client", "receiveDeregistrationOut = " + message);
		
		ASMResponse asmResponse = new ASMResponse(null);
		asmResponse.fromJSON(message);
		
		short statusCode = asmResponse.getStatusCode();
		
		if (statusCode != 0) {
			throwStatusError(statusCode);
		}

		UAFClient.ACCESS_FIDOClient_STATE = 164;
		
		Intent intent = new Intent();
		intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
		intent.putExtra("componentName", act.getComponentName().flattenToString());
		intent.putExtra("errorCode", (short) 0);
		act.setResult(Activity.RESULT_OK,intent);
		act.finish();
		act.overridePendingTransition(0, 0);
	}
}
