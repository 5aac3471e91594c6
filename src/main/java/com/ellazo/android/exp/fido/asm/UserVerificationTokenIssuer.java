/*
 * Issues a new random user verification token and saves it, with its creation time, in the stored
 * config inside one database transaction, returning the token or null on any failure. Only a
 * successful update marks the transaction successful; every other path ends it without that mark,
 * so the stored token is left unchanged.
 */
package com.ellazo.android.exp.fido.asm;

import android.content.Context;

import com.ellazo.android.exp.fido.authenticator.db.AuthConfig;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;

public class UserVerificationTokenIssuer {

	static {
		UserVerificationTokenIssuer.class.getSimpleName();
	}

	public static byte[] issueUserVerificationToken(Context context) {
		AuthDBHelper dbHelper = AuthDBHelper.getInstance(context);

		dbHelper.beginTransaction();

		AuthConfig authConfig = dbHelper.getAuthConfig();
		if (authConfig == null) {
			Logger2.d("KICA_AUTH", "authConfig is null");
			dbHelper.endTransaction();
			return null;
		}

		byte[] userVerificationToken;
		try {
			userVerificationToken = CryptoHelper.generateUserVerificationToken();
		} catch (AuthException authException) {
			Logger2.d("KICA_AUTH", "Failed to verify user_verification token");
			dbHelper.endTransaction();
			return null;
		}
		// UserVerificationChecker measures the token lifetime from the creation time set here.
		authConfig.setTokenCreationTime(System.currentTimeMillis());
		authConfig.setTokenValue(userVerificationToken);

		boolean execResult = dbHelper.updateAuthConfig(authConfig);
		if (execResult) {
			dbHelper.setTransactionSuccessful();
		} else {
			Logger2.d("KICA_AUTH",
					"Failed to insert user_verification token");
			dbHelper.endTransaction();
			return null;
		}

		// Every path calls endTransaction exactly once after beginTransaction.
		dbHelper.endTransaction();

		return userVerificationToken;
	}

}
