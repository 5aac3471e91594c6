/*
 * Saves certificates issued by a successful CMP exchange: onSuccess takes the caPubs bytes and the
 * signCert and kmCert certificates from the response map and hands them to
 * BioInfoCMPUtil.saveIssuedCerts, together with the util, user info, seed and tag captured at
 * construction.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

/**
 * Stores the result map's entries through saveIssuedCerts; this behaves the same as
 * CmpSuccessListener.
 */
final class CmpAltSuccessListener implements CMPEventListener {
    private BioInfoCMPUtil util = null;
    private UserInfo userInfo = null;
    private byte[] seed = null;
    private String tag = null;

    CmpAltSuccessListener(BioInfoCMPUtil util, UserInfo userInfo, byte[] seed, String tag) {
        this.util = util;
        this.userInfo = userInfo;
        this.seed = seed;
        this.tag = tag;
    }

    @Override
    public final void onSuccess(Object response)
            throws CMPException {
        Map map = (Map) response;

        try {
            BioInfoCMPUtil.saveIssuedCerts(this.util, this.userInfo, (byte[]) map.get("caPubs"), (SGCertificate) map.get("signCert"), (SGCertificate) map.get("kmCert"),
                    this.seed, this.tag);
        } catch (Exception e) {
            // Whatever saveIssuedCerts throws is wrapped in a CMPException, so callers see a
            // single exception type.
            throw new CMPException(e);
        }
    }
}
