/*
 * Routes client requests and the ASM's returned messages, keeping the in-progress operation in
 * static fields. processRequest dispatches on UAFIntentType. DISCOVER and CHECK_POLICY reply and
 * finish at once. UAF_OPERATION reaches inOperation directly or, after an https fetch, through
 * OperationCallback. UAF_OPERATION_COMPLETION_STATUS only checks the message. inOperation stores
 * the selected authenticators, final challenge and request, then starts ASMListActivity or sends
 * deregistrations. processResponse routes returned messages by request-code bits, and each clear()
 * call in this code is paired with AsmManager.clearState.
 */
package com.ellazo.android.exp.fido.client.uafprocess;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ellazo.android.exp.fido.client.AsmManager;
import com.ellazo.android.exp.fido.client.AsmRequester;
import com.ellazo.android.exp.fido.client.AsmResponseReceiver;
import com.ellazo.android.exp.fido.client.HttpFetcher;
import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.client.asmui.ASMListActivity;
import com.ellazo.android.exp.fido.uaf.application.Authenticator;
import com.ellazo.android.exp.fido.uaf.application.DiscoveryData;
import com.ellazo.android.exp.fido.uaf.application.UAFMessage;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.processor.AuthReq;
import com.ellazo.android.exp.fido.uaf.processor.DeregReq;
import com.ellazo.android.exp.fido.uaf.processor.RegReq;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.DeregisterAuthenticator;
import com.ellazo.android.exp.fido.uaf.protocol.RegistrationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.Version;

public class UAFProcessor {
	@SuppressWarnings("unused")
	private static final String TAG = UAFProcessor.class.getSimpleName();
	
	/**
	 * Selection returned by the Reg or Auth processor in inOperation. It is null before any
	 * operation runs and after clear().
	 */
	private static AuthenticatorInfo[][] authenticatorInfos;
	/**
	 * Final challenge parameters from that same processor call.
	 */
	private static String finalChallengeParams;
	private static RegistrationRequest registrationRequest;
	private static AuthenticationRequest authenticationRequest;
	
	
	private UAFProcessor() {
	}

	/**
	 * Needs data with non-null extras, and a missing "message" fails with 255. The bit tests run
	 * in order and the first match wins. For example 0x6000 carries both 0x4000 and 0x2000 and
	 * goes to receiveRegisterOut. The top-bit branch also sends a get-registrations request to the
	 * ASM straight away. A code with none of these bits, such as 0x0800, fails with 255.
	 */
	public static void processResponse(Activity activity, int requestCode, Intent data) throws UAFException {
		Logger2.debug("KICA_Client", "ProcessResponse call..RequestCode = " + Integer.toHexString(requestCode));
		String asmMsg = data.getExtras().getString("message");
		if (asmMsg == null) {
			Logger2.debug("KICA_Client", "message from asm is null..");
			throw new UAFException(255);
		}
		Logger2.debug("KICA_Client", "asmMsg = " + asmMsg);

		if ((requestCode & 0x08000000) == 0x08000000) {// Discovery
			AsmResponseReceiver.receiveGetInfoOut(requestCode, asmMsg);
			AsmRequester.sendGetRegistrationsToAsm(activity);
		} 
		else if ((requestCode & 0x8000) == 0x8000) { // GetInfo
			AsmResponseReceiver.receiveGetRegistrationsOut(requestCode, asmMsg);
		}
		else if ((requestCode & 0x4000) == 0x4000) { // Reg
			AsmResponseReceiver.receiveRegisterOut(activity, asmMsg);
		} 
		else if ((requestCode & 0x2000) == 0x2000) { // Auth
			AsmResponseReceiver.receiveAuthenticateOut(activity, asmMsg);
		} 
		else if ((requestCode & 0x1000) == 0x1000) { // Dereg
			AsmResponseReceiver.receiveDeregistrationOut(activity, asmMsg);
		} 
		else {
			Logger2.debug("KICA_Client", "requestcode mismatch..");
			throw new UAFException(255);
		}
	}

