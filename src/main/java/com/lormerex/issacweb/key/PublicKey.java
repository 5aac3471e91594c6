/*
 * Builds a String from certificate bytes through one of two IssacWebAPI calls and keeps it for
 * getPublicKey. Both methods overwrite the same field, so the latest successful call wins; null
 * input or an exception only logs and leaves the previous value.
 */
package com.lormerex.issacweb.key;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

public class PublicKey {

    private String publicKey;

    public void createFromCert(byte[] cert) {
        if (cert != null) {
            try {
                publicKey = IssacWebAPI.PublickeyCreate(cert);
            } catch (Exception e) {
                Log.e("createFromCert", e.getMessage());
            }
        } else {
            Log.e("createFromCert", "input parameter(cert) is null!!");
        }
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void writeToPublicKeyInfo(byte[] cert) {
        if (cert != null) {
            try {
                publicKey = IssacWebAPI.WriteToPublicKeyInfo(cert);
            } catch (Exception e) {
                Log.e("writeToPublicKeyInfo", e.getMessage());
            }
        } else {
            Log.e("writeToPublicKeyInfo", "input parameter(cert) is null!!");
        }
    }
}
