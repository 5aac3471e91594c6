package com.cyritro.pot.smart.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.util.Base64;
import android.view.View;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;

import stringcodec.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.json.JSONException;

/**
 * BIO 로그인 페이지
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    private static final String TAG = BIOLogin.class.getSimpleName();

    /**
     * Request codes for the biometric flows; any other code is treated as a signature result and
     * sent to sendCertLoginRequest.
     */
    private static final int REQUEST_BIO_LOGIN = 101;
    private static final int REQUEST_BIO_AUTH = 1022;

    private String userId;
    private String keypadKeyValue;
    private String keypadPadKeyValue;
    private String certSerial;
    private View loadingView;
    private AnimationDrawable loadingAnimation;

    /**
     * 앱 서명 인증서의 SHA1 해시로 FacetId를 만들어 로그로 남긴다.
     */
    public void logAppKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first signing certificate is hashed, so an APK with several signers yields
            // one FacetId from signatures[0].
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate binary = (X509Certificate) certFactory.generateCertificate(input);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The SHA1 is taken over the whole encoded certificate, not the public key alone,
            // despite the variable name.
            byte[] publicKey = md.digest(binary.getEncoded());
            // NO_WRAP and NO_PADDING drop line breaks and trailing '=', so a 20-byte SHA1 gives 27
            // Base64 characters.
            String facetId = "android:apk-key-hash:" + Base64.encodeToString(publicKey, Base64.NO_WRAP | Base64.NO_PADDING);
            Logger.d(TAG, "FacetId: " + facetId);
        } catch (Exception ignore) {
        }
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // loadingAnimation is used whenever loadingView is set, so both must be assigned
            // together.
            loadingAnimation.start();
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
            loadingAnimation.stop();
        }
    }

    public boolean isLoadingShown() {
        return (loadingView != null) ? loadingView.isShown() : false;
    }

    @Override
    public void finish() {
        super.finish();
        Logger.d(TAG, StringDecoder.decode("\u3954G}nn$vZHcOv2u"));
        // Zero resources turn off the close animation; this must follow super.finish() to take
        // effect.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Logger.d(TAG, StringDecoder.decode("\u3744()IP=~+wwnY$%C+-1$MD(vkn>=>+1$Jt@I]$@^)]gu.") + requestCode + StringDecoder.decode("\u5451]KUk=.MCcnZ>mv9foB") + resultCode + StringDecoder.decode("\u4156CzfQgd{{*St") + intent);

        if (requestCode == REQUEST_BIO_LOGIN || requestCode == REQUEST_BIO_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // certSerial is set before either request is sent; a JSONException leaves the
                    // earlier value in place.
                    certSerial = extractCipherData(intent);
                    if (requestCode == REQUEST_BIO_LOGIN) {
                        requestBioLogin();
                    } else {
                        requestBioAuthentication();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 결과 해석에 실패하면 같은 요청 코드로 다시 입력받는다.
                    CommonAlertDialog.showOkDialog(this, R.string.alert_transkey_error_msg, new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            // Retrying with the same requestCode sends the next result back
                            // through the same login or authentication branch.
                            startSecurityCardTransKey(requestCode);
                        }
                    });
                }

            } else {
                // A cancelled or failed biometric result clears the serial and closes the page.
                certSerial = null;
                finish();
            }
        } else {
            // Non-OK results for other request codes are ignored and the page stays open.
            if (resultCode == Activity.RESULT_OK) {

                Logger.d(TAG, "onActivityResult, signature success");
                sendCertLoginRequest(intent, null);
            }
        }
    }
}
