/*
 * Receives a fetch outcome: body text, possibly null, or an error message.
 */
package com.ellazo.android.exp.fido.client;

public interface FetchCallback {
    public void onSuccess(String whatWasFetched);
    public void onError(String message);
}
