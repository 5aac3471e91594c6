package com.nortevia.xecure.util;

import com.nortevia.xecure.core.CoreWrapper;

/**
 * Thin pass-through to the static CoreWrapper, so error state is shared by all instances of this
 * class.
 */
public class SessionBridge {
	
	/**
	 * Clears the last error first so getLastErrCode afterwards reflects only this deletion; the
	 * other calls here do not reset it.
	 */
	public int closeSession(String sessionId) {
		resetError();
		return CoreWrapper.deleteSession(sessionId);
	}
	
	/**
	 * Get attribute of an object property .
	 * 
	 * @param stub
	 * @param key
	 */
	public String getAttribute(long stub, String key) {
		return CoreWrapper.getAttribute(stub, key);
	}
	
	/** 
	 * Reset error code and message
	 */
	public void resetError() {
		CoreWrapper.resetError();
	}
	
	/**
	 * Set error
	 * @param errCode Error code
	 */
	public void setError(int errCode) {
		CoreWrapper.setError(errCode);
	}
	
	/**
	 * Set attribute of an object property
	 * @param stub
	 * @param key
	 * @param value
	 */
	public void setAttribute(long stub, String key, String value) {
		CoreWrapper.setAttribute(stub, key, value);
	}

	/**
	 * Get the latest error code<br>
	 * @return error code
	 */
	public int getLastErrCode() {
		return CoreWrapper.lastErrCode();
	}
	
	/**
	 * Set external path.
	 * 
	 * @param path 
	 * @return result code of the core
	 */
	public int setExternalPath(String path) {    	
		return CoreWrapper.setExternalPath(path);
	}
	
	/**
	 * Set host name
	 * 
	 * @param stub
	 * @param hostName
	 */
	public void setHostName(long stub, String hostName) {
		CoreWrapper.setHostName(stub, hostName);
	}

	/**
	 * Get the latest error message<br> 
	 * @return error message
	 */
	public String getLastErrMsg() {
		return CoreWrapper.lastErrMsg();
	}
}
