/*
 * Holds the state and helper steps for answering an ASM GetInfo request, from the raw JSON request
 * through to certificate details. Each executeTask call wraps this object in a new GetInfoStepTask
 * and runs one step with its Bundle. The fields are package-private, so code in this package, such
 * as the step task, can read and fill them directly. The helpers here parse the request, turn
 * stored authenticator rows into AuthenticatorInfo objects, read the sign-certificate selection
 * extension into mGetInfoType, and copy certificate fields into a KICACertificateInfo.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

import com.google.gson.Gson;
import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.GetInfoCmdResp;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.Version;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoOut;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoRequest;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.sg.welleza.api.key.impl.NPKICertificate;

public class GetInfoTask implements ASMTask {
    private static final String CLASS_TAG = "GetInfoTask";

    /**
     * Stage numbers run 1 to 9 in the order their names give; the step value passed to executeTask
     * can be matched against them.
     */
    public static final int Stage1_Start = 0x01;
    public static final int Stage2_GetInfoCmd = 0x02;
    public static final int Stage3_CheckGetInfoCmdResp = 0x03;
    public static final int Stage4_GenerateGetInfoOut = 0x04;
    public static final int Stage5_SearchKSignCert = 0x5;
    public static final int Stage6_SelectKSignCert = 0x6;
    public static final int Stage7_GetKSignCert = 0x7;
    public static final int Stage8_GenerateKCertificateInfo = 0x8;
    public static final int Stage9_ReturnGetInfoResponse = 0x9;

    ASMActivity m_activity;
    private String m_strRequest;

    int m_currentStage;
    short m_statusCode;

    GetInfoRequest m_request;
    GetInfoCmdResp m_getInfoResp;
    GetInfoOut m_getInfoOut;

    AsmAuthenticatorInfo m_authenticator;

    byte[] m_getInfoCmdTLV;
    byte[] m_getInfoRespTLV;
	
    ASMDBHelper m_asmDbHelper;

    /**
     * These three start as null and stay null until a later step assigns them; nothing in this
     * class sets them.
     */
    String[] m_signCertList = null;
    String[] m_selectedB64URLCert = null;
    KICACertificateInfo[] m_kCertInfo = null;

    /**
     * Stays 0 unless setIsSelectSignCert sees a selection value of 2 or 3.
     */
    int mGetInfoType = 0;

    public GetInfoTask( ASMActivity activity, String request, ASMDBHelper asmDbHelper ) {
      m_activity = activity;
      m_strRequest = request;
      m_asmDbHelper = asmDbHelper;
    }

    /**
     * Any parse failure is logged and turned into a null result, so callers must check for null
     * rather than catch an exception.
     */
    final GetInfoRequest createGetInfoRequest(){
        GetInfoRequest request = null;
        try {
            request = GetInfoRequest.fromJSON( m_strRequest );
        } catch (Exception e) {
            AsmLogger.error( "EXAMPLE_ASM", "GetInfoRequest.fromJSON error: " + e.getMessage());
            return null;
        } 
        return request;
    }

    /**
     * The statusCode argument is not read, so the result is 1 for every input, null included.
     */
    final short getASMErrorCode( Short statusCode ) {
	// every failed GetInfo command is reported as the generic ASM error
	short asmStatusCode = 1;

	return asmStatusCode;
    }

    /**
     * Returns null only when the database helper returns null, and an empty array when there are
     * no rows. Otherwise each stored row i becomes authenticatorInfos[i], in the same order.
     * Scalar columns are copied as they are, while list-valued columns (ASM versions, attestation
     * types, extension IDs and PNG descriptors) are stored as JSON text and decoded here with
     * Gson.
     */
    final AuthenticatorInfo[] getAuthenticatorInfos(){
      AsmAuthenticatorInfo[] dbAuthenticators = m_asmDbHelper.getAllAuthenticators();

      if( dbAuthenticators == null )
        return null;
      AuthenticatorInfo[] authenticatorInfos = new AuthenticatorInfo[dbAuthenticators.length];
      // One Gson instance is reused for every row and every JSON column.
      Gson gson = new Gson();
      for( int i = 0 ; i< authenticatorInfos.length ; i++ ) {
        authenticatorInfos[i] = new AuthenticatorInfo();
        authenticatorInfos[i].setAAID( dbAuthenticators[i].getAAID() );
	Version[] versions = gson.fromJson(dbAuthenticators[i].getAsmVersions(), Version[].class);
	authenticatorInfos[i].setASMVersions( versions );
        authenticatorInfos[i].setAssertionScheme(dbAuthenticators[i].getAssertionScheme());
        authenticatorInfos[i].setAttachmentHint( dbAuthenticators[i].getAttachmentHint() );
        // Attestation types are filled from the authenticator-types column.
        Short[] shorts = gson.fromJson( dbAuthenticators[i].getAuthenticatorTypes() , Short[].class );
        authenticatorInfos[i].setAttestationTypes( shorts );
        authenticatorInfos[i].setAuthenticationAlgorithm( dbAuthenticators[i].getAuthenticationAlg() );
        authenticatorInfos[i].setAuthenticatorIndex( dbAuthenticators[i].getAuthenticatorIndex() );
        authenticatorInfos[i].setDescription( dbAuthenticators[i].getDescription() );
        authenticatorInfos[i].setHasSettings( dbAuthenticators[i].isHasSettings() );
        authenticatorInfos[i].setIcon( dbAuthenticators[i].getIcon() );
        authenticatorInfos[i].setKeyProtection( dbAuthenticators[i].getKeyProtection() );
        authenticatorInfos[i].setMatcherProtection( dbAuthenticators[i].getMatcherProtection() );
        authenticatorInfos[i].setRoamingAuthenticator( dbAuthenticators[i].isRoamingAuthenticator() );
        authenticatorInfos[i].setSecondFactorOnly( dbAuthenticators[i].isSecondFactorOnly() );
        String[] strings = gson.fromJson( dbAuthenticators[i].getSupportedExtensionIds() , String[].class );
        authenticatorInfos[i].setSupportedExtensionIDs( strings );
        authenticatorInfos[i].setTcDisplay( dbAuthenticators[i].getTcDisplay() );
        authenticatorInfos[i].setTcDisplayContentType( dbAuthenticators[i].getContentType() );
        DisplayPNGCharacteristicsDescriptor[] descriptors =
            gson.fromJson( dbAuthenticators[i].getTcPngs() , DisplayPNGCharacteristicsDescriptor[].class );
        authenticatorInfos[i].setTcDisplayPNGCharacteristics( descriptors );
        authenticatorInfos[i].setTitle( dbAuthenticators[i].getTitle());
        authenticatorInfos[i].setUserEnrolled(dbAuthenticators[i].isUserEnrolled());
        authenticatorInfos[i].setUserVerification( dbAuthenticators[i].getUserVerification() );
      }
      return authenticatorInfos;
    }

    /**
     * Each extension is checked in turn, and exts must not be null or the for-each loop throws.
     * For an ID of ID_KFIDO_SELECT_SIGNCERT (case-insensitive), the data is base64url-decoded to
     * text. Only the text "2" or "3" changes mGetInfoType; data decoding to "3" sets it to 3,
     * while "1" leaves it as it was. If several matching extensions carry valid values, the last
     * one wins.
     */
    final void setIsSelectSignCert( Extension[] exts )
    {
        for( Extension e : exts ) {
            
            if(e.getId().equalsIgnoreCase("ID_KFIDO_SELECT_SIGNCERT")){
                byte[] certsel = Base64URLHelper.decode(e.getData());
                // The decoded bytes become text through the platform default charset.
                String stringcertsel = new String(certsel);

                AsmLogger.debug("EXAMPLE_ASM", "The value of SelectSignCert : " + stringcertsel);

                if ( (stringcertsel.equalsIgnoreCase(Integer.toString(2))) || (stringcertsel.equalsIgnoreCase(Integer.toString(3))) ) {            
                    mGetInfoType= Integer.parseInt(stringcertsel);
                    continue;
                }
            }
        }
    }

    /**
     * Copies the subject DN, issuer DN and start and end dates into the certificate-info object,
     * mapping the dates to the validity bounds.
     */
    final KICACertificateInfo  setKCertInfo( NPKICertificate certificate )
        
    {
        String subjectDN = certificate.getSubjectDN();
        String issuerDN = certificate.getIssuerDN();
        String startDate = certificate.getStartDate();
        String endDate = certificate.getEndDate();
        String policyOid = certificate.getPolicyOid();
        // Only the first policy identifier is used; an empty array here throws
        // ArrayIndexOutOfBoundsException.
        String policyID = certificate.getPolicyIdentifier()[0];

        KICACertificateInfo kCertInfo = new KICACertificateInfo();

        kCertInfo.setSubjectDN(subjectDN);
        kCertInfo.setIssuer(issuerDN);
        kCertInfo.setValidityNotBefore(startDate);
        kCertInfo.setValidityNotAfter(endDate);

        // A null first identifier leaves the policy ID on kCertInfo unset instead of storing null.
        if( policyID != null ) {
            kCertInfo.setPolicyID(policyID);
        }

        return kCertInfo;
    } 


    /**
     * A new GetInfoStepTask wrapping this task and a zero byte is built on every call, then asked
     * to run the given step with its Bundle.
     */
    @Override
    public void executeTask( int step, Bundle data ) {
        GetInfoStepTask task = new GetInfoStepTask( this, (byte) 0 );
        task.execute( step, data );      
    }
}
