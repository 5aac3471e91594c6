/*
 * Names one authenticator key to deregister by AAID and key ID, with Gson round-tripping and
 * field-level validation.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

public class DeregisterAuthenticator implements UAFObject {
	public String aaid;
	private final int aaidMaxSize = 9;
	public String keyID;
	private final int keyIDMaxSize = 2048;
	private final int keyIDMinSize = 32;
	
	@Override
	public void fromJSON(String json) {
		DeregisterAuthenticator obj = GJson.gson.fromJson(json, getClass());
		this.aaid = obj.getAAID();
		this.keyID = obj.getKeyID();
	}
	
	public String getAAID() {
		return aaid;
	}
	
	public String getKeyID() {
		return keyID;
	}
	
	public void setAAID(String aaid) {
		this.aaid = aaid;
	}
	
	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(this.aaid);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(aaidMaxSize);
		oc.aaidCheck(aaid);
		oc.setObject(this.keyID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(keyIDMaxSize);
		oc.bufferMinCheck(keyIDMinSize);
		oc.checkBase64URL();
	}
}
