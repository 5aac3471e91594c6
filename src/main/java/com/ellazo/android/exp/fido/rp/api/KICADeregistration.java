package com.ellazo.android.exp.fido.rp.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ellazo.android.exp.fido.asm.util.DeleteAllInfo;
import com.ellazo.android.exp.fido.client.FIDOClientActivity;
import com.ellazo.android.exp.fido.client.FidoNetwork;
import com.ellazo.android.exp.fido.client.ResultListener;
import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;

import java.util.Hashtable;

/**
 * DeAuthorize(폐기) 관련 Class <br/><br/>
 */
public class KICADeregistration {
    /**
     * Static, shared with every instance; each operation replaces the listener the client activity
     * reports to.
     */
    public static ResultListener mOperationCallback;
	private Context context = null;
	KICACallbackResult callback = null;
	private int fidoType = 1001;
	private String reqUrl = null;
	private int conTimeOut = 30000;// 네트워크 연결 타임아웃 지정(밀리초)
	private int readTimeOut = 30000;// 네트워크 응답 타임 아웃 지정(밀리초)
	private boolean useDialog = false;
	String postData = null;
	
	public KICADeregistration(Context context, KICACallbackResult callback, String reqUrl) {
		this.context = context;
		this.callback = callback;
		this.reqUrl = reqUrl;
		// Deregistration setup clears the shared seed used by the CMP sync calls.
		FidoNetwork.seed = null;
	}

    /**
     * 폐기 시 현재 단말에 등록된 모든 UserID 관련 정보를 삭제한다.
     *
     * @return 삭제 성공 여부(true:성공, flase:실패)
     * @throws Exception FIDO 인증모듈을 찾을 수 없는 경우
     */
    public boolean deleteAllInfo() throws Exception {
        try {
            // Checks the class is present first, and any exception from deleteAllUser is also
            // rethrown with the same "library missing" message.
            Class.forName("com.ellazo.android.exp.fido.asm.util.DeleteAllInfo");
            return new DeleteAllInfo(this.context).deleteAllUser();
        } catch (Exception e) {
            throw new Exception("Cannot find FIDO Authenticator Library.");
        }
    }

    /**
     * 응답시 대기창을 활성화하지 않도록 설정
     */
    public void disUseWaitDialog() {
        this.useDialog = true;
    }

    /**
     * 현재 선택된 UserID에 대한 폐기를 진행한다.
     *
     * @param context_key 전달할 컨택스트 값 정보
     */
    public void doDeregistration(Hashtable<String, String> context_key) {
        mOperationCallback= new DeregistrationCallback(this);
        boolean invalidUserId;
        try {
            // A null userId throws in trim() and is caught as invalid, as is a null context_key.
            invalidUserId = context_key.get("userId").trim().length() == 0 || context_key.get("userId") == null;
        } catch (Exception e) {
            e.printStackTrace();
            invalidUserId = true;
        }

        if(invalidUserId) {
            //	사용자에게 userId가 없음을 알려주어야함
            KICAFIDOResult fidoResult = new KICAFIDOResult(KICAFIDOResult.ERROR_INVALID_PARAMETER,
                    "UserID\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694.(\uacf5\ubc31\uc774\uac70\ub098 \ube44\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.)");
            // Reported synchronously as operation 179 with isSuccess false, and no activity is
            // started.
            this.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_DEREG, false, fidoResult);
            return;
        }

        Intent intent = new Intent(context, FIDOClientActivity.class);
        intent.putExtra("fidoType", this.fidoType);
        intent.putExtra("opCode", "Dereg");
        intent.putExtra("contextKey", context_key);
        intent.putExtra("conTimeOut", this.conTimeOut);
        intent.putExtra("readTimeOut", this.readTimeOut);
        intent.putExtra("reqURL", this.reqUrl);
        if(this.useDialog) {
            intent.putExtra("useDialog", useDialog);
        }

        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * POST 데이타를 반환한다.
     *
     * @return String POST 데이타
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

        return (result && RPCommonUtil.getLocalVerifyState(context) != 3005) ? result : false;
    }

    /**
     * 폐기 요청 시 Network 연결 타임아웃 및 응답 타임아웃 설정
     *
     * @param conTimeout  연결 타임아웃 시간(기본값:30000)
     * @param readTimeout 응답 타임아웃 시간(기본값:30000)
     */
    public void setNetworkTimeout(int conTimeout, int readTimeout) {
        this.conTimeOut = conTimeout;
        this.readTimeOut = readTimeout;
    }

    /**
     * 등록된 UserID에 관한 정보 조회를 요청한다.(결과는 콜백으로 전달) <br/>
     */
    public void startKCertInfoList() {
        int type = this.fidoType;
        // fidoType is fixed at 1001 and nothing here changes it, so in this class the request
        // always fails with 3002 under operation 161.
        if (type != 1002) {
            this.callback.onFIDOResult(KICARequestCode.REQUEST_CODE_GETINFO, false, new KICAFIDOResult(KICAFIDOResult.ERROR_NOT_SUPPORT_FUNCTION,
                    "\uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \uae30\ub2a5\uc785\ub2c8\ub2e4. FIDOType\uc744 \ud655\uc778\ud574 \uc8fc\uc138\uc694."));
            return;
        }
        mOperationCallback = new GetInfoCallback(this);

        Intent intent = new Intent(this.context, FIDOClientActivity.class);
        intent.putExtra("intentType", FIDOClientActivity.kDiscover);
        intent.putExtra("opCode", "Dereg");
        // Sends an empty context key with no URL or timeouts.
        intent.putExtra("contextKey", new Hashtable());
        if (this.useDialog) {
            intent.putExtra("useDialog", this.useDialog);
        }
        ((Activity) this.context).startActivity(intent);
        ((Activity) this.context).overridePendingTransition(0, 0);
    }
}
