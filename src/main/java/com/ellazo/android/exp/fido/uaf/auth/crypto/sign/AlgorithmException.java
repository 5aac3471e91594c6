/*
 * Checked exception for signature, key-parsing and digest failures in this package, carrying only
 * a message.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto.sign;

@SuppressWarnings("serial")
public class AlgorithmException extends Exception {
    public AlgorithmException(String msg) {
        super(msg);
    }
}
