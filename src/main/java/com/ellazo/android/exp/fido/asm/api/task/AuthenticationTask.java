/*
 * Builds a FIDO UAF sign command for one authentication request and keeps the state between its
 * stages. The JSON request is parsed, the user-verification result from a Bundle is mapped to a
 * status code, and key handles are looked up in the ASM database. A SHA-256 hash of the final
 * challenge, a KHAccessToken, optional transaction content and the request's extensions are then
 * encoded into a SignCmd TLV. executeTask passes this object to an AuthenticationStepTask, so the
 * package-private fields carry state across stages. m_authenticateIn must be set before the token
 * or key-handle helpers run, and createSignCmdTLV must run before reCombinationSignCMD.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.SignCmd;
import com.ellazo.android.exp.fido.asm.SignCmdResponse;
import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticateIn;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticateOut;
import com.ellazo.android.exp.fido.asm.api.obj.AuthenticateRequest;
import com.ellazo.android.exp.fido.asm.api.obj.Transaction;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.util.AsmHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class AuthenticationTask implements ASMTask {
    AuthenticateIn m_authenticateIn;
    AuthenticateOut m_authenticateOut;
    Transaction m_transaction;
    AuthenticateRequest m_request;
    SignCmd m_signCmd;
    SignCmdResponse m_signResp;
    short m_statusCode;
    byte[] m_UVToken;
    AsmAuthenticatorInfo m_authenticator;
    byte[][] m_keyHandles; // key handles from selected authenticator
    byte[] m_signCmdTLV;
    byte[] m_signRespTLV;
    int m_currentStage;
    ASMDBHelper m_asmDbHelper;
    AuthDBHelper m_authDbHelper;
    ASMActivity m_activity;
    /**
     * Set to true only by reCombinationSignCMD, and only when a sign-certificate extension is put
     * in front of the other extensions.
     */
    boolean isKFIDO = false; 

    private String m_strRequest;
    /**
     * Static, so the decoded local-option data is shared by every instance and stays set across
     * requests. Only createSignCmdTLV assigns it, and it is not cleared when a later request lacks
     * that extension.
     */
    public static byte[] SIGN_REQ_LOCAL_OPTION = null;
    
    /* 
     * Current stages in authentication
     */
    public final static int Stage01_Start = 1;
    /**
     * Stage numbers run consecutively from 1 to 13 in the order listed.
     */
    public final static int Stage02_CreateTempUVToken = 2;
    public final static int Stage03_VerifyUser = 3;
    public final static int Stage04_CheckUserVerification = 4;
    public final static int Stage05_CheckTransactionContent = 5;
    public final static int Stage06_CheckUserConfirmTC = 6;
    public final static int Stage07_GenerateSignCmd = 7;
    public final static int Stage08_CallAuthSign = 8;
    public final static int Stage09_CheckSignCmdResp = 9;
    public final static int Stage10_SelectOneKeyHandle = 10;
    public final static int Stage11_CheckKeyHandleSelection = 11;
    public final static int Stage12_GenerateAuthenticateOut = 12;
    public final static int Stage13_ReturnAuthenticateResponse = 13;
    
    public AuthenticationTask(ASMActivity activity, String strRequest, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper) {
        m_activity = activity;
        m_strRequest = strRequest;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }
    
    @Override
    public void executeTask(int current_stage, Bundle callbackData) {
        // Every call creates a new AuthenticationStepTask and hands it this object, so anything
        // one stage needs from an earlier stage must be kept in this object's fields.
        new AuthenticationStepTask(this, (byte) 0).execute(current_stage, callbackData);
    }
    
    /*
     *  Map the user verification result to a status code and store the UV token
     */
    final short checkUserVerification(Bundle bundle) {
        // The flags are tested in a fixed order and the first one set decides the code. For
        // example, a bundle with both notMatchPW and usercancel set returns 5001, not 3.
        if(bundle.getBoolean("notMatchFinger")) {
            return 5000;
        }
        if(bundle.getBoolean("notMatchPW")) {
            return 5001;
        }
        if(bundle.getBoolean("notRegiFinger")) {
            return 5002;
        }
        if(bundle.getBoolean("usercancel")) {
            return 3;
        }
        if(bundle.getBoolean("internalerror")) {
            return 1;
        }
        if(bundle.getBoolean("KeyStoreError")) {
            return 9001;
        }
        if(!bundle.getBoolean("userverification")) {
            return 2;
        }
        // A verified token is only stored through the ASM database helper; m_UVToken is not
        // assigned here. A failed store returns 1, not 0.
        byte[] uvToken = bundle.getByteArray("uvtoken");
        if(!m_asmDbHelper.updateUVToken(uvToken)) {
            return 1;
        }
        return 0;
    }
    
    /*
     *  Map an authenticator status code to an ASM status code
     */
    final short getASMErrorCode(Short asmStatus) {
        // The authenticator status 2 passes through unchanged and 5 becomes 3; every other value
        // becomes 1.
        if(asmStatus.shortValue() == 2) {
            return 2;
        } else if(asmStatus.shortValue() == 5) {
            return 3;
        } else {
            return 1;
        }
    }
    
    /*
     *  JSON string to object
     */
    final AuthenticateRequest createAuthenticateRequest() {
        AuthenticateRequest request = null;
        // Any parse exception is swallowed and turned into null, so callers must check for null
        // before using the request.
        try {
            request = AuthenticateRequest.fromJSON(m_strRequest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return request;
    }
    
    /*
     *  Create KHAccessToken
     */
    final byte[] createKHAccessToken() {
        String dummy_userid = "defaultUser";
        // Hashes four inputs in this order: the app ID bytes, the stored ASM token, the fixed user
        // ID "defaultUser" and the signing-certificate hash of the activity.
        return AsmHelper.hashMergedBytes(m_authenticateIn.getAppID().getBytes(), 
                    m_asmDbHelper.getASMToken(), dummy_userid.getBytes(), AsmHelper.getSigningCertHash(m_activity));
    }
    
    /*
     *  Select one Transaction from Transaction array
     */
    final Transaction selectTransaction(Transaction[] transactions) {
        // Always takes the first entry, so the array must hold at least one transaction; an empty
        // array throws ArrayIndexOutOfBoundsException.
        return transactions[0];
    }
    
    /*
     * Decode each Base64 URL string to byte array
     */
    private byte[][] base64urlDecoder(String[] strKeyIDs) {
        // An empty input gives null rather than an empty array.
        if(strKeyIDs.length == 0) {
            return null;
        }
        byte[][] keyHandles = new byte[strKeyIDs.length][];
        for(int i = 0 ; i < strKeyIDs.length ; i++) {
            keyHandles[i] = Base64URLHelper.decode(strKeyIDs[i]);
        }
        
        return keyHandles;
    }
    
    /*
     *  Hash FinalChallenge with SHA256
     */
    final byte[] hashFinalChallenge(String finalChallenge) {
        byte[] ba64FinalChallenge = null;
        try {
            // Both failure paths return null instead of throwing, so a null result means the
            // challenge could not be hashed.
            ba64FinalChallenge = finalChallenge.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        
        byte[] hashedFinalChallenge = null;
        try {
            hashedFinalChallenge = CryptoHelper.hashWithSHA256(ba64FinalChallenge);
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }
        
        return hashedFinalChallenge;
    }
    
    /*
     * Generate SignCmd TLV
     */
    final byte[] createSignCmdTLV(byte[] finalChallenge, byte[] khAccessToken) {
        m_signCmd = new SignCmd();
        short authIndex = m_request.getAuthenticatorIndex();
        // The index is narrowed from short to byte, so values above 127 wrap; for example, 200
        // becomes -56.
        m_signCmd.setAuthenticatorIndex(Byte.valueOf((byte) authIndex));
        m_signCmd.setAppId(m_authenticateIn.getAppID().getBytes());
        m_signCmd.setFinalChallenge(finalChallenge);
        m_signCmd.setKeyHandles(m_keyHandles);
        m_signCmd.setKHAccessToken(khAccessToken);
        // Transaction content is optional. When present, it arrives as a base64url string and is
        // decoded to raw bytes before it is set.
        if(m_transaction != null) {
            byte[] tcBytes = Base64URLHelper.decode(m_transaction.getContent());
            m_signCmd.setTransactionContent(tcBytes);
        }
        if(m_UVToken != null) {
            m_signCmd.setUserVerifyToken(m_UVToken);
        }
        
        try {
            Extension[] exts = m_request.getExts();
            
            if ( exts != null){
            	
            	for(Extension ext : exts){
            		
            		// The local-option extension's data is decoded into the static field. The
            		// extension itself still stays in the array passed to setExtCmds below.
            		if (ext.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")){
            			SIGN_REQ_LOCAL_OPTION = Base64URLHelper.decode(ext.getData());
            		}
            		else if (ext.getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")){
            		}
            	}
            }
            
            // All request extensions are attached as received. A null array is passed through as
            // null.
            m_signCmd.setExtCmds(exts);
            return m_signCmd.encode();
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /*
     * Key handle from ASM DB
     */
    final byte[][] getKeyHandles(String aaid) {
        String strAppId = m_authenticateIn.getAppID();
        // AuthenticateIn is include keyID(s)
        String[] keyIDs = m_authenticateIn.getKeyIDs();
        // The salt is the base64url form of the signing-certificate hash, and the user ID is the
        // base64url form of "defaultUser". Both must match how the handles were stored for the
        // lookup to find them.
        String ba64Salt = Base64URLHelper.encodeToString(AsmHelper.getSigningCertHash(m_activity));
        String _userID = Base64URLHelper.encodeToString("defaultUser".getBytes());
        AsmLogger.log("KICA_ASM", "baPersonaId: " + _userID);
        // When the request names key IDs, each one is looked up on its own. This branch returns
        // the result without assigning m_keyHandles.
        if(keyIDs != null) {
        	
            byte[] _keyhandle = null;
        	byte[][] keyhandle_array = null;
        	ArrayList<byte[]> keyHandleList = new ArrayList<byte[]>();
            int DecodeCnt = 0;
            for (int i = 0; i < keyIDs.length; i++){
                String keyhandle = m_asmDbHelper.getKeyHandle(aaid, strAppId, 
                		ba64Salt, _userID, keyIDs[i]);
                // Unknown key IDs are skipped. For example, with 3 key IDs of which 1 is missing,
                // the result holds 2 handles.
                if(keyhandle != null){
	                _keyhandle = Base64URLHelper.decode(keyhandle);
	                keyHandleList.add(_keyhandle);
	                DecodeCnt++;
                }
            }
            
            AsmLogger.log("KICA_ASM", "keyHandleList: "+keyHandleList.size());
            
            // DecodeCnt equals the list size, so toArray fills this exact-size array in place.
            keyhandle_array = new byte[DecodeCnt][];        	
            keyHandleList.toArray(keyhandle_array);
            
            // keyhandle 가 하나도 없을 경우
            if ( keyhandle_array.length == 0 ){
            	
            	AsmLogger.log("KICA_ASM", "keyHandles is null");
            	return null;
            }
            
            return keyhandle_array;
        } else {
            // Without key IDs, every handle stored for this AAID, app ID, salt and user ID is
            // used, and the decoded result is also kept in m_keyHandles.
            String[] key_handles = m_asmDbHelper.getKeyHandles(aaid, strAppId, 
            		ba64Salt, _userID);
            
            AsmLogger.log("KICA_ASM", "b64uKeyHandles: " + key_handles);
            if(key_handles == null) {
                return null;
            } else {
            	m_keyHandles = this.base64urlDecoder(key_handles);
                return m_keyHandles;
            }
        }
    }
    

    private String getBa64URL_SignCert(){
        String aaid = m_authenticator.getAAID();
        String strAppId = m_authenticateIn.getAppID();
        String b64uKeyHandle = null;
        
        // Uses only the first key handle. m_authenticator and a non-empty m_keyHandles must
        // already be set.
        b64uKeyHandle = Base64URLHelper.encodeToString(m_keyHandles[0].clone());
        String rId = m_asmDbHelper.getSignCerts(aaid, strAppId, b64uKeyHandle);
        return rId;
	}
	
	public byte[] reCombinationSignCMD() {
		
		byte[] SignCmd = null;
		String SignCertData = getBa64URL_SignCert();
		Extension ExtSignCmd = new Extension();
		ExtSignCmd.setId("ID_KFIDO_SIGNCERT");
		ExtSignCmd.setData(SignCertData);
		ExtSignCmd.setFail_if_unknown(false);
		Extension[] exts = null;
		try {
			// With no stored sign certificate, the existing command is re-encoded unchanged.
			if (SignCertData == null) {
				
				return m_signCmd.encode();
				
			}else{
				
				exts = m_request.getExts();
				int reSize = 0;
				reSize = exts != null ? exts.length : 0;
				
				// The sign-certificate extension goes first, followed by the request's own
				// extensions. For example, 2 request extensions give [signcert, ext0, ext1].
				Extension[] r_exts = new Extension[reSize + 1];
				for (int i = 0; i < r_exts.length; i++) {
					
					if (i == 0) {
						isKFIDO = true;
						r_exts[i] = ExtSignCmd;
					} else {
						r_exts[i] = exts[i - 1];
					}
				}
				
				m_signCmd.setExtCmds(r_exts);
				SignCmd = m_signCmd.encode();
			}
			
			AsmLogger.log("KICA_ASM","Recombination SignCMD after adding SignCert CMD");
			
		} catch (AuthException e) {
			e.printStackTrace();
			// If encoding fails, the TLV from the earlier createSignCmdTLV call is returned
			// instead.
			SignCmd = m_signCmdTLV;
		}
		
		return SignCmd;
		
	}
}
