/*
 * Delivers a successful CMP response the same way as CmpCertListener, forwarding the "caPubs",
 * "signCert" and "kmCert" entries and the values held from the constructor to
 * BioInfoCMPUtil.saveIssuedCertsForDevice. It differs only on failure: the exception is printed to
 * standard error before being rethrown inside CMPException, so its trace is written out even if
 * the caller discards the wrapper.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

final class CmpCertListenerWithLog implements CMPEventListener {
    private BioInfoCMPUtil owner;
    private UserInfo userInfo;
    private byte[] payload;
    private String firstString;
    private String secondString;

    CmpCertListenerWithLog(BioInfoCMPUtil owner, UserInfo userInfo, byte[] payload, String firstString, String secondString) {
        this.owner = owner;
        this.userInfo = userInfo;
        this.payload = payload;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public final void onSuccess(Object response) throws CMPException {
        // A response that is not a Map fails here, outside the try, and is neither printed nor
        // wrapped.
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
            e.printStackTrace();
            throw new CMPException(e);
        }
    }
}
