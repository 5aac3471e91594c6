package com.ellazo.android.exp.fido.uaf.application;

import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.ellazo.android.exp.fido.uaf.protocol.Version;

/**
 * UAF Authenticator Metadata Object 클래스
 */
public class Authenticator {
     private String title;                                            // Human - ReadableTitle of Authenticator 
     private String aaid;                                             // Authenticator Attestation ID
     private String description;                                      // Description of Authenticator
     private Version[] supportedUAFVersions;                          // List Of Version 
     private String assertionScheme;                                  // Assertion Scheme
     private Short authenticationAlgorithm;                           // Authentication Algorithm
     private Short[] attestationTypes;                                // Attestation Types of the Authenticator
     private Integer userVerification;                                // User Verification Methods of the Authenticator
     private Short keyProtection;                                     // Key Protection Type of the Authenticator      
     private Short matcherProtection;                                 // Matcher Protection Type of the Authenticator
     private Integer attachmentHint;                                  // Attachment Hints of the Authenticator
     private Boolean isSecondFactorOnly;                              // Is Authenticator second factor only 
     private Short tcDisplay;                                         // Transaction confirmation display of the Authenticator
     private String tcDisplayContentType;                             // Supported Transaction content type of the Authenticator
     private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
     private String icon;                                             // Registered authenticator front icon image (Base64 URL encoded)
     private String[] supportedExtensionIDs;                          // supported extension IDs of the Authenticator

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getAaid() {
		return aaid;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getAssertionScheme() {
		return assertionScheme;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Integer getAttachmentHint() {
		return attachmentHint;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Boolean getIsSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Short getKeyProtection() {
		return keyProtection;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Short getMatcherProtection() {
		return matcherProtection;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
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
	public Short getTcDisplay() {
		return tcDisplay;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public Integer getUserVerification() {
		return userVerification;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAttachmentHint(Integer attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setTcDisplay(Short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Member Field에 대한 Getters / Setters
	 */
	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}

	/**
	 * JSON 메세지를 멤버필드에 저장하는 Method
	 * @param jsondata json 메세지
	 */
	public void fromJSON(String jsondata) {
		// Gson fills a fresh instance, and each field is then copied onto this one. A field the
		// JSON leaves out becomes null here rather than keeping its old value.
		Authenticator msg  = GJson.gson.fromJson(jsondata, this.getClass());
		
		// Every field must be copied in this list. A new field not added here is dropped on load,
		// but toJSON still writes it.
		this.title = msg.getTitle();
		this.aaid = msg.getAaid();
		this.description = msg.getDescription();
		this.supportedUAFVersions = msg.getSupportedUAFVersions();
		this.assertionScheme = msg.getAssertionScheme();
		this.authenticationAlgorithm = msg.getAuthenticationAlgorithm();
		this.attestationTypes = msg.getAttestationTypes();
		this.userVerification = msg.getUserVerification();
		this.keyProtection = msg.getKeyProtection();
		this.matcherProtection = msg.getMatcherProtection();
		this.attachmentHint = msg.getAttachmentHint();
		this.isSecondFactorOnly = msg.getIsSecondFactorOnly();
		this.tcDisplay = msg.getTcDisplay();
		this.tcDisplayContentType = msg.getTcDisplayContentType();
		this.tcDisplayPNGCharacteristics = msg.getTcDisplayPNGCharacteristics();
		this.icon = msg.getIcon();
		this.supportedExtensionIDs = msg.getSupportedExtensionIDs();
	}	

	/**
	 * 멤버 필드의 값을 JSON 메세지로 변환하는 Method
	 * @return json 메세지
	 */
	public String toJSON() {
		// Only fields that are neither final nor transient are written, following the GJson
		// settings. Null fields are left out of the output.
		return GJson.gson.toJson(this);

	}
	
}
