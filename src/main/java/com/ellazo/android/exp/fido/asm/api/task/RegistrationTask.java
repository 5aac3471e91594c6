/*
 * Holds the state and helpers for an ASM Register request, built either from a RegisterIn object
 * or from raw JSON. The helpers parse the request, hash the final challenge, derive the key-handle
 * access token, encode the Register command TLV, turn the user-verification Bundle into a status
 * code, and build the RegisterInfo database record from the response. createKHAccessToken sets
 * m_personaId and m_callerId, which createASMRegisterInfo later encodes, so it has to run first.
 * executeTask runs one step at a time through a new RegistrationStepTask.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.RegisterCmd;
import com.ellazo.android.exp.fido.asm.RegisterCmdResponse;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.obj.RegisterIn;
import com.ellazo.android.exp.fido.asm.api.obj.RegisterOut;
import com.ellazo.android.exp.fido.asm.api.obj.RegisterRequest;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.db.RegisterInfo;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;

public class RegistrationTask implements ASMTask {
    public static final String CLASS_TAG = "RegistrationTask";

    /**
     * There is no stage 6 constant; Stage5 is followed by Stage7.
     */
    public static final int Stage1_Start = 0x01;
    public static final int Stage2_createTempUVToken = 0x02;
    public static final int Stage3_VerifyUser = 0x03;
    public static final int Stage4_CheckUserVerification = 0x04;
    public static final int Stage5_GenerateRegisterCmd = 0x05;
    public static final int Stage7_CheckRegisterCmdResp = 0x07;
    public static final int Stage8_GenerateRegisterOut = 0x08;
    public static final int Stage9_ReturnRegisterResponse = 0x09;

    ASMActivity m_activity;
    /**
     * -1 marks that no stage has started yet.
     */
    int m_currentStage = -1;
    RegisterIn m_registerIn;
    RegisterRequest m_request;
    RegisterCmdResponse m_registerResp;
    RegisterOut m_registerOut;

    short m_statusCode;
    AsmAuthenticatorInfo m_authenticator;
    byte[] m_registerCmdTLV;
    byte[] m_registerRespTLV;

    byte[] m_personaId;
    byte[] m_callerId;

    String m_RegAuthName;

    ASMDBHelper m_asmDbHelper;
    AuthDBHelper m_authDbHelper;

    boolean isKFIDO = false;    

    private String m_strRequest;

    /**
     * This constructor leaves m_strRequest null; the other leaves m_registerIn null. Several
     * helpers read m_registerIn, so it must be set before they run.
     */
    public RegistrationTask(ASMActivity activity, RegisterIn input, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper ) {
        m_activity = activity;
        m_registerIn = input;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }

    public RegistrationTask(ASMActivity activity, String request, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper ) {
        m_activity = activity;
        m_strRequest = request;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }

    /**
     * Flags missing from the Bundle read as false. The first true flag wins, in this order:
     * notMatchFinger 5000, notMatchPW 5001, notRegiFinger 5002, usercancel 3, internalerror 1,
     * KeyStoreError 9001. If none is true, a false or missing userverification gives 2. For
     * example, usercancel and notMatchPW both true gives 5001. Only a fully successful check
     * stores the token, and the result is 0 if storing succeeds and 1 if it fails.
     */
    final short checkUserVerification( Bundle data ) {
        boolean usercancel = data.getBoolean("usercancel");
        boolean userverification = data.getBoolean("userverification");
        boolean notRegiFinger = data.getBoolean("notRegiFinger");
        boolean internalerror = data.getBoolean("internalerror");
        boolean KeyStoreError = data.getBoolean("KeyStoreError");
        boolean notMatchFinger = data.getBoolean("notMatchFinger");
        boolean notMatchPW = data.getBoolean("notMatchPW");

        // Null when the Bundle has no uvtoken entry; it is passed to updateUVToken as it is.
        byte[] uvtoken = data.getByteArray("uvtoken");

        if ( true == notMatchFinger ) {
            return 5000;
        }
        else if ( true == notMatchPW ) {
            return 5001;            
        }
        else if ( true == notRegiFinger ) {
            return 5002;            
        }
        else if ( true == usercancel ) {
            return 3;
        }
        else if ( true == internalerror ) {
            return 1;
        }
        else if ( true == KeyStoreError ) {
            return 9001;
        }
        else if ( false == userverification ) {
            return 2;
        }
    
        if( !( m_asmDbHelper.updateUVToken( uvtoken ) ) ) return 1;
        else return 0;
    }

    /**
     * Hashes the app ID bytes (platform charset), the stored ASM token, the fixed persona
     * "defaultUser" and the caller's signing-certificate hash together. As a side effect it keeps
     * the persona and caller values in fields for createASMRegisterInfo.
     */
    public byte[] createKHAccessToken() {
        byte[] appId = m_registerIn.getAppID().getBytes();
        byte[] asmToken = m_asmDbHelper.getASMToken();
        m_personaId = "defaultUser".getBytes();
        m_callerId = AsmHelper.getSigningCertHash( m_activity );
        return AsmHelper.hashMergedBytes( appId, asmToken , m_personaId , m_callerId );
    }

    // maps authenticator command status codes to ASM status codes
    final short getASMErrorCode( Short kfidoStatCode ) {
        // The Short is unboxed for each comparison, so a null code throws NullPointerException.
        // For example, 2 gives 2, 5 gives 3, and 7 gives 1.
        if(kfidoStatCode == 2) 
            return 2; 

        else if(kfidoStatCode == 5)
            return 3; 

        return 1; 
    }

    /**
     * Static, so the values are shared by every RegistrationTask. REG_REQ_LOCAL_OPTION is set by
     * createRegisterCmdTLV and keeps its value until a later request with that extension replaces
     * it.
     */
    public static String fingerAlias = null;
    public static byte[] REG_REQ_LOCAL_OPTION = null;

    /**
     * Needs m_authenticator, m_registerIn and m_registerResp to be set, and createKHAccessToken to
     * have run. The key handle, key ID, caller ID and persona ID are all stored as base64url text.
     * The session ID is set only for a non-null password, and the user label only when both the
     * password and the mode are non-null.
     */
    final RegisterInfo createASMRegisterInfo(String password, String mode ) {
        RegisterInfo regInfo = new RegisterInfo();
        regInfo.setAAID( m_authenticator.getAAID() );
        regInfo.setAppId( m_registerIn.getAppID() );
        regInfo.setCallerId( Base64URLHelper.encodeToString( m_callerId ));
        regInfo.setCurrentTimeStamp( System.currentTimeMillis() );
        regInfo.setKeyHandle( Base64URLHelper.encodeToString(m_registerResp.getKeyHandle()) );

        byte[] keyId = m_registerResp.getRegAssertion().getKeyId();
        regInfo.setKeyId( Base64URLHelper.encodeToString(keyId));

        // The preference is written before the record is returned, whether or not the caller later
        // stores the record.
        savePreference( keyId );

        regInfo.setPersonaId( Base64URLHelper.encodeToString(m_personaId) );

        if (password != null ) 
        {
            regInfo.setSessionId( password );

            if( mode != null )
            {
                regInfo.setUserLabel( mode );
            }   
        }

        return regInfo;
    }

    /**
     * Each registration overwrites the one entry in the private "pref" file. Its key is the
     * base64url form of "keyid" and its value is the base64url key ID. commit() writes it
     * synchronously.
     */
    private void savePreference(byte[] keyId) {
	final String PREF_NAME = "pref";

	final String REG_KEY_ID = "keyid";
	
	SharedPreferences pref = m_activity.getSharedPreferences(PREF_NAME, m_activity.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putString(Base64URLHelper.encodeToString(REG_KEY_ID.getBytes()), 
			 Base64URLHelper.encodeToString(keyId));

	editor.commit();
    }


    /**
     * Needs m_request and m_registerIn. Each extension goes onto the command unchanged and in
     * order, and a null exts array is passed on as null. A local-option extension is also decoded
     * into REG_REQ_LOCAL_OPTION. An encoding AuthException is logged and gives a null result.
     */
    final byte[] createRegisterCmdTLV( byte[] challenge, byte[] khAccessToken ) {
        RegisterCmd registerCmd = new RegisterCmd();
        // The index is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
        registerCmd.setAuthenticatorIndex( (byte) m_request.getAuthenticatorIndex().shortValue() );
        registerCmd.setAppId( m_registerIn.getAppID().getBytes() );
        registerCmd.setAttestationType( m_registerIn.getAttestationType() );

        registerCmd.setFinalChallenge(challenge);
        registerCmd.setKHAccessToken(khAccessToken);
        registerCmd.setUserName( m_registerIn.getUsername().getBytes() );

        try {
            Extension[] exts = m_request.getExts();

            if( exts != null ) {
                for( Extension e : exts ) {

                    if(e.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")){
                        REG_REQ_LOCAL_OPTION = Base64URLHelper.decode(e.getData());
                        continue;
                    }

                    if(e.getId().equalsIgnoreCase("ID_KFIDO_CERTIFICATE")){
                        // certificate extension is passed through unchanged
                        continue;
                    }
                }   
            }      

            registerCmd.setExtensions( exts );

            return registerCmd.encode();
        } catch (AuthException e) {
            AsmLogger.error( "EXAMPLE_ASM", "Create register cmd : " + registerCmd.toString() );
            return null;
        }
    }

    /**
     * Any parse exception is logged and becomes null.
     */
    final RegisterRequest createRegisterRequest() {
        try {
            return RegisterRequest.fromJSON( m_strRequest );
        } catch (Exception e) {
            AsmLogger.error( "EXAMPLE_ASM", "RegisterRequest.fromJSON error" + e.getMessage() );
            return null;
        } 
    }

    /**
     * Encodes the challenge text as UTF-8 and hashes it with SHA-256, giving 32 bytes. Either
     * failure is logged and returns null instead of throwing.
     */
    final byte[] hashFinalChallenge( String finalChallenge ) {
        byte[] hashBytes = null;
        byte[] fcBytes = null;
        try {
            fcBytes = finalChallenge.getBytes( "UTF-8" );
        } catch (UnsupportedEncodingException e1) {
            AsmLogger.error( "EXAMPLE_ASM", "challenge.getBytes(UTF-8) error: "
                    + e1.getMessage() );
            return null;
        }
        try {
            hashBytes = CryptoHelper.hashWithSHA256( fcBytes );
        } catch (AuthException e) {
            AsmLogger.error( "EXAMPLE_ASM", "CryptoHelper.hashWithSHA256 error: "
                    + e.getMessage() );
            return null;
        }
        return hashBytes;
    }

    /**
     * Each step runs through a newly built RegistrationStepTask wrapping this task.
     */
    @Override
    public void executeTask( int step, Bundle data ) {
        RegistrationStepTask task = new RegistrationStepTask( this, (byte) 0 );
        task.execute( step, data );      
    }
}