	/**
	 * Quotes are stripped first, so a type sent as "\"DISCOVER\"" still matches, and unknown types
	 * fail with 6. Most failures are thrown and left to the caller's catch blocks to answer. Only
	 * a UAF_OPERATION validation failure replies inline.
	 */
	public static void processRequest(final Activity activity, final Intent data) throws PackageManager.NameNotFoundException, UAFException {
		String uafType = data.getExtras().getString("UAFIntentType");
		// strip quotation marks from the intent type
		uafType = uafType.replace("\"", "");

		Logger2.debug("KICA_Client", "UAFRequest uafType : " + uafType);

		if ("DISCOVER".equals(uafType)) {
			Logger2.debug("KICA_Client", "doDiscovery in");
			
			// The supported versions list and the client version both use the 1.0 object built
			// next.
			Version[] versions = new Version[1];
			Version version = new Version();
			versions[0] = version;

			version = new Version();
			version.setMajor(Short.parseShort("1"));
			version.setMinor(Short.parseShort("0"));
			versions[0] = version;

			final DiscoveryData discoveryData = new DiscoveryData();
			discoveryData.setClientVendor("KICA");
			discoveryData.setClientVersion(version);
			discoveryData.setSupportedUAFVersions(versions);
			// toAuthenticators returns null when AsmManager reports no infos, so the available
			// authenticators may be null.
			discoveryData.setAvailableAuthenticators(toAuthenticators(AsmManager.getAllAuthenticatorInfos()));

			UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			Logger2.debug("KICA_Client", "intent = " + intent.toString());
			intent.putExtra("UAFIntentType", "DISCOVER_RESULT");
			intent.putExtra("componentName", activity.getComponentName().flattenToString());
			Logger2.debug("KICA_Client", "commoponentName = " + activity.getComponentName().flattenToString());
			intent.putExtra("discoveryData", discoveryData.toJSON());
			Logger2.debug("KICA_Client", "UAFDiscoveryData = " + discoveryData.toJSON());
			// Discovery always answers RESULT_OK with errorCode 0. kexclusiveData is added only
			// when AsmManager returns a non-null value.
			intent.putExtra("errorCode", (short) 0);

			String kExclu = AsmManager.getKExclusiveData();
			if (kExclu != null) {
				Logger2.debug("KICA_Client", "KExclusiveData = " + kExclu);
				intent.putExtra("kexclusiveData", kExclu);
			}

			Logger2.debug("KICA_Client", "setResult");
			activity.setResult(Activity.RESULT_OK, intent);
			Logger2.debug("KICA_Client", "finish");
			activity.finish();
			activity.overridePendingTransition(0, 0);
		}else if ("CHECK_POLICY".equals(uafType)) {
			String message = data.getExtras().getString("message");
			String origin = data.getExtras().getString("origin");
			Logger2.debug("KICA_Client", "checkPolicy in");

			UAFMessage uafMsg = UAFMessage.fromJSON(message);
			try {
				// Any validation error is reported as 6, whatever its own code.
				uafMsg.checkValidation();
			} catch (UAFException e) {
				throw new UAFException(6);
			}
			String fidoOperation = uafMsg.getOperation();
			if (fidoOperation == null)
				throw new UAFException(6);

			Logger2.debug("KICA_Client", "fido operation = " + fidoOperation);

			String protocolMsg = uafMsg.getUafProtocolMessage();
			Logger2.debug("KICA_Client", "Protocol Msg = " + protocolMsg);

			String appid = uafMsg.getAppID();
			Logger2.debug("KICA_Client", "appid = " + appid);

			// resolveAppId throws 7 for an unacceptable app ID and 255 when the caller's facet ID
			// cannot be computed.
			String appID = FacetIdResolver.resolveAppId(activity, appid);
			String facetID = FacetIdResolver.getFacetId(activity);

			int idx = -1;
			// The policy check runs the processor with the caller's facet ID and no channel
			// bindings, and only asks whether anything is selected. A null or empty selection
			// fails with 5. Reg is checked against every authenticator, Auth against those
			// matching the resolved app ID, and "Reg" is tested first.
			idx = fidoOperation.indexOf("Reg");
			if (idx != -1) { // case of Reg Request
				AuthenticatorInfo[] aaid = AsmManager.getAllAuthenticatorInfos();
				RegReq regRqs = new RegReq();
				regRqs.parseMessage(protocolMsg);
				regRqs.setAuthenticatorInfos(AsmManager.getAllAuthenticatorInfos());
				AuthenticatorInfo[][] selected = regRqs.process(facetID, null);
				if (selected == null || selected.length == 0) {
					throw new UAFException(5);
				}
			} 
			else {
				idx = fidoOperation.indexOf("Auth");
				if (idx != -1) {
					AuthReq authRqs = new AuthReq();
					authRqs.parseMessage(protocolMsg);
					authRqs.setAuthenticatorInfos(AsmManager.getMatchingAuthInfos(appID));
					AuthenticatorInfo[][] selected = authRqs.process(facetID, null);
					if (selected == null || selected.length == 0) {
						throw new UAFException(5);
					}
				} else {
					Logger2.debug("KICA_Client", "type is mismatch.. type : [" + fidoOperation + "]");
					throw new UAFException(6);
				}
			}
			
			// A passing check keeps no operation state, so both stores are cleared before the
			// RESULT_OK reply.
			AsmManager.clearState();
			UAFProcessor.clear();
			UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", "CHECK_POLICY_RESULT");
			intent.putExtra("componentName", activity.getComponentName().flattenToString());
			intent.putExtra("errorCode", (short) 0);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
			activity.overridePendingTransition(0, 0);
	
		}else if ("UAF_OPERATION".equals(uafType)) {
			String msg = data.getExtras().getString("message");
			Logger2.debug("KICA_Client", "uafmsg = " + msg);
			String channel = data.getExtras().getString("channelBindings");
			Logger2.debug("KICA_Client", "channel = " + channel);
			String origin = data.getExtras().getString("origin");
			Logger2.debug("KICA_Client", "origin = " + origin);
			String kExclu = data.getExtras().getString("kexclusiveData");
			Logger2.debug("KICA_Client", "kExclusiveData = " + kExclu);

			Logger2.debug("KICA_Client", "operateRequest in");

			UAFMessage uafMsg = UAFMessage.fromJSON(msg);
			try {
				// Unlike CHECK_POLICY, a validation failure here replies directly with a cancelled
				// result and errorCode 6, and returns instead of throwing.
				uafMsg.checkValidation();
			} catch (UAFException e1) {
				AsmManager.clearState();
				UAFProcessor.clear();
				Intent aInt = new Intent();
				aInt.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
				aInt.putExtra("componentName", activity.getComponentName().flattenToString());
				aInt.putExtra("errorCode", (short) 6);
				activity.setResult(Activity.RESULT_CANCELED, aInt);
				activity.finish();
				activity.overridePendingTransition(0, 0);
				return;
			}
			String fidoOperation = uafMsg.getOperation();
			if (fidoOperation == null)
				throw new UAFException(6);

			Logger2.debug("KICA_Client", "fido operation type = " + fidoOperation);

			String protocolMsg = uafMsg.getUafProtocolMessage();
			String appid = uafMsg.getAppID();
			Logger2.debug("KICA_Client", "appid = " + appid);
			String appID = FacetIdResolver.resolveAppId(activity, appid);
			// For a non-null appid, resolveAppId returns an https URL or the caller's facet ID. A
			// non-https appID is therefore the facet ID and goes straight to inOperation with no
			// origin. An https app ID is fetched first, and OperationCallback then passes the
			// response body as origin.
			if (appID.regionMatches(true, 0, "https://", 0, 8)) {
				Logger2.debug("KICA_Client", "before inOperation...");
				HttpFetcher.fetchAsync(appID, new OperationCallback(activity, fidoOperation, protocolMsg, channel, kExclu));
				return;
			}
			Logger2.debug("KICA_Client", "before inOperation...");
			inOperation(activity, fidoOperation, protocolMsg, channel, appID, null, kExclu);
		}else if ("UAF_OPERATION_COMPLETION_STATUS".equals(uafType)) {
			String msg = data.getExtras().getString("message");
			Logger2.debug("KICA_Client", "UAFMessage = " + msg);
			// Bundle.getShort gives 0 when "responseCode" is absent, and the value is only logged.
			Short statusCode = data.getExtras().getShort("responseCode");
			Logger2.debug("KICA_Client", "statusCode = " + statusCode);

			Logger2.debug("KICA_Client", "doOperationCompletion in");

			Logger2.debug("KICA_Client", "Response code is " + statusCode);

			UAFClient.ACCESS_FIDOClient_STATE = UAFClient.ACCESS_ACCEPTED_STATE;
			// Finishes without setting a result. A message that is present must parse to a
			// non-null protocol message, or the request fails with 6.
			if (msg != null) {
				String protocolMsg = UAFMessage.fromJSON(msg).getUafProtocolMessage();
				if (protocolMsg == null)
					throw new UAFException(6);
			}

			activity.finish();
			activity.overridePendingTransition(0, 0);
		} else {
			// case of "UAFIntentType" mismatch..
			Logger2.debug("KICA_Client", "UAFIntentType is not match..");
			throw new UAFException(6);
		}
	}

