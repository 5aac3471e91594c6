/*
 * Holds one set of authenticator requirements and tests an authenticator's attributes against it.
 * The list fields grow through add and set calls that append, and the scalar fields are
 * overwritten. fromJSON replaces every field with the values parsed into a temporary instance.
 * Each matches method reads one field, so that field must be set first: the scalar fields are
 * unboxed, and most list fields are iterated with no null guard. Most bitmask fields match when
 * the authenticator's mask shares at least one bit with the stored mask, while matcher protection,
 * user verification and attestation types follow narrower rules.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.google.gson.JsonSyntaxException;
import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;

import java.util.ArrayList;

public class MatchCriteria implements UAFObject {
	/**
	 * Null until the first add or set call or a parsed value. The array getters then return a null
	 * array rather than an empty one.
	 */
	private ArrayList<String>		aaid;
	private ArrayList<String>		keyIDs;
	private Long					userVerification;
	private Short					keyProtection;
	private Short					matcherProtection;
	private Long					attachmentHint;
	private Short					tcDisplay;
	private ArrayList<Short>		authenticationAlgorithms;
	private ArrayList<String>		assertionSchemes;
	private ArrayList<Short>		attestationTypes;
	/**
	 * Holds only the first four characters of each value passed to setVendorID, which is the same
	 * prefix that matchesVendorID compares.
	 */
	private ArrayList<String>		vendorID;
	private Short					authenticatorVersion;
	private Extension[]				exts;

	/**
	 * Appends without checking for duplicates, and creates the list on first use.
	 */
	public void addAAID(final String akaid) {
		if (aaid == null) {
			aaid = new ArrayList<String>();
		}
		aaid.add(akaid);
	}
	public void addKeyID(final String key) {
		if (keyIDs == null) {
			keyIDs = new ArrayList<String>();
		}

		keyIDs.add(key);
	}

	/**
	 * Parses into a separate instance and then copies every field across, so a member missing from
	 * the JSON sets its field to null even if it was set before. A JsonSyntaxException is reported
	 * as InvalidException with code -13.
	 */
	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		MatchCriteria fromJson = null;
		try {
			fromJson = GJson.gson.fromJson(jsonStr, MatchCriteria.class);
		} catch (final JsonSyntaxException jse) {
			throw new InvalidException (-13);
		}
		
		aaid = fromJson.getAAIDList();
		vendorID = fromJson.getVendorIDList();
		keyIDs = fromJson.getKeyIDList();
		userVerification = fromJson.getUserVerification();
		keyProtection = fromJson.getKeyProtection();
		matcherProtection = fromJson.getMatcherProtection();
		attachmentHint = fromJson.getAttachmentHint();
		tcDisplay = fromJson.getTcDisplay();
		authenticationAlgorithms = fromJson.getAuthenticationAlgorithmList();
		assertionSchemes = fromJson.getAssertionSchemeList();
		attestationTypes = fromJson.getAttestationTypeList();
		authenticatorVersion = fromJson.getAuthenticatorVersion();
		exts = fromJson.getExtensions();
	}

	/**
	 * @return the aaids
	 */
	public ArrayList<String> getAAIDList() {
		return aaid;
	}
	/**
	 * Returns a new array built from the list, or null when nothing has been added. The other
	 * array getters follow the same pattern, except getVendorID.
	 */
	public String[] getAAIDs() {
		if (aaid != null) {
			return aaid.toArray(new String[aaid.size()]);
		}
		return null;
	}
	public ArrayList<String> getAssertionSchemeList() {
		return assertionSchemes;
	}
	/**
	 * @return the assertionSchemes
	 */
	public String[] getAssertionSchemes() {
		if (assertionSchemes != null) {
			return assertionSchemes.toArray(new String[assertionSchemes.size()]);
		}
		return null;
	}
	/**
	 * @return the attachmentHint
	 */
	public Long getAttachmentHint() {
		return attachmentHint;
	}
	/**
	 * @return the attestationTypes
	 */
	public ArrayList<Short> getAttestationTypeList () {
		return attestationTypes;
	}
	public Short[] getAttestationTypes() {
		if (attestationTypes != null) {
			return attestationTypes.toArray(new Short[attestationTypes.size()]);
		}
		return null;
	}
	/**
	 * @return the authenticationAlgorithms
	 */
	public ArrayList<Short> getAuthenticationAlgorithmList() {
		return authenticationAlgorithms;
	}
	public Short[] getAuthenticationAlgorithms() {
		if (authenticationAlgorithms != null) {
			return authenticationAlgorithms.toArray(new Short[authenticationAlgorithms.size()]);
		}
		return null;
	}
	/**
	 * @return the authenticatorVersion
	 */
	public Short getAuthenticatorVersion() {
		return authenticatorVersion;
	}
	public Extension[] getExtensions() {
		return exts;
	}
	public ArrayList<String> getKeyIDList() {
		return keyIDs;
	}
	public String[] getKeyIDs() {
		if (keyIDs != null) {
			return keyIDs.toArray(new String[keyIDs.size()]);
		}
		return null;
	}
	/**
	 * @return the keyProtection
	 */
	public Short getKeyProtection() {
		return keyProtection;
	}
	/**
	 * @return the matcherProtection
	 */
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	/**
	 * @return the tcDisplay
	 */
	public Short getTcDisplay() {
		return tcDisplay;
	}
	/**
	 * @return the userVerification
	 */
	public Long getUserVerification() {
		return userVerification;
	}
	/**
	 * Has no null guard, so it needs at least one setVendorID call or a parsed vendorID list
	 * first.
	 */
	public String[] getVendorID() {
		return vendorID.toArray(new String[vendorID.size()]);
	}
	public ArrayList<String> getVendorIDList() {
		return vendorID;
	}
	/**
	 * Linear scan with case-sensitive equals. aaid must be non-null, and a null argument never
	 * matches.
	 */
	public boolean matchesAAID(final String fullAAID) {
		for (int tmp = 0; tmp < aaid.size(); tmp++) {
			if (aaid.get(tmp).equals(fullAAID)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Same scan as matchesAAID, over assertionSchemes, which must be non-null.
	 */
	public boolean matchesAssertionSchemes(final String scheme) {
		for (int tmp = 0; tmp < assertionSchemes.size(); tmp++) {
			if (assertionSchemes.get(tmp).equals(scheme)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks the attachmentHint.
	 * 
	 * @param matchedAttachmentHint
	 * @return true if matchedAttachmentHint meets the attachmentHint criteria
	 */
	public boolean matchesAttachmentHint (final long matchedAttachmentHint) {
		// Every listed case is a nonzero value, so the result equals the final check: true
		// whenever the two masks share any bit. For example, 0x5 against a stored 0x4 gives 4 and
		// matches, while 0x2 against 0x4 gives 0 and fails. The switch sees the value cast to int,
		// but the fallback tests the full long. attachmentHint is unboxed here, so it must be set.
		switch ((int)(matchedAttachmentHint & attachmentHint)) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
			case 32:
			case 64:
			case 128:
			case 256:
				return true;
		}
		return (matchedAttachmentHint & attachmentHint) != 0;
	}
	/**
	 * Checks the attestation types that Server finds acceptable.
	 * 
	 * @param attestationType
	 * @return true if the authenticator's AttestationTypes attribute meets the MatchCriteria
	 */
	public boolean matchesAttestationType (final short attestationType) {
		// getAttestationTypes returns null when no types are stored, and then every type fails to
		// match.
		final Short[] matchedAttestationType = this.getAttestationTypes();
		if (matchedAttestationType == null) {
			return false;
		}
		for (int i = 0; i < matchedAttestationType.length; i++) {
			// Matches only when the bitwise AND equals one of the two listed values exactly. For
			// instance, 15879 against a stored 15879 gives 15879 and matches, while any pair whose
			// AND is some other value does not. The short operands are widened to int before the
			// switch.
			switch (attestationType & matchedAttestationType[i]) {
				case 15879:
				case 15880:
					return true;
			}
		}
		return false;
	}
	/**
	 * True if any one of the given types passes matchesAttestationType. An empty array gives
	 * false, and the array must be non-null.
	 */
	public boolean matchesAttestationTypes(final Short[] inAttestationTypes) {
		for (int i = 0; i < inAttestationTypes.length; i++) {
			if (matchesAttestationType(inAttestationTypes[i])) {
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Checks the version of the authenticator.
	 * 
	 * @param matchedAuthenticatorVersion
	 * @return true if the required authenticatorVersion is not greater than matchedAuthenticatorVersion
	 */
	public boolean matchesAuthenticatorVersion (final short matchedAuthenticatorVersion) {
		// Unboxes authenticatorVersion, so it must be set. A stored 2 accepts an authenticator
		// version of 2 or 3 and rejects 1.
		if (authenticatorVersion <= matchedAuthenticatorVersion) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Checks whether the given algorithm is among the stored ones. The list must be non-null, and
	 * an empty list gives false.
	 */
	public boolean matchesAuththencationAlgorithms (final short authenticationAlgorithms) {
		int result = 0;
		for (int i = 0; i < this.authenticationAlgorithms.size(); i++) {
			// Each Short entry is unboxed and compared numerically with the argument, so result is
			// only ever 0 or 1. Only case 1 can apply, and it returns true at the first equal
			// entry.
			result = (authenticationAlgorithms == this.authenticationAlgorithms.get(i)) ? 1 : 0;
			switch (result) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					return true;
			}
		}
		
		return false;
	}
	/**
	 * Returns the caller's key IDs that also appear in the stored keyIDs, in the order of the
	 * stored list. It returns null when the argument is null or nothing matches. A stored ID
	 * listed twice adds its match twice: stored [a, a] against [a] returns [a, a]. keyIDs must be
	 * non-null once the argument is.
	 */
	public String[] matchesKeyIDs(final String[] keyIds) {
		if (keyIds == null) {
			return null;
		}
		final ArrayList<String> retVal = new ArrayList<String>();
		for (int i = 0, maxi = keyIDs.size(); i < maxi; i++) {
			for (int j = 0, maxj = keyIds.length; j < maxj; j++) {
				if (keyIDs.get(i).equals(keyIds[j])) {
					retVal.add(keyIds[j]);
				}
			}
		}
		
		if (retVal.size() == 0) {
			return null;
		}
		
		return retVal.toArray(new String[retVal.size()]);
	}
	/**
	 * Checks the key protection methods that Server finds acceptable.
	 * 
	 * @param matchedKeyProtection
	 * @return true if the authenticator's KeyProtection attribute meets the MatchCriteria
	 */
	public boolean matchesKeyProtection (final long matchedKeyProtection) {
		// Same rule as matchesAttachmentHint: true whenever the masks share any bit, so 0x3
		// against a stored 0x1 gives 1 and matches. keyProtection is a Short that is unboxed for
		// the AND, so it must be set.
		switch ((int)(matchedKeyProtection & keyProtection)) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
				return true;
		}
		return (matchedKeyProtection & keyProtection) != 0;
	}
	/**
	 * Checks the matcher protection methods that Server finds acceptable.
	 * 
	 * @param authenticatorMatcherProtection
	 * @return true if authenticatorMatcherProtection  meets the MatchCriteria
	 */
	public boolean matchesMatcherProtection (final long authenticatorMatcherProtection) {
		// This check has no fallback, unlike the other mask checks: it is true only when the
		// shared bits equal exactly 1, 2 or 4. A shared value of 3, as from 0x3 against a stored
		// 0x3, returns false.
		switch ((int)(authenticatorMatcherProtection & matcherProtection)) {
			case 1:
			case 2:
			case 4:
				
				return true;
		}
		return false;
	}
	/**
	 * Does Server accept that authenticator display it's transaction
	 * confirmation display.
	 * 
	 * @param oTCDisplay
	 * @return true if authenticator's TCDisplay attribute meets MatchCriteria
	 */
	public boolean matchesTCDisplay (final short oTCDisplay) {
		// Both shorts widen to int. The result is true whenever the masks share any bit; the
		// listed cases are just some of the nonzero results.
		switch (oTCDisplay & tcDisplay) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
				return true;
		}
		return (oTCDisplay & tcDisplay) != 0;
	}
	/**
	 * Checks the user verification methods that Server finds acceptable.
	 * 
	 * @param oUserVerification
	 * @return true if the authenticator's UserVerification attribute meets the MatchCriteria
	 */
	public boolean matchesUserVerification (final long oUserVerification) {
		// The stored Long is unboxed, so the first test is numeric equality and needs the field
		// set. Otherwise the masks must share a bit and neither side may have bit 0x400 set. So
		// 0x2 against a stored 0x6 matches, but 0x402 against 0x6 does not.
		if (userVerification == oUserVerification) {
			return true;
		} else if (((oUserVerification & 0x400L) == 0) &&
				(userVerification & 0x400L) == 0 &&
				((oUserVerification & userVerification) != 0)) {
				return true;
		}
		
		return false;
	}
	public boolean matchesVendorID(final String vendorId) {
		// Compares only the first four characters, the same way setVendorID stores entries. The
		// argument needs at least four characters, and vendorID must be non-null. For example,
		// abcdxyz matches a stored abcd.
		final String preVendorId = vendorId.substring(0, 4);
		if (vendorID.contains(preVendorId)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Appends to any AAIDs already present rather than replacing them. The other array setters
	 * below behave the same way.
	 */
	public void setAAIDs(final String[] aakaids) {
		if (aaid == null) {
			aaid = new ArrayList<String>();
		}

		for (int i = 0; i < aakaids.length; i++) {
			aaid.add(aakaids[i]);
		}
	}
	/**
	 * @param assertionSchemes the assertionSchemes to set
	 */
	public void setAssertionSchemes(final String[] assertionSchemes) {
		if (this.assertionSchemes == null) {
			this.assertionSchemes = new ArrayList<String>();
		}
		
		for (int i = 0; i < assertionSchemes.length; i++) {
			this.assertionSchemes.add(assertionSchemes[i]);
		}
	}
	/**
	 * @param attachmentHint the attachmentHint to set
	 */
	public void setAttachmentHint(final long attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	/**
	 * @param attestationTypes the attestationTypes to set
	 */
	public void setAttestationTypes (final Short[] attestationTypes) {
		if (this.attestationTypes == null) {
			this.attestationTypes = new ArrayList<Short>();
		}
		
		for (int i = 0; i < attestationTypes.length; i++) {
			this.attestationTypes.add(attestationTypes[i]);
		}
	}
	/**
	 * @param authenticationAlgorithms the authenticationAlgorithms to set
	 */
	public void setAuthenticationAlgorithms(final Short[] authenticationAlgorithms) {
		if (this.authenticationAlgorithms == null) {
			this.authenticationAlgorithms = new ArrayList<Short>();
		}
		
		for (int i = 0; i < authenticationAlgorithms.length; i++) {
			this.authenticationAlgorithms.add(authenticationAlgorithms[i]);
		}
	}
	/**
	 * @param authenticatorVersion the authenticatorVersion to set
	 */
	public void setAuthenticatorVersion(final short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}
	public void setExtension(final Extension[] extensions) {
		exts = extensions;
	}
	/**
	 * A null array is ignored, and an empty one never creates the list, so a list that was never
	 * set stays null rather than becoming empty.
	 */
	public void setKeyIDs(final String[] keyid) {
		if (keyid == null) {
			return;
		}

		if (keyIDs == null && keyid.length > 0) {
			keyIDs = new ArrayList<String>();
		}

		for (int i = 0; i < keyid.length; i++) {
			keyIDs.add(keyid[i]);
		}
	}
	public void setKeyProtection(final short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public void setMatcherProtection(final short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public void setTcDisplay(final short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public void setUserVerification(final long userVerification) {
		this.userVerification = userVerification;
	}
	public void setVendorID(final String vendorID) {
		if (this.vendorID == null) {
			this.vendorID = new ArrayList<String>();
		}
		// Keeps just the first four characters. A shorter argument makes substring throw
		// StringIndexOutOfBoundsException.
		final String preVendorID = vendorID.substring(0, 4);
		this.vendorID.add(preVendorID);
	}
	@Override
	public String toJSON() {
		// Serialises through the shared GJson.gson instance, the same one fromJSON reads with.
		return GJson.gson.toJson(this);
	}
	/**
	 * Performs no checks, so every state passes.
	 */
	@Override
	public void validate() {
	}
	/**
	 * Reports only whether an AAID list exists, even an empty one, and looks at no other field.
	 */
	public boolean validCheck() {
		if (aaid != null) {
			return true;
		} else {
			return false;
		}
	}
}
