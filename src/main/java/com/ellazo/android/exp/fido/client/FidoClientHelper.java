/*
 * Drives FIDO UAF operations by launching a client app through UafIntentLauncher, then turning its
 * results and the server's replies into Bundles that hold ErrorCode and ErrorMessage plus optional
 * payload keys. processUAFTypeRequest unwraps the server's ReturnUAFRequest and launches the
 * client. handleIntentResult converts the returned intent into MessageData for the server, and
 * handleServerResponse sends the server's status back through the launcher's pending intent and
 * keeps postData. These calls share the launcher, the context string and the static deviceId, so
 * setContext must be called before handleIntentResult for the context to be included.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;
import com.ellazo.android.exp.fido.uaf.application.ReturnUAFRequest;
import com.ellazo.android.exp.fido.uaf.application.SendUAFResponse;
import com.ellazo.android.exp.fido.uaf.application.ServerResponse;
import com.ellazo.android.exp.fido.uaf.application.StatusCode;
import com.ellazo.android.exp.fido.uaf.application.UAFMessage;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICAFIDOType;

/**
 * FIDO 인증 기능을 구현하는 모듈
 */
public final class FidoClientHelper {

	/**
	 * Created by whichever entry point runs first; processUAFTypeRequest always replaces it, and
	 * sendCompletionStatus reads its pending intent.
	 */
	private com.ellazo.android.exp.fido.client.UafIntentLauncher fidoClient = null;
	/**
	 * Passed to every launcher; a multiple of 1000 (e.g. 1000 or 2000) turns on the installation
	 * check, while the default 1001 skips it.
	 */
	private int clientType = 1001;
	/**
	 * When true, processUAFTypeRequest reports success without launching the client.
	 */
	private boolean checkUserId = false;
	/**
	 * Copied into every SendUAFResponse built by handleIntentResult; null until setContext is
	 * called.
	 */
	private String context;
	/**
	 * Holds the postData of the last server response with status 1200; failed responses leave it
	 * unchanged.
	 */
	private String postData = null;
	private byte[] rawData = null;
	/**
	 * Shared by all instances; processUAFTypeRequest sets it from the device ID or userName, and
	 * any server status other than 1200 clears it.
	 */
	public static String deviceId;

	public FidoClientHelper(int clientType) {
		this.clientType = clientType;
	}

	/**
	 * Every Bundle this class returns starts from this two-key shape; code 0 means success, and
	 * payload keys are added to the same Bundle.
	 */
	private static Bundle buildErrorBundle(int errorCode, String errorMessage){
		Bundle b = new Bundle();
		b.putInt("ErrorCode", errorCode);
		b.putString("ErrorMessage", errorMessage);
		return b;
	}
	