	/**
	 * Sends one ASM deregister request per entry from DeregReq.process, each with the request's
	 * app ID. A null list fails with 6; an empty list sends nothing.
	 */
	private static void processDeregistration(final Activity activity, final String protocolMsg, final String facetID) throws UAFException {
		DeregReq DeRqs = new DeregReq();
		DeRqs.parseMessage(protocolMsg);
		String appID = DeRqs.getAppID();
		if (appID != null) {
			if (appID.isEmpty()) {
			}
			else {
			}
		}
		DeregisterAuthenticator[] da = DeRqs.process();
		if (da == null) {
			throw new UAFException(6);
		}
		for (int i = 0; i < da.length; i++) {
			AsmRequester.sendDeregisterToAsm(activity, DeRqs.getAppID(), da[i].getAAID(), da[i].getKeyID());
		}
	}

	/**
	 * Matches the type by case-sensitive substring, with "Reg" tried first. "Dereg" has a
	 * lowercase r, so it falls through to its own branch. Reg and Auth leave the selection, final
	 * challenge and request in the static fields, readable through the getters until clear(). Both
	 * then start ASMListActivity with the operation and app ID. Other types fail with 6.
	 */
	static void inOperation(final Activity activity, final String type, final String uafMsg, final String channel, final String facetID,
			final String origin, final String kExclu) throws UAFException {
		Logger2.debug("KICA_Client", "inOperation in... type is " + type);
		int idx = -1;

		idx = type.indexOf("Reg");
		if (idx != -1) { // Reg show dialog
			Logger2.debug("KICA_Client", "Reg");
			Logger2.debug("KICA_Client", "inRegistration in");
			Logger2.debug("KICA_Client", "facetId : " + facetID);
			Logger2.debug("KICA_Client", "uafMsg : " + uafMsg);
			if (kExclu != null) {
				Logger2.debug("KICA_Client", "kExclusiveData : " + kExclu);
			}

			AuthenticatorInfo[] aaid = AsmManager.getAllAuthenticatorInfos();
			RegReq regRqs = new RegReq();
			regRqs.parseMessage(uafMsg);
			String appID = regRqs.getAppID();
			if (appID != null) {
				if (appID.isEmpty()) {
				}
				else {
				}
			}
			// Registration offers every known authenticator. origin, when given, becomes the
			// trusted-facets input to the processor.
			regRqs.setAuthenticatorInfos(AsmManager.getAllAuthenticatorInfos());
			if (origin != null)
				regRqs.setTrustedFacets(origin);
			authenticatorInfos = regRqs.process(facetID, channel);
			if (authenticatorInfos != null)
				Logger2.debug("KICA_Client", "selected.length = " + authenticatorInfos.length);
			finalChallengeParams = regRqs.getFinalChallengeParams();
			Logger2.debug("KICA_Client", "finalChallenge : " + finalChallengeParams);

			registrationRequest = regRqs.getRegisterRequest();

			Intent intent = new Intent(activity.getApplicationContext(), ASMListActivity.class);
			intent.putExtra("uiUAFType", regRqs.getOperation());
			intent.putExtra("uiUAFAppID", regRqs.getAppID());
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
			Logger2.debug("KICA_Client", "inRegistration send intent...");
		} else {
			idx = type.indexOf("Auth");
			if (idx != -1) {
				Logger2.debug("KICA_Client", "Auth");
				AuthReq authRqs = new AuthReq();
				authRqs.parseMessage(uafMsg);
				String appID = authRqs.getAppID();
				if (appID != null) {
					if (appID.isEmpty()) {
					}
					else {
					}
				}
				AuthenticatorInfo[] selected = null;
				// Authentication is limited to what AsmManager.getAuthInfosForAppId returns for
				// the request's own app ID. A null result fails with 5.
				selected = AsmManager.getAuthInfosForAppId(authRqs.getAppID());
				if (selected == null) {
					Logger2.debug("KICA_Client", "ASMManager.getAuthenticatorInfos(appid) is null");
					throw new UAFException(5);
				}
				authRqs.setAuthenticatorInfos(selected);
				if (origin != null)
					authRqs.setTrustedFacets(origin);
				Logger2.debug("KICA_Client", "before areq.process");
				Logger2.debug("KICA_Client", "uafMsg : " + uafMsg);
				authenticatorInfos = authRqs.process(facetID, channel);
				finalChallengeParams = authRqs.getFinalChallengeParams();
				authenticationRequest = authRqs.getAuthReq();
				
				Intent intent = new Intent(activity.getApplicationContext(), ASMListActivity.class);
				intent.putExtra("uiUAFType", authRqs.getOperation());
				intent.putExtra("uiUAFAppID", authRqs.getAppID());
				// Only the Auth path passes kexclusiveData on to the list screen; Reg just logs
				// it.
				if (kExclu != null) {
					intent.putExtra("uiUAFKExclu", kExclu);
				}
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
			} else {
				idx = type.indexOf("Dereg");
				if (idx != -1) {
					processDeregistration(activity, uafMsg, facetID);
				} else {
					Logger2.debug("KICA_Client", "type is mismatch.. type : [" + type + "]");
					throw new UAFException(6);
				}
			}

		}
	}

