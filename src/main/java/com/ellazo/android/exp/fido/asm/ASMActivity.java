/*
 * Runs the authenticator-specific module as a result-returning activity: the "message" extra picks
 * a K-FIDO certificate task, a CMP certificate action, a certificate-info query, a signing
 * request, or an ASM JSON request that becomes a GetInfo, Register, Authenticate, Deregister or
 * GetRegistrations task. Before dispatching, onCreate makes sure authenticator records exist and
 * re-registers them when the expected keystore key is absent. Tasks call back into the activity to
 * show user-name, transaction-content or certificate-selection screens, or to start the local
 * verification activity. onActivityResult then resumes the stored currentTask at a later stage,
 * chosen by the request code. Results return to the caller as a "message" extra plus a result
 * code.
 */
package com.ellazo.android.exp.fido.asm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.android.exp.fido.asm.api.ASMRequest;
import com.ellazo.android.exp.fido.asm.api.ASMResponse;
import com.ellazo.android.exp.fido.asm.api.task.ASMTask;
import com.ellazo.android.exp.fido.asm.api.task.AuthenticationTask;
import com.ellazo.android.exp.fido.asm.api.task.DeregisterTask;
import com.ellazo.android.exp.fido.asm.api.task.GetCertContextTask;
import com.ellazo.android.exp.fido.asm.api.task.GetInfoTask;
import com.ellazo.android.exp.fido.asm.api.task.GetRegistrationsTask;
import com.ellazo.android.exp.fido.asm.api.task.RegistrationTask;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;
import com.ellazo.android.exp.fido.authenticator.kfido.Auth_CMP;
import com.ellazo.android.exp.fido.authenticator.kfido.BioInfoCMPUtil;
import com.ellazo.android.exp.fido.authenticator.kfido.CertSelectActivity;
import com.ellazo.android.exp.fido.authenticator.local.NormalVerificationActivity;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICAFIDOType;

import java.util.ArrayList;
import java.util.HashMap;

public class ASMActivity extends Activity {
	// Data from CMP helper
	public static final String BUN_CMD_TLV = "cmdTLV";
	public static final String Key_certPath = "cmpCertPath";
	public static final String Key_cmpIP = "cmpIP";;
	public static final String Key_cmpPort = "cmpPort";
	public static final String Key_authCode = "cmpAuthCode";
	public static final String Key_refNum = "cmpRefNum";
	public static final String Key_cmpType = "cmpType";
	public static final String Key_reqType = "cmpReqType";
	public static final String Key_cmpSEED = "cmpSEED";
	public static final String Key_tobeData = "tobeData";
	
	public static int ACCESS_AUTH_STATE = 164;
	public final static int ACCESS_ACCEPTED_STATE = 164;
	public final static int ACCESS_REJECTION_STATE = 163;
	public static boolean isFullScreenVerify = false;
	/**
	 * Device ID taken from the caller's "deviceId" extra in onCreate. It is shared statically: the
	 * CMP and signing branches use it as the last fallback identifier, and
	 * startLocalVerificationActivity forwards it.
	 */
	public static String asmDeviceId = null;

	// Always answers with status code 1; the arguments are not used.
	private void finishWithError(short statusCode, String errorContext) {
		// The caller always gets RESULT_OK, so the error is reported only through the status code
		// inside the JSON "message" extra. Passing 0, 0 to overridePendingTransition after finish
		// suppresses the exit animation.
		ASMResponse asmResp = new ASMResponse();
		asmResp.setStatusCode((short) 0x0001);
		String respMsg = asmResp.toJSON();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("message", respMsg);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();

		overridePendingTransition(0, 0);

	}
	/**
	 * The task of the request being served, kept so onActivityResult can resume it when a started
	 * activity returns. Only the GetKContext branch and ASM JSON stages 0 to 4 assign it, so any
	 * other request leaves it unset.
	 */
	ASMTask currentTask;
	private TextView contentText;
	private ImageView contentImage;

	private AuthDBHelper authDbHelper;
	private ASMDBHelper asmDbHelper;
	public static void setFingerStateAlias(String alias)
	{
		// Writes a static field of RegistrationTask, so the alias is shared by every registration
		// task in the process, not just the current one.
		RegistrationTask.fingerAlias = alias;
	}
	
	public static BitmapDrawable toBitmapDrawable(Resources res, byte[] byteArray) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // A sample size of 1 decodes the image at full resolution with no downscaling.
	    options.inSampleSize = 1;
	    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

	    return new BitmapDrawable(res, bitmap);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*
		 * requestCode 는 startActivityForResult에서 보낸 상수
		 */
		
