/*
 * Receives HttpRequestTask results: onResponse in mode 2, onResponseWithCert in mode 1, onError
 * otherwise.
 */
package com.ellazo.android.exp.fido.client;

import java.util.Hashtable;

import javax.security.cert.X509Certificate;

public interface ResponseCallback {

    void onResponse(String resultString);

    void onResponseWithCert(String resultString,
            X509Certificate cert, Hashtable<String, String> headers);

    void onError(String error);

}
