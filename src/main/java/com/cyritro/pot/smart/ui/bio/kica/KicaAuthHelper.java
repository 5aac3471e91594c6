/*
 * Drives the KICA FIDO library for one screen: start runs a user-ID check, registration,
 * authentication or deregistration against the RP server URLs, and the CMP methods request,
 * reissue, renew or revoke a certificate kept under the external NPKI folder. Every library object
 * reports to the single callbackResult, which wraps library results in BioAgentResult and routes
 * them to stepCallback for FIDO steps or resultCallback for CMP work. The operationType field, set
 * by each entry method, decides both what startProcess runs and how callbacks branch, so one
 * operation at a time per helper. A successful check (request code 193) under operation 3 chains
 * into authentication with authType 11.
 */
package com.cyritro.pot.smart.ui.bio.kica;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import com.ellazo.android.exp.fido.rp.api.KICAAuthentication;
import com.ellazo.android.exp.fido.rp.api.KICACallbackResult;
import com.ellazo.android.exp.fido.rp.api.KICACmpProcess;
import com.ellazo.android.exp.fido.rp.api.KICADeregistration;
import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.rp.api.KICARegistration;
import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.bio.BioConfig;
import com.cyritro.pot.smart.ui.bio.DeviceUtil;
import com.cyritro.smart.common.util.SystemUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class KicaAuthHelper {

    private final String className = KicaAuthHelper.class.getSimpleName();

    //운영,개발 서버 IP(URL): setting smart.kica.rp.url, read for each helper, replaces the server
    protected final String requestUrl = rpUrl() + "/krp/WR/WBST/processUafRequest.jspx";
    /**
     * These instance initializers run before the constructor body, so the library objects see the
     * resolved URLs; changing the property affects only helpers created afterwards.
     */
    protected final String responseUrl = rpUrl() + "/krp/WR/WBST/processUafResponse.jspx";

    /**
     * Evaluated per helper, so the connect mode at creation decides the default host.
     */
    private static String rpUrl() {
        return System.getProperty("smart.kica.rp.url", Constants.ConnectMode.REAL == Constants.getCurrentConnectMode()
                ? "https://kbio.zenvetia.com"
                : "https://biodev.zenvetia.com");
    }
    /**
     * Resolved once at class load from the external storage directory; every CMP call uses this
     * folder.
     */
    protected final static String certStoragePath = Environment.getExternalStorageDirectory().getPath() + "/NPKI/KICA/WRDATA";

    private KICARegistration kicaRegistration = null;
    private KICAAuthentication kicaAuthentication = null;
    private KICADeregistration kicaDeregistration = null;
    /**
     * Each CMP method replaces this with a new instance, and hasCertFile, called by
     * loadCertificates, replaces it too; only the latest is kept.
     */
    private KICACmpProcess cmpProcess = null;

    private Context context = null;

    private StepCallback stepCallback = null;
    private ResultCallback resultCallback = null;

    /**
     * 1 and 3 both begin with a user-ID check (3 then authenticates), 2 registers and 4
     * deregisters via start; 5 to 8 are set by the request, reissue, renew and revoke methods. The
     * value persists until another entry method runs.
     */
    private int operationType = 0;
    private ProgressDialog progressDialog;

    /**
     * callbackResult is a field initializer and runs before this body despite appearing later, so
     * it is non-null when handed to the library objects.
     */
    public KicaAuthHelper(Context context) {
        this.context = context;
        kicaRegistration = new KICARegistration(this.context, callbackResult, requestUrl, responseUrl);
        kicaAuthentication = new KICAAuthentication(this.context, callbackResult, requestUrl, responseUrl);
        kicaDeregistration = new KICADeregistration(this.context, callbackResult, requestUrl);

        //WaitDialog를 자체적으로 쓰기 위해 api에서 노출된 method를 통해 disable함
        kicaRegistration.disUseWaitDialog();
        kicaAuthentication.disUseWaitDialog();
        kicaDeregistration.disUseWaitDialog();

        // Created once and reused; showProgressDialog only changes its text before showing.
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Shared listener for all library objects. The certificate-info and signed-data callbacks are
     * empty, so those results are dropped; getSignedData uses its return value instead.
     */
    private KICACallbackResult callbackResult = new KICACallbackResult() {
        @Override
        public void getCertificateInfoResult(KICAFIDOResult kicaFidoResult, KICACertificateInfo kicaCertificateInfo) {
        }

        @Override
        public void getSignedDataResult(KICAFIDOResult fidoResult, byte[] bytes, byte[] bytes1) {
        }

        @Override
        public void onCMPResult(KICAFIDOResult fidoResult) {

            Logger.d(className, "onCMPResult fidoResult.getErrorCode()=" + fidoResult.getErrorCode());

            // Precondition: resultCallback was set by a CMP entry method, otherwise this throws.
            // The dialog is dismissed only after the callback returns.
            BioAgentResult.Builder bioAgentResultBuilder =
                    BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResult);

            resultCallback.onResult(bioAgentResultBuilder.build());
            dismissProgressDialog();
        }

        // This result is reused by the register, authenticate and deregister cases; the user-check
        // branches build their own.
        @Override public void onFIDOResult(int requestCode, boolean isSuccess, KICAFIDOResult fidoResult) {

            BioAgentResult bioAgentResult =
                    BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResult).build();

            switch (requestCode) {
                case 193: // 사용자 ID 확인
                    Logger.d(className, "onFIDOResult REQUEST_CODE_CHECK_USER_ID : mKicaBioOperaion" + operationType);
                    // A failed check is forwarded unchanged for any operationType.
                    if (!isSuccess){

                        // 사용자 확인 실패
                        stepCallback.onStepResult(operationType, BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResult).build());

                    } else {

                        // With operation 3, a registered client ID moves straight on to
                        // authentication with authType 11, whose outcome arrives later under code
                        // 178; an unregistered one is reported locally as error 1404 without a
                        // server call.
                        if (operationType == 3) {
                            Logger.d(className, "onFIDOResult BIO_AUTHENTICATION");
                            // 바이오 인증
                            if (kicaAuthentication.isRegistedUserID()) {
                                //서명하려 할 때 정상적인 클라이언트 ID가 있는지 체크
                                startProcess("11");
                            } else {
                                KICAFIDOResult fidoResultNew = new KICAFIDOResult(1404, "미등록 사용자 입니다.");
                                stepCallback.onStepResult(operationType, BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResultNew).build());
                            }
                        } else if (operationType == 1) {
                            // Operation 1 stops after the check, handing stepCallback either the
                            // success result or a local 1404 result.
                            Logger.d(className, "onFIDOResult BIO_CHECK_ID");
                            //등록된 사용자 여부 체크
                            if (kicaAuthentication.isRegistedUserID()) {

                                stepCallback.onStepResult(operationType, bioAgentResult);
                            } else {

                                KICAFIDOResult fidoResultNew = new KICAFIDOResult(1404, "미등록 사용자 입니다.");
                                stepCallback.onStepResult(operationType, BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResultNew).build());

                            }
                        }
                    }
                    break;
                case 177: // 등록
                    // The registration post data becomes svcAuthToken before the step is reported.
                    String postData = kicaRegistration.getPostData();
                    bioAgentResult.setSvcAuthToken(postData);
                    stepCallback.onStepResult(operationType, bioAgentResult);
                    break;
                case 178: // 인증
                    String authToken = kicaAuthentication.getPostData();
                    bioAgentResult.setSvcAuthToken(authToken);
                    // CMP link data is synchronised with the certificate folder before the caller
                    // hears the result; the sync result itself is discarded.
                    syncCmpLinkData();
                    stepCallback.onStepResult(operationType, bioAgentResult);
                    break;
                case 179: // 해지
                    String postDataDeregist = kicaDeregistration.getPostData();
                    bioAgentResult.setSvcAuthToken(postDataDeregist);
                    stepCallback.onStepResult(operationType, bioAgentResult);
                    break;
                // Other request codes are ignored, so no callback fires for them.
                default:
                    break;
            }
        }
    };

    /**
     * Builds the option table shared by all operations, using the same device-derived ID as both
     * deviceId and userId, then dispatches on operationType. For operation 1, and for 3 with
     * authType 99, a finger state of 3012 goes straight to stepCallback with a localised message
     * instead of contacting the server. Values other than 1 to 4 do nothing.
     */
    private void startProcess(String authType) {
        Hashtable<String,String> opt = new Hashtable<String,String>();
        opt.put("companyCode", "WR");						//이용기관입니다.
        opt.put("serviceCode", "WBST");										//사용할 서비스코드를 적어줍니다.
        opt.put("authType", authType);
        opt.put("deviceId", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context));
        opt.put("userId", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context));

        if (operationType == 1) {
            KICAFIDOResult fidoResult = kicaAuthentication.getFingerState("CYRITRO");

            // 3012: 지문 등록 상태 변경
            if (fidoResult.getErrorCode() == 3012) {
                KICAFIDOResult fidoResultNew = new KICAFIDOResult(3012, context.getString(R.string.bio_kica_finger_changed));
                stepCallback.onStepResult(operationType, BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResultNew).build());
            } else {
                kicaAuthentication.setFingerAlias("CYRITRO");
                kicaAuthentication.checkRegUserID(opt);
            }

        } else if (operationType == 2) {
            kicaRegistration.setFingerAlias("CYRITRO");
            kicaRegistration.doRegistration(opt);
        } else if (operationType == 3) {
            // authType 99 comes from start; authType 11 from the 193 callback reaches
            // doAuthentication instead.
            if ("99".equals(authType)) { //사용자 등록 여부만 확인 거래시
                KICAFIDOResult fidoResultNew = kicaAuthentication.getFingerState("CYRITRO");
                if (fidoResultNew.getErrorCode() == 3012) {
                    KICAFIDOResult fidoResult = new KICAFIDOResult(3012, context.getString(R.string.bio_kica_finger_changed));
                    stepCallback.onStepResult(operationType, BioAgentResult.create("Fingerprint_KICA", SystemUtil.getUniqueIdFromAndroidIdAndDeviceId(context), fidoResult).build());
                } else {
                    kicaAuthentication.setFingerAlias("CYRITRO");
                    kicaAuthentication.checkRegUserID(opt);
                }
            } else {
                kicaAuthentication.setFingerAlias("CYRITRO");
                kicaAuthentication.doAuthentication(opt);
            }
        } else if (operationType == 4) {
            // Deregistration sets no finger alias.
            kicaDeregistration.doDeregistration(opt);
        }
    }


    /**
     * 등록된 인증서를 찾는다.
     *
     * @param subjectDN 불러온 인증서 리스트 중 서브젝트가 subjectDN와 같은 인증서를 찾는다.
     * @return 불러온 인증서 리스트 중 서브젝트가 subjectDN와 같은 인증서
     */
    private KICACertificateInfo findCertificate(String subjectDN) {
        // loadCertificates yields at most one certificate, so this returns that certificate
        // whether or not its subject matches, and null when none is loaded.
        KICACertificateInfo info = null;

        // 접근한 경로에 있는 모든 인증서를 불러온다
        List<KICACertificateInfo> certList = loadCertificates();

        int certCnt = 0 ;
        for (certCnt = 0 ; certCnt < certList.size() ; certCnt++) {
            info = certList.get(certCnt);
            if (subjectDN.equals(info.getSubjectDN())) {
                break;
            }
        }
        return info;
    }

    /**
     * 등록된 인증서를 불러온다.
     *
     * @param index 가져올 인증서의 index. 해당 버튼을 클릭했던 index를 넘긴다.
     * @return 해당 index위치에 있는 인증서 정보
     */
    public KICACertificateInfo getCertificate(int index) {

        KICACertificateInfo certInfo = null;

        // 접근한 경로에 있는 모든 인증서를 불러온다.
        List<KICACertificateInfo> certListTmp = loadCertificates();

        // Any index not below the size gives null; a negative index passes this test and get
        // throws.
        if (!certListTmp.isEmpty() && certListTmp.size() > index) {
            certInfo = certListTmp.get(index);
        }

        return certInfo;
    }

    /**
     * On error code 0 the description is decoded as Base64URL and returned as lowercase hex via
     * DeviceUtil.bytesToHex; any other code returns null. The two Base64 strings are only logged.
     */
    public String getSignData(KICAFIDOResult fidoResult) {
        String hexEncodeString = null;
        String base64Str_1 = "";
        String base64Str_3 = "";
        if (fidoResult.getErrorCode() == 0) {
            byte[] decodedSignature = Base64URLHelper.decode(fidoResult.getDescription());
            hexEncodeString = DeviceUtil.bytesToHex(decodedSignature);

            // hex을 base64로 인코딩한다.
            base64Str_1 = com.nortevia.xecure.util.Base64Codec.encode(hexEncodeString.getBytes());
            base64Str_3 = com.nortevia.xecure.util.Base64Codec.encode(decodedSignature);
            Logger.d(className, "getSignData mSignature=" + new String(decodedSignature));
            Logger.d(className, "getSignData signHex=" + hexEncodeString);
            Logger.d(className, "getSignData base64Str with hex=" + base64Str_1);
            Logger.d(className, "getSignData base64Str with signature=" + base64Str_3);
        }

        return hexEncodeString;
    }

    // 발급자명 표시
    public String getIssuerName(KICACertificateInfo certInfo) {
        // Null or empty issuer gives an empty string; only the exact value KICA maps to a display
        // name, anything else also yields empty.
        String subjectIssuer = certInfo.getSubjectIssuer();
        if(subjectIssuer == null || subjectIssuer.length() == 0){
            return "";
        }

        String result = "";
        if (subjectIssuer.equals("KICA")) {
            result = "한국정보인증";
        }
        return result;
    }

    // 인증서 일련번호 획득
    public String getCertSerialNumber(String subjectDN) {
        // When no certificate is loaded findCertificate returns null and this throws
        // NullPointerException.
        KICACertificateInfo certInfo = findCertificate(subjectDN);

        return certInfo.getSerialNumber();
    }

    /**
     * 요청 유형에 맞는 authType으로 바이오 처리를 시작한다.
     */
    public void start(int operationType, KicaAuthHelper.StepCallback stepCallback) {

        // operationType and stepCallback are stored before validation, so an unknown operation
        // still overwrites them even though nothing starts.
        this.operationType = operationType;
        this.stepCallback = stepCallback;

        // 1 and 3 use 99, 2 uses 10, 4 uses 13; any other value returns early.
        String authType = "99"; // 인증서 체크 시
        if (this.operationType == 1) {
            authType = "99";
        } else if (this.operationType == 2) {
            authType = "10"; // 회원 등록 시
        } else if (this.operationType == 3) {
            authType = "99"; // 바이오 사용자 체크 시
        } else if (this.operationType == 4) {
            authType = "13";
        } else {
            return;
        }

        startProcess(authType);
    }


    /**
     * CMP 인증서를 삭제한다.
     */
    public void deleteCertificates() {

        // Deletion runs only when a certificate file exists under certStoragePath; the outcome is
        // not reported.
        cmpProcess = new KICACmpProcess(context, callbackResult);
        if(cmpProcess.isExistCertFile(certStoragePath)){

            cmpProcess.deleteCerts();
        }

    }

    /**
     * 인증서를 갱신한다.
     *
     * @param resultCallback CMP 처리 결과를 처리한다.
     * @param cmpServerIP CMP 서버의 IP
     * @param cmpServerPort CMP 서버의 Port
     */
    public void renewCertificate(KicaAuthHelper.ResultCallback resultCallback, String cmpServerIP, int cmpServerPort) {
        // Set before showProgressDialog so the renewal message is chosen; the outcome arrives in
        // onCMPResult, which calls resultCallback and dismisses the dialog.
        this.operationType = 7;
        this.resultCallback = resultCallback;

        showProgressDialog();

        cmpProcess = new KICACmpProcess(context, callbackResult, cmpServerIP, cmpServerPort);
        // Renewal and revocation pass an empty certificate code and user name.
        cmpProcess.cmpProcess(certStoragePath, "", "", 3);
    }

    /**
     * Messages exist for 5, 6 and 7; everything else, including revoke (8), shows the generic
     * waiting text. Not cancelable, so it stays until dismissProgressDialog runs.
     */
    public void showProgressDialog(){

        progressDialog.setTitle(R.string.bio_cert_progress_title);

        switch (operationType) {
            case 5:
                progressDialog.setMessage(context.getString(R.string.request_cert_progress_bar_message));
                break;
            case 6:
                progressDialog.setMessage(context.getString(R.string.reissue_cert_progress_bar_message));
                break;
            case 7:
                progressDialog.setMessage(context.getString(R.string.renew_cert_progress_bar_message));
                break;
            default:
                progressDialog.setMessage(context.getString(R.string.alert_waiting_msg));
                break;
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        progressDialog.dismiss();
    }

    /**
     * CMP 서버 설정값을 바탕으로 인증서를 발급받는다.
     *
     * @param resultCallback CMP 처리 결과를 처리한다.
     * @param userName 이용기관이 발급하는 유니크한 사용자 이름
     * @param certificate 서버로부터 발급받은 인증코드
     * @param cmpServerIP CMP 서버의 IP
     * @param cmpServerPort CMP 서버의 Port
     */
    public void requestCertificate(KicaAuthHelper.ResultCallback resultCallback, String userName, String certificate, String cmpServerIP, int cmpServerPort) {
        // Same flow as renewal, with mode 1 and the caller's code and user name.
        this.operationType = 5;
        this.resultCallback = resultCallback;

        showProgressDialog();

        cmpProcess = new KICACmpProcess(context, callbackResult, cmpServerIP, cmpServerPort);
        cmpProcess.cmpProcess(certStoragePath, certificate, userName, 1);
    }

    /**
     * 인증서 재발급을 처리한다.
     *
     * @param resultCallback CMP 처리 결과를 처리한다.
     * @param userName 이용기관이 발급하는 유니크한 사용자 이름
     * @param certificate 서버로부터 발급받은 인증코드
     * @param cmpServerIP CMP 서버의 IP
     * @param cmpServerPort CMP 서버의 Port
     */
    public void reissueCertificate(KicaAuthHelper.ResultCallback resultCallback, String userName, String certificate, String cmpServerIP, int cmpServerPort) {
        this.operationType = 6;
        this.resultCallback = resultCallback;

        showProgressDialog();

        cmpProcess = new KICACmpProcess(context, callbackResult, cmpServerIP, cmpServerPort);
        cmpProcess.cmpProcess(certStoragePath, certificate, userName, 2);
    }

    /**
     * 인증서를 폐기처리한다.
     *
     * @param resultCallback CMP 처리 결과를 처리한다.
     * @param cmpServerIP CMP 서버의 IP
     * @param cmpServerPort CMP 서버의 Port
     */
    public void revokeCertificate(KicaAuthHelper.ResultCallback resultCallback, String cmpServerIP, int cmpServerPort) {
        // Operation 8 has no dedicated message, so the default waiting text appears.
        this.operationType = 8;
        this.resultCallback = resultCallback;

        showProgressDialog();

        cmpProcess = new KICACmpProcess(context, callbackResult, cmpServerIP, cmpServerPort);
        cmpProcess.cmpProcess(certStoragePath, "", "", 4);
    }

    public boolean isAvailableFido() {

        boolean available = false;
        try {
            // A KICARPException is printed and reported as not available.
            available = kicaRegistration.isAvailableFIDO();
        } catch (KICARPException e) {
            e.printStackTrace();
        }
        return available;
    }

    /**
     * CMP인증서를 가져와서 데이터에 서명한다.
     * @param signMsg 서명데이터
     */
    public KICAFIDOResult getSignedData(String signMsg){

        // Signing is synchronous and the library result is returned directly.
        cmpProcess = new KICACmpProcess(context, callbackResult);
        KICAFIDOResult resultGetSignedData = cmpProcess.getSignedDataBase64(context, signMsg);

        return resultGetSignedData;
    }

    /**
     * 인증서의 주체자명(CN) 획득
     */
    public String getCommonName(KICACertificateInfo certInfo) {

        // Takes the text after the first lowercase cn= up to the next comma, then cuts after the
        // first closing parenthesis. For cn=user(12)ab,ou=x the substring is user(12)ab and the
        // result user(12). If cn= is the last component there is no following comma, endIndex is
        // -1 and substring throws.
        String subjectDN = certInfo.getSubjectDN();

        if(subjectDN == null || subjectDN.length() == 0){
            return "";
        }

        String cn = "cn=";
        String delimiter = ",";

        int cnIndex = subjectDN.indexOf(cn);
        int beginIndex = cnIndex + cn.length();
        int endIndex = subjectDN.indexOf(delimiter, cnIndex);
        String commonName = subjectDN.substring(beginIndex, endIndex);

        if(commonName == null || commonName.length() == 0){
            return "";
        }

        int endNameIndex = commonName.indexOf(")");
        if (endNameIndex == -1) {
            return commonName;
        }

        return commonName.substring(0, endNameIndex + 1);
    }

    /**
     * 등록된 사용자인지 확인한다.
     */
    public boolean isRegisteredUser(){
        if(kicaAuthentication != null){
            // The library is queried twice, once for the log and once for the return value.
            Logger.d(className, "mAuth.isRegistedUserID() : " + kicaAuthentication.isRegistedUserID());
            return kicaAuthentication.isRegistedUserID();
        }
        return false;
    }

    public String getExpireDate(KICACertificateInfo certInfo){
        Logger.d(className, "getExpireDate");
        String certExpireKorDate = certInfo.getValidityNotAfter();

        Logger.d(className, "getExpireDate certExpireKorDate : "+certExpireKorDate);

        // Both patterns come from string resources; an input that does not parse is printed and an
        // empty string is returned.
        SimpleDateFormat formatIn = new SimpleDateFormat(context.getString(R.string.bio_kica_date_new_format));
        SimpleDateFormat formatOut = new SimpleDateFormat(context.getString(R.string.bio_kica_date_format));
        Date validDate;
        String expireDate = "";
        try {
            validDate = formatIn.parse(certExpireKorDate);
            expireDate = formatOut.format(validDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return expireDate;
    }

    public boolean hasCertFile(){
        // Builds an instance without server details, replacing the shared cmpProcess field.
        cmpProcess = new KICACmpProcess(context, callbackResult);
        return cmpProcess.isExistCertFile(certStoragePath);
    }

    public KICAFIDOResult syncCmpLinkData() {
        cmpProcess = new KICACmpProcess(context, callbackResult);
        // Also called from the 178 callback after every successful authentication step.
        KICAFIDOResult cmpLinkDataFidoResult =  cmpProcess.cmpLinkDataSync(context, certStoragePath);

        return cmpLinkDataFidoResult;
    }
    /**
     * CMP 인증서를 불러온다.
     *
     * @return 서비스명이 주체자에 포함된 인증서 리스트
     */
    public List<KICACertificateInfo> loadCertificates() {

        // Returns at most one certificate: the library's single certificate info, kept only when
        // its subject DN contains BioConfig's service name. No file, a null certificate or any
        // exception gives an empty list.
        List<KICACertificateInfo> certList = new ArrayList<KICACertificateInfo>();
        KICACertificateInfo cert = null;

        // CMP 인증서 로딩된 이력이 있으면
        if (hasCertFile()) {

            try {
                cmpProcess = new KICACmpProcess(context, callbackResult);
                cert = cmpProcess.getCertificateInfo(context);

                if(cert == null){
                    return certList;
                }

                String subjectDN = cert.getSubjectDN();
                // A null subject DN throws inside the try and is caught, leaving the list empty.
                if ( !"".equals(subjectDN) && subjectDN.indexOf(BioConfig.getServiceName()) > -1 ){
                    certList.add(cert);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return certList;
    }

    /***
     * 각 단계의 결과를 전송하기위한 콜백 설정 API
     */
    public interface StepCallback{
        /**
         * Called for every FIDO step outcome, including local 1404 and 3012 results, with the
         * operationType then active.
         */
        void onStepResult(int operationType, BioAgentResult bioAgentResult);
    }

    /***
     * 인증서 처리에 대한 결과를 전송하기위한 콜백 설정 API
     */
    public interface ResultCallback{
        /**
         * Called once per CMP operation from onCMPResult, before the progress dialog is dismissed.
         */
        void onResult(BioAgentResult result);
    }
}
