/*
 * Carries an ASM reply: a status code, an untyped response payload and extensions, read from and
 * written to JSON with the inherited gson instance.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.ellazo.android.exp.fido.client.AsmGsonBase;
import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;

public class ASMResponse extends AsmGsonBase {
	private Short statusCode;
	private Object responseData;
	private Extension[] exts;
	
	public ASMResponse(String jsonStr) {
		super(jsonStr);
	}
	
	/**
	 * Parses into a temporary ASMResponse, copies its fields and logs the raw payload on the way;
	 * absent members become null, statusCode included.
	 */
	@Override
	public void fromJSON(String jsonStr) {
		ASMResponse tmpRes;
		
		tmpRes = gson.fromJson(jsonStr,  ASMResponse.class);
		
		statusCode = tmpRes.getStatusCode();
		responseData = tmpRes.getResponseData();
		
		Logger2.log(ASMResponse.class.getSimpleName(), "responseData : " + tmpRes.getResponseData());
		
		exts = tmpRes.getExts();
	}

	public Extension[] getExts() {
		return exts;
	}

	public Object getResponseData() {
		return responseData;
	}

	public Short getStatusCode() {
		return statusCode;
	}


	public void setExts(Extension[] exts) {
		this.exts = exts;
	}


	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}


	public void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}


	@Override
	public String toJSON() {
		return gson.toJson(this);
	}
	
	
}
