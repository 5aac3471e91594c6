/*
 * Checked exception carrying a result code and message; APIManager turns these into the code and
 * msg fields it passes to callbacks.
 */
package com.tms.sdk.api;

import com.tms.sdk.ITMSConsts;

public class APIException extends Exception implements ITMSConsts {
	private static final long serialVersionUID = -5638417999120184800L;

	private String mCode;
	private String mMsg;
	
	public APIException(String code, String msg) {
		mCode = code;
		mMsg = msg;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getMessage() {
		return "[error] code : " + mCode + ", msg : " + mMsg;
	}
	
	public String getMsg() {
		return mMsg;
	}
}