		Bundle reqData = data.getBundleExtra("bundle_uvresult");
	 
		// The request code is the opType or reqType given to startActivityForResult below. Case 0
		// sets msg and falls through into case 1, whose empty-string check keeps the registration
		// text. Registration and authentication therefore both log and resume the task at stage 4.
		String msg = "";
		switch(requestCode){
		case 0:     //Registration
			msg = "Registration: End Authenticator (returned UserVerificationToken)";
		case 1: //Authentication
			if(msg.equals("")) msg = "Authentication: End Authenticator (returned UserVerificationToken)";
			
			AsmLogger.info("KICA_ASM", msg);
			
        	currentTask.executeTask(4, reqData);
			break;
			
		case 2:
			msg = "GetInfo_SelectSignCert: End Authenticator (returned UserVerificationToken)";
			AsmLogger.info("KICA_ASM", msg);
			
        	// Request code 2 comes from a certificate-selection screen, and the task resumes at
        	// stage 7 with the selection bundle.
        	currentTask.executeTask(7, reqData);
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AsmHelper.getLayoutResId(this,"kica_asm_activity"));
		
		/*초기에 확인채크(Device ID를 수신하고 있음)*/
		ASMActivity.asmDeviceId = this.getIntent().getStringExtra("deviceId");
		
		// Both helpers come from getInstance and are handed to the tasks, so the tasks work on the
		// same database objects as this activity.
		asmDbHelper = ASMDBHelper.getInstance(this);
		authDbHelper = AuthDBHelper.getInstance(this);

		AuthenticatorRecord[] asmRecords = authDbHelper.getAllAuthenticators();
		boolean asmInstalled = false;
		// A null record array means no authenticator is registered yet, so one is registered now;
		// asmInstalled records whether records exist afterwards.
		if (asmRecords == null) { 	
			if (!AsmHelper.registerAuthenticator(this)) {
				AsmLogger.error("KICA_ASM", "Failed to install authenticator_info");
			}
			else
				asmInstalled = true;
		} else {
			asmInstalled = true;
			AsmLogger.info("KICA_ASM", "Already, authenticator_info is installed");
		}

		if(asmInstalled)
		{
			AsmLogger.debug("KICA_ASM","asmAuth[0]: " + asmDbHelper.getAllAuthenticators()[0].toString());
			AsmLogger.debug("KICA_ASM","auth[0]: " + authDbHelper.getAllAuthenticators()[0].toString());
			
			// If the key under the "0100#0010" alias is missing, the authenticator info is removed
			// and registered again. This keeps the database entries in step with the keystore, and
			// an AuthException from this check is only printed.
			try{
				/*기존키가 있는지 여부(Biometric KeyStore, AndroidKeyStore)*/
				if (!KeyStoreHelper.containsKey("0100#0010")) {
					
					if(AsmHelper.unregisterAuthenticator(this)){
						//*. authenticator_info 재설치
						if (!AsmHelper.registerAuthenticator(this)) {
							AsmLogger.error("KICA_ASM", "Failed to install authenticator_info");
						}
					}
					else{
						AsmLogger.debug("KICA_ASM", "checkAuthenticator에서 uninstallAuthenticatorInfo failed..");
					}
				}        
				else{
					AsmLogger.debug("KICA_ASM","checkAuthenticator에서 AndroidKeyStore 확인 Success..");
			
				}
			}
			catch(AuthException e){
				e.printStackTrace();
			}
		}
		else {
			finishWithError((short) 1, null);
		}

		// The "message" extra is first compared, ignoring case, with the special request types;
		// anything else is parsed as an ASM JSON request.
		Intent recvIntent = getIntent();

		// get asm request
		String requestMessage = recvIntent.getStringExtra("message");

