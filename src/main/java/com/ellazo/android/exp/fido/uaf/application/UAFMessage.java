/*
 * Holds a UAF protocol message string plus optional extra data, and checks that the string is a
 * well-formed request array. checkValidation drives the flow: it reads the op from the first
 * request's header, then calls the check for that op. That check parses the array again as the
 * matching request type, validates its first entry and records its appID. op and appID are
 * transient, so they stay out of the JSON; they are filled in only while checkValidation runs, and
 * their getters return null before that.
 */
package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.DeregistrationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.OperationHeader;
import com.ellazo.android.exp.fido.uaf.protocol.RegistrationRequest;

import java.lang.reflect.Modifier;

public class UAFMessage {

	private transient String op;
    private transient String appID;

	private Object additionalData;
	private String uafProtocolMessage;

	private void checkAuthentication() throws UAFException {
        // Transient and final fields of the request classes are left out of parsing.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL).create();
        AuthenticationRequest[] ar = gson.fromJson(uafProtocolMessage, AuthenticationRequest[].class);

        try {
            // Only the first entry is validated; its appID becomes this message's appID, and an
            // InvalidException becomes error -12.
            ar[0].validate();
            appID = ar[0].getHeader().getAppID();
        } catch (InvalidException ex) {
            throw new UAFException(-12);
        }

        // 첫 두 요청의 버전이 같으면 오류
        if( ar.length > 1 ) {
            if( ar[0].getHeader().getVersion().equals(ar[1].getHeader().getVersion() ) ) {
                throw new UAFException(-12);
            }
        }
    }

    private void checkDeregistration() throws UAFException {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL).create();
        DeregistrationRequest[] dr;

        try {
            // Unlike the other two checks, a parse failure here is caught and reported as -13
            // instead of propagating.
            dr = gson.fromJson(uafProtocolMessage, DeregistrationRequest[].class);
        } catch(Exception ex) {
            throw new UAFException(-13);
        }

        try {
            dr[0].validate();
            appID = dr[0].getHeader().getAppID();
        } catch (InvalidException ex) {
            throw new UAFException(-12);
        }

        // 첫 두 요청의 버전이 같으면 오류
        if( dr.length > 1 ) {
            if( dr[0].getHeader().getVersion().equals(dr[1].getHeader().getVersion()) ) {
                throw new UAFException(-12);
            }
        }
    }

    private void checkRegistration() throws UAFException {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL).create();
        RegistrationRequest[] rr = gson.fromJson(uafProtocolMessage, RegistrationRequest[].class);

        try {
            rr[0].validate();
            appID = rr[0].getHeader().getAppID();
        } catch (InvalidException ex) {
            throw new UAFException(-12);
        }

        // 첫 두 요청의 버전이 같으면 오류
        if( rr.length > 1 ) {
            if( rr[0].getHeader().getVersion().equals(rr[1].getHeader().getVersion() ) ) {
                throw new UAFException(-12);
            }
        }
    }

    /**
     * The transient op and appID stay null after parsing until checkValidation runs.
     */
    public static UAFMessage fromJSON(String json) {
        return GJson.gson.fromJson(json, UAFMessage.class);
    }

    private String getHeaderOperation() {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL).create();
        AuthenticationRequest[] ar;

        try {
            // The array is parsed as AuthenticationRequest only to reach the first entry's header.
            // A parse error, a null or empty array, a missing header or a header that fails
            // validation all give null.
            ar = gson.fromJson(uafProtocolMessage, AuthenticationRequest[].class);
        } catch( Exception ex) {
            ex.printStackTrace();
            return null;
        }

        if( ar == null || ar.length == 0 ) {
            return null;
        }

        OperationHeader oh = ar[0].getHeader();
        
        if( oh == null ) {
            return null;
        }

        try {
            oh.validate();
        } catch( InvalidException ex ) {
            ex.printStackTrace();
            return null;
        }

        return oh.getOp();
    }

    public void checkValidation() throws UAFException {
        // For example, a header op of "Reg" runs checkRegistration; a null op or any other value,
        // including "reg", throws -12.
        op = getHeaderOperation();

        if( op == null ) {
            throw new UAFException(-12);
		}

        if( op.equals("Reg") ) {
            checkRegistration();
        }
        else if( op.equals("Auth") ) {
            checkAuthentication();
        }
        else if( op.equals("Dereg") ) {
            checkDeregistration();
        }
        else {
            throw new UAFException(-12);
        }
    }

	public Object getAdditionalData() {
		return this.additionalData;
	}

	public String getAppID() {
        return appID;
    }

    public String getOperation() {
        return op;
    }

	public String getUafProtocolMessage()  {
		return this.uafProtocolMessage;
	}


	public void setAdditionalData(Object additionalData) {
		this.additionalData = additionalData;
	}
	public void setUafProtocolMessage(String uafProtocolMessage) {
		this.uafProtocolMessage = uafProtocolMessage;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
}
