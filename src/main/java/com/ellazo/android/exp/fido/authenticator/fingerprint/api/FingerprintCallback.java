/*
 * Receives the boolean outcome and a message from a fingerprint dialog, as a final result or as an
 * interim status.
 */
package com.ellazo.android.exp.fido.authenticator.fingerprint.api;

public interface FingerprintCallback {
	public void onResult(boolean result, String msg);
	public void onStatus(boolean result, String msg);
}
