package com.ellazo.android.exp.fido.uaf.application;

import com.ellazo.android.exp.fido.uaf.protocol.Version;

/**
 * UAF DiscoveryData 메세지를 저장하는 Class
 */
public class DiscoveryData {
         private Authenticator[] availableAuthenticators;                // A list of UAF client supported Authenticators
         private String clientVendor;                                    // Client vendor identification
         private Version clientVersion;                                  // UAF Client version
         private Version[] supportedUAFVersions;                         // The version of the UAF protocol supported by the entity 

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Authenticator[] getAvailableAuthenticators() {
		return availableAuthenticators;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getClientVendor() {
		return clientVendor;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Version getClientVersion() {
		return clientVersion;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Version[] getSupportedUAFVersions() {
		return supportedUAFVersions;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAvailableAuthenticators(
			Authenticator[] availableAuthenticators) {
		this.availableAuthenticators = availableAuthenticators;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setClientVendor(String clientVendor) {
		this.clientVendor = clientVendor;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	
	/**
	 * JSON 메세지를 멤버필드에 저장하는 Method
	 * @param jsondata json 메세지
	 */
	public void fromJSON(String jsondata) {

		// Parses into a new object and copies all four fields, so missing keys reset those fields
		// to null. An empty or null input makes fromJson return null, and the next line then
		// throws NullPointerException.
		DiscoveryData msg  = GJson.gson.fromJson(jsondata, this.getClass());
		
		this.supportedUAFVersions = msg.getSupportedUAFVersions();
		this.clientVendor = msg.getClientVendor();
		this.clientVersion = msg.getClientVersion();
		// The Authenticator entries are the objects Gson built and are stored as they are, without
		// separate parsing.
		this.availableAuthenticators = msg.getAvailableAuthenticators();
	}
	
	/**
	 * 멤버 필드의 값을 JSON 메세지로 변환하는 Method
	 * @return json 메세지
	 */
	public String toJSON() {
		return GJson.gson.toJson(this);

	}		 
}
