/*
 * Describes one authenticator: its index, supported ASM versions, enrolment and settings flags,
 * identifiers, algorithm and protection codes, transaction display data, and a display title,
 * description and icon. Fields are boxed wrapper types, so an unset one stays null and is left out
 * of JSON, while most getters and setters expose primitives. Data enters through the setters or
 * fromJSON and leaves through toJSON or toString.
 */
package com.ellazo.android.exp.fido.asm.api.obj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.asm.api.Version;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.Arrays;

/**
 * ASM API Key Name
 * interface Authenticator (참조)
 * 인증기 정보에 대한 Holder Class
 */
public class AuthenticatorInfo {

	/**
	 * Each boxed field that has a primitive getter is unboxed on read. A getter such as
	 * getAuthenticatorIndex throws NullPointerException when its field was never set, for example
	 * after parsing JSON that lacks the key.
	 */
	private Short authenticatorIndex;
    private Version[] asmVersions;
    /**
     * The field name isUserEnrolled is the JSON key, while the accessors drop the prefix:
     * isUserEnrolled() and setUserEnrolled().
     */
    private Boolean isUserEnrolled;
    private Boolean hasSettings;
    /**
     * The JSON key is lowercase aaid, even though the accessors are getAAID and setAAID; only the
     * field name decides the key.
     */
    private String aaid;
    private String assertionScheme;
    private Short authenticationAlgorithm;
    private Short[] attestationTypes;
    /**
     * This is an Integer, unlike the Short fields around it, and it is read back through int
     * accessors; the same holds for attachmentHint.
     */
    private Integer userVerification;
    private Short keyProtection;
    private Short matcherProtection;
    private Integer attachmentHint;
    private Boolean isSecondFactorOnly;
    private Boolean isRoamingAuthenticator;
    private String[] supportedExtensionIDs;
    private Short tcDisplay;
    private String tcDisplayContentType;
    /**
     * The descriptor type comes from the UAF metadata package, and Gson maps each element of the
     * JSON array onto one.
     */
    private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
    
    /**
     * These three are plain strings set only through their setters or JSON, and toString prints
     * each one in full.
     */
    private String title;
    private String description;
    private String icon;
    
    /**
     * A syntax error becomes a plain Exception with a fixed message. Keys absent from the JSON
     * leave their fields null, and the primitive getters then cannot unbox them.
     */
    public static AuthenticatorInfo fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder()
			.create();
		
		try {
			return gson.fromJson(json, AuthenticatorInfo.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}

	public String getAAID() {
		return aaid;
	}

	public Version[] getAsmVersions() {
		return asmVersions;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public int getAttachmentHint() {
		return attachmentHint;
	}

	public Short[] getAttestationTypes() {
		return attestationTypes;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public String[] getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public String getTitle() {
		return title;
	}

	public int getUserVerification() {
		return userVerification;
	}

	/**
	 * Unboxes hasSettings, so for an authenticator parsed without hasSettings this call throws
	 * rather than returning false.
	 */
	public boolean isHasSettings() {
		return hasSettings;
	}

	public boolean isRoamingAuthenticator() {
		return isRoamingAuthenticator;
	}

	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}

	public boolean isUserEnrolled() {
		return isUserEnrolled;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	/**
	 * The setter name uses uppercase ASM while the field is asmVersions, and the array is stored
	 * by reference.
	 */
	public void setASMVersions(Version[] versions) {
		this.asmVersions = versions;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	/**
	 * Autoboxes the int, so after any setter call the matching field is non-null and appears in
	 * toJSON output.
	 */
	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public void setAttestationTypes(Short[] types) {
		this.attestationTypes = types;
	}

	public void setAuthenticationAlgorithm(short algorithm) {
		this.authenticationAlgorithm = algorithm;
	}

	public void setAuthenticatorIndex(short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * setHasSettings(false) still stores Boolean.FALSE, so the key is written as false rather than
	 * omitted.
	 */
	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setKeyProtection(short protection) {
		this.keyProtection = protection;
	}

	public void setMatcherProtection(short protection) {
		this.matcherProtection = protection;
	}

	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}

	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}

	public void setSupportedExtensionIDs(String[] ids) {
		this.supportedExtensionIDs = ids;
	}

	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	public void setTcDisplayContentType(String contentType) {
		this.tcDisplayContentType = contentType;
	}

	/**
	 * Accepts null, which clears the field so that toJSON leaves tcDisplayPNGCharacteristics out.
	 */
	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor[] descriptors) {
		this.tcDisplayPNGCharacteristics = descriptors;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}
	
	//IO
	public String toJSON() {
		// Default Gson skips nulls, so the JSON carries only the fields set so far. toString, by
		// contrast, prints every field and shows null for unset ones.
		Gson gson = new GsonBuilder()
				.create();
		return gson.toJson(this);
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.create();
		return gson.toJson(this);
	}

	@Override
	public String toString() {
		// Array fields go through Arrays.toString so their elements are listed, and each
		// descriptor element prints through its own toString.
		return "AuthenticatorInfo [authenticatorIndex=" + authenticatorIndex
				+ ", asmVersions=" + Arrays.toString(asmVersions)
				+ ", isUserEnrolled=" + isUserEnrolled + ", hasSettings="
				+ hasSettings + ", aaid=" + aaid + ", assertionScheme="
				+ assertionScheme + ", authenticationAlgorithm="
				+ authenticationAlgorithm + ", attestationTypes="
				+ Arrays.toString(attestationTypes) + ", userVerification="
				+ userVerification + ", keyProtection=" + keyProtection
				+ ", matcherProtection=" + matcherProtection
				+ ", attachmentHint=" + attachmentHint
				+ ", isSecondFactorOnly=" + isSecondFactorOnly
				+ ", isRoamingAuthenticator=" + isRoamingAuthenticator
				+ ", supportedExtensionIDs=" + Arrays.toString(supportedExtensionIDs)
				+ ", tcDisplay=" + tcDisplay + ", tcDisplayContentType="
				+ tcDisplayContentType + ", tcDisplayPNGCharacteristics="
				+ Arrays.toString(tcDisplayPNGCharacteristics)
				+ ", title=" + title + ", description="
				+ description + ", icon=" + icon + "]";
	}
}