	/**
	 * Copies each AuthenticatorInfo field by field into a parallel Authenticator array of the same
	 * length. The ASM versions become the supported UAF versions. Null input gives null and an
	 * empty array gives an empty array.
	 */
	private static Authenticator[] toAuthenticators(AuthenticatorInfo[] authenticatorInfos) {
		Authenticator[] authnrs = null;
		if (authenticatorInfos != null) {
			authnrs = new Authenticator[authenticatorInfos.length];
			int i = 0;
			for (AuthenticatorInfo authenticatorInfo : authenticatorInfos) {
				authnrs[i] = new Authenticator();
				authnrs[i].setTitle(authenticatorInfo.getTitle());
				authnrs[i].setAaid(authenticatorInfo.getAAID());
				authnrs[i].setDescription(authenticatorInfo.getDescription());
				authnrs[i].setSupportedUAFVersions(authenticatorInfo.getAsmVersions());
				authnrs[i].setAssertionScheme(authenticatorInfo.getAssertionScheme());
				authnrs[i].setAuthenticationAlgorithm(authenticatorInfo.getAuthenticationAlgorithm());
				authnrs[i].setAttestationTypes(authenticatorInfo.getAttestationTypes());
				authnrs[i].setUserVerification(authenticatorInfo.getUserVerification());
				authnrs[i].setKeyProtection(authenticatorInfo.getKeyProtection());
				authnrs[i].setMatcherProtection(authenticatorInfo.getMatcherProtection());
				authnrs[i].setAttachmentHint(authenticatorInfo.getAttachmentHint());
				authnrs[i].setIsSecondFactorOnly(authenticatorInfo.isSecondFactorOnly());
				authnrs[i].setTcDisplay(authenticatorInfo.getTcDisplay());
				authnrs[i].setTcDisplayContentType(authenticatorInfo.getTcDisplayContentType());
				authnrs[i].setTcDisplayPNGCharacteristics(authenticatorInfo.getTcDisplayPNGCharacteristics());
				authnrs[i].setIcon(authenticatorInfo.getIcon());
				authnrs[i].setSupportedExtensionIDs(authenticatorInfo.getSupportedExtensionIDs());
				i++;
			}
		}
		return authnrs;
	}

	public static String getFinalChallengeParams() {
		return finalChallengeParams;
	}

	public static AuthenticatorInfo[][] getAuthenticatorInfos() {
		return authenticatorInfos;
	}
	
	public static AuthenticationRequest getAuthenticationRequest() {
		return authenticationRequest;
	}
	
	public static RegistrationRequest getRegistrationRequest() {
		return registrationRequest;
	}
	
	/**
	 * Resets only this class's static operation fields. Callers clear AsmManager state separately.
	 */
	public static void clear() {
		Logger2.debug("KICA_Client", "clear called...");

		registrationRequest = null;
		authenticationRequest = null;
		finalChallengeParams = null;
		authenticatorInfos = null;
	}

}
