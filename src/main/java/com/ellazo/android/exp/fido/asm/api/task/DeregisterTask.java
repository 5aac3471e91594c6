/*
 * Keeps the state of a staged deregistration and builds its command. The JSON request is parsed,
 * and a KHAccessToken is hashed from the app ID, the ASM token, a fixed user ID and the
 * signing-certificate hash. A DeregisterCmd is then encoded from the authenticator index, app ID,
 * decoded key ID and that token. executeTask passes this object to a DeregisterStepTask for each
 * stage. m_request and m_deregisterIn must be set before createDeregisterCmdTLV or
 * createKHAccessToken run.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.DeregisterCmd;
import com.ellazo.android.exp.fido.asm.DeregisterCmdResp;
import com.ellazo.android.exp.fido.asm.api.obj.DeregisterIn;
import com.ellazo.android.exp.fido.asm.api.obj.DeregisterRequest;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

public class DeregisterTask implements ASMTask {
    private static final String CASS_TAG = "DeregisterTask";
    short m_statusCode; // asm response
    byte[] m_deregisterCmdTLV;
    byte[] m_deregisterRespTLV;
    int m_currentStage;
    DeregisterRequest m_request;
    DeregisterIn m_deregisterIn;
    DeregisterCmdResp m_deregisterResp;
    
    /* 
     * Current stages in deregistration
     */
    public final static int Stage1_Start = 1;
    public final static int Stage2_GenerateDeregisterCmd = 2;
    public final static int Stage3_CallDeregister = 3;
    public final static int Stage4_CheckDeregisterCmdResp = 4;
    public final static int Stage5_ReturnDeregisterResponse = 5;
    
    private String m_strRequest;
    ASMDBHelper m_asmDbHelper;
    AuthDBHelper m_authDbHelper;
    ASMActivity m_activity;
    
    public DeregisterTask(ASMActivity activity, String strRequest, ASMDBHelper asmDbHelper, 
    		AuthDBHelper authDbHelper) {
        m_activity = activity;
        m_strRequest = strRequest;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }
    
    @Override
    public void executeTask(int current_stage, Bundle callbackData) {
        // Each call creates a new DeregisterStepTask, so state between stages lives in this
        // object's fields.
        new DeregisterStepTask(this, (byte) 0).execute(current_stage, callbackData);
    }
    
    /*
     *  Map an authenticator status code to an ASM status code
     */
    final short getASMErrorCode(Short asmStatus) {
        // Only status 2 is kept as is; any other value becomes 1.
        if(asmStatus.shortValue() == 2) {
            return 2;
        } else {
            return 1;
        }
    }
    
    /*
     *  JSON string to object
     */
    final DeregisterRequest createDeregisterRequest() {
        DeregisterRequest request = null;
        try {
            // Any parse exception yields null, which callers must check.
            request = DeregisterRequest.fromJSON(m_strRequest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return request;
    }
    
    /*
     * Generate DeregisterCmd TLV
     */
    final byte[] createDeregisterCmdTLV(byte[] khAccess) {
        DeregisterCmd dereg = new DeregisterCmd();
        Short authIndex = m_request.getAuthenticatorIndex();
        
        // The index is cast to byte, so values above 127 wrap; for example, 200 becomes -56.
        dereg.setAuthenticatorIndex(Byte.valueOf((byte) authIndex.shortValue()));
        dereg.setAppId(m_deregisterIn.getAppID().getBytes());
        // The key ID arrives as base64url and is decoded to raw bytes.
        dereg.setKeyId(Base64URLHelper.decode(m_deregisterIn.getKeyID()));
        dereg.setKHAccessToken(khAccess);
        
        byte[] deregTLV = null;
        try {
            // On AuthException the result stays null, and that null is returned.
            deregTLV = dereg.toBytes();
        } catch (AuthException e) {
            e.printStackTrace();
        }
        
        return deregTLV;
    }
    
    /*
     *  Create KHAccessToken
     */
    final byte[] createKHAccessToken() {
        String dummy_userid = "defaultUser";
        // Uses the same four inputs, in the same order, as AuthenticationTask.createKHAccessToken,
        // with the app ID taken from the deregistration input.
        return AsmHelper.hashMergedBytes(m_deregisterIn.getAppID().getBytes(), m_asmDbHelper.getASMToken(), dummy_userid.getBytes(), AsmHelper.getSigningCertHash(m_activity));
    }
}
