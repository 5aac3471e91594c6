/*
 * Drives one request to the external bank signing app over its app-to-app service and routes the
 * outcome to three callbacks that a subclass implements. request checks that the signing app is
 * installed, then posts a service bind on the main looper. When binding reports ERROR_OK, the bind
 * listener builds the request bundle and sends it with the command type, and the completion
 * listener decrypts the reply. The message's key serves both steps, encrypting the request and
 * decrypting the response. Failures inside this flow go to onInternalError, while a decrypted
 * reply goes to onSuccess or onError depending on its error code.
 */
package com.cyritro.pot.smart.banksign;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.StartingInfo;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.smart.common.util.SystemUtil;

import kr.or.ixrirel.bankey.messenger.AppToAppDefine;
import kr.or.ixrirel.bankey.messenger.AppToAppManager;

public abstract class BankSignService {
    public Context context;
    public BankSignMsg bankSignMsg;
    /**
     * Added to the bundle as appTestUrl only when the current connect mode is not REAL.
     */
    private String mAppServerDomain = "http://sign-test.example:7316/";
    // 서비스 바인딩이 끝나면 요청 번들을 만들어 보냄
    private AppToAppDefine.AppToAppCallback onServiceBindListener = new AppToAppDefine.AppToAppCallback() {
        @Override
        public void onComplete(String strResCode) {
            if (TextUtils.equals(strResCode, AppToAppDefine.ERROR_OK)) {
                Bundle bundle = createBundle();
                if (bundle == null) {
                    onInternalError("파라미터 생성 실패");
                } else {
                    Logger.d("banksign", bankSignMsg.toString());
                    Logger.d("banksign", getCommandType());
                    AppToAppManager.getInstance(context, onServiceCompleteListener).send(getCommandType(), bundle);
                }

            } else {
                onInternalError("서비스 바인딩 실패");
            }
        }
    };
    // 통합앱 응답을 복호화해 결과 콜백으로 전달
    private AppToAppDefine.AppToAppCallback onServiceCompleteListener = new AppToAppDefine.AppToAppCallback() {
        @Override
        public void onComplete(String sEncResString) {
            Logger.d("banksign", "onComplete sEncResString : " + sEncResString);
            AppToAppDefine.AppToAppResponse appToAppResponse = new AppToAppDefine.AppToAppResponse();
            // A decrypt result equal to ERROR_DEFAULT means decryption failed; any other value
            // lets the error code be read from the response.
            if (!TextUtils.equals(appToAppResponse.setDecResParam(bankSignMsg.getKey(), sEncResString), AppToAppDefine.ERROR_DEFAULT)) {
                String sErrCode = appToAppResponse.getResParam(AppToAppDefine.ERRCD);
                // Only code "0000" counts as success; any other code is passed unchanged to
                // onError.
                if (sErrCode.equals("0000")) {
                    onSuccess(appToAppResponse);
                } else {
                    onError(sErrCode);
                }
            } else {
                onInternalError("통합앱 응답 복호화 오류");
            }
        }
    };

    private void startBindService() {
        // Posting to the main looper starts the bind on the main thread even when request is
        // called from another thread.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        AppToAppManager.getInstance(context, onServiceBindListener).startBindService();
                    }
                }
        );
    }

    private Bundle createBundle() {
        // Without a key nothing can be encrypted; the null return makes the bind listener report a
        // parameter creation failure.
        if (bankSignMsg.getKey() == null) {
            return null;
        }
        /*
        * 인증서 확인 요청은 암호화된 요청 파라미터 없이 번들을 구성함
        * */
        if (getCommandType().equals("98")) {
        	Bundle bundle = new Bundle();
        	bundle.putString(AppToAppDefine.TRTYPE, "CHECK_CERT");
        	bundle.putString(AppToAppDefine.BANKCD, bankSignMsg.getBankCd());
        	bundle.putString(AppToAppDefine.SESSIONKEY, bankSignMsg.getSessionKey());
            if(Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
                bundle.putString("appTestUrl", mAppServerDomain);
            }
            return bundle;
        }
        AppToAppDefine.AppToAppRequest appToAppRequest = new AppToAppDefine.AppToAppRequest();
        // Every field goes through the message getters, so unset values arrive as empty strings;
        // the result is the encrypted request string.
        String sEncRequestString
                = appToAppRequest.setReqParam
                (
                        bankSignMsg.getKey(),
                        bankSignMsg.getSessionKey(),
                        getCommandType(),
                        bankSignMsg.getBankCd(),
                        bankSignMsg.getUserId(),
                        bankSignMsg.getSSNumber(),
                        bankSignMsg.getPhoneNo(),
                        bankSignMsg.getAcctermsYn(),
                        bankSignMsg.getAuthYn(),
                        bankSignMsg.getSoriginDoc(),
                        bankSignMsg.getSignTyCd(),
                        bankSignMsg.getBankNm(),
                        bankSignMsg.getSignAbleAuthTy(),
                        bankSignMsg.getBirthDay()

                );
        // ERROR_DEFAULT marks an encryption failure, which is reported the same way as a missing
        // key.
        if (TextUtils.equals(sEncRequestString, AppToAppDefine.ERROR_DEFAULT)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("reqParam", sEncRequestString);
        if(Constants.getCurrentConnectMode() != Constants.ConnectMode.REAL) {
            bundle.putString("appTestUrl", mAppServerDomain);
        }
        return bundle;
    }

    /**
     * Subclasses may override this; CheckCert does, and that switches createBundle to the
     * certificate check bundle.
     */
    public String getCommandType() {
        return bankSignMsg.getComTy();
    }

    public boolean isBCServiceInstalled() {
        StartingInfo mStartingInfo = StartingInfo.getInstance();
        // Looks up the scheme registered for the BANKSIGN app info and asks whether an app for it
        // is installed.
        return SystemUtil.isApplicationInstalled(context, mStartingInfo.getAppInfo("BANKSIGN").mScheme);
    }


    /**
     * Package-private, so only classes in this package, such as the nested types of
     * BankSignServiceCollect, can subclass it directly.
     */
    BankSignService(Context context, BankSignMsg bankSignMsg) {
        this.context = context;
        this.bankSignMsg = bankSignMsg;
    }

    public abstract void onSuccess(AppToAppDefine.AppToAppResponse appToAppResponse);

    public abstract void onError(String strRespCode);

    public abstract void onInternalError(String errorMsg);

    public void request() {
        // When the app is missing, onInternalError runs synchronously on the caller's thread and
        // no binding is attempted.
        boolean installed = isBCServiceInstalled();
        if (!installed) {
            onInternalError("뱅크사인 어플리케이션 설치 안됨");
        } else {
            startBindService();
        }
    }
}
