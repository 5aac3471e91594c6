package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;
import com.ellazo.android.exp.fido.uaf.util.UAFArray;

@SuppressWarnings("unused")
public class OperationHeader implements UAFObject {
	private Version					upv;
	private String					op;
	private String					appID;
	private Extension[]				exts;
	private String					serverData;
	/**
	 * Upper bounds that validate passes to bufferMaxCheck for appID and serverData.
	 */
	private final int				appIDSize = 512;
	private final int				serverDataSize = 1536;
	
	/**
	 * Starts a one-element array on first use. Later extensions go through UAFArray.addObject, and
	 * its result replaces exts.
	 */
	public void addExtension(final Extension iExts) {
		if (exts == null) {
			exts = new Extension[1];
			exts[0] = iExts;
		} else {
			exts = (Extension[])UAFArray.addObject(iExts, exts);
		}
	}
	/**
	 * Copies every field from a freshly parsed header, so a missing member resets its field to
	 * null. Gson parse errors are not caught here.
	 */
	@Override
	public void fromJSON(final String jsonStr) {
		final OperationHeader fromJSON = GJson.gson.fromJson(jsonStr, this.getClass());
		upv = fromJSON.getVersion();
		op = fromJSON.getOp();
		appID = fromJSON.getAppID();
		exts = fromJSON.getExtensions();
		serverData = fromJSON.getServerData();
	}
	public String getAppID() {
		return appID;
	}
	public Extension[] getExtensions() {
		return exts;
	}
	public String getOp() {
		return op;
	}
	public String getServerData() {
		return serverData;
	}
	public Version getVersion() {
		return upv;
	}
	public void setAppID(final String appID) {
		this.appID = appID;
	}
	public void setExtensions(final Extension[] exts) {
		this.exts = exts;
	}
	public void setOp(final String op) {
		this.op = op;
	}
	public void setServerData(final String serverData) {
		this.serverData = serverData;
	}
	public void setVersion(final int major, final int minor) {
		this.upv = new Version(major, minor);
	}
	public void setVersion(final Version upv) {
		this.upv = upv;
	}
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	/**
	 * 규격에 맞도록 Header 설정 여부 확인한다.
	 * 
	 * @exception 	InvalidException
	 */
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());

		// Validate 'Version'
		oc.setObject(upv);
		oc.nullCheck();
		upv.validate();
		
		// Validate 'op'
		oc.setObject(op);
		oc.nullCheck();
		oc.emptyCheck();

		// Validate 'appID'
		oc.setObject(appID);
		oc.nullCheck();
		oc.bufferMaxCheck(appIDSize);
		if (appID.contains("http://")) {
			throw new InvalidException(-12, this.getClass().getName());
		}

		/*
		 *  Validate serverData.(not mandatory item)
		 */
		oc.setObject(serverData);
		// serverData is optional, so only a present value is size-checked.
		if (serverData != null) {
			oc.bufferMaxCheck(serverDataSize);
		}
	}
}
