/*
 * Forwards a successful CMP response to BioInfoCMPUtil.saveIssuedCertsForDevice, together with the
 * owner and the four values fixed at construction. The response is read as a Map under the keys
 * "caPubs", "signCert" and "kmCert". Any exception raised by those entry casts or by the save is
 * rethrown wrapped in CMPException.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

/**
 * Receives the CMP issuance result and hands the returned certificates to
 * BioInfoCMPUtil.saveIssuedCertsForDevice, along with the values captured when the request was made.
 */
final class CmpCertListener implements CMPEventListener {
    private BioInfoCMPUtil owner;
    private UserInfo userInfo;
    private byte[] payload;
    private String firstString;
    private String secondString;

    CmpCertListener(BioInfoCMPUtil owner, UserInfo userInfo, byte[] payload, String firstString, String secondString) {
        this.owner = owner;
        this.userInfo = userInfo;
        this.payload = payload;
        this.firstString = firstString;
        this.secondString = secondString;
    }

    @Override
    public final void onSuccess(Object response) throws CMPException {
        // This cast sits outside the try, so a response that is not a Map escapes as
        // ClassCastException rather than CMPException. A missing key passes null on to the save.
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
