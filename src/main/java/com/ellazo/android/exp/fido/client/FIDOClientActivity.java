package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Hashtable;
import java.util.Map;

public class FIDOClientActivity extends Activity
{
	/** <p> Discover 요청 타입 </p> */
	public static final int kDiscover = 87;
	/** <p> SDK 버전 </p> */
	public static final String sdkVersion = "1.0.0";

	/**
	 * Request codes for the ASM round-trips; onActivityResult uses them to pick the next flow
	 * step.
	 */
	public static final int regiInitReq = 0xa1;                    //161
	public static final int regiOperReq = 0xa2;                    //162
	public static final int regiRollbackReq = 0xa3;            //163
	public static final int authInitReq = 0xb1;                    //177
	public static final int authOperReq = 0xb2;                    //178
	public static final int discoverReq = 0xD1;                    //209
	public static final int deregInitReq = 0xC1;            //193
	public static final int deregOperReq = 0xC2;            //194

	/**
	 * When passed as intentType, this turns on the user check for the Auth flow.
	 */
	public static final int checkAuth = 0x1490;         //5264

	public static int networkCnt;
	/**
	 * Upper limit related to networkCnt; only the constant is defined here.
	 */
	public static final int FORBIIDEN_FIDO_CNT = 5;

	/** <p>  fidoType을 설정 받는다. </p> */
	public static final String Key_fidoType = "fidoType";
	/** <p>  등록/인증 Call할 때, 작업 종류(opCode)를 설정 받는다. </p> */
	public static final String Key_opCode = "opCode";
	/** <p>  등록/인증 Call할 때, conTimeout 설정 받는다. </p> */
	public static final String Key_conTimeOut = "conTimeOut";
	/** <p>  등록/인증 Call할 때, readTimeout 설정 받는다. </p> */
	public static final String Key_readTimeOut = "readTimeOut";
	/** <p>  등록/인증 Call할 때, reqUrl 설정 받는다. </p> */
	public static final String Key_reqURL = "reqURL";
	/** <p>  등록/인증 Call할 때, resUrl 설정 받는다. </p> */
	public static final String Key_resURL = "resURL";
	/** <p>  등록/인증 Call할 때, context를 설정 받는다. </p> */
	public static final String Key_context = "contextKey";
	/**  <p> 단말 식별자 Key 값 </p>  */
	public static final String Key_deviceId = "deviceId";
	/** <p>  ProgressDialog 생성 유무 확인 키 </p> */
	public static final String Key_useDialog = "useDialog";

	private String opCode = null;

	private FidoClient process = null;
	private int fidoType = 0;

	/**
	 * <p> 등록/인증에서 Activityresult에서 사용될 의도적 RequestCode 설정 값 입니다. </p>
	 * */
	public static final String key_IntentType = "intentType";
	private int intentType = -1;

	public static final String key_localSetting = "localRetry";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//사용할 기능은 따로 제목을 지정하지 않고 사용함.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.0F;
		this.getWindow().setAttributes(lpWindow);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Default fidoType is 1001 when the caller sends none.
		fidoType = getIntent().getIntExtra(Key_fidoType, 1001);

		opCode = getIntent().getStringExtra(Key_opCode);

		Logger2.log("KICA_Client", "mOPCode: "+ opCode);
		// Both timeouts default to 30000 ms.
		int conTimeOut = getIntent().getIntExtra(Key_conTimeOut, 30000);
		int readTimeOut = getIntent().getIntExtra(Key_readTimeOut, 30000);
		String reqURL = getIntent().getStringExtra(Key_reqURL);
		String resURL = getIntent().getStringExtra(Key_resURL);
		// The context extra must be a Map (a Hashtable, or the HashMap it becomes after
		// parcelling); a missing extra makes the Hashtable copy throw a NullPointerException.
		Hashtable<String, String> context = new Hashtable<String, String>((Map<String, String>)getIntent().getSerializableExtra(Key_context));
		boolean showDialog = getIntent().getBooleanExtra(Key_useDialog, false);
		intentType = getIntent().getIntExtra(key_IntentType, -1);

