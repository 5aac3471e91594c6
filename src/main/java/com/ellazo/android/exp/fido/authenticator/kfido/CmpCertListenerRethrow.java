/*
 * Behaves like CmpCertListener: it keeps the owner, user info, payload and two strings given at
 * construction, and on success passes them with the Map entries "caPubs", "signCert" and "kmCert"
 * to BioInfoCMPUtil.saveIssuedCertsForDevice. Failures inside the try, including a wrong value
 * type under one of the keys, reach the caller as CMPException with the original exception as
 * cause.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

final class CmpCertListenerRethrow implements CMPEventListener {
    private BioInfoCMPUtil owner;
    private UserInfo userInfo;
    private byte[] payload;
    private String firstString;
    private String secondString;

    CmpCertListenerRethrow(BioInfoCMPUtil owner, UserInfo userInfo, byte[] payload, String firstString, String secondString) {
        this.owner = owner;
        this.userInfo = userInfo;
        this.payload = payload;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public final void onSuccess(Object response) throws CMPException {
        // This cast is outside the try, so a response that is not a Map is not wrapped.
        Map result = (Map) response;

        try {
            BioInfoCMPUtil.saveIssuedCertsForDevice(this.owner,
                    this.userInfo,
                    (byte[]) result.get("caPubs"),
                    (SGCertificate) result.get("signCert"),
                    (SGCertificate) result.get("kmCert"),
                    this.payload,
                    this.firstString,
                    this.secondString);
        } catch (Exception e) {
            throw new CMPException(e);
        }
    }
}
