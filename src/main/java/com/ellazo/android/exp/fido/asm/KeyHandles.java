/*
 * Holds the result of a key handle search as two parallel arrays: the decrypted handles and, at
 * the same index, each user name with its encrypted handle. Setters store the arrays as given, and
 * getters return them without copying.
 */
package com.ellazo.android.exp.fido.asm;

import java.util.Arrays;

final class KeyHandles {
	private RawKeyHandle[]		rawKeyHandles;
	private UserNameKeyHandle[]	userNameKeyHandles;

	public void setRawKeyHandles(RawKeyHandle[] rawKeyHandles) {
		this.rawKeyHandles = rawKeyHandles;
	}

	public void setUserNameKeyHandles(
			UserNameKeyHandle[] userNameKeyHandle) {
		this.userNameKeyHandles = userNameKeyHandle;
	}

	public RawKeyHandle[] getRawKeyHandles() {
		return rawKeyHandles;
	}

	public UserNameKeyHandle[] getUserNameKeyHandles() {
		return userNameKeyHandles;
	}

	@Override
	public String toString() {
		return "UnameKeyHandles [rawKeyHandles=" + Arrays.toString(rawKeyHandles)
				+ ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles)
				+ "]";
	}

}
