/*
 * Models a registration response: a header with op Reg, the fcParams string and one or more
 * registration assertions. The version constructor creates the header and an empty assertion list,
 * which addAssertion and setAssertion then append to. The default constructor leaves both null.
 * getFCPHash gives the SHA-256 of fcParams. validate requires a valid header, a non-empty fcParams
 * and at least one assertion, each of which must pass its own validate.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class RegistrationResponse implements UAFObject {
	private OperationHeader								header;
	private ArrayList<AuthenticatorRegistrationAssertion> assertions;
	private String										fcParams;
	
	public RegistrationResponse() {
	}
	public RegistrationResponse(final int major, final int minor) {
		header = new OperationHeader();
		header.setVersion(major, minor);
		header.setOp(Operation.Reg);
		assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}
	public void addAssertion(final AuthenticatorRegistrationAssertion iAssertions) {
		assertions.add(iAssertions);
	}
	@Override
	public void fromJSON(final String jsonStr) {
		// Reads a JSON array and keeps only its first response. Unlike RegistrationRequest, it
		// lets Gson errors propagate unchanged.
		RegistrationResponse[] fromJSONs = GJson.gson.fromJson(jsonStr, RegistrationResponse[].class);
		final RegistrationResponse fromJSON = fromJSONs[0];
		header = fromJSON.getHeader();
		fcParams = fromJSON.getFCParams();
		assertions = fromJSON.getAssertionList();
	}
	public ArrayList<AuthenticatorRegistrationAssertion> getAssertionList() {
		return assertions;
	}
	/**
	 * Requires assertions to be non-null, as it is after the version constructor or fromJSON.
	 */
	public AuthenticatorRegistrationAssertion[] getAssertions() {
		return assertions.toArray(new AuthenticatorRegistrationAssertion[assertions.size()]);
	}
	public byte[] getFCPHash() {
		byte[] bFacetParams = null;
		try {
			// Hashes the bytes of fcParams in the platform default charset. On AuthException it
			// prints the trace and returns null, so callers must handle a null hash.
			bFacetParams = CryptoHelper.hashWithSHA256(fcParams.getBytes());
		} catch (final AuthException e) {
			e.printStackTrace();
		}
		return bFacetParams;
	}
	public String getFCParams() {
		return fcParams;
	}
	public OperationHeader getHeader() {
		return header;
	}
	public void setAppID(String appID) {
		header.setAppID(appID);
	}
	public void setAssertion(final AuthenticatorRegistrationAssertion[] aras) {
		for (int i = 0; i < aras.length; i++) {
			this.assertions.add(aras[i]);
		}
	}

	public void setFCParams(final String fcParams) {
		this.fcParams = fcParams;
	}
	public void setHeader(final OperationHeader header) {
		this.header = header;
	}
	@Override
	public String toJSON() {
		final RegistrationResponse[] finalReg = {this};
		return GJson.gson.toJson(finalReg);
	}
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(this.getClass().getName());

		// Validate header.
		oc.setObject(header);
		oc.nullCheck();
		header.validate();

		// Validate fcParams
		oc.setObject(fcParams);
		oc.nullCheck();
		oc.emptyCheck();

		// List<AuthenticatorRegistrationAssertion> assertions
		if (assertions == null) {
			throw new InvalidException(-9, this.getClass().getName());
		} else if (assertions.size() == 0) {
			throw new InvalidException(-8, this.getClass().getName());
		}
		for (int i = 0; i < assertions.size(); i++) {
			assertions.get(i).validate();
		}
	}
}
