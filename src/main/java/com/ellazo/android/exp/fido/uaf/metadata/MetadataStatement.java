/*
 * Gson fills the private fields by name from the JSON. Fields absent from the JSON stay 0 or null,
 * so a missing short value cannot be told apart from zero. The getters return the held arrays
 * themselves, not copies, so changing a returned array changes the statement.
 */
package com.ellazo.android.exp.fido.uaf.metadata;

import com.google.gson.Gson;

/**
 * 인증장치 Metadata Statement (JSON). 인증장치 등록 시 읽는 항목만 가진다.
 */
public class MetadataStatement {

	private String aaid;
	private short authenticationAlgorithm;
	private short publicKeyAlgAndEncoding;
	private short keyProtection;
	private short matcherProtection;
	private short authenticatorVersion;
	private short tcDisplay;
	private int attachmentHint;
	private short[] attestationTypes;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;
	private String icon;

	public static MetadataStatement fromJSON(String json) {
		// Builds a new Gson on every call. Malformed JSON makes Gson throw its unchecked
		// JsonSyntaxException.
		return new Gson().fromJson(json, MetadataStatement.class);
	}

	public String getAaid() { return aaid; }

	public short getAuthenticationAlgorithm() { return authenticationAlgorithm; }

	public short getPublicKeyAlgAndEncoding() { return publicKeyAlgAndEncoding; }

	public short getKeyProtection() { return keyProtection; }

	public short getMatcherProtection() { return matcherProtection; }

	public short getAuthenticatorVersion() { return authenticatorVersion; }

	public short getTcDisplay() { return tcDisplay; }

	public int getAttachmentHint() { return attachmentHint; }

	public short[] getAttestationTypes() { return attestationTypes; }

	public String getTcDisplayContentType() { return tcDisplayContentType; }

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() { return tcDisplayPNGCharacteristics; }

	public String getIcon() { return icon; }
}