		// Discover is chosen by intentType before opCode is read, so discover calls may leave
		// opCode null.
		if(intentType == kDiscover) {
			this.process = new OperationClient(this, opCode);
			((OperationClient) process).runStep(0, null);
		}else if(opCode.equalsIgnoreCase("Reg")) {
			// Reg, Auth and Dereg flows start at step 1; the ASM results then advance them to
			// later steps.
			this.process = new RegistrationFlow(this, fidoType, context, reqURL, resURL, conTimeOut, readTimeOut);

			// A true useDialog flag turns off cancelling in the chosen flow.
			if(showDialog)
				((RegistrationFlow)this.process).disableCancel();

			((RegistrationFlow)this.process).runStep(1, null);
		}else if(opCode.equalsIgnoreCase("Auth")) {
			this.process = new AuthenticationFlow(this, fidoType, context, null, reqURL, resURL, conTimeOut, readTimeOut);

			if(showDialog)
				((AuthenticationFlow)this.process).disableCancel();
			// checkAuth only applies to Auth requests.
			if(intentType == checkAuth) {
				((AuthenticationFlow)this.process).enableUserCheck();
			}
				((AuthenticationFlow)this.process).runStep(1, null);
		}else if(opCode.equalsIgnoreCase("Dereg")) {
			this.process = new DeregistrationClient(this, fidoType, context, reqURL, conTimeOut, readTimeOut);
			if(showDialog)
			{
				((DeregistrationClient)this.process).deactivate();
			}
			((DeregistrationClient)this.process).runStep(1, null);
		}else if(opCode.equalsIgnoreCase("74")) {
			// opCode "74" runs the certificate-issue registration; it has no branch in
			// onActivityResult.
			this.process = new RegistrationClient(this, context, reqURL, conTimeOut, readTimeOut);	//인증서 발급전용 등록 모듈을 호출한다.
			if(showDialog)
			{
				((RegistrationClient)this.process).deactivate();
			}
			((RegistrationClient)this.process).runStep(1, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null opCode on a non-discover request throws here, just as it would in onCreate.
		if(intentType == kDiscover) {
			((OperationClient) this.process).setIntent(data);
			((OperationClient) this.process).runStep(1, null);
		}else if(opCode.equalsIgnoreCase("Reg")){
			((RegistrationFlow)this.process).setResultIntent(data);	// 결과값 받아서 처리

			// Init results go to step 2, operation results to step 4; any other code, including
			// rollback, goes to step 6.
			if(requestCode == regiInitReq) {
				((RegistrationFlow) this.process).runStep(2, null);
			}else if(requestCode == regiOperReq) {
				((RegistrationFlow) this.process).runStep(4, null);
			}else {
				((RegistrationFlow) this.process).runStep(6, null);
			}
		}else if(opCode.equalsIgnoreCase("Auth")){
			((AuthenticationFlow)this.process).setResultIntent(data);	// 결과값 받아서 처리
			if(requestCode == authInitReq){
				((AuthenticationFlow)this.process).runStep(2, null);
			}else {
				((AuthenticationFlow)this.process).runStep(4, null);
			}
		}else if(opCode.equalsIgnoreCase("Dereg")){
			((DeregistrationClient)this.process).setIntent(data);
			if(requestCode == deregInitReq) {
				((DeregistrationClient)this.process).runStep(2, null);
			}else {
				((DeregistrationClient)this.process).runStep(4, null);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// Returning false here skips the default handling, so back key presses do not close this
		// activity directly.
		return false;
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		if(Build.VERSION.SDK_INT != 26) { //Android 8.0 (API 26) 에서는 방향 고정을 적용하지 않는다.
			super.setRequestedOrientation(requestedOrientation);
		}
	}

}
