/*
 * Holds a flat set of descriptive fields as a plain data object that round-trips through JSON with
 * its own pretty-printing Gson. Gson maps each field by its name, so keys such as
 * isRoamingAuthenticator and hasSettings keep exactly those spellings, and renaming a field
 * changes the JSON. fromJSON parses into a fresh instance and overwrites every field from it,
 * while the getters and setters only store and return references.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class AuthenticatorInfo implements UAFObject {
	
	private String aaid;
	private Version[] asmVersions;
	private String assertionScheme;
	/**
	 * Boxed Integer and Short fields stay null when a key is missing from the input, while the
	 * boolean fields fall back to false, so callers cannot tell an absent flag from a false one.
	 */
	private Integer attachmentHint;
	private Short[] attestationTypes;
	private Short authenticationAlgorithm;
	private Short authenticatorIndex;
	private String description;
	private boolean hasSettings;
	private String icon;
	/**
	 * An array of key identifier strings, and setKeyID stores the caller's array itself.
	 */
	private String[] keyID;
	private Short keyProtection;
	private Short matcherProtection;
	private boolean isRoamingAuthenticator;
	private boolean isSecondFactorOnly;
	private String[] supportedExtensionIDs;
	private Short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String title;
	private boolean isUserEnrolled;
	private Integer userVerification;
	
	
	@Override
	public void fromJSON(String json) {
		// A new Gson is built on each call, and pretty printing only affects output, so parsing
		// here accepts any whitespace layout.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Every field is copied from the parsed instance.
		AuthenticatorInfo instance = gson.fromJson(json, this.getClass());

		// Every assignment replaces the current value, so anything set earlier through a setter is
		// lost, and keys absent from the input leave null or false here.
		this.authenticatorIndex = instance.getAuthenticatorIndex();
		// Arrays are taken over by reference from the parsed object, which is not kept afterwards.
		this.asmVersions = instance.getAsmVersions();
		this.isUserEnrolled = instance.isUserEnrolled();
		this.hasSettings = instance.isHasSettings();
		this.aaid = instance.getAAID();
		this.assertionScheme = instance.getAssertionScheme();
		this.authenticationAlgorithm = instance.getAuthenticationAlgorithm();
		this.attestationTypes = instance.getAttestationTypes();
		this.userVerification = instance.getUserVerification();
		this.keyProtection = instance.getKeyProtection();
		this.matcherProtection = instance.getMatcherProtection();
		this.attachmentHint = instance.getAttachmentHint();
		this.isSecondFactorOnly = instance.isSecondFactorOnly();
		this.isRoamingAuthenticator = instance.isRoamingAuthenticator();
		this.supportedExtensionIDs = instance.getSupportedExtensionIDs();
		this.tcDisplay = instance.getTcDisplay();
		this.tcDisplayContentType = instance.getTcDisplayContentType();
		this.tcDisplayPNGCharacteristics = instance.getTcDisplayPNGCharacteristics();
		this.title = instance.getTitle();
		this.description = instance.getDescription();
		this.icon = instance.getIcon();
		this.keyID = instance.getKeyID();
	}
	
	public String getAAID() {
		return this.aaid;
	}
	
	public Version[] getAsmVersions() {
		return this.asmVersions;
	}
	
	public String getAssertionScheme() {
		return this.assertionScheme;
	}
	
	public Integer getAttachmentHint() {
		return this.attachmentHint;
	}
	
	public Short[] getAttestationTypes() {
		return this.attestationTypes;
	}
	
	public Short getAuthenticationAlgorithm() {
		return this.authenticationAlgorithm;
	}
	
	/**
	 * Returns a Short that is null when unset, and unboxing it into a short at the call site then
	 * throws NullPointerException.
	 */
	public Short getAuthenticatorIndex() {
		return this.authenticatorIndex;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getIcon() {
		return this.icon;
	}
	
	public String[] getKeyID() {
		return this.keyID;
	}
	
	public Short getKeyProtection() {
		return this.keyProtection;
	}
	
	public Short getMatcherProtection() {
		return this.matcherProtection;
	}
	
	public String[] getSupportedExtensionIDs() {
		return this.supportedExtensionIDs;
	}
	
	public Short getTcDisplay() {
		return this.tcDisplay;
	}
	
	public String getTcDisplayContentType() {
		return this.tcDisplayContentType;
	}
	
	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return this.tcDisplayPNGCharacteristics;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public Integer getUserVerification() {
		return this.userVerification;
	}
	
	/**
	 * Reads the hasSettings field, and the accessor name puts is in front of it.
	 */
	public boolean isHasSettings() {
		return this.hasSettings;
	}

	public boolean isRoamingAuthenticator() {
		return this.isRoamingAuthenticator;
	}
	
	public boolean isSecondFactorOnly() {
		return this.isSecondFactorOnly;
	}
	
	public boolean isUserEnrolled() {
		return this.isUserEnrolled;
	}
	
	public void setAAID(String aaid) {
		this.aaid = aaid;
	}
	
	/**
	 * Stores the caller's array without copying, so later edits to that array appear in toJSON
	 * output, and the other array setters behave the same way.
	 */
	public void setAsmVersions(Version[] asmVersions) {
		this.asmVersions = asmVersions;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	
	public void setAttachmentHint(Integer attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	
	public void setAttestationTypes(Short[] attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	
	public void setAuthenticatorIndex(Short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public void setKeyID(String[] keyID) {
		this.keyID = keyID;
	}
	
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}
	
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	
	/**
	 * Sets the field named isRoamingAuthenticator, which is also its JSON key.
	 */
	public void setRoamingAuthenticator(boolean isRoamingAuthenticator) {
		this.isRoamingAuthenticator = isRoamingAuthenticator;
	}
	
	public void setSecondFactorOnly(boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	
	public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
	
	public void setTcDisplay(Short tcDisplay) {
		this.tcDisplay = tcDisplay;		
	}
	
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	
	public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Sets the isUserEnrolled flag, which toJSON writes under that same key.
	 */
	public void setUserEnrolled(boolean isUserEnrolled) {
		this.isUserEnrolled = isUserEnrolled;
	}

	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}
	
	@Override
	public String toJSON() {
		// Gson leaves out fields whose value is null by default, so unset boxed fields and arrays
		// do not appear in the text, while false booleans are still written.
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	@Override
	public void validate() {
		
	}
}
