package com.ellazo.android.exp.fido.rp.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerSecurity;
import com.ellazo.android.exp.fido.client.FIDOClientActivity;
import com.ellazo.android.exp.fido.client.FidoNetwork;
import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;

import java.util.Hashtable;

/**
 * 인증 관련 Class <br/><br/>
 */
public class KICAAuthentication {
    /**
     * Static, so the most recent operation started on any instance replaces the listener the
     * client activity reports to; only one operation's result is delivered at a time.
     */
    public static ResultListener mOperationCallback;
	private Context context = null;
	KICACallbackResult callback = null;
	private int fidoType = 1001;
	String postData = null;
	private String reqUrl = null;
	private String resUrl = null;
	private int conTimeOut = 30000;// 네트워크 연결 타임아웃 지정(밀리초)
	private int readTimeOut = 30000;// 네트워크 응답 타임 아웃 지정(밀리초)
	private boolean useDialog = false;
	boolean registedUserId = false;

	public KICAAuthentication(Context context, KICACallbackResult callback, String reqUrl, String resUrl) {
		this.context = context;
		this.callback = callback;
		this.reqUrl = reqUrl;
		this.resUrl = resUrl;
		// Constructing an instance clears the shared seed, so a CMP call made afterwards returns
		// 8010 until a registration or authentication sets it again.
		FidoNetwork.seed = null;
	}

    /**
     * 등록된 UserID 목록 확인
     *
     * @param context_key 전달할 컨택스트 값 정보
     */
    public void checkRegUserID(Hashtable<String, String> context_key) {
        // This lookup sends intentType 5264 and no resURL, unlike doAuthentication, which sends
        // resURL and no intentType.
        mOperationCallback = new CheckUserIdCallback(this);

        Intent intent = new Intent(this.context, FIDOClientActivity.class);
        intent.putExtra("fidoType", fidoType);
        intent.putExtra("intentType", FIDOClientActivity.checkAuth);
        intent.putExtra("opCode", "Auth");
        intent.putExtra("contextKey", context_key);
        intent.putExtra("conTimeOut", conTimeOut);
        intent.putExtra("readTimeOut", readTimeOut);
        intent.putExtra("reqURL", reqUrl);
        if (this.useDialog) {
            intent.putExtra("useDialog", this.useDialog);
        }

        ((Activity) this.context).startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * 응답시 대기창을 활성화하지 않도록 설정
     */
    public void disUseWaitDialog() {
        // Despite the name, this sets useDialog to true, and only then is the "useDialog" extra
        // added to the intent.
        this.useDialog = true;
    }

    /**
     * 선택된 UserID에 따른 인증 진행
     *
     * @param context_key 전달할 컨택스트 값 정보
     */
    public void doAuthentication(Hashtable<String, String> context_key) {
        doAuthentication(context_key, null);
    }

    /**
     * 선택된 UserID에 따른 인증 진행
     *
     * @param context_key      전달할 컨택스트 값 정보
     * @param cmpRandomForAuth 사용되지 않는 값
     */
    public void doAuthentication(Hashtable<String, String> context_key, byte[] cmpRandomForAuth) {
        mOperationCallback = new AuthenticationCallback(this);
        boolean invalidUserId;
        try {
            // A null userId throws on trim() before the null check is reached, so null lands in
            // the catch and is treated as invalid, as is a missing context_key; blank or
            // whitespace-only ids fail the length test.
            invalidUserId = context_key.get("userId").trim().length() == 0 || context_key.get("userId") == null;
        } catch (Exception e) {
            e.printStackTrace();
            invalidUserId = true;
        }
        if (invalidUserId) {
            // 사용자에게 userId가 없음을 알려주어야함
            KICAFIDOResult fidoResult = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER,
                    "UserID\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694.(\uacf5\ubc31\uc774\uac70\ub098 \ube44\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.)");
            // Reported synchronously as operation 178 with isSuccess false, and no activity is
            // started.
            this.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_AUTH, false, fidoResult);
            return;
        }

