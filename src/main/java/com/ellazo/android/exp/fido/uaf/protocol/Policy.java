/*
 * Decides which of a device's authenticators satisfy a server policy made of accepted sets and
 * disallowed criteria. validate requires accepted to be non-null and to hold no null or empty set.
 * findMatches fills one slot per criterion of each accepted set with the first authenticator, in
 * array order, that passes both the disallowed check and that criterion. A set with any unfilled
 * slot is dropped. matches treats each criterion field left null as no constraint.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.exception.InvalidException;

import java.util.ArrayList;

/**
 * UAF Policy: 서버가 허용하는 인증장치 조합(accepted)과 허용하지 않는 인증장치(disallowed)
 */
public class Policy {

	/**
	 * Each inner array is one combination, and every criterion in it must be met for the
	 * combination to count.
	 */
	private MatchCriteria[][] accepted;
	private MatchCriteria[] disallowed;

	public MatchCriteria[][] getAccepted() {
		return accepted;
	}

	/**
	 * Looks only at the outer array, so an accepted holding only empty sets is not empty here,
	 * though validate rejects it.
	 */
	public boolean isEmpty() {
		return accepted == null || accepted.length == 0;
	}

	/**
	 * accepted는 필수이며 비어 있으면 안된다.
	 */
	public void validate() throws InvalidException {
		// Null is checked before length, so a missing accepted gives -9, while an empty one gives
		// -8, the same code as an empty set inside it.
		if (accepted == null) {
			throw new InvalidException(-9, this.getClass().getName());
		}
		if (accepted.length == 0) {
			throw new InvalidException(-8, this.getClass().getName());
		}
		for (MatchCriteria[] set : accepted) {
			if (set == null || set.length == 0) {
				throw new InvalidException(-8, this.getClass().getName());
			}
		}
	}

	/**
	 * accepted의 조합마다, 조합의 모든 MatchCriteria를 만족하는 인증장치들을 찾는다.
	 * disallowed에 해당하는 인증장치는 제외한다. 인증장치마다 사본으로 검사하므로 infos는 바뀌지 않는다.
	 * @return 만족하는 조합들 (조합의 각 MatchCriteria에 맞는 인증장치의 사본, keyID는 그 MatchCriteria에 맞게 줄인 것), 없으면 null
	 */
	public AuthenticatorInfo[][] findMatches(AuthenticatorInfo[] infos) {
		if (accepted == null || infos == null) {
			return null;
		}
		ArrayList<AuthenticatorInfo[]> result = new ArrayList<AuthenticatorInfo[]>();
		for (MatchCriteria[] set : accepted) {
			AuthenticatorInfo[] row = new AuthenticatorInfo[set.length];
			boolean all = true;
			// Stops at the first criterion no authenticator meets, leaving later slots unset; the
			// row is then discarded.
			for (int i = 0; i < set.length && all; i++) {
				row[i] = null;
				for (AuthenticatorInfo info : infos) {
					// A new copy for each criterion and authenticator pair keeps keyID narrowing
					// done for one criterion out of the next.
					AuthenticatorInfo candidate = new AuthenticatorInfo();
					candidate.fromJSON(info.toJSON());
					if (!isDisallowed(candidate) && matches(set[i], candidate)) {
						row[i] = candidate;
						break;
					}
				}
				all = row[i] != null;
			}
			if (all) {
				result.add(row);
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		// Example: with three accepted sets where only the first and third are met, the result has
		// two rows in accepted order.
		return result.toArray(new AuthenticatorInfo[result.size()][]);
	}

	private boolean isDisallowed(AuthenticatorInfo info) {
		if (disallowed == null) {
			return false;
		}
		for (MatchCriteria mc : disallowed) {
			if (matches(mc, info)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * MatchCriteria에 값이 있는 항목을 모두 만족하면 true. keyIDs가 있으면 인증장치의 keyID를 일치하는 것으로 줄인다.
	 */
	private static boolean matches(MatchCriteria mc, AuthenticatorInfo info) {
		// A null criterion never matches, so inside an accepted set it makes that set fail, and
		// inside disallowed it excludes nothing.
		if (mc == null) {
			return false;
		}
		if (mc.getAAIDList() != null && (info.getAAID() == null || !mc.matchesAAID(info.getAAID()))) {
			return false;
		}
		// The vendor test is also given the authenticator's AAID.
		if (mc.getVendorIDList() != null && (info.getAAID() == null || !mc.matchesVendorID(info.getAAID()))) {
			return false;
		}
		if (mc.getUserVerification() != null
				&& (info.getUserVerification() == null || !mc.matchesUserVerification(info.getUserVerification()))) {
			return false;
		}
		if (mc.getKeyProtection() != null
				&& (info.getKeyProtection() == null || !mc.matchesKeyProtection(info.getKeyProtection()))) {
			return false;
		}
		if (mc.getMatcherProtection() != null
				&& (info.getMatcherProtection() == null || !mc.matchesMatcherProtection(info.getMatcherProtection()))) {
			return false;
		}
		if (mc.getAttachmentHint() != null
				&& (info.getAttachmentHint() == null || !mc.matchesAttachmentHint(info.getAttachmentHint()))) {
			return false;
		}
		if (mc.getTcDisplay() != null && (info.getTcDisplay() == null || !mc.matchesTCDisplay(info.getTcDisplay()))) {
			return false;
		}
		if (mc.getAuthenticationAlgorithmList() != null && (info.getAuthenticationAlgorithm() == null
				|| !mc.matchesAuththencationAlgorithms(info.getAuthenticationAlgorithm()))) {
			return false;
		}
		if (mc.getAssertionSchemeList() != null
				&& (info.getAssertionScheme() == null || !mc.matchesAssertionSchemes(info.getAssertionScheme()))) {
			return false;
		}
		if (mc.getAttestationTypeList() != null
				&& (info.getAttestationTypes() == null || !mc.matchesAttestationTypes(info.getAttestationTypes()))) {
			return false;
		}
		// The copy's keyIDs are replaced by the array matchesKeyIDs returns, and a null return
		// rejects the authenticator.
		if (mc.getKeyIDList() != null) {
			String[] keyIds = mc.matchesKeyIDs(info.getKeyID());
			if (keyIds == null) {
				return false;
			}
			info.setKeyID(keyIds);
		}
		return true;
	}
}
