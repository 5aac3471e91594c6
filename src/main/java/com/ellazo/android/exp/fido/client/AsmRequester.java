/*
 * Builds requests for the authenticator-specific modules (ASMs), serializes each to JSON, puts it
 * in an Intent's "message" extra and launches it with startActivityForResult, so each reply comes
 * back through the activity's result callback. The request code tells replies apart: 0x08000000
 * plus the ASM's position for GetInfo, 0x4000, 0x2000 and 0x1000 plus a running count for
 * register, authenticate and deregister, and a packed ASM/authenticator pair above 0x8000 for
 * registration listings. Discovery has to come first, because the other calls look up AsmSession
 * objects and authenticator data in AsmManager, which discovery and its replies fill. The static
 * send counters are matched against receive counts in AsmResponseReceiver and cleared by
 * resetCounters.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ellazo.android.exp.fido.client.asmobj.ASMRequest;
import com.ellazo.android.exp.fido.client.asmobj.AuthenticateIn;
import com.ellazo.android.exp.fido.client.asmobj.DeregisterIn;
import com.ellazo.android.exp.fido.client.asmobj.RegisterIn;
import com.ellazo.android.exp.fido.client.asmobj.Request;
import com.ellazo.android.exp.fido.client.uafprocess.UAFProcessor;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.Transaction;
import com.ellazo.android.exp.fido.uaf.protocol.Version;

import java.util.List;
import java.util.Vector;

public class AsmRequester {
	static {
		AsmRequester.class.getSimpleName();
	}
	
	/**
	 * Number of Register requests launched since the last resetCounters;
	 * AsmResponseReceiver.receiveRegisterOut completes the operation once its own receive count
	 * equals this value.
	 */
	static private int registerSendCount = 0;
	static public  int getRegisterSendCount () { return registerSendCount; }
	
	/**
	 * Authenticate counterpart of registerSendCount, checked by receiveAuthenticateOut in the same
	 * way.
	 */
	static private int authSendCount = 0;
	static public  int getAuthSendCount     () { return authSendCount;     }
	
	/**
	 * Offsets each deregistration request code above 0x1000 so that successive requests get
	 * distinct codes.
	 */
	static private int deregisterSendCount  = 0;
	/**
	 * When true, GetInfo goes to one fixed ASM activity inside this app's own package instead of
	 * to every activity that matches the FIDO intent.
	 */
	static private boolean fcDiscoveryEnabled = true;  // true : discover FC  ,  false : discover ASM
		
	/**
	 * Sends GetInfo to the ASMs, first zeroing AsmManager's available and current ASM counts so
	 * that replies are counted afresh, and registers each launched ASM in AsmManager under its
	 * request code. When the launching intent carries KICADiscoverKey = 1, nothing is sent; the
	 * activity result is set with that key instead.
	 */
	public static void sendDiscovery(Activity act) {
		if (fcDiscoveryEnabled) {
			// 1. discover FC
			
			Logger2.log("KICA_Client", "=== FC Discovery -> ASM ===");
			
			Version v = new Version();     // GetInfo version : {1, 0}
			v.setMajor((short) 1);         // GetInfo version : {1, 0}
			v.setMinor((short) 0);         // GetInfo version : {1, 0}
			
			ASMRequest gi = new ASMRequest(null);
			gi.setRequestType(Request.GetInfo);
			gi.setAsmVersion(v);
			
			// Bundle.getInt yields 0 when the key is absent, so only an explicit 1 selects the
			// library path; the launching intent must carry extras.
			int discoverKey = act.getIntent().getExtras().getInt("KICADiscoverKey");
			String deviceId = act.getIntent().getExtras().getString("deviceId");
			
			if(discoverKey !=1){
				Logger2.log("KICA_Client", "Discovery Normal Type");
				String asmGetInfo = gi.toJSON();

				// Reset before launching so that receiveGetInfoOut's currentAsmCount can be
				// compared with the single ASM launched here.
				AsmManager.availableAsmCount = 0;
				AsmManager.currentAsmCount = 0;

				Intent intent = new Intent();
		        String strPackageName = act.getPackageName();
				intent.putExtra("message", asmGetInfo);
		        intent.setComponent(new ComponentName ( strPackageName, "com.ellazo.android.exp.fido.asm.ASMActivity"));
		        intent.putExtra("message", asmGetInfo);
		        intent.putExtra("deviceId", deviceId);
							
				Logger2.log("KICA_Client", "reqCount : " + (0x08000000 + AsmManager.availableAsmCount)+"/"+0x08000000+","+AsmManager.availableAsmCount);
				// The code is 0x08000000 + 0 here; receiveGetInfoOut subtracts the same base to
				// find the session's position in AsmManager's list.
				act.startActivityForResult(intent, 0x08000000 + AsmManager.availableAsmCount);
				// Zero animations make the switch to the ASM screen invisible.
				act.overridePendingTransition(0, 0);
				
				// The ASM is registered under the same code used for the launch; the count then
				// advances so the next ASM gets the next code.
				AsmManager.registerAsm(0x08000000 + AsmManager.availableAsmCount, intent);
				AsmManager.availableAsmCount++;
				
				Logger2.log("KICA_Client",
						"availableASMCount = " + AsmManager.availableAsmCount);

			}else{
				Logger2.log("KICA_Client", "Discovery KICA Type(Library Type)");
				Intent intent = new Intent();
				intent.putExtra("KICADiscoverKey", 1);
				act.setResult(Activity.RESULT_OK, intent);
			}			
		}
		else
		{
			Logger2.log("KICA_Client", "sendDiscoveryToASM===================================");

			// 2. find ASM
			Intent targetIntent = new Intent(
					"org.fidoalliance.intent.FIDO_OPERATION");
			targetIntent.addCategory("android.intent.category.DEFAULT");
			targetIntent.setType("application/fido.uaf_asm+json");

			// Collects every activity that answers the FIDO operation action with the UAF ASM MIME
			// type.
			PackageManager mPm = act.getPackageManager();
			List<ResolveInfo> list = mPm.queryIntentActivities(targetIntent,
					PackageManager.GET_META_DATA);

			Version v = new Version();     // GetInfo version : {1, 0}
			v.setMajor((short) 1);         // GetInfo version : {1, 0}
			v.setMinor((short) 0);         // GetInfo version : {1, 0}
			
			ASMRequest gi = new ASMRequest(null);
			gi.setRequestType(Request.GetInfo);
			gi.setAsmVersion(v);
						
			int discoverKey = act.getIntent().getExtras().getInt("KICADiscoverKey");
			
			if(discoverKey !=1){
				String asmGetInfo = gi.toJSON();

				Logger2.log("KICA_Client", "asmGetInfo : " + asmGetInfo + "// list : " + list.size());
				AsmManager.availableAsmCount = 0;
				AsmManager.currentAsmCount = 0;

				for (ResolveInfo r : list) {
					Logger2.log("KICA_Client", "packageName : "+r.activityInfo.packageName);
					Logger2.log("KICA_Client", "permission : "+r.activityInfo.permission);
					// Only activities without a declared permission receive GetInfo; the others
					// are passed over and get no request code.
					if (r.activityInfo.permission != null && !r.activityInfo.permission.isEmpty()) {
						continue;
					}

					Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.setType("application/fido.uaf_asm+json");
					intent.putExtra("message", asmGetInfo);
					// Naming the resolved activity explicitly makes each GetInfo reach exactly one
					// ASM.
					intent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
					
					Logger2.log("KICA_Client", "reqCount : " + (0x08000000 + AsmManager.availableAsmCount)+"/"+0x08000000+","+AsmManager.availableAsmCount);
					// With three eligible ASMs the codes are 0x08000000, 0x08000001 and
					// 0x08000002, in the same order as their registration.
					act.startActivityForResult(intent, 0x08000000 + AsmManager.availableAsmCount);
					act.overridePendingTransition(0, 0);
					
					AsmManager.registerAsm(0x08000000 + AsmManager.availableAsmCount, intent);
					AsmManager.availableAsmCount++;
					
					Logger2.log("KICA_Client",	"availableASMCount = " + AsmManager.availableAsmCount);
				} // end of for loop
			}
			else {
				Intent intent = new Intent();
				intent.putExtra("KICADiscoverKey", 1);
				act.setResult(Activity.RESULT_OK, intent);
			}
		}
	}
	
	/**
	 * Sends Authenticate for the chosen authenticator, carrying the app ID, the transactions and
	 * final challenge of the pending request in UAFProcessor, and the authenticator's key IDs.
	 * Throws UAFException(255) when no final challenge is available. Each call advances
	 * authSendCount, and receiveAuthenticateOut waits for an equal receive count before answering
	 * the caller.
	 */
	public static void sendAuthenticateToAsm(Activity act, String appId, AuthenticatorInfo selectedAi)
		throws UAFException
	{
		Logger2.log("KICA_Client", "sendAuthenticatorInToASM===================================");
		
		String finalChallenge = UAFProcessor.getFinalChallengeParams();
		
		if (finalChallenge == null) throw new UAFException(255);
		
		AsmSession asm = AsmManager.findAsmByAuthenticatorInfo(selectedAi);
		asm.addExtraAuthenticatorInfo(selectedAi);
		
		Transaction[] transaction = UAFProcessor.getAuthenticationRequest().getTransaction();
		
		AuthenticateIn ai = new AuthenticateIn();
		ai.setAppID(appId);
		ai.setTransaction(transaction);
		ai.setFinalChallenge(finalChallenge);
		
		ai.setKeyIDs(selectedAi.getKeyID());
		Logger2.log("KICA_Client", "Info===================================");
		Logger2.log("KICA_Client", "KeyID Size : " + selectedAi.getKeyID().length );
		for(int i=0; i<selectedAi.getKeyID().length; i++)
			Logger2.log("KICA_Client", "KeyID[" +i + "] : " + selectedAi.getKeyID()[i]  );
		Logger2.log("KICA_Client", "=======================================");
				
		ASMRequest assertion = new ASMRequest("AuthenticateIn");
		assertion.setRequestType(Request.Authenticate);
		assertion.setAsmVersion(new Version(1,0));
		assertion.setAuthenticatorIndex(selectedAi.getAuthenticatorIndex());
		assertion.setArgs(ai);
		
		String sendAuth = assertion.toJSON();
		Logger2.log("KICA_Client", "sendAuth : " + sendAuth);
		
		// The session's stored intent is reused; putExtra replaces any earlier "message", so the
		// intent now carries this request.
		Intent intent = asm.getIntent();
		intent.putExtra("message", sendAuth);
		// The first authentication uses 0x2000 and the next 0x2001, and so on until resetCounters.
		act.startActivityForResult(asm.getIntent(), 0x2000 + authSendCount);
		act.overridePendingTransition(0, 0);

		authSendCount++;
		Logger2.log("KICA_Client", "authSendCount is " + authSendCount);
	}

	/**
	 * Sends Register for the selected authenticator using the username and final challenge of the
	 * pending registration request, and throws UAFException(255) if either is missing.
	 * exclusiveData is only logged. The request code is 0x4000 plus registerSendCount, which then
	 * advances for receiveRegisterOut's completion check.
	 */
	public static void sendRegisterToAsm(Activity act, String appId, AuthenticatorInfo selectedAi, String exclusiveData)
		throws UAFException
	{
		Logger2.log("KICA_Client", "sendRegisterInToASM===================================");
		
		String username = UAFProcessor.getRegistrationRequest().getUsername();
		String finalChallenge = UAFProcessor.getFinalChallengeParams();
		
		if ( username == null || finalChallenge == null ) throw new UAFException(255);
		
		AsmSession asm = AsmManager.findAsmByAuthenticatorInfo(selectedAi);
		asm.addExtraAuthenticatorInfo(selectedAi);
		
		Short useAttType;
		Short[] attTypes = selectedAi.getAttestationTypes();
		// A single declared attestation type is used as it is; with none or several, a fixed type
		// value is sent instead.
		if (attTypes.length == 1) useAttType = attTypes[0];
		else                      useAttType = (short) 15879;

		RegisterIn ri = new RegisterIn();
		ri.setAppID(           appId      );
		ri.setUsername(        username   );
		ri.setFinalChallenge(  finalChallenge);
		ri.setAttestationType( useAttType );
		
		ASMRequest assertion = new ASMRequest("RegisterIn");
		assertion.setRequestType(Request.Register);
		assertion.setAsmVersion(new Version(1,0));
		assertion.setAuthenticatorIndex(selectedAi.getAuthenticatorIndex());
		assertion.setArgs(ri);
		
		Logger2.log("KICA_Client", "kExclusiveData: " + exclusiveData);

		String sendReg = assertion.toJSON();
		
		Intent intent = asm.getIntent();
		intent.putExtra("message", sendReg);
		Logger2.log("KICA_Client", "sendReg : " + sendReg);
		Logger2.log("KICA_Client", "selected intent is " + asm.getIntent());
		
		act.startActivityForResult(asm.getIntent(), 0x4000 + registerSendCount);
		act.overridePendingTransition(0, 0);
		
		registerSendCount++;
		Logger2.log("KICA_Client", "reqSendCount is " + registerSendCount);
	}
