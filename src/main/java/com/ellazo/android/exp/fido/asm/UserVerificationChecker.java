/*
 * Decides whether a user verification token is acceptable against the stored config. It is always
 * accepted when verification is off; otherwise it must equal the stored token and, when a lifetime
 * is set, be no older than that lifetime.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.authenticator.db.AuthConfig;

import java.util.Arrays;

public class UserVerificationChecker {

	static {
		UserVerificationChecker.class.getSimpleName();
	}

	static boolean isUserVerificationTokenValid(AuthConfig authConfig,
			byte[] userVerificationTokenValue) {
		if (authConfig.getUserVerify() == 0)
			return true;

		if (userVerificationTokenValue == null)
			return false;

		byte[] tokenValue = authConfig.getTokenValue();
		if (!Arrays.equals(tokenValue, userVerificationTokenValue))
			return false;

		int tokenDuration = authConfig.getTokenLifeTime();
		if (tokenDuration == 0)
			return true;

		// Lifetime is in seconds: a token created at 1,000,000 ms with a 30-second lifetime is
		// accepted up to and including 1,030,000 ms.
		long lastValidMoment = authConfig.getTokenCreationTime() + (tokenDuration * 1000);
		long currentTime = System.currentTimeMillis();

		if (currentTime > lastValidMoment) {
			return false;
		}

		return true;
	}

}
