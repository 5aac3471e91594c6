package com.cyritro.pot.smart.ui.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.common.widget.IrisPreview;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.pot.smart.ui.bio.BioAuthHelper;
import com.cyritro.pot.smart.ui.bio.BiometricErrorMessages;
import com.cyritro.pot.smart.ui.bio.CertificateManager;
import com.cyritro.pot.smart.ui.bio.kica.BioAgentResult;
import com.cyritro.pot.smart.ui.bio.kica.KicaAuthHelper;
import com.cyritro.smart.common.util.CommonAlertDialog;

import decoder.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BIOLogin extends SmartPageActivity implements View.OnClickListener{

    private static final String TAG = StringDecoder.decode("\u52450Fadf#XXM-<j");
    private IrisPreview irisPreview;

    private boolean loginInProgress;
    private boolean cancelled;

    private KicaAuthHelper authenticator;

    private View loadingView;
    private AnimationDrawable loadingAnimation;

    private Object certificate = null;
    private BioAuthHelper bioManager = null;
    private CertificateManager authenticator2 = null;

    private String cachedUserId;
    private String cachedDeviceId;
    private String cachedCertName;
    private boolean authStarted = false;
    private String bioUserId;
    private String bioDeviceKey;
    private String intentValue;
    private String keypadKeyValue;
    private String cipherData;
    private String certSerial;
    private String authType;

    public BIOLogin() {
    }

    /**
     * Runs after a KICA FIDO step. The loading view is hidden first, so every exit path (error
     * dialog, silent return or signing) leaves no spinner behind.
     */
    private  KicaAuthHelper.StepCallback authCallback = new KicaAuthHelper.StepCallback () {

        @Override
        public void onStepResult(int what, BioAgentResult result) {

            if (BIOLogin.this.isLoadingShown()) {
                BIOLogin.this.hideLoading();
            }

            KICAFIDOResult fidoRes = result.getFidoResult();

            if(fidoRes.getErrorCode() != 0) {
                if (fidoRes.getErrorCode() == 3012) {
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            BIOLogin.this.getString(R.string.bio_status_changed), null);
                }
                else if(fidoRes.getErrorCode() == 999)
                {
                    // Error code 999 returns with no dialog and no result, so the screen stays
                    // open and the user is not told anything.
                    return;
                }
                else {
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            fidoRes.getDescription(), null);
                }
            }
            else {
                String dialogMsg = "";
                boolean isError = true;

                Intent returnIntent = new Intent();

                // Sign with the registered certificate of the bio user
                try {
                    // Biometric authentication alone does not end the login. A signature from the
                    // registered certificate of bioUserId is also required before a result is
                    // returned.
                    KICAFIDOResult signRes = authenticator.requestSign(bioUserId);
                    if (signRes.getErrorCode() == 0) {
                        String signedResult = authenticator.getSignedData(signRes);
                        Logger.w(TAG, "signedData received");
                        returnIntent.putExtra("extra_bio_cert_sign_result", signedResult);
                        isError = false;
                    }
                    else {
                        dialogMsg = String.format(BIOLogin.this.getString(R.string.bio_message_format),
                                signRes.getErrorCode(), signRes.getDescription());
                    }
                }
                catch(Exception e){
                    // A thrown exception leaves isError true and dialogMsg empty, so the user sees
                    // the generic unknown-error message below.
                    e.printStackTrace();
                }

                if(false == isError) {
                    returnResult(returnIntent, result);
                }
                else {
                    // This text is used only when signing failed without a description, either
                    // because of an exception or because nothing else set dialogMsg.
                    if (dialogMsg.isEmpty()) {
                        dialogMsg = "알수 없는 오류 입니다.";
                    }

                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            dialogMsg, null);
                }
            }
        }
    };

    /**
     * Handles the biometric result from BioAuthHelper. The loading view and the iris preview are
     * cleared first, so they are gone whatever the outcome.
     */
    private BioAuthHelper.BioResultListener resultCallback = new BioAuthHelper.BioResultListener() {
        @Override
        public void onBioResult(String bioType, int status, int errorCode, String eventMsg, AuthenticateResult authResult) {
            if (BIOLogin.this.isLoadingShown()) {
                BIOLogin.this.hideLoading();
            }

            if(irisPreview != null)
            {
                irisPreview.showIrisView(false);
                irisPreview.hideLoadingView();
            }

            if (errorCode == 0) {
                Intent returnIntent = new Intent();

                try {
                    // With no cipherData the result is returned without a signature extra. The
                    // receiver must therefore allow the sign result to be absent.
                    if (cipherData != null && cipherData.length() > 0) {
                        String result = authenticator2.sign(cipherData, bioUserId);
                        returnIntent.putExtra("extra_bio_cert_sign_result", result);
                        Logger.d(TAG, "SPassOperation.SPassCallback signedData received");
                    }

                    returnResult(returnIntent, authResult);
                } catch (Exception e) {
                    // A signing failure is reported with error code 255 for the current authType.
                    // Closing the dialog finishes this activity, unlike the other error dialogs,
                    // which leave it open.
                    CommonAlertDialog.showOkDialog(BIOLogin.this,
                            BiometricErrorMessages.getMessage(authType, 255),
                            new CommonAlertDialog.Callback() {
                        @Override
                        public void onClick(int which) {
                            BIOLogin.this.finish();
                        }
                    });
                }
            }
            else {
                // Error code 4 for iris and 8 for fingerprint are not shown to the user
                if(bioType.equals("Iris")) {
                    // Any other bioType shows nothing on error. bioType is compared with equals on
                    // the argument, so a null bioType would throw.
                    if(errorCode != 4) {
                        CommonAlertDialog.showOkDialog(BIOLogin.this, eventMsg, null);
                    }
                }

                else if(bioType.equals("Fingerprint")) {
                    if(errorCode != 8) {
                        CommonAlertDialog.showOkDialog(BIOLogin.this, eventMsg, null);
                    }
                }
            }
        }
    };

    @SuppressLint("UseSparseArrays")
    private String extractCipherData(Intent intent) throws JSONException {

        String data = "";
        ArrayList<TransKeyResult> keyResults = intent.getParcelableArrayListExtra(StringDecoder.decode("\u541a7DH9>|(X.:S4IL.c,/DUw#Pn=O8,tYt5YkC"));
        keypadKeyValue = intent.getStringExtra(StringDecoder.decode("\u481awxmK7MQ2[C(ZfA7E*QA7MHVmMzf0fsuw2U"));

        String aliaseValue = intent.getStringExtra(StringDecoder.decode("\u4a16#S{sCcB|3/JpY;VW7R=AU7K46_$[6+8{;nG$"));
        JSONObject json = new JSONObject(aliaseValue);

        // Index the keypad results by sequence number
        Map<Integer, TransKeyResult> resultMap = new HashMap<Integer, TransKeyResult>();
        for(TransKeyResult r : keyResults) {
            // Duplicate sequence numbers keep only the last keypad result for that number.
            resultMap.put(r.mSeqNo, r);
        }

        JSONArray aliases = json.getJSONArray(StringDecoder.decode("\u553aSqsPjAg.!^"));
        for ( int i=0; i<aliases.length(); i++ ){
            int seqNo = aliases.getJSONObject(i).getInt(StringDecoder.decode("\u3f52)?CXgqplY;"));
            TransKeyResult r = resultMap.get(seqNo);
            if(r != null) {
                data = r.mCipherData;
            }
        }
        return data;

    }


}
