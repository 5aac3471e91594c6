/*
 * Gives the cmp2 client its own builders under the same body type numbers as the crmf factory.
 * This static getInstance hides the crmf one rather than overriding it, so the class named at the
 * call decides which builder family is made. Types other than the six listed throw
 * IllegalArgumentException.
 */
package com.sg.welleza.api.cmp2.crmf;

import com.sg.welleza.api.cmp.UserInfo;

import java.security.SecureRandom;

/**
 * The request builders of the cmp2 client: crmf's RequestBuilder over the cmp2 message types.
 */
public abstract class RequestBuilder extends com.sg.welleza.api.crmf.RequestBuilder {

    protected RequestBuilder(UserInfo userInfo) {
        super(userInfo);
    }

    /**
     * The builder of the body type: 0 ir, 7 kur, 9 krr, 11 rr, 19 pkiconf, 21 genm.
     */
    public static RequestBuilder getInstance(int bodyType, UserInfo userInfo) {
        switch (bodyType) {
        case 0:
            return new IR(userInfo);
        case 7:
            return new KUR(userInfo);
        case 9:
            return new KRR(userInfo);
        case 11:
            return new RR(userInfo);
        case 19:
            return new PKICONF(userInfo);
        case 21:
            return new GEMM(userInfo);
        default:
            throw new IllegalArgumentException("not supported body type: " + bodyType);
        }
    }

    /** A fresh 16-byte sender nonce. */
    protected byte[] newNonce() {
        byte[] nonce = new byte[16];
        // A new SecureRandom is made for each call rather than shared.
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }
}
