/*
 * Carries one bio-authentication outcome to the callbacks of KicaAuthHelper. create starts a
 * Builder with the auth type, user ID and FIDO result, build constructs the object and runs
 * validate, and setSvcAuthToken is the only mutator afterwards, used to attach server post data.
 * Serializability comes from BioResultType.
 */
package com.cyritro.pot.smart.ui.bio.kica;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;

public class BioAgentResult implements BioResultType{

    private String svcUserId;
    private String svcEventId;
    private String svcAuthType;
    private String svcAuthToken;
    private KICAFIDOResult fidoResult = null;
    private String additionalData = null;

    /**
     * svcEventId and svcAuthToken always arrive null, since the Builder has no setters for them.
     */
    public BioAgentResult(Builder builder) {
        this.svcUserId = builder.svcUserId;
        this.svcEventId = builder.svcEventId;
        this.svcAuthType = builder.svcAuthType;
        this.svcAuthToken = builder.svcAuthToken;
        this.fidoResult = builder.fidoResult;
    }

    public static Builder create(String svcAuthType, String svcUserId, KICAFIDOResult fidoResult){
        return new Builder(svcAuthType, svcUserId, fidoResult);
    }

    /**
     * Throws IllegalArgumentException when the user ID or auth type is null; event ID, token and
     * FIDO result may be null.
     */
    public void validate() {
        if (svcUserId == null) {
            throw new IllegalArgumentException("svcUserId is null");
        }

        if (svcAuthType == null) {
            throw new IllegalArgumentException("svcAuthType is null");
        }
    }

    public void setSvcAuthToken(String svcAuthToken) {
        this.svcAuthToken = svcAuthToken;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcAuthType() {
        return svcAuthType;
    }

    public String getSvcAuthToken() {
        return svcAuthToken;
    }

    public KICAFIDOResult getFidoResult() {
        return fidoResult;
    }

    /**
     * fidoResult is not part of the text, and the token is printed as is.
     */
    @Override
    public String toString() {
        return "BioAgentResult{" +
                "svcUserId = " + svcUserId +
                ", svcEventId = " + svcEventId +
                ", svcAuthType = " + svcAuthType +
                ", svcAuthToken = " + svcAuthToken +
                ", additionalData = " + additionalData +
                '}';
    }

    public static final class Builder {
        private String svcUserId;
        private String svcEventId;
        private String svcAuthType;
        private String svcAuthToken;
        private KICAFIDOResult fidoResult;

        /**
         * Private, so Builders come only from BioAgentResult.create.
         */
        private Builder(String svcAuthType, String svcUserId, KICAFIDOResult fidoResult){

            this.fidoResult = fidoResult;
            this.svcUserId = svcUserId;
            this.svcEventId = null;
            this.svcAuthType = svcAuthType;
            this.svcAuthToken = null;
        }

        /**
         * Validation here makes a null user ID or auth type fail at build time, before any
         * callback receives the result.
         */
        public BioAgentResult build() {

            BioAgentResult bioAgentResult =  new BioAgentResult(this);
            bioAgentResult.validate();

            return bioAgentResult;
        }
    }
}
