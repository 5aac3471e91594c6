package com.lormerex.issacweb.cert;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

/**
 * Certificate Authentication set class
 */
public class AuthenticateSet {
    
    /**
     * These error codes have the same values as in Authenticate.
     */
    private final int IW_ERR_UNKOWN = -1;
    public final int IW_ERR_INVALID_INPUT = 2002 + 1000;
    
	Authenticate signAuth;

	Authenticate kmAuth;
	
	/**
	 * This is never assigned in this class. It is passed to native code as-is, together with the
	 * count 3.
	 */
	byte[][] otherCertificates;
    
    private String TAG = "IWAndroid";
    
    public AuthenticateSet() {
        
    }
    
    public AuthenticateSet(Authenticate signAuth, Authenticate kmAuth) {
        this.signAuth = signAuth;
        this.kmAuth = kmAuth;
    }
    
    /**
	 * export signature, KM cert&key to PFX format
	 * @param size output buffer size, allocated using Issacweb "ByteAlloc"-API
	 * @param sPassWord PFX Password
	 * @return PFX data, or null on failure
	 */
    public byte[] exportCnKsToPFX(int size, String sPassWord) {
        int retVal = IW_ERR_UNKOWN;
        // The buffer is allocated before the password check. The native call must find it at least
        // as large as the PFX output.
        byte[] bufData = IssacWebAPI.ByteAlloc(size);
        
        if(sPassWord != null) {
            try {
                // Both signAuth and kmAuth must be non-null; otherwise a NullPointerException is
                // caught and null is returned.
                retVal = IssacWebAPI.ExportCnKsToPFX(
                	bufData, sPassWord, this.signAuth.getCert(), this.signAuth.getPrvKey()
                	, this.kmAuth.getCert(), this.kmAuth.getPrvKey(), this.otherCertificates, 3);
                // Any nonzero status discards the buffer, so null means failure.
                if(retVal != 0) {
                	bufData = null;
                }
            }catch(Exception ex) {
            	Log.e(TAG, "[exportCnKsToPFX] " + ex.getMessage());
                bufData = null;
            }
        } else {
        	bufData = null;
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[exportCnKsToPFX] Input parameter is null.");
        }
        
        Log.i(TAG, "[exportCnKsToPFX] result message " + retVal);
        
        return bufData;
    }

    /**
	 * import signature, KM cert&key from PFX format file
	 * 
	 * @param Data PFX data
	 * @param sPassWord PFX Password
	 * @return Result value
	 */
    public int importCnKsFromPFX(byte[] Data, String sPassWord) {
        int retVal = IW_ERR_UNKOWN;
        if((Data != null) && (sPassWord != null) ) {
            try {
            	// The arrays held by both Authenticate objects are filled in by native code. The
            	// status is returned; nonzero means the import failed.
            	retVal = IssacWebAPI.ImportCnKsFromPFX(this.signAuth.getCert(), this.signAuth.getPrvKey(), this.kmAuth.getCert(),
                        this.kmAuth.getPrvKey(), this.otherCertificates, 3, Data, sPassWord);
            }catch(Exception ex) {
            	Log.e(TAG, "[importCnKsFromPFX] " + ex.getMessage());
                retVal = IW_ERR_UNKOWN;
            }
        } else {
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[importCnKsFromPFX] Input parameter is null.");
        }
        
        Log.i(TAG, "[importCnKsFromPFX] result message " + retVal);
        return retVal;
    }

	/**
	 * get signature authenticate	
	 */
	public Authenticate getSignAuth() {
		return signAuth;
	}

	/**
	 * set signature authenticate	
	 */
	public void setSignAuth(Authenticate auth) {
		this.signAuth = auth;
	}
    
	/**
	 * get KM authenticate	
	 */
	public Authenticate getKmAuth() {
		return kmAuth;
	}

	/**
	 * set KM authenticate	
	 */
	public void setKmAuth(Authenticate auth) {
		this.kmAuth = auth;
	}

	/**
	 * get other certificates	
	 */
	public byte[][] getOtherCertificate() {
	 	return otherCertificates;
	}
}