		// 전자서명 수행
		if (requestMessage.equalsIgnoreCase(KICAFIDOType.Type_GetKContext)) {
			// 1) member variable
			AsmLogger.debug("KICA_ASM", "KFIDO GetContext 요청 메시지: " + requestMessage);
			String reqKMessage = recvIntent.getStringExtra(KICAFIDOType.ReqKMessage);

			currentTask = new GetCertContextTask(this, reqKMessage);
			// Stage 1 starts the certificate-context task; being stored in currentTask, it can be
			// resumed from onActivityResult.
			currentTask.executeTask(1, null);
		} else if (requestMessage.equalsIgnoreCase(KICAFIDOType.Type_ErrorKFIDOReg)) {
			AsmLogger.error("KICA_ASM", "Delete certificate for K-FIDO (by error)");
			// 1) member variable
			String reqKMessage = recvIntent.getStringExtra(KICAFIDOType.ReqKMessage);
			GetCertContextTask kCertContext = new GetCertContextTask(this, reqKMessage);
			// This task stays local and is not stored in currentTask, so a later onActivityResult
			// cannot resume it. It gets the database helpers so stage 10 can delete the K-FIDO
			// certificate records.
			kCertContext.setDBHelper(asmDbHelper, authDbHelper);

			kCertContext.executeTask(10, null);
		} 
		else if(requestMessage.equalsIgnoreCase("CMP"))
		{
			Auth_CMP mAuth_CMP = new Auth_CMP();

			// 2. Store CMP Param and SEED into Auth_CMP object
			String certPath = "";
			String cmpIP = "";
			int cmpPort;
			String authCode = "";
			String refNum = "";
			int reqType;
			byte[] initSeed;
			certPath = getIntent().getStringExtra(Key_certPath);
			cmpIP = getIntent().getStringExtra(Key_cmpIP);
			// The SEED value is given to Auth_CMP before cmpProcess runs; the port and request
			// type default to 0 when their extras are missing, and the request type is read from
			// the Key_cmpType extra.
			initSeed = getIntent().getByteArrayExtra(Key_cmpSEED);
			cmpPort = getIntent().getIntExtra(Key_cmpPort, 0);
			authCode = getIntent().getStringExtra(Key_authCode);
			refNum = getIntent().getStringExtra(Key_refNum);
			reqType = getIntent().getIntExtra(Key_cmpType, 0);
			ASMResultListener resultOkListener = new ASMResultListener(this);
			mAuth_CMP.setRSEEDData(initSeed);

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
			
			String uuid = null;
			BioInfoCMPUtil bioInfoCMPUtil = new BioInfoCMPUtil(this);
			uuid = bioInfoCMPUtil.getDID();

            // The device identifier is chosen in order: the telephony device ID (cmpProcess then
            // takes no explicit ID), then the DID from BioInfoCMPUtil, then the static
            // asmDeviceId. When none exist, the request ends with status 1.
            try {
            	if(telephonyManager.getDeviceId() != null){            		
            		mAuth_CMP.cmpProcess(this, certPath, cmpIP, cmpPort, authCode,
            				refNum, reqType, resultOkListener);	
            	}else if(uuid != null)
            	{
            		mAuth_CMP.cmpProcess(this, certPath, cmpIP, cmpPort, authCode,
            				refNum, reqType, resultOkListener, uuid);
            	}
            	else
            	{
            		if(ASMActivity.asmDeviceId != null)
            		{
            			mAuth_CMP.cmpProcess(this, certPath, cmpIP, cmpPort, authCode,
        						refNum, reqType, resultOkListener, ASMActivity.asmDeviceId);
            		}
            		else
            		{
            			finishWithError((short) 1, null);
            		}
            	}
			} catch (SecurityException e) {
				// getDeviceId throws SecurityException when the phone-state permission is not
				// granted, so this path repeats the fallback chain without the telephony ID.
				if(uuid != null)
				{
					mAuth_CMP.cmpProcess(this, certPath, cmpIP, cmpPort, authCode,refNum, reqType, resultOkListener, uuid);
				}
				else
				{
					if(ASMActivity.asmDeviceId != null)
            		{
            			mAuth_CMP.cmpProcess(this, certPath, cmpIP, cmpPort, authCode,refNum, reqType, resultOkListener,ASMActivity.asmDeviceId);
            		}
            		else
            		{
            			finishWithError((short) 1, null);
            		}
				}
			}
		}
		else if(requestMessage.equalsIgnoreCase("CERTINFO"))
		{
			Auth_CMP mAuth_CMP = new Auth_CMP();
			// The returned map supplies the activity result code, parsed as an integer from
			// RESULT_CODE, and the text sent back as the "message" extra.
			HashMap<String, String> resultCode = mAuth_CMP.getCertificateInfo(this);
			Intent resultIntent = new Intent();
			resultIntent.putExtra("message", resultCode.get("RESULT_MESSAGE"));
			setResult(Integer.valueOf(resultCode.get("RESULT_CODE")), resultIntent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(requestMessage.equalsIgnoreCase("SIGNEDDATA"))
		{
			Auth_CMP mAuth_CMP = new Auth_CMP();
			
			byte[] seedata = getIntent().getByteArrayExtra(Key_cmpSEED);
			mAuth_CMP.setRSEEDData(seedata);
			
			String tobeData = getIntent().getStringExtra(Key_tobeData);

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
			
			HashMap<String, String> resultCode = null;
			
			String uuid = null;
			BioInfoCMPUtil bioInfoCMPUtil = new BioInfoCMPUtil(this);
			uuid = bioInfoCMPUtil.getDID();

			// The signer is chosen with the same identifier fallback as the CMP branch, and the
			// method returns early when no identifier is available, so resultCode is non-null
			// below.
			try {
				if(telephonyManager.getDeviceId() != null){	
					resultCode = mAuth_CMP.getSignedData(this, tobeData);
				}else if(uuid != null)
            	{
					resultCode = mAuth_CMP.getSignedData(this, tobeData, uuid);
            	}
            	else
            	{
            		if(ASMActivity.asmDeviceId == null)
            		{
            			finishWithError((short) 1, null);
            			return;
            		}
            		resultCode = mAuth_CMP.getSignedData(this, tobeData, ASMActivity.asmDeviceId);	
            	}
			} catch (SecurityException e) {				
				if(uuid != null)
				{
					resultCode = mAuth_CMP.getSignedData(this, tobeData, uuid);
				}
				else
				{
					if(ASMActivity.asmDeviceId == null)
            		{
						finishWithError((short) 1, null);
						return;
            		}
					resultCode = mAuth_CMP.getSignedData(this, tobeData, ASMActivity.asmDeviceId);	
				}
			}
			// The random value from RESULT_RANDOM goes back as "CmpRandom", next to the message;
			// RESULT_CODE becomes the activity result code.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("message", resultCode.get("RESULT_MESSAGE"));
			resultIntent.putExtra("CmpRandom", resultCode.get("RESULT_RANDOM"));
			setResult(Integer.valueOf(resultCode.get("RESULT_CODE")), resultIntent);
			finish();
			overridePendingTransition(0, 0);
		}
		else {

			ASMRequest asmRequest;
			try {
				// A request that cannot be parsed ends at once with status 1, before any task is
				// created.
				asmRequest = ASMRequest.fromJSON(requestMessage);
			} catch (Exception ex) {
				// error
				AsmLogger.error("KICA_ASM",
						"ASMRequest.fromJSON error: " + ex.getMessage());
				finishWithError((short) 1, null);
				return;
			}

			String requestType = asmRequest.getRequestType();
			AsmLogger.info("KICA_ASM", "requestType: " + requestType);

			// Maps the request type to a stage number: for example, "Authenticate" gives 2, and an
			// unknown type gives -1. Stage -1 matches no case below, so no task starts.
			int stage = 0;
			switch (requestType) {
			case "GetInfo":
				stage = 0;
				break;
			case "Register":
				stage = 1;
				break;
			case "Authenticate":
				stage = 2;
				break;
			case "Deregister":
				stage = 3;
				break;
			case "GetRegistrations":
				stage = 4;
				break;
			case "OpenSettings":
				stage = 5;
				break;
			default:
				stage = -1;
			}
			

			switch (stage) {
			/* GetInfo (필수) */
			case 0:
				// 1) member variable
				currentTask = new GetInfoTask(this, requestMessage,
						asmDbHelper);

				// 2) task execution
				currentTask.executeTask(1, null);

				break;
			/* OpenSettings(필수) */
			case 5:
				// OpenSettings is accepted but starts no task.
				break;
			/* Register(등록) (필수) */
			case 1:
				// 1) member variable
				currentTask = new RegistrationTask(this, requestMessage,
						asmDbHelper, authDbHelper);

				// 2) task execution
				currentTask.executeTask(1, null);

				break;

			/* Authenticate(인증) (필수) */
			case 2:
				// 1) member variable
				currentTask = new AuthenticationTask(this, requestMessage,
						asmDbHelper, authDbHelper);

				// 2) task execution
				currentTask.executeTask(1, null);

				break;

			/* Deregister(등록해제) (선택) */
			case 3:
				// 1) member variable
				currentTask = new DeregisterTask(this, requestMessage,
						asmDbHelper, authDbHelper);

				// 2) task execution
				currentTask.executeTask(1, null);
				break;

			/* GetRegistrations(등록된 FIDO목록 조회) (선택) */
			case 4:
				// 1) member variable
				currentTask = new GetRegistrationsTask(this, requestMessage,
						asmDbHelper, authDbHelper);

				// 2) task execution
				currentTask.executeTask(1, null);

				break;

			}
		}
	}

	@Override
	protected void onDestroy() {
		
		
		super.onDestroy();
	}

	// 사용자 이름 목록에서 선택한 항목
	int selectedUserNameIndex = 0;

	/**
	 * Records the radio item the user picked (0-based) in the user-name dialog, so the confirm
	 * handler can read selectedUserNameIndex.
	 */
	static void handleDialogClick(ASMActivity activity, int which) {
		activity.selectedUserNameIndex = which;
	}

	public void openSelectUserNameDialog(final UserNameKeyHandle[] unKhs) {
		// The authentication task calls this from its worker thread; the dialog is built on the UI
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openSelectUserNameDialog(unKhs);
				}
			});
			return;
		}
		// Reset to 0 to match the item that setSingleChoiceItems checks first, so confirming
		// without tapping selects the first user name.
		selectedUserNameIndex = 0;

		String[] userNames = new String[unKhs.length];
		for (int x = 0; x < unKhs.length; x++) {
			// The user-name bytes are turned into a String with the platform default charset.
			userNames[x] = new String(unKhs[x].getUserName());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setTitle("Select User Name");
		builder.setCancelable(false);
		builder.setSingleChoiceItems(userNames, 0,
				new DialogDelegateListener(this));

		builder.setPositiveButton("Yes", new ConfirmDialogListener(this));
		builder.setNegativeButton("No", new DenyDialogListener(this));

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();

		// show dialog
		dialog.show();
	}

	public void openTransactionContentConfirmDialog(String text) {
		// Replaces the whole activity layout with the transaction-confirmation layout, and the
		// text view is kept in contentText.
		setContentView(AsmHelper.getLayoutResId(this, "kica_auth_dialog_asm_display_tc"));
		TextView titleText = (TextView) findViewById(AsmHelper.getIdResId(
				this, "auth_txtTitle"));
		titleText.setText("원문 보기");

		contentText = (TextView) findViewById(AsmHelper.getIdResId(this,
				"txt_asm_dtc_content"));
		contentText.setVisibility(View.VISIBLE);
		contentText.setText(text);

		Button confirmButton = (Button) findViewById(AsmHelper.getIdResId(this,
				"btn_asm_dtc_confirm"));
		confirmButton.setOnClickListener(new ConfirmClickListener(this));

		Button denyButton = (Button) findViewById(AsmHelper.getIdResId(this,
				"btn_asm_dtc_cancel"));
		denyButton.setOnClickListener(new DenyClickListener(this));
	}

	public void openTransactionImageConfirmDialog(byte[] imagebyte) {
		setContentView(AsmHelper.getLayoutResId(this, "kica_auth_dialog_asm_display_tc"));
		TextView titleText = (TextView) findViewById(AsmHelper.getIdResId(
				this, "auth_txtTitle"));
		titleText.setText("원문 보기");

		contentImage = (ImageView) findViewById(AsmHelper.getIdResId(this,
				"pngView"));
		// The image bytes are decoded at full size through toBitmapDrawable before the view is
		// made visible.
		contentImage.setImageDrawable(toBitmapDrawable(this.getResources(), imagebyte));
		contentImage.setVisibility(View.VISIBLE);

		Button confirmButton = (Button) findViewById(AsmHelper.getIdResId(this,
				"btn_asm_dtc_confirm"));
		confirmButton.setOnClickListener(new ConfirmHideLayoutClickListener(this));

		Button denyButton = (Button) findViewById(AsmHelper.getIdResId(this,
				"btn_asm_dtc_cancel"));
		denyButton.setOnClickListener(new RejectClickListener(this));
	}

	public void startLocalVerificationActivity(int opType,
			byte[] registrationRequest, boolean isFullScreenVerify) {
		
		AsmLogger.info("KICA_ASM", "Start Popup Authenticator");
		Intent intent = new Intent(this, NormalVerificationActivity.class);
		Bundle requestData = new Bundle();
		// The command TLV travels inside a nested bundle under BUN_CMD_TLV, and opType is sent
		// both as an extra and as the request code. onActivityResult routes 0 as registration and
		// 1 as authentication.
		requestData.putByteArray(BUN_CMD_TLV, registrationRequest);
		intent.putExtra("opType", opType);
		intent.putExtra("reqBundle", requestData);
		intent.putExtra("deviceId", ASMActivity.asmDeviceId);
		startActivityForResult(intent, opType);
		overridePendingTransition(0, 0);
	}


	public void startSelectUserSignCert(ArrayList<String> listSingCerts, int reqType)
	{
		Intent intent = new Intent(this, CertSelectActivity.class);
		intent.putExtra("SingCertList", listSingCerts);

		// reqType becomes the request code, so a value of 2 makes onActivityResult resume the
		// current task at stage 7.
		startActivityForResult(intent, reqType);
		overridePendingTransition(0, 0);
	}
}
