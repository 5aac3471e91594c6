/*
 * Holds a certificate chain as Base64URL text, so it serializes to JSON as an attCerts string
 * array. The constructor encodes each byte array in order, and toBytes decodes them back in that
 * same order.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

public class AttestationCertificateChain {
	private String[] attCerts;
	
	public AttestationCertificateChain(byte[][]attCerts) {
		this.attCerts = new String[attCerts.length];
		
		for(int i=0;i<attCerts.length;i++)
			this.attCerts[i]=Base64URLHelper.encodeToString(attCerts[i]);
	}
	
	/**
	 * Returns a new parsed instance and leaves the receiver's own certificates as they are.
	 */
	public AttestationCertificateChain fromJSON(String json) {
		return GJson.gson.fromJson(json, AttestationCertificateChain.class);
	}
	
	public String [] getAttCerts() {
		return this.attCerts;
	}
	
	public byte[][]toBytes() {
		byte[][] bAttCerts = new byte[this.attCerts.length][];
		
		for(int i=0;i<this.attCerts.length;i++)
			bAttCerts[i] = Base64URLHelper.decode(this.attCerts[i]);
		
		return bAttCerts;
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
}