        Intent intent = new Intent(this.context, FIDOClientActivity.class);
        intent.putExtra("fidoType", this.fidoType);
        intent.putExtra("opCode", "Auth");
        intent.putExtra("contextKey", context_key);
        intent.putExtra("conTimeOut", this.conTimeOut);
        intent.putExtra("readTimeOut", this.readTimeOut);
        intent.putExtra("reqURL", this.reqUrl);
        intent.putExtra("resURL", this.resUrl);
        if (this.useDialog) {
            intent.putExtra("useDialog", this.useDialog);
        }
        ((Activity) this.context).startActivity(intent);
        ((Activity) this.context).overridePendingTransition(0, 0);
    }


    /**
     * 현재 지문 상태값을 반환한다.
     *
     * @param packageName App 패키지명
     *                    null 값을 입력시 현재 App 패키지명으로 설정된다.
     * @return 3011 : 지문 상태값 저장이 필요한 경우(FINGER_STATE_NOT_REGI_STATE),
     * 3012 : 지문이 변경 또는 추가됨(FINGER_STATE_CHANGED),
     * 3013 : 지문 변경 없음(FINGER_STATE_NORMAL),
     * 3010 : 지원하지 않는 단말
     */
    public KICAFIDOResult getFingerState(String packageName) {
        int result;
        FingerSecurity fingerSecurity = null;
        String pName = packageName;

        if (packageName == null) {
            pName = this.context.getPackageName();
        }
        fingerSecurity = new FingerSecurity(this.context);
        // When packageName is null, the calling app's own package name is used; any status not
        // matched below, including an unsupported device, maps to 3010.
        result = fingerSecurity.isChangeFingerState(pName);

        if (result == FingerSecurity.FINGER_STATE_NOT_REGI_STATE) {
            return new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_NOT_REGI_STATE,
                    "\uc9c0\ubb38 \uc0c1\ud0dc\uac12\uc5d0 \ub300\ud55c \uc800\uc7a5\uc774 \ud544\uc694 \ud569\ub2c8\ub2e4.");
        } else if (result == FingerSecurity.FINGER_STATE_CHANGED) {
            return new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_CHANGED,
                    "\uc9c0\ubb38 \uc0c1\ud0dc\uac12\uc774 \ubcc0\uacbd \ubc0f \ucd94\uac00\ub97c \uac10\uc9c0\ud558\uc600\uc2b5\ub2c8\ub2e4.");
        } else if (result == FingerSecurity.FINGER_STATE_NORMAL) {
            return new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_NORMAL,
                    "\uc9c0\ubb38 \uc0c1\ud0dc\uac12\uc774 \ubcc0\uacbd \uc548 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
        } else {
            return new KICAFIDOResult(KICAFIDOResult.FINGER_STATE_NOT_SUPPORT_DEVICE,
                    "\uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ub2e8\ub9d0\uae30 \uc785\ub2c8\ub2e4.");
        }
    }

    /**
     * POST 데이타를 반환한다.
     *
     * @return POST 데이타
     */
    public String getPostData() {
        return this.postData;
    }

    /**
     * 현재 단말에서 FIDO 서비스 지원 여부 확인
     *
     * @return true:지원, flase:미지원
     */
    public boolean isAvailableFIDO() throws KICARPException {
        if ((RPCommonUtil.isBlockedDevice())) {
            return false;
        }
        boolean result = RPCommonUtil.isFidoSupported();

        // Returns false if the device is blocked, FIDO is unsupported, or the FIDO state check
        // reports 3005.
        return (result && RPCommonUtil.getLocalVerifyState(context) != 3005) ? result : false;
    }

    /**
     * 현재 등록된 UserID 존재 여부 확인
     *
     * @return true:존재, flase:미존재
     */
    public boolean isRegistedUserID() {
        return this.registedUserId;
    }

    /**
     * 지문 인식창에 보여지는 이름 설정
     *
     * @param aliasName : 지문 인식창에 보여지는 이름
     */
    public void setFingerAlias(String aliasName) {
		ASMActivity.setFingerStateAlias(aliasName);
	}
	// 네트워크 연결 타임아웃 지정(밀리초)
	public void setNetworkTimeout(int conTimeout, int readTimeout) {
		this.conTimeOut = conTimeout;
		this.readTimeOut = readTimeout;
	}

    /**
     * 지문 인증창 시 Full Screen 모드 사용 여부
     *
     * @param isFullMode 전체화면 사용 여부
     */
    public void setVerifyFullScreenMode(boolean isFullMode) {
        ASMActivity.isFullScreenVerify = isFullMode;
    }
}