	/**
	 * Returns null when the intent has no ResStatus extra, so handleIntentResult handles it as an
	 * operation result instead. Status 0 parses the message as certificate info and puts its
	 * subject DN under userName; a parse failure or null DN gives 1005, and any other status gives
	 * 9999 with the raw message.
	 */
	private Bundle parseInitResult(Intent returnIntent) {
		
		Bundle b = buildErrorBundle(0,  "성공");

		// -72 means the intent carries no init result
		short resStatus = returnIntent.getShortExtra(
				KICAFIDOType.ResStatus, (short) -72);
		Logger2.debug("KICA_Client", "responseInit resStatus: " + resStatus);

		if (resStatus == (short) -72) {
			return null;	
		}
		
		String resMsg = returnIntent.getStringExtra(KICAFIDOType.ResMessage);
		if(resStatus == 0){
			String userName = null;
			try{
				KICACertificateInfo certInfo = KICACertificateInfo.fromJSON(resMsg);
				userName = certInfo.getSubjectDN();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if (userName == null){
				return buildErrorBundle(1005, "JSON 메세지 분석 중 오류가 발생하였습니다.");
			}else{
				b.putString("userName", userName);
			}
		}else{
			return buildErrorBundle(9999, resMsg);
		}
			
		return b;

	}
    
	/**
	 * FIDO 등록 및 인증 절차의 완료 상태를 알리기 위한 Method이다.<br>
	 * 
	 * 
	 * @param actContext
	 *                : Activity 컨텍스트를 설정
	 * @param responseCode
	 *                : 서버 응답 상태값 (성공 시 1200)
	 * @param resultMessage
	 *                : 함께 전달할 메세지 (null이면 생략)
	 * @throws KICARPException
	 *             FIDO Client App이 초기화되지 않은 경우
	 */
    
	private void sendCompletionStatus(Context actContext,
			short responseCode, String resultMessage) throws KICARPException {

		// The pending intent comes from the launcher built by an earlier call; if it is null,
		// KICARPException is thrown instead of starting anything.
		Intent intent = fidoClient.getPendingIntent();

		if (intent != null) {
			// Marks the intent as a completion status; the message extra is left out when
			// resultMessage is null.
			intent.putExtra("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS");

			intent.putExtra("responseCode", responseCode);
			if (resultMessage != null) {
				intent.putExtra("message", resultMessage);
			}

			((Activity) actContext).startActivity(intent);
			((Activity) actContext).overridePendingTransition(0, 0);
		} else {
			throw new KICARPException("Not initialized Fido client app");
		}
	}

	protected final Bundle handleIntentResult(Context actContext, Intent data) {
		// Init results take priority: any non-null Bundle from parseInitResult is returned
		// unchanged.
		Bundle b = parseInitResult(data);
		Logger2.debug("KICA_Client", "=== checkRegInit: " + b);
		if(b != null){
			return b;
		}
		
		// An existing launcher is reused; a new one is built here only when no earlier call
		// created one.
		if (fidoClient == null) {
			fidoClient = new UafIntentLauncher(actContext, clientType);
		}
		
		String componentName = data.getExtras().getString("componentName");
		Logger2.debug("KICA_Client", "componentName : " + componentName);
		Logger2.debug("KICA_Client", "send name : "
				+ UafIntentLauncher.getLastPackageName());
		// The responding component must contain the package name UafIntentLauncher last recorded;
		// a mismatch returns 1006 before the intent type is read.
		if (componentName.indexOf(UafIntentLauncher.getLastPackageName()) == -1) {
			return buildErrorBundle(1006, "Not Match Sending FIDO Client with Receive FIDO Client");
		}

		String intentTypeStr = data.getExtras().getString("UAFIntentType");

		// Success Bundle with a null message; each intent type below adds its payload to it.
		b = buildErrorBundle(0, null);
		
		if (intentTypeStr.equalsIgnoreCase("UAF_OPERATION_RESULT")) {
			// A missing errorCode extra reads as 0, so it counts as success.
			short errorCode = data.getExtras().getShort("errorCode");

			if (errorCode == 0) {
				// The returned protocol message is wrapped with the stored context into
				// SendUAFResponse JSON under MessageData; a missing message still returns success,
				// just without MessageData.
				String uafmsg = data.getExtras().getString("message");
				if (uafmsg != null) {
					Logger2.debug("KICA_Client", "uafmsg = " + uafmsg);
					try {
						Logger2.debug("KICA_Client", "RegRespons in..");
						Logger2.debug("KICA_Client", uafmsg);
						// the result of Authenticator is an UAF Protocol
						// message
						UAFMessage uafMessage = UAFMessage.fromJSON(uafmsg);
						Logger2.debug("KICA_Client", "uafmsg = "
								+ uafMessage.getUafProtocolMessage());

						SendUAFResponse sendMsg = new SendUAFResponse();
						sendMsg.setUafResponse(uafMessage
								.getUafProtocolMessage());
						sendMsg.setContext(context);
						 //the message sent to the server
						String msg = sendMsg.toJSON();
						Logger2.debug("KICA_Client", "[GEN] server send msg is "
								+ sendMsg.getContext());
						Logger2.debug("KICA_Client", "[GEN] server send msg is "
								+ msg);
						Logger2.debug("KICA_Client", "uafmsg.getUafProtocolMessage() = "
								+ uafMessage.getUafProtocolMessage());
						
						b.putString("MessageData", msg);
						 

					} catch (Exception e) {
						e.printStackTrace();
						return buildErrorBundle(1005, "UAFRes parser error : " + e.getMessage());
					}
				}

			} else {
				// FIDO 구현 모듈상 오류가 발생할 경우로 해당 오류 메세지와 코드를 사용자에게 던져주면 됨.
				Logger2.debug("KICA_Client", "erroCode : " + errorCode);
				// Nonzero client codes are mapped through KICARPException into the returned code
				// and message.
				return buildErrorBundle(KICARPException.getFIDOResultError(errorCode), KICARPException.getErrorMessage(errorCode));
			}

		} else if (intentTypeStr.equalsIgnoreCase("DISCOVER_RESULT")) {
			// DISCOVER_RESULT returns the discovery data under DiscoverData; any nonzero errorCode
			// becomes 9999.
			short errorCode = data.getExtras().getShort("errorCode");
			Logger2.debug("KICA_Client", "errorCode = " + errorCode);
			if (errorCode == 0) {
				String discoverMessage = data.getExtras().getString(
						"discoveryData");
				if (discoverMessage != null) {
					Logger2.debug("KICA_Client", "discovermsg = " + discoverMessage);
					b.putString("DiscoverData", discoverMessage);
				}
			} else {
				return buildErrorBundle(9999, "Discover failed");
			}
		} else {
			// Other intent types carry no payload; only a nonzero errorCode changes the result.
			short errorCode = data.getExtras().getShort("errorCode");

			if (errorCode != 0) {
				// FIDO 구현 모듈상 오류가 발생할 경우로 해당 오류 메세지와 코드를 사용자에게 던져주면 됨.
				Logger2.debug("KICA_Client", "erroCode : " + errorCode);
				return buildErrorBundle(KICARPException.getFIDOResultError(errorCode), KICARPException.getErrorMessage(errorCode));
			}
		}
		return b;
	}
    
	/**
	 * UAF 요청을 FIDO Client App에 전달한다.
	 * 
	 * @param actContext
	 *                : Activity 컨텍스트
	 * @param uafRequest
	 *                : 전달할 UAF 요청 메세지
	 * @param requestSrc
	 *                : 요청 구분값
	 * @param userconsent
	 *                : 사용되지 않음
	 * @return 결과 코드와 메세지를 담은 Bundle
	 */
	protected final Bundle processAuthRequest(Context actContext, String uafRequest,
			int requestSrc, int userconsent) {
		
		// When no launcher exists yet, this uses the three-argument constructor; a launcher left
		// by another call is reused as it is.
		if (fidoClient == null) {
			fidoClient = new com.ellazo.android.exp.fido.client.UafIntentLauncher(
					actContext, 1, clientType);
		}
		
		Bundle retData = buildErrorBundle(0, "성공");
		int ERROR_CODE = 0;
		String ERROR_MESSAGE = null;
		
		try {

			boolean isApkInstalled = true;
			// Installation is checked only for client types divisible by 1000: 2000 % 1000 == 0
			// runs the check, while 1001 assumes the client is installed.
			if(clientType % 1000 == 0){
				isApkInstalled = fidoClient.isUafClientInstalled();
			}
			
			if (isApkInstalled) {
				// Only the request and requestSrc are forwarded; userconsent is not passed on.
				fidoClient.startUafIntent(uafRequest,
						null,
						null, requestSrc, null);
			} else {
				ERROR_CODE = 1006;
				ERROR_MESSAGE = "FIDO가 설치되어 있지 않습니다.";
				retData = buildErrorBundle(ERROR_CODE, ERROR_MESSAGE);
			}
		} catch (KICARPException e) {
			e.printStackTrace();
			// Launcher failures become code 255 with the exception message.
			return buildErrorBundle(255, e.getMessage());
		} 
		return retData;
	}

	/**
	 * 서버 응답을 처리하고 완료 상태를 전달한다.
	 * 
	 * @param actContext
	 *                : Activity 컨텍스트
	 * @param serverResponse
	 *                : 서버로 부터 받은 응답 정보.
	 * @param uafMessage
	 *                : 새 UAFRequest가 없을 때 전달할 UAF 메세지
	 * @return 결과 코드와 메세지를 담은 Bundle
	 */
	protected final Bundle handleServerResponse(Context actContext, String serverResponse,
			String uafMessage) {

		// Null or empty input is rejected with 1001 before parsing; unparsable JSON returns 1005
		// with the raw response as its message.
		if (serverResponse == null || serverResponse.isEmpty()) {
			Logger2.error("KICA_Client", "server response is null");
			return buildErrorBundle(1001, "전달 인자값이 올바르지 않습니다.(server response is null)");
		}

		ServerResponse serverMessage;
		try {
			serverMessage = ServerResponse.fromJSON(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
			return buildErrorBundle(1005, serverResponse);
		}

		int handleSresponseCode = serverMessage.getStatusCode();
		
		try{
		// 마지막 전달 메세지는 새롭게 전달해야할 UAFRequest가 있으면 그것을 전달하고 없을 경우 전달받은 UAF 메세지를 전달
		String completionMessage;
		// The completion message is the server's new UAF request when there is one, otherwise the
		// caller's uafMessage wrapped as UAFMessage JSON.
		if (serverMessage.getNewUAFRequest() != null) {
			completionMessage = serverMessage.getNewUAFRequest();
		} else {
			UAFMessage completionUafMessage = new UAFMessage();
			completionUafMessage.setUafProtocolMessage(uafMessage);
			completionMessage = completionUafMessage.toJSON();
		}
		// Completion status goes to the client for every parsed response, success or failure,
		// before the result is decided; an exception here or below returns 9999 with its message.
		sendCompletionStatus(actContext, (short)handleSresponseCode, completionMessage);

		// Status 1200 stores postData for getPostData; any other status clears the shared deviceId
		// and returns that status with its StatusCode message, or the raw response if none is
		// known.
		if (handleSresponseCode == 1200) {
			Logger2.debug("KICA_Client",
					"server response for registration is success..\n" + "resmsg is "
							+ serverResponse);

			postData = serverMessage.getPostData();
			return buildErrorBundle(0, "성공");
		} else {
			Logger2.error("KICA_Client",
					"server response for authentication is fail.. \n" + "resmsg is "
							+ serverResponse);
			String msg = StatusCode.getStatusMessage(handleSresponseCode);
			String errMsg = (msg != null) ? msg : serverResponse;
			
			FidoClientHelper.deviceId = null;
			return buildErrorBundle(handleSresponseCode, errMsg);
		}
		}catch(Exception e){
			e.printStackTrace();
			return buildErrorBundle(9999, e.getMessage());
		}

	}

    /**
	 *
	 * 서버로부터 받은 UAF 요청을 FIDO Client App에 전달한다.
	 * 단말기 ID를 얻지 못하면 userName을 대신 사용한다.
	 *
	 * @param actContext : Activity 컨텍스트를 설정
	 * @param requestMessage	: 서버로부터 받은 ReturnUAFRequest JSON 메세지
	 * @param channelBindings 	: 채널 바인딩 정보 (ChannelBinding JSON)
	 * @param requestSrc : 요청 구분값
	 * @param uafType : UAF 요청 유형
	 * @param exclusiveData : KICA 전용 데이터 (KExclusiveData JSON, 없으면 null)
	 * @param userName : 사용자 ID
	 * @return 결과 코드와 메세지를 담은 Bundle
	 */
	protected final Bundle processUAFTypeRequest(Context actContext, String requestMessage,
			String channelBindings, int requestSrc, String uafType, String exclusiveData, String userName) {

		// The device ID falls back to userName when the telephony service returns null or throws
		// SecurityException. This runs before the input checks, so deviceId changes even when the
		// request is rejected.
		TelephonyManager telephonyManager = (TelephonyManager)actContext.getSystemService(Context.TELEPHONY_SERVICE);

		try{
			String strDeviceId = telephonyManager.getDeviceId();
			if(strDeviceId == null){
				deviceId = userName;
			}else{
				deviceId = strDeviceId;
			}
		}catch(SecurityException e){
			deviceId = userName;
		}

		Logger2.debug("KICA_Client", "requestUAFTypeCallback : " + requestMessage);
		String uafmsg;

		// Null or empty input returns 1001; malformed JSON returns 1005 with the parser message.
		if (requestMessage == null || requestMessage.isEmpty()) {
			Logger2.error("KICA_Client", "Server response is null");
			return buildErrorBundle(1001, "전달 인자값이 올바르지 않습니다.(Server response is null)");
		}

		ReturnUAFRequest returnRequest;
		try {
			returnRequest = ReturnUAFRequest.fromJSON(requestMessage);
			uafmsg = returnRequest.getUafRequest();
		} catch (Exception e) {
			e.printStackTrace();
			return buildErrorBundle(1005, "JSON 메세지 분석 중 오류가 발생하였습니다.(" + e.getMessage() + ")");
		}
		
		// Only status 1200 launches the client; any other status is returned as the error code
		// with its StatusCode message, falling back to the uafRequest text.
		if (returnRequest.getStatusCode() == 1200) {

			Logger2.debug("KICA_Client", "call startActivityForResult");

			// Every accepted request gets a fresh launcher, so later completion calls use this
			// one.
			fidoClient = new UafIntentLauncher(actContext,
					clientType);

			Bundle b = buildErrorBundle(0, "성공");
			Logger2.debug("KICA_Client", "### mCheckUserID:" + checkUserId);
			// When checkUserId is true, the launch is skipped and success is returned at once.
			if (checkUserId == false) {

				try {
					boolean isApkInstalled = true;
					if(clientType % 1000 == 0){
						isApkInstalled = fidoClient.isUafClientInstalled();
					}
					
					if (isApkInstalled) {
						// Passes the raw channel bindings, exclusive data and userName along with
						// the extracted UAF request.
						fidoClient.startUafIntentWithDevice(uafType, returnRequest.getUafRequest(), channelBindings, requestSrc, exclusiveData, userName);
					} else {
						return buildErrorBundle(1006, "FIDO가 설치되어 있지 않습니다.");
					}
				} catch (KICARPException e){
					e.printStackTrace();
					return buildErrorBundle(255, e.getMessage());
				}

				return b;

			} else {
				return b;
			}

		} else {
			Logger2.debug("KICA_Client",
					"ReturnUAFRequest statuscode = "
							+ uafmsg);
			int statusCode = (int)returnRequest.getStatusCode();
			
			String msg = StatusCode.getStatusMessage(statusCode);
			msg = (msg != null) ? msg : uafmsg;

			return buildErrorBundle(statusCode, msg);
		}

	}
    

	protected final String getPostData() {
		return this.postData;
	}
    

	protected final void setContext(String context) {
		this.context = context;
	}
    

	protected final void setCheckUserId(boolean checkUserId) {
		this.checkUserId = checkUserId;
	}

}