//*******************************************************************************

	public static void sendDeregisterToAsm(Activity act, String appId, String aaid, String keyId) {
		// Sends Deregister for keyId to the ASM that holds aaid. It returns without sending
		// anything if no ASM is found for the AAID or the lookup yields index -1. The code is
		// 0x1000 plus the deregistration count, and the reply is handled by
		// receiveDeregistrationOut without counting.
		Logger2.log("KICA_Client", "sendDeregisterInToASM...");

		AsmSession dregAsm = AsmManager.findAsmByAaid(aaid);
		
		if (dregAsm == null ) return;
		
	    Short selectedIdx = dregAsm.findAuthenticatorIndex(aaid);
		Logger2.log("KICA_Client", "dregasm.getAuthenticatorIndexByAAID("+aaid+") = " + selectedIdx);
		
		if (selectedIdx == -1) return;
	
		DeregisterIn di = new DeregisterIn();
		di.setAppID(appId);
		di.setKeyID(keyId);
		
		Logger2.log("KICA_Client", "appID : "+appId+" keyID : "+keyId);
		
		ASMRequest assertion = new ASMRequest("DeregisterIn");
		assertion.setRequestType(Request.Deregister);
		assertion.setAsmVersion(new Version(1, 0));
		assertion.setAuthenticatorIndex(selectedIdx);
		assertion.setArgs(di);
		
		String sendDeg = assertion.toJSON();
		Logger2.log("KICA_Client", "sendDeg : "+sendDeg);
		
		Intent dereg_intent = dregAsm.getIntent();
		dereg_intent.putExtra("message", sendDeg);
		act.startActivityForResult(dereg_intent, 0x1000 + deregisterSendCount);
		act.overridePendingTransition(0, 0);

		deregisterSendCount++;
		Logger2.log("KICA_Client", "deRegSendCount is " + deregisterSendCount);
	}

	/**
	 * Asks every known ASM for its registrations with one GetRegistrations request per
	 * authenticator. availableAppRegisterCount ends up as the total number of requests launched,
	 * and currentAppRegisterCount restarts at 0, so the increments in receiveGetRegistrationsOut
	 * show when all replies are in.
	 */
	public static void sendGetRegistrationsToAsm(Activity act) {
		AsmManager.availableAppRegisterCount = 0;
		AsmManager.currentAppRegisterCount = 0;

		Version v = new Version();
		v.setMajor((short) 1);
		v.setMinor((short) 0);

		Logger2.log("KICA_Client",">>> ASMList : "+AsmManager.getAsmList().size());
		int asmCount = 0;

		for (AsmSession asm: AsmManager.getAsmList()){
			Logger2.log("KICA_Client", "sendGetRegistrationsToASM===================================");
			Logger2.log("KICA_Client", ">>> ASMManager.availableAppRegisterCount : "+AsmManager.availableAppRegisterCount);
			//Register 정보를 동적으로 호출시 Register 개수 설정
			asm.resizeAppRegistrations();

			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
			int recognizedAuthCount = 0;
			Logger2.log("KICA_Client", "authinfos.length"+ authinfos.size());
			
			if(authinfos != null){
				for(AuthenticatorInfo auth: authinfos){
					Logger2.log("KICA_Client", "authenticator info : " + auth.getAuthenticatorIndex());
					ASMRequest strGetRegistration = null;
					strGetRegistration = new ASMRequest(null);
					strGetRegistration.setRequestType(Request.GetRegistrations);
					strGetRegistration.setAsmVersion(v);

					strGetRegistration.setAuthenticatorIndex(auth.getAuthenticatorIndex());
					
					// Overwrites the session intent's message with this authenticator's request
					// just before launching it.
					asm.getIntent().putExtra("message", strGetRegistration.toJSON());

					// request code: ASM index in bits 16 and up, 0x8000 base plus authenticator index below
					int reqCode = 0x00008000 + (asmCount << 16) + (recognizedAuthCount);
					Logger2.log("KICA_Client", "***asmCount = " + asmCount);
					Logger2.log("KICA_Client", "***reqcode = " + reqCode);

					// For the second ASM's fourth authenticator the code is 0x8000 + (1 << 16) + 3
					// = 0x18003, which receiveGetRegistrationsOut unpacks into 1 and 3; the
					// receiver keeps only 8 bits for the ASM number.
					act.startActivityForResult(asm.getIntent(), reqCode);
					act.overridePendingTransition(0, 0);

					recognizedAuthCount++;
				}
				
				// Added only when the ASM's authenticator list is non-null, so it equals the
				// number of requests just sent for that ASM.
				AsmManager.availableAppRegisterCount += recognizedAuthCount;
			}

			// Every ASM advances the count, even one with no authenticators, so the count stays
			// aligned with the getAsmList index used on receipt.
			asmCount++;
		}
		
		Logger2.log("KICA_Client", "***ASMManager.availableAppRegisterCount = " + AsmManager.availableAppRegisterCount);
	}
	
	/**
	 * Restarts all three request-code offsets; AsmResponseReceiver calls this once a register or
	 * authenticate operation has been answered.
	 */
	public static void resetCounters () {
		deregisterSendCount = 0;
		authSendCount       = 0;
		registerSendCount   = 0;
	}

}
