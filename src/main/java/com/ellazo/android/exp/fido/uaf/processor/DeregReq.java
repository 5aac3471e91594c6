/*
 * Wraps one deregistration request. parseMessage fills and validates it from JSON, and process
 * then returns its authenticator list with no facet or policy step. getDeregReq and
 * getDeregistrationRequest return the same object.
 */
package com.ellazo.android.exp.fido.uaf.processor;

import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.DeregisterAuthenticator;
import com.ellazo.android.exp.fido.uaf.protocol.DeregistrationRequest;

public class DeregReq {

	private DeregistrationRequest deregReq;
	
	public DeregReq() {
		deregReq = new DeregistrationRequest();
	}
	
	public String getAppID() {
		return deregReq.getHeader().getAppID();
	}

	public DeregistrationRequest getDeregReq() {
		return deregReq;
	}
	
	public DeregisterAuthenticator[] getDeregisterAuthenticators() {
		return deregReq.getAuthenticators();
	}

	public DeregistrationRequest getDeregistrationRequest() {
		return deregReq;
	}

	public void parseMessage(String msg) throws UAFException {
		try {
			deregReq.fromJSON(msg);
		}catch(Exception e) {
			// Parse errors and validation errors both map to UAFException code 1400 carrying the
			// inner message.
			throw new UAFException(1400, e.getMessage());
		}
		try {
			deregReq.validate();
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}

	public DeregisterAuthenticator[] process() {
		return deregReq.getAuthenticators();
	}
}
