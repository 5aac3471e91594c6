/*
 * Carries four optional channel-binding strings, serializes them with Gson, and compares them
 * against another binding in verify.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

public class ChannelBinding implements UAFObject {
	String serverEndPoint;
	String tlsServerCertificate;
	String tlsUnique;
	String cid_pubkey;
	
	@Override
	public void fromJSON(String json) {
		ChannelBinding obj = GJson.gson.fromJson(json, getClass());
		this.serverEndPoint = obj.getServerEndPoint();
		this.tlsServerCertificate = obj.getTlsServerCertificate();
		this.tlsUnique = obj.getTlsUnique();
		this.cid_pubkey = obj.getCidPubkey();
	}
	
	public String getCidPubkey() {
		return cid_pubkey;
	}
	
	public String getServerEndPoint() {
		return serverEndPoint;
	}
	
	public String getTlsServerCertificate() {
		return tlsServerCertificate;
	}
	
	public String getTlsUnique() {
		return tlsUnique;
	}
	
	public void setCidPubkey(String cid_pubkey) {
		this.cid_pubkey = cid_pubkey;
	}
	
	public void setServerEndPoint(String serverEndPoint) {
		this.serverEndPoint = serverEndPoint;
	}
	
	/**
	 * Stores the base64url SHA-256 of the DER certificate in serverEndPoint and the base64url DER
	 * itself in tlsServerCertificate. If hashing throws, the error is printed and serverEndPoint
	 * keeps its old value.
	 */
	public void setTLSServerCertificate(byte[] der)
	{
		byte[] hash=null;
		try{
			hash = CryptoHelper.hashWithSHA256(der);
		}catch(AuthException e){e.printStackTrace();}
		
		if(hash!=null)
		{
			serverEndPoint = Base64URLHelper.encodeToString(hash);
		}
		
		tlsServerCertificate = Base64URLHelper.encodeToString(der);
		
	}
	
	public void setTlsServerCertificate(String tlsServerCertificate) {
		this.tlsServerCertificate = tlsServerCertificate;
	}
	
	
	public void setTlsUnique(String tlsUnique) {
		this.tlsUnique = tlsUnique;
	}
	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	@Override
	public void validate() {
	}
	
	/**
	 * Fields that are null on this side are skipped. A non-null serverEndPoint or
	 * tlsServerCertificate must equal the other side's value, so a null there fails. tlsUnique and
	 * cid_pubkey are compared only when both sides are non-null. Example: this.tlsUnique "a"
	 * against null passes, but this.serverEndPoint "a" against null fails.
	 */
	public boolean verify(ChannelBinding channelBinding) {
		if (this.serverEndPoint!=null&&!this.serverEndPoint.equals(channelBinding.getServerEndPoint()))
			return false;
		if (this.tlsServerCertificate!=null&&!this.tlsServerCertificate.equals(channelBinding.getTlsServerCertificate()))
			return false;
		if (this.tlsUnique!=null&&channelBinding.getTlsUnique()!=null&&!this.tlsUnique.equals(channelBinding.getTlsUnique()))
			return false;
		if (this.cid_pubkey!=null&&channelBinding.getCidPubkey()!=null&&!this.cid_pubkey.equals(channelBinding.getCidPubkey()))
			return false;
		return true;
	}
}
