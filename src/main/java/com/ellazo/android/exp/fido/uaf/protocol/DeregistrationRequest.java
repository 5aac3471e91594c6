/*
 * Builds and checks a deregistration message: an operation header with op Dereg plus the
 * authenticators to remove. Its JSON form is a one-element array, which toJSON wraps and fromJSON
 * unwraps.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

public class DeregistrationRequest implements UAFObject {
	private OperationHeader header;
	private DeregisterAuthenticator[] authenticators;
	
	public DeregistrationRequest() {
	}
	
	/**
	 * A positive size allocates that many null slots for setAuthenticator to fill by index; zero
	 * or less leaves the array null. The default constructor leaves header null, so setAppID needs
	 * this constructor or setHeader first.
	 */
	public DeregistrationRequest(int major, int minor, int size) {
		this.header = new OperationHeader();
		this.header.setVersion(major, minor);
		this.header.setOp("Dereg");
		if (size > 0) this.authenticators = new DeregisterAuthenticator[size];
	}
	
	@Override
	public void fromJSON(String json) {
		// Only the first element is used, and an empty JSON array makes obj[0] throw.
		DeregistrationRequest[] obj = GJson.gson.fromJson(json, DeregistrationRequest[].class);
		this.header = obj[0].getHeader();
		this.authenticators = obj[0].getAuthenticators();
	}
	
	public DeregisterAuthenticator[] getAuthenticators() {
		return authenticators;
	}
	
	public OperationHeader getHeader() {
		return header;
	}
	
	public void setAppID(String appID) {
		this.header.setAppID(appID);
	}
	
	public void setAuthenticator(DeregisterAuthenticator auth, int index) {
		this.authenticators[index] = auth;
	}
	
	public void setAuthenticators(DeregisterAuthenticator[] authenticators) {
		this.authenticators = authenticators;
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}
	
	@Override
	public String toJSON() {
		DeregistrationRequest[] obj = new DeregistrationRequest[1];
		obj[0] = this;
		return GJson.gson.toJson(obj);
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(this.header);
		oc.nullCheck();
		this.header.validate();
		oc.setObject(this.authenticators);
		oc.nullCheck();
		if (this.authenticators.length == 0) {
			throw new InvalidException(-8, getClass().getName());
		}
		for (int i = 0; i < this.authenticators.length; i++) {
			this.authenticators[i].validate();
		}
	}
}
