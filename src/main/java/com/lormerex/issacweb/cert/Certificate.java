/*
 * Manages one certificate held as a byte array in this.certificate, and forwards each operation on
 * it to IssacWebAPI. certCreate fills the field, and certDelete releases it and sets it back to
 * null. certRead, readCertFile and writeCertFile all pass the field as it stands, so they depend
 * on certCreate having been called first. Status methods return the API's int result, -1 when the
 * call throws, or IW_ERR_INVALID_INPUT when the input is null. The string getters return null on
 * an exception.
 */
package com.lormerex.issacweb.cert;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

/**
 * Certificate control class
 */
public class Certificate {
    private byte[] certificate;
    private final int IW_SUCCESS        = 0x0;
    private final int IW_ERR_UNKOWN     = -1;
    /**
     * 2002 + 1000 gives 3002, the code returned when a required argument is null.
     */
    public final int IW_ERR_INVALID_INPUT = 2002 + 1000;
    
    /**
     * These values choose the field that certGetInfo reads. It rejects only zero and negative
     * numbers, so a value above 9 still reaches the API.
     */
    public static final int SUBJECT         = 1;
    public static final int ISSUER          = 2;
    public static final int REGISTRATION_DATE       = 3;
    public static final int EXPIRE_DATE         = 4;
    public static final int SERIAL          = 5;
    public static final int USAGE           = 6;
    public static final int ALGORITHM       = 7;
    public static final int CONSTRAINTS     = 8;
    public static final int POLICY          = 9;
    
    private String TAG = "IWAndroid";
    public Certificate() {

    }

    /**
     * Create new certificate.
     */
    public void certCreate() {
    	// A certificate that is already held is never replaced; to start over, call certDelete
    	// first, which sets the field back to null.
    	if(this.certificate == null) {
    		try {
        		this.certificate = IssacWebAPI.CertCreate();
        	}catch(Exception ex) {
        		Log.e(TAG, "[certCreate] " + ex.getMessage());
        	}
    	} else {
    		Log.e(TAG, "[certCreate] The Certificate to be created exists(not null).");
    	}
    }

    /**
     * Get certificate.
     * @return Certificate
     */
    public byte[] getCert() {
        return this.certificate;
    }

    /**
     * Get certificate information.
     * @param infoType The type of certificate information
     * @return Certificate information
     */
    public String certGetInfo(int infoType) {
        String retVal = null;
        // For infoType 0 the API is never called: the problem is logged and null is returned.
        if (infoType > 0) {
        	try {
        		retVal = IssacWebAPI.CertGetInfo(this.getCert(), infoType);
        	}catch(Exception ex) {
        		Log.e(TAG, "[certGetInfo] " + ex.getMessage());
        		return retVal;
        	}
        } else {
        	Log.e(TAG, "[certGetInfo] InfoType is zero or negative!!");
        }

        return retVal;
    }

    /**
     * Read readInfo into the certificate
     * @param readInfo certificate data
     * @return Result value
     */
    public int certRead(byte[] readInfo) {
    	int retVal = IW_ERR_UNKOWN;
    	if (readInfo != null) {
    		try{
    			// The data is read into the array held in this.certificate, and its length is
    			// taken from readInfo. If the call throws, retVal keeps its starting value of -1.
    			retVal = IssacWebAPI.CertRead(this.certificate, readInfo, readInfo.length);
    		}catch(Exception ex) {
    			Log.e(TAG, "[certRead] " + ex.getMessage());
    			ex.printStackTrace();
    		}
    	} else {
    		retVal = IW_ERR_INVALID_INPUT;
    		Log.e(TAG, "[certRead] The input buffer is null.");
    	}
    	return retVal;
    }
    
    /**
     * Delete certificate.
     * @return Result value
     */
    public int certDelete() {
    	int retVal;
    	// Deleting when nothing is held counts as success and returns 0, so a second certDelete in
    	// a row returns 0.
    	if(this.certificate == null) {
    		retVal = IW_SUCCESS;
    		Log.e(TAG, "[certDelete] The Certificate to be deleted is null already.");
    	} else {
    		try {
        		retVal = IssacWebAPI.CertDelete(this.certificate);
        		// The field is cleared once CertDelete returns, whatever status it gives. If
        		// CertDelete throws, the field keeps its old array and -1 is returned.
        		this.certificate = null;
        	}catch(Exception ex) {
        		Log.e(TAG, "[certDelete] " + ex.getMessage());
        		retVal = IW_ERR_UNKOWN;
        	}
    	}
    	
        return retVal;
    }

    /**
     * Read certificate from file
     * @param fileName File name
     * @return Result value
     */
    public int readCertFile(String fileName) {
        int retVal = IW_ERR_UNKOWN;
        if( fileName != null ) {
        	try{
        		retVal = IssacWebAPI.ReadCertFile(this.certificate, fileName);
        	}catch(Exception ex) {
        		Log.e(TAG, "[readCertFile] " + ex.getMessage());
        		return IW_ERR_UNKOWN;
        	}
        } else {
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[readCertFile] Input file name is null.");
        }
        
        return retVal;
    }
    
    /**
     * Write certificate to file
     * @param fileName File name
     * @return Result value
     */
    public int writeCertFile(String fileName) {
    	int retVal = -1;
        if(fileName != null) {
        	try{
        		// The arguments are in the reverse order from ReadCertFile: the file name comes
        		// first, then the certificate.
        		retVal = IssacWebAPI.WriteCertFile(fileName, this.certificate);
        	}catch(Exception ex) {
        		Log.e(TAG, "[writeCertFile] " + ex.getMessage());
        		return IW_ERR_UNKOWN;
        	}
        } else {
        	retVal = IW_ERR_INVALID_INPUT;
        	Log.e(TAG, "[writeCertFile] Input file name is null.");
        }
        return retVal;
    }
    
    /**
     * Get encoded certificate from memory
     * @return Certificate
     */
    public String getEncodedCertFromMemory() {
    	String sRetVal = null;
    	try {
    		// The field is passed without a null check, so calling this before certCreate gives
    		// the API a null certificate.
    		sRetVal = IssacWebAPI.GetCertFromMemory(this.getCert());
    	}catch(Exception ex) {
    		Log.e(TAG, "[getEncodedCertFromMemory] " + ex.getMessage());
    		return sRetVal;
    	}
    	return sRetVal;
    }
    
    /**
     * Get human readable certificate
     * @return Readable certificate
     */
    public String getReadableCert() {
    	String sRetVal = null;
    	try {
    		sRetVal = IssacWebAPI.GetReadableCert(this.getCert());
    	} catch(Exception ex) {
    		Log.e(TAG, "[getReadableCert] " + ex.getMessage());
    		return sRetVal;
    	}
    	return sRetVal;
    }
}
