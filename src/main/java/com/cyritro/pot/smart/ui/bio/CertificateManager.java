/*
 * Wraps the Samsung Pass PassService so the app can issue, reissue, renew and revoke certificates,
 * and can list, label, sign with and delete the certificates that match one service filter. A
 * caller first runs a prepare method, which sets requestType and the input fields, and then calls
 * startTask. startTask stores the callback and runs CertificateTask behind a blocking progress
 * dialog. The task picks the PassService call by requestType. The listener built in the
 * constructor gets the SDK result and sends it through onCertResult, or through its own handler
 * for OCSP, to CertificateCallback2. All requests share these fields, so a prepare call made
 * before the previous result arrives changes the requestType that result is reported with.
 */
package com.cyritro.pot.smart.ui.bio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.samsung.android.authfw.pass.common.ErrorCode;
import com.samsung.android.authfw.pass.common.args.AuthenticateResult;
import com.samsung.android.authfw.pass.sdk.PassService;
import com.samsung.android.authfw.pass.sdk.PassUnsupportedException;
import com.samsung.android.authfw.pass.sdk.listener.CmpIssueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpOcspVerifyListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpReissueCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpRevokeCertListener;
import com.samsung.android.authfw.pass.sdk.listener.CmpUpdateCertListener;
import com.samsung.android.authfw.pass.sdk.operation.SCertificate;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CertificateManager {
    private static final String TAG = "PassSvc_" + CertificateManager.class.getSimpleName();

    /**
     * Background task that ignores its params and reads requestType and the input fields from the
     * enclosing manager. It returns -1 when a listener will report the result later, or an
     * ErrorCode it produced itself.
     */
    private class CertificateTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle(R.string.bio_cert_progress_title);
            /*
             * The message depends on the request type.
             */
            switch (requestType) {
            // Only types 1 to 3 have their own progress text; revoke, OCSP and signature
            // verification show the generic waiting message.
            case 1: // issue
                progressDialog
                        .setMessage(context
                                .getString(R.string.request_cert_progress_bar_message));
                break;
            case 2: // reissue
                progressDialog
                        .setMessage(context
                                .getString(R.string.reissue_cert_progress_bar_message));
                break;
            case 3: // renew
                progressDialog
                        .setMessage(context
                                .getString(R.string.renew_cert_progress_bar_message));
                break;
            default:
                progressDialog.setMessage(context
                        .getString(R.string.alert_waiting_msg));
            }
            // The dialog is indeterminate and cannot be cancelled, so it stays up until
            // onCertResult, the OCSP listener or the cancel path below dismisses it.
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // Each branch starts an SDK call whose outcome arrives at the matching listener;
            // "RSA2048" is the key algorithm string passed to the SDK.
            switch (requestType) {
            case 1: // issue
                // identifier and secret hold the vid and userName stored by prepareIssue.
                passService.issueCertificate(issueListener, "RSA2048",
                        identifier, secret,
                        1, extraInfo);
                break;

            case 2: // reissue
                passService.reissueCertificate(reissueListener, "RSA2048",
                        identifier, secret,
                        1, extraInfo);
                break;

            case 3: // renew
                // findCertificate returns null when no certificate has subjectDn; that is reported
                // as UNKNOWN_CERTIFICATE in onPostExecute.
                SCertificate certificate = findCertificate(subjectDn);
                if (certificate == null) {
                    return ErrorCode.UNKNOWN_CERTIFICATE;
                }
                // Renewal sends the X509 certificate of the matched entry together with extraInfo,
                // which prepareUpdate built as "phone:telecom".
                passService.updateCertificate(updateListener, "RSA2048",
                         certificate.getCertificate(), extraInfo);
                break;

            case 4: // revoke
                certificate = findCertificate(subjectDn);
                if (certificate == null) {
                    return ErrorCode.UNKNOWN_CERTIFICATE;
                }
                passService.revokeCertificate(revokeListener,
                         certificate.getCertificate(),
                        128, extraInfo);
                break;

            case 5: // OCSP validation
                // getBytes() encodes verifyData with the platform default charset, and the same
                // holds in the signature branch.
                passService.ocspVerify(ocspListener, verifyData.getBytes(),
                        1, validationUrl, null);
                break;

            case 6: // signature verification
                byte[] data;
                data = verifyData.getBytes();
                passService.p7Verify(data);
                break;

            }

            // Once cancel is requested, AsyncTask calls onCancelled instead of onPostExecute. This
            // block is therefore the only report on that path, and it always sends result code 9
            // for the current requestType.
            if (isCancelled()) {
                progressDialog.dismiss();
                if(callback != null) {
                    callback.onResult(requestType, 9, BiometricErrorMessages.getCancelMessage(9), null);
                }
            }
            // -1 leaves the result to onCertResult or the OCSP listener; any other value is a
            // result onPostExecute reports.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Only codes made inside doInBackground reach onCertResult here. In practice that is
            // UNKNOWN_CERTIFICATE when renew or revoke finds no matching certificate.
            if (integer != -1) {
                onCertResult(integer);
            }
        }
    }

    /**
     * Common result sink for the task and the four CMP listeners. It closes the dialog even when
     * no callback is set. Code 0 is reported with BiometricErrorMessages.getCancelMessage(0), and
     * any other code with ErrorCode.stringValueOf. userData is always null. For example, a renewal
     * with no matching DN gives onResult(3, UNKNOWN_CERTIFICATE,
     * ErrorCode.stringValueOf(UNKNOWN_CERTIFICATE), null).
     */
    private void onCertResult(int result) {
        progressDialog.dismiss();
        String msg;
        switch (result) {
            case 0:
                if (this.callback == null) {
                    return;
                }
                this.callback.onResult(this.requestType, result, BiometricErrorMessages.getCancelMessage(0), null);
                return;
            default:
                msg = ErrorCode.stringValueOf(result);
                if (this.callback == null) {
                    return;
                }
                this.callback.onResult(this.requestType, result, msg, null);
                return;
        }
    }

    /**
     * Set on each startTask and may be null; every report checks it first.
     */
    private CertificateCallback2 callback;
    private Context context = null;
    private PassService passService;

    /**
     * Built once in the constructor and reused by every request this manager runs.
     */
    private CmpIssueCertListener issueListener = null;
    private CmpReissueCertListener reissueListener = null;
    private CmpUpdateCertListener updateListener = null;
    private CmpRevokeCertListener revokeListener = null;
    private CmpOcspVerifyListener ocspListener = null;

    /**
     * Validation endpoint passed to ocspVerify for request type 5.
     */
    private String validationUrl = "https://biodev.zenvetia.com/sp/cert/validation";

    /**
     * Inputs written by the prepare methods. identifier and secret are set only for issue and
     * reissue, while subjectDn is set only by prepareUpdate and prepareRevoke.
     */
    private String identifier;
    private String secret;
    private String subjectDn;
    private String verifyData;
    private int requestType;
    private String extraInfo;

    /**
     * One dialog per manager, shown by each task and dismissed by whichever path reports the
     * result.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns the certificate whose subject DN matches, or null when none does.
     */
    private SCertificate findCertificate(String subjectDn) {
        // Only certificates that pass buildFilter are searched. The full subject DN string must
        // match exactly, and the first match wins.
        List<SCertificate> certList = passService.getCertificate(buildFilter());
        SCertificate certificate = null;
        for (int i = 0; i < certList.size(); i++) {
            certificate = certList.get(i);
            String realSubjectDn = certificate.getCertificate().getSubjectDN().getName();
            if (subjectDn.equals(realSubjectDn)) {
                return certificate;
            }
        }
        return null;
    }


    /**
     * The issue, reissue, update and revoke listeners all pass only errorCode to onCertResult and
     * ignore the AuthenticateResult.
     */
    private CmpIssueCertListener createIssueListener() {
        return new CmpIssueCertListener() {
            @Override
            public void onFinished(int errorCode, AuthenticateResult authenticateResult) {
                onCertResult(errorCode);
            }
        };
    }

    private CmpReissueCertListener createReissueListener() {
        return new CmpReissueCertListener() {
            @Override
            public void onFinished(int errorCode, AuthenticateResult authenticateResult) {
                onCertResult(errorCode);
            }
        };
    }

    private CmpUpdateCertListener createUpdateListener() {
        return new CmpUpdateCertListener() {
            @Override
            public void onFinished(int errorCode,
                    AuthenticateResult authenticateResult) {
                onCertResult(errorCode);
            }
        };
    }

    private CmpRevokeCertListener createRevokeListener() {
        return new CmpRevokeCertListener() {
            @Override
            public void onFinished(int errorCode, AuthenticateResult authenticateResult) {
                onCertResult(errorCode);
            }
        };
    }

    /**
     * OCSP result handler. It reports with requestType fixed at 6 and skips onCertResult. On code
     * 0 it signs verifyData with the certificate for subjectDn and returns the hex signature as
     * userData. Any other code gets an ErrorCode message and null userData.
     */
    private CmpOcspVerifyListener createOcspListener() {
        return new CmpOcspVerifyListener() {
            @Override
            public void onFinished(int i) {
                progressDialog.dismiss();
                switch (i) {
                    case 0:
                        if(callback != null) {
                            String sign = "";
                            // If signing throws, the exception is discarded and the success report
                            // carries an empty string as userData.
                            try {
                                sign = signData(subjectDn, verifyData);
                            } catch (Exception e) {}
                            callback.onResult(6, i, BiometricErrorMessages.getCancelMessage(0), sign);
                        }
                        return;
                    default:
                        if(callback != null) {
                            String msg = ErrorCode.stringValueOf(i);
                            callback.onResult(6, i, msg, null);
                        }
                        return;
                }
            }
        };
    }

    /**
     * Any PassUnsupportedException or SecurityException from initialize is absorbed, so
     * construction still builds the listeners and dialog. Only a VERSION_NOT_SUPPORTED error with
     * an Activity context triggers updateSamsungPass.
     */
    public CertificateManager(Context context) {
        this.context = context;
        passService = PassService.getInstance(context);

        try {
            passService.initialize();
        } catch (PassUnsupportedException pe) {
            if (pe.getErrorType() == PassUnsupportedException.VERSION_NOT_SUPPORTED) {
                if (context instanceof Activity) {
                    PassService.updateSamsungPass((Activity) context);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        issueListener = createIssueListener();
        reissueListener = createReissueListener();
        updateListener = createUpdateListener();
        revokeListener = createRevokeListener();
        ocspListener = createOcspListener();

        progressDialog = new ProgressDialog(this.context);
    }


    /**
     * 필터에 맞는 첫 번째 인증서를 반환합니다. 없으면 null을 반환합니다.
     */
    public SCertificate getFirstCertificate(int count) {
        List<SCertificate> certificateList = passService.getCertificate(buildFilter());

        if (0 < certificateList.size()) {
            return certificateList.get(0);
        } else {
            return null;
        }
    }


    /**
     * Every certificate lookup in this class uses this filter: CA 1 and the DN from
     * BioConfig.getServiceName(). Certificates outside it are never listed, matched or deleted.
     */
    public CertificateUtil.CertificateFilter buildFilter() {
        CertificateUtil.CertificateFilter filter = new CertificateUtil.CertificateFilter();
        filter.setCa(1);
        filter.setDn(BioConfig.getServiceName());
        return filter;
    }

    /**
     * Returns a fixed display label for the organization value "KICA", and an empty string for an
     * empty issuer DN or any other organization.
     */
    public String getIssuerLabel(SCertificate certificate) {
        String labelName = "";
        String issuerDN = certificate.getCertificate().getIssuerDN().getName();

        if (issuerDN == null || issuerDN.length() == 0) {
            return labelName;
        }

        String issuerCA = extractOrganization(issuerDN);
        if (issuerCA.equals("KICA")) {
            labelName = "한국정보인증";
        }
        return labelName;
    }

    /**
     * Finds the certificate by exact subject DN and PKCS#7-signs the data bytes with it. Only the
     * hex form of the signature is returned; the two Base64 strings are computed for the debug log
     * alone.
     */
    public String signData(String subjectDn, String data) {
        SCertificate certificate = findCertificate(subjectDn);
        byte[] mSignature = passService.p7Sign(data.getBytes(), certificate.getCertificate());
        String signHex = DeviceUtil.bytesToHex(mSignature);
        String base64Str = com.nortevia.xecure.util.Base64Codec.encode(signHex.getBytes());

        String signBase64 = com.nortevia.xecure.util.Base64Codec.encode(mSignature);

        Logger.d(TAG, "getSignData mSignature=" + new String(mSignature));
        Logger.d(TAG, "getSignData signHex=" + signHex);
        Logger.d(TAG, "getSignData base64Str with hex=" + base64Str);
        Logger.d(TAG, "getSignData base64Str with signature=" + signBase64);
        return signHex;
    }

    /**
     * Call one of the prepare methods first, because the task reads requestType and the fields
     * that method set. A new CertificateTask is made each time, since an AsyncTask can execute
     * only once.
     */
    public void startTask(CertificateCallback2 callback) {
        this.callback = callback;
        CertificateTask mCertTask = new CertificateTask();
        mCertTask.execute(requestType);
    }

    /**
     * Sets renewal (type 3) and builds extraInfo as phone and telecom joined by a colon. For
     * example, ("CN=u", "P", 2) gives subjectDn "CN=u" and extraInfo "P:2".
     */
    public void prepareUpdate(String subjectName, String phoneNumber, int telecom) {
        this.requestType = 3;
        String extras = "";
        this.subjectDn = subjectName;
        extras = phoneNumber;
        extras += ":" + String.valueOf(telecom);
        this.extraInfo = extras;
    }

    /**
     * Sets issue (type 1). The subjectDN argument goes only into extraInfo as "subjectDN:telecom"
     * and does not change the subjectDn field.
     */
    public void prepareIssue(String vid, String userName, String subjectDN, int telecom) {
        this.requestType = 1;
        String guid = vid;
        String extra = "";
        this.identifier = guid;
        this.secret = userName;
        extra = subjectDN;
        extra += ":" + String.valueOf(telecom);
        this.extraInfo = extra;
    }

    /**
     * Deletes the first filtered certificate whose subject DN equals subjectName. It returns false
     * when none matches or when any exception occurs; otherwise it returns deleteCertificate's
     * result.
     */
    public boolean removeCertificate(String subjectName) {
        boolean deleted = false;
        try {
            List<SCertificate> mCertList = passService.getCertificate(buildFilter());
            SCertificate currentCertificate = null;
            for (int i = 0; i < mCertList.size(); i++) {
                SCertificate candidate = mCertList.get(i);
                String mSubjectDn = candidate.getCertificate().getSubjectDN().getName();
                if (subjectName.equals(mSubjectDn)) {
                    currentCertificate = candidate;
                    break;
                }
            }
            if (currentCertificate != null) {
                deleted = passService.deleteCertificate(currentCertificate
                        .getCertificate());
            }
        } catch (Exception e) {
        }
        return deleted;
    }

    /**
     * Takes the text from the first "CN=" up to the next comma. If that text contains ")", it is
     * cut just after the first ")". For example, "CN=user(abc)123,O=Org" gives "user(abc)123" and
     * then "user(abc)".
     */
    public String getCommonName(SCertificate certificate) {
        String commonName = "";
        String spd = certificate.getCertificate().getSubjectDN().getName();
        if (spd == null || spd.length() == 0) {
            return commonName;
        }

        int startIndex = spd.indexOf("CN=");
        int endIndex = spd.indexOf(",", startIndex);
        commonName = spd.substring(startIndex + 3, endIndex);

        if (commonName == null || commonName.length() == 0) {
            return commonName;
        }

        endIndex = commonName.indexOf(")");
        if (endIndex == -1) {
            return commonName;
        }

        commonName = commonName.substring(0, endIndex + 1);
        return commonName;
    }

    /**
     * Returns the text between the first "O=" and the comma after it. For example,
     * "CN=a,O=Org,C=KR" has "O=" at index 5 and the comma at 10, so substring(7, 10) is "Org".
     */
    public String extractOrganization(String issuerDn) {
        int startIndex = issuerDn.indexOf("O=");

        int endIndex = issuerDn.indexOf(",", startIndex);

        String org = issuerDn.substring(startIndex + 2, endIndex);
        return org;

    }

    /**
     * Callers must handle a null result as well as an empty list.
     */
    public List<SCertificate> listCertificates() {
        try {
            return passService.getCertificate(buildFilter());
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Sets revocation (type 4) with extraInfo "phone:telecom"; doInBackground later looks the
     * certificate up by subjectDn.
     */
    public void prepareRevoke(String subjectDn, String phoneNumber, int telecom) {
        this.requestType = 4;
        this.subjectDn = subjectDn;
        this.extraInfo = phoneNumber + ":" + String.valueOf(telecom);
    }

    /**
     * Sets reissue (type 2) with the same field layout as prepareIssue.
     */
    public void prepareReissue(String vid, String userName, String subjectDn, int telecom) {
        this.requestType = 2;
        String guid = vid;
        String extra = "";
        this.identifier = guid;
        this.secret = userName;
        extra = subjectDn;
        extra += ":" + String.valueOf(telecom);
        this.extraInfo = extra;
    }

    /**
     * Formats the notAfter date as four-digit year, month and day separated by dots, using the
     * device's default time zone.
     */
    public String formatExpiry(SCertificate certificate) {
        String result = "";
        Date mExpiry = certificate.getCertificate().getNotAfter();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        result = dateFormat.format(mExpiry);
        return result;
    }

    /**
     * The argument is compared with each filtered certificate's subject DN. The method returns the
     * decimal serial number of the first match, or null when none matches. isFound is needed
     * because cert still holds the last entry after an unmatched loop.
     */
    public String findSerialNumber(String serialNumber) {
        String serial = "";
        CertificateUtil.CertificateFilter filter = buildFilter();
        List<SCertificate> listCert = passService.getCertificate(filter);
        SCertificate cert = null;
        boolean isFound = false;
        for (int i = 0; i < listCert.size(); i++) {
            cert = listCert.get(i);
            String currentSubjectName = cert.getCertificate().getSubjectDN().getName();
            if (serialNumber.equals(currentSubjectName)) {
                isFound = true;
                break;
            }
        }
        if (isFound) {
            serial = cert.getCertificate().getSerialNumber().toString();
        } else {
            serial = null;
        }

        return serial;
    }

    /**
     * Deletes every filtered certificate and skips null entries; the result of each
     * deleteCertificate call is ignored.
     */
    public void deleteAllCertificates() {
        CertificateUtil.CertificateFilter filter = buildFilter();
        List<SCertificate> listCert = passService.getCertificate(filter);
        SCertificate cert = null;
        for (int i = 0; i < listCert.size(); i++) {
            cert = listCert.get(i);
            if (cert != null) {
                passService.deleteCertificate(cert.getCertificate());
            }
        }
    }

    /**
     * resultCode 0 means success. userData carries the hex signature after a successful OCSP
     * check, and is otherwise null or empty.
     */
    public interface CertificateCallback2 {
        public void onResult(int requestType, int resultCode, String message, String userData);
    }
}
