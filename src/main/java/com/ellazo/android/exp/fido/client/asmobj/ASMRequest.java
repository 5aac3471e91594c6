/*
 * Holds one ASM request and converts it to and from JSON through the gson instance inherited from
 * AsmGsonBase. The JSON members are requestType, asmVersion, authenticatorIndex, the untyped args
 * payload and exts.
 */
package com.ellazo.android.exp.fido.client.asmobj;

import com.ellazo.android.exp.fido.client.AsmGsonBase;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;
import com.ellazo.android.exp.fido.uaf.protocol.Version;

public class ASMRequest extends AsmGsonBase {
	private Request requestType;
	private Version asmVersion;
	private Short authenticatorIndex;
	/**
	 * Declared as Object, so on parsing Gson fills it with its generic forms (maps, lists,
	 * strings, doubles) rather than a typed class such as RegisterIn.
	 */
	private Object args;
	private Extension[] exts;
	
	public ASMRequest(String jsonStr) {
		super(jsonStr);
	}

	
	/**
	 * Parses into a temporary of the runtime class, then copies every field onto this one, so a
	 * member missing from the JSON overwrites the current value with null.
	 */
	public void fromJSON(String jsonStr) {
		ASMRequest tmpReq;
		
		tmpReq = gson.fromJson(jsonStr,  getClass());
		
		requestType = tmpReq.getRequestType();
		asmVersion = tmpReq.getAsmVersion();
		authenticatorIndex = tmpReq.getAuthenticatorIndex();
		args = tmpReq.getArgs();
		exts = tmpReq.getExts();
		

	}


	public Object getArgs() {
		return args;
	}


	public Version getAsmVersion() {
		return asmVersion;
	}


	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}


	public Extension[] getExts() {
		return exts;
	}


	public Request getRequestType() {
		return requestType;
	}


	public void setArgs(Object args) {
		this.args = args;
	}


	public void setAsmVersion(Version asmVersion) {
		this.asmVersion = asmVersion;
	}


	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}


	public void setExts(Extension[] exts) {
		this.exts = exts;
	}


	public void setRequestType(Request requestType) {
		this.requestType = requestType;
	}


	@Override
	public String toJSON() {
		return gson.toJson(this);
	}
	
}
