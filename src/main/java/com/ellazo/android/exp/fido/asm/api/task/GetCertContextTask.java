/*
 * Keeps the state of a staged task that takes a JSON certificate string as input, with two groups
 * of stages: 1 to 3 and 10 to 12. executeTask passes this object to a GetCertContextStepTask for
 * each stage. The shown helpers read every authenticator row from the ASM database and turn it
 * into an AuthenticatorInfo, decoding the JSON-array columns with Gson. getDeleteAuthInfo then
 * returns the AAID of the first authenticator. The constructor leaves both database helpers null,
 * so setDBHelper must be called before any method that reads the database.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

import com.google.gson.Gson;
import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.api.Version;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.api.obj.GetInfoOut;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.sg.welleza.api.key.impl.NPKICertificate;

public class GetCertContextTask implements ASMTask {
     
    private static final String TAG = "GetCertContextTask";
    ASMActivity m_activity = null;
    short m_statusCode = 0;
    String m_errorData = null;
    int m_currentStage = 0;
    String m_jsonKCert = null; // INPUT
    NPKICertificate m_SignCert = null;
    String m_jsonKCertInfo = null;
    String m_targetBa64SignCert = null;
    ASMDBHelper m_asmDbHelper = null;
    AuthDBHelper m_authDbHelper = null;
    
    /**
     * Stages 1 to 3 and 10 to 12 form two separate sequences; the numbers between them are not
     * defined.
     */
    public final static int Stage1_Start = 1;
    public final static int Stage2_ProcessKCertificatInfo = 2;
    public final static int Stage3_ReturnGetKContext = 3;
    public final static int Stage10_initDelRegi = 10;
    public final static int Stage11_requestDelRegi = 11;
    public final static int Stage12_returnDelRegi = 12;
    
    public GetCertContextTask(ASMActivity activity, String kCert) {
        m_activity = activity;
        m_jsonKCert = kCert;
    }
    
    @Override
    public void executeTask(int current_stage, Bundle callbackData) {
        // Each call creates a new GetCertContextStepTask, so results between stages must be kept
        // in these fields.
        new GetCertContextStepTask(this, (byte) 0).execute(current_stage, callbackData);
    }
    
    
    private AuthenticatorInfo[] getAuthenticatorInfos() {
        // Throws NullPointerException if setDBHelper has not been called first.
        AsmAuthenticatorInfo[] dbInfos = m_asmDbHelper.getAllAuthenticators();
        if(dbInfos == null) {
            return null;
        }
        
        int length = dbInfos.length;
        AuthenticatorInfo[] infos = new AuthenticatorInfo[length];
        // One Gson instance is reused for every row. Versions, attestation types, extension IDs
        // and PNG descriptors are stored as JSON arrays and decoded here. A null column string
        // makes Gson return null for that field.
        Gson gson = new Gson();
        Version[] versions = null;
        String[] extensionIDs = null;
        Short[] attestationTypes = null;
        DisplayPNGCharacteristicsDescriptor[] cd = null;
        // Builds one AuthenticatorInfo per database row, in the same order the rows are returned.
        for(int i = 0 ; i < length ; i++) {
            infos[i] = new AuthenticatorInfo();
            infos[i].setAAID(dbInfos[i].getAAID());
            versions = gson.fromJson(dbInfos[i].getAsmVersions(), Version[].class);
            infos[i].setASMVersions(versions);
            infos[i].setAssertionScheme(dbInfos[i].getAssertionScheme());
            infos[i].setAttachmentHint(dbInfos[i].getAttachmentHint());
            attestationTypes = gson.fromJson(dbInfos[i].getAuthenticatorTypes(), Short[].class);
            infos[i].setAttestationTypes(attestationTypes);
            infos[i].setAuthenticationAlgorithm(dbInfos[i].getAuthenticationAlg());
            infos[i].setAuthenticatorIndex(dbInfos[i].getAuthenticatorIndex());
            infos[i].setDescription(dbInfos[i].getDescription());
            infos[i].setHasSettings(dbInfos[i].isHasSettings());
            infos[i].setIcon(dbInfos[i].getIcon());
            infos[i].setKeyProtection(dbInfos[i].getKeyProtection());
            infos[i].setMatcherProtection(dbInfos[i].getMatcherProtection());
            infos[i].setRoamingAuthenticator(dbInfos[i].isRoamingAuthenticator());
            infos[i].setSecondFactorOnly(dbInfos[i].isSecondFactorOnly());
            extensionIDs = gson.fromJson(dbInfos[i].getSupportedExtensionIds(), String[].class);
            infos[i].setSupportedExtensionIDs(extensionIDs);
            infos[i].setTcDisplay(dbInfos[i].getTcDisplay());
            infos[i].setTcDisplayContentType(dbInfos[i].getContentType());
            cd = gson.fromJson(dbInfos[i].getTcPngs(), DisplayPNGCharacteristicsDescriptor[].class);
            infos[i].setTcDisplayPNGCharacteristics(cd);
            infos[i].setTitle(dbInfos[i].getTitle());
            infos[i].setUserEnrolled(dbInfos[i].isUserEnrolled());
            infos[i].setUserVerification(dbInfos[i].getUserVerification());
        }
        
        return infos;
    }
    
    final String getDeleteAuthInfo() {		// use for deleting authenticator

        String deleteBa64Max = null;
        GetInfoOut getInfoOut = new GetInfoOut();
        AuthenticatorInfo[] infos = getAuthenticatorInfos();
        // A null list from the database is replaced by an empty array, so the length check below
        // never sees null.
        getInfoOut.setAuthenticators(infos == null ? new AuthenticatorInfo[] {} : infos);
        AuthenticatorInfo[] del_Len = getInfoOut.getAuthenticators();
        // Reads only the first authenticator's AAID; with no authenticators the array is empty and
        // null is returned.
        deleteBa64Max = del_Len.length > 0 ? del_Len[0].getAAID() : null;
        return deleteBa64Max;
    }
    
    /**
     * Must run before getDeleteAuthInfo or any other database access, because the constructor does
     * not set these helpers.
     */
    public void setDBHelper(ASMDBHelper asmDb, AuthDBHelper authDb) {
        m_asmDbHelper = asmDb;
        m_authDbHelper = authDb;
    }
}
