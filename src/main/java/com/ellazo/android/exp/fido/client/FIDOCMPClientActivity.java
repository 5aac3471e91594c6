/*
 * Invisible, title-less activity that hands a certificate request to ASMActivity in the same
 * application package and reports the outcome through KICACmpProcess.mCMPCallback. The request
 * type from the launching intent selects the job: 71 issues or renews a certificate, 72 reads
 * certificate information, and 73 signs data. Types 71 and 73 need FidoNetwork.seed, which is
 * passed to ASMActivity and cleared once its result comes back; type 72 runs without a seed.
 * Results for 71, 72 and 73 go to onResult, onCertificateResult and onSignedResult, while an
 * unknown type only finishes.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ellazo.android.exp.fido.rp.api.KICACmpProcess;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

public class FIDOCMPClientActivity extends Activity
{
    /**
     * Extra keys read from the launching intent and copied, under the same names, into the intent
     * sent to ASMActivity.
     */
    public static final String Key_cmpSEED = "cmpSEED";             //KIKACert 가상 사설망 통신하기 위한 seed
    public static final String Key_cmpType = "cmpType";             //KICACert 통신 타입
    public static final String Key_cmpIP = "cmpIP";                 //KICACert Host
    public static final String Key_cmpPort = "cmpPort";             //KICACert Port
    public static final String Key_reqType = "cmpReqType";          //71(인증서 발급), 72(인증서 정보 추출), 73(전자서명)
    public static final String Key_authCode = "cmpAuthCode";        //인증 코드 (인증서 발급에 사용되는 일회용 코드)
    public static final String Key_refNum = "cmpRefNum";            //참조 번호 (인증서 발급에 사용되는 일회용 번호)
    public static final String Key_tobeData = "tobeData";           //전자서명 할 데이터
    public static final String Key_certPath = "cmpCertPath";        //인증서 관리 절대 경로

    /** 요청 타입 */
    private int requestType = 0;


    @Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        //사용할 기능은 따로 제목을 지정하지 않고 사용함.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A dim flag with a dim amount of zero leaves the content behind this window fully
        // visible.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.0f;
        this.getWindow().setAttributes(lpWindow);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    Intent intent = new Intent();      
	    String packageName = getPackageName();
	    // The target is named by a class string within this app's own package, so ASMActivity must
	    // be declared in the same application.
	    intent.setComponent(new ComponentName(packageName, "com.ellazo.android.exp.fido.asm.ASMActivity"));
        // Read before the seed check because that check depends on the type; a missing extra gives
        // 0, which ends with CODE_CMP_RSEED_NULL when no seed is held and CODE_CMP_WRONG_TYPE
        // otherwise, and in both cases finishWithResult calls no callback.
        requestType = getIntent().getIntExtra(Key_reqType, 0);
       	//인증서 정보 조회(72)는 seed 없이 진행할 수 있다.
	    if(FidoNetwork.seed == null && requestType != 72)
	    {
           //ASM을 호출할 필요가 없이 resultCode
           KICAFIDOResult result = new KICAFIDOResult(KICAFIDOResult.CODE_CMP_RSEED_NULL, "FIDO 등록 또는 인증을 진행해주세요.");
           // ASMActivity is not started, so the caller learns of the missing seed only through the
           // callback.
           finishWithResult(result);
	    }
	    else
        {
            switch (requestType) {
                case 73: {
                    // For signing, the data to sign is sent as a string together with the seed and
                    // the device id.
                    intent.putExtra(Key_tobeData, getIntent().getStringExtra(Key_tobeData));
                    intent.putExtra(Key_cmpSEED, FidoNetwork.seed);
                    intent.putExtra("message", "SIGNEDDATA");   //전자서명 요청
                    intent.putExtra("deviceId", FidoClientHelper.deviceId);
                    // The request code equals the request type, so onActivityResult can branch on
                    // it.
                    startActivityForResult(intent, 73);
                    overridePendingTransition(0, 0);
                    break;
                }
                case 71: {
                    intent.putExtra("message", "CMP");   //인증서 발급, 갱신 요청
                    intent.putExtra(Key_certPath, getIntent().getStringExtra(Key_certPath));
                    intent.putExtra(Key_cmpIP, getIntent().getStringExtra(Key_cmpIP));       //KICACert IP 주소
                    // A missing port or communication type extra reaches ASMActivity as 0.
                    intent.putExtra(Key_cmpPort, getIntent().getIntExtra(Key_cmpPort, 0)); //KICACert Port
                    intent.putExtra(Key_authCode, getIntent().getStringExtra(Key_authCode));
                    intent.putExtra(Key_refNum, getIntent().getStringExtra(Key_refNum));
                    intent.putExtra(Key_cmpType, getIntent().getIntExtra(Key_cmpType, 0)); //KICACert 통신 타입
                    intent.putExtra(Key_cmpSEED, FidoNetwork.seed);
                    intent.putExtra("deviceId", FidoClientHelper.deviceId);
                    startActivityForResult(intent, 71);
                    overridePendingTransition(0, 0);
                    break;
                }
                case 72: {
                    intent.putExtra("message", "CERTINFO");   //인증서 정보 요청
                    startActivityForResult(intent, 72);
                    overridePendingTransition(0, 0);
                    break;
                }
                default: {
                    KICAFIDOResult result = new KICAFIDOResult(KICAFIDOResult.CODE_CMP_WRONG_TYPE, "잘못된 CMP TYPE 입니다.");
                    finishWithResult(result);
                    break;
                }
            }//switch
        }

		// A fully transparent background keeps this activity invisible behind ASMActivity.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        String message;
        KICAFIDOResult result = null;

        Logger2.log("KICA_Client", "FIDOCMPClientActivity requestCode : " + requestCode);
        Logger2.log("KICA_Client", "FIDOCMPClientActivity resultCode : " + resultCode);
        Logger2.log("KICA_Client", "FIDOCMPClientActivity data : " + data);


        // The seed is cleared whatever ASMActivity returned, so a later 71 or 73 request needs a
        // new one; resultCode 8007 is always reported as ERROR_NOT_REGISTER_SIGNCERT, and any
        // other code is passed through with the message extra as its text.
        if(requestCode == 71) {
            //사용이 끝난 시드 삭제
            FidoNetwork.seed = null;

            if(resultCode == 8007) {
                result = new KICAFIDOResult(KICAFIDOResult.ERROR_NOT_REGISTER_SIGNCERT, "인증장치에 등록된 인증서가 없습니다.");
            }else {
                result = new KICAFIDOResult(resultCode, data.getStringExtra("message"));
            }
            KICACmpProcess.mCMPCallback.onResult(result);
            finish();
            overridePendingTransition(0, 0);
        }else if(requestCode == 73) {
            byte[] cmpRandom = null;
            //사용이 끝난 시드 삭제
            FidoNetwork.seed = null;

            // Success is resultCode 0; the signed data comes back Base64URL-encoded in the message
            // extra, and the optional CmpRandom extra is decoded the same way when present,
            // otherwise null is passed.
            if(resultCode == 0) {
               result = new KICAFIDOResult(resultCode, "성공");
               message = data.getStringExtra("CmpRandom");
               if(message != null) {
                   cmpRandom = Base64URLHelper.decode(message);
               }
               KICACmpProcess.mCMPCallback.onSignedResult(result, Base64URLHelper.decode(data.getStringExtra("message")),cmpRandom);
            }
            else {
                if(resultCode == 8007) {
                    result = new KICAFIDOResult(KICAFIDOResult.ERROR_NOT_REGISTER_SIGNCERT, "인증장치에 등록된 인증서가 없습니다.");
                }else {
                    result = new KICAFIDOResult(resultCode, data.getStringExtra("message"));
                }
                KICACmpProcess.mCMPCallback.onSignedResult(result, null,null);
            }
            finish();
            overridePendingTransition(0, 0);
        }else if(requestCode == 72) {
            // Stays null when parsing fails, so a success result can still reach the callback with
            // null certificate information.
            KICACertificateInfo certificateInfo = null;
            if(resultCode == 0) {
                result = new KICAFIDOResult(resultCode, "성공");
                try {
                    certificateInfo = KICACertificateInfo.fromJSON(data.getStringExtra("message"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                KICACmpProcess.mCMPCallback.onCertificateResult(result, certificateInfo);
            }else {
                if(resultCode == 8007) {
                    result = new KICAFIDOResult(KICAFIDOResult.ERROR_NOT_REGISTER_SIGNCERT, "인증장치에 등록된 인증서가 없습니다.");
                }else {
                    result = new KICAFIDOResult(resultCode, data.getStringExtra("message"));
                }
                KICACmpProcess.mCMPCallback.onCertificateResult(result, certificateInfo);
            }
            finish();
            overridePendingTransition(0, 0);
        }
    }// onActivityResult

    /**
     * Used only for failures found before ASMActivity is started; requestType picks the callback,
     * and a type other than 71, 72 or 73 reaches no callback at all.
     */
    private void finishWithResult(KICAFIDOResult result)
    {
        if(requestType == 71) {
            KICACmpProcess.mCMPCallback.onResult(result);
        }else if(requestType == 72) {
            KICACmpProcess.mCMPCallback.onCertificateResult(result, null);
        }else if(requestType == 73) {
            KICACmpProcess.mCMPCallback.onSignedResult(result, null,null);
        }

        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests are ignored on API level 26 only; every other level locks the
        // orientation as asked.
        if(Build.VERSION.SDK_INT != 26) { //Android 8.0 (API 26) 에서는 방향 고정을 적용하지 않는다.
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}
