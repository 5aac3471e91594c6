package com.lormerex.issacweb.cert;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

/**
 * Certificate Authentication control class
 */
public class Authenticate {
    
    /**
     * -1 covers exceptions. 3002 marks a null input.
     */
    private final int IW_ERR_UNKOWN = -1;
    public final int IW_ERR_INVALID_INPUT = 2002 + 1000;
    
    private byte[] cert;
    private byte[] prvKey;
    private String TAG = "IWAndroid";
    
    public Authenticate () {
        
    }
    
    public Authenticate (byte[] cert, byte[] prvKey) {
        this.cert = cert;
        this.prvKey = prvKey;
    }
    
    /**
     * Sign message.
     * @param msg Message 
     * @return Signed message
     */
    public String makeResponse(String msg) {
        String retVal = null;
        if(msg == null) {
        	Log.e(TAG, "[makeResponse] Input parameter is null.");
        	return retVal;
        }
        try {
            // msg.length() counts UTF-16 chars, not encoded bytes.
            retVal = IssacWebAPI.MakeResponse(msg, msg.length(), this.getPrvKey(), this.getCert());
        }catch(Exception ex) {
        	Log.e(TAG, "[makeResponse] " + ex.getMessage());
            return retVal;
        }
        return retVal;
    }
    
    /**
     * Sign message.
     * @param msg Message 
     * @return Signed message
     */
    public byte[] makeResponse(byte[] msg) {
        String retVal = null;
        
        if(msg == null) {
        	Log.e(TAG, "[makeResponse] Input parameter is null.");
        	return null;
        }
        // The bytes are decoded with the platform default charset before signing, and the result
        // is re-encoded the same way.
        String plainMsg = new String(msg);
        try {
            retVal = IssacWebAPI.MakeResponse(plainMsg, plainMsg.length(), this.getPrvKey(), this.getCert());
        }catch(Exception ex) {
        	Log.e(TAG, "[makeResponse] " + ex.getMessage());
            return null;
        }
        return retVal != null ? retVal.getBytes() : null;
    }

    /**
     * Get private key.
     * @return Private key
     */
    public byte[] getPrvKey() {
        return this.prvKey;
    }

    /**
     * Set private key.
     * @param prvKey Private key
     */
    public void setPrvKey(byte[] prvKey) {
        this.prvKey = prvKey;
    }

    /**
     * Get certificate.
     * @return Certificate
     */
    public byte[] getCert() {
        return this.cert;
    }

    /**
     * Set certificate.
     * @param cert Certificate
     */
    public void setCert(byte[] cert) {
        this.cert = cert;
    }
    
    /**
     * Check validation of VID
     * @param vid vid
     * @return Result value
     */
    public int checkVid(byte[] vid) {
        int retVal = IW_ERR_UNKOWN;
        if(vid != null) {
            try {
                // The return value is the native status. -1 means an exception was thrown, and
                // 3002 means the vid was null.
                retVal = IssacWebAPI.CheckVID(this.getCert(), this.getPrvKey(), vid);
            } catch(Exception ex) {
            	Log.e(TAG, "[checkVid] " + ex.getMessage());
                return IW_ERR_UNKOWN;
            }
        } else {
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[checkVid] Input parameter is null.");
        }
        return retVal;
    }

    /**
     * read cert n Key from PFX
     * @param Data PFX data
     * @param sPassWord PFX Password
     * @return Result value
     */
    public int getCnKFromPFX(byte[] Data, String sPassWord) {
        int retVal = IW_ERR_UNKOWN;
        if((Data != null) && (sPassWord != null) ) {
            try {
                // The current cert and prvKey arrays are handed to native code as outputs. They
                // must be set, for example through the constructor or setters, before this call.
                retVal = IssacWebAPI.ChangeCertFormatFromPFX(this.getCert(), this.getPrvKey(), Data, sPassWord);
            }catch(Exception ex) {
            	Log.e(TAG, "[getCnKFromPFX] " + ex.getMessage());
                return IW_ERR_UNKOWN;
            }
        } else {
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[getCnKFromPFX] Input parameter is null.");
        }
        return retVal;
    }
}
