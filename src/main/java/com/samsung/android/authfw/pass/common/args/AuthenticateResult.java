/*
 * Result object with three required values and optional bind material; build and fromJson both
 * check the required three. additionalData, unlike the rest, is set after construction, so it is
 * the one mutable field and is never checked.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

/**
 * What a bind, authentication or unbind gives the service: the user, the token Pass issued, the
 * authenticator used, the keys and assertion of a bind, and any data the operation adds.
 */
public final class AuthenticateResult implements Arguments {
    private final String svcUserId;
    private final String svcAuthToken;
    private final String svcAuthType;
    private final String svcEventId;
    private final String deviceRootKeyCert;
    private final String accountKeyCert;
    private final String bindAssertion;
    /**
     * Not copied from the builder: null after build, and set only by setAdditionalData or by
     * parsing JSON.
     */
    private String additionalData;

    private AuthenticateResult(Builder builder) {
        this.svcUserId = builder.svcUserId;
        this.svcAuthToken = builder.svcAuthToken;
        this.svcAuthType = builder.svcAuthType;
        this.svcEventId = builder.svcEventId;
        this.deviceRootKeyCert = builder.deviceRootKeyCert;
        this.accountKeyCert = builder.accountKeyCert;
        this.bindAssertion = builder.bindAssertion;
    }

    /**
     * svcEventId, the two certificates and the bind assertion are optional and stay null unless
     * set on the builder.
     */
    public static Builder newBuilder(String svcUserId, String svcAuthToken, String svcAuthType) {
        return new Builder(svcUserId, svcAuthToken, svcAuthType);
    }

    public static AuthenticateResult fromJson(String json) {
        AuthenticateResult result;
        try {
            result = JsonHelper.fromJson(json, AuthenticateResult.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is rejected before validate reads its fields.
        Preconditions.checkArgument(result != null, "json is empty");
        result.validate();
        return result;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public String getSvcAuthToken() {
        return svcAuthToken;
    }

    public String getSvcAuthType() {
        return svcAuthType;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getDeviceRootKeyCert() {
        return deviceRootKeyCert;
    }

    public String getAccountKeyCert() {
        return accountKeyCert;
    }

    public String getBindAssertion() {
        return bindAssertion;
    }

    /** Data an operation adds to its result, such as the OCSP status of a certificate. */
    public String getAdditionalData() {
        return additionalData;
    }

    /**
     * Works after build or fromJson and is not validated; a later toJson includes the new value.
     */
    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // Only null is rejected; an empty token or type passes, unlike the non-empty checks in
        // AuthenticateArgs.
        Preconditions.checkArgument(svcUserId != null, "svcUserId is null");
        Preconditions.checkArgument(svcAuthToken != null, "svcAuthToken is null");
        Preconditions.checkArgument(svcAuthType != null, "svcAuthType is null");
    }

    /**
     * Optional setters return the builder for chaining, in any order; setting one twice keeps the
     * last value.
     */
    public static final class Builder implements Arguments.Builder {
        private final String svcUserId;
        private final String svcAuthToken;
        private final String svcAuthType;
        private String svcEventId;
        private String deviceRootKeyCert;
        private String accountKeyCert;
        private String bindAssertion;

        private Builder(String svcUserId, String svcAuthToken, String svcAuthType) {
            this.svcUserId = svcUserId;
            this.svcAuthToken = svcAuthToken;
            this.svcAuthType = svcAuthType;
        }

        public Builder setSvcEventId(String svcEventId) {
            this.svcEventId = svcEventId;
            return this;
        }

        public Builder setDeviceRootKeyCert(String deviceRootKeyCert) {
            this.deviceRootKeyCert = deviceRootKeyCert;
            return this;
        }

        public Builder setAccountKeyCert(String accountKeyCert) {
            this.accountKeyCert = accountKeyCert;
            return this;
        }

        public Builder setBindAssertion(String bindAssertion) {
            this.bindAssertion = bindAssertion;
            return this;
        }

        @Override
        public AuthenticateResult build() {
            AuthenticateResult result = new AuthenticateResult(this);
            // Checks run on the finished object, so a null required value fails here rather than
            // in newBuilder.
            result.validate();
            return result;
        }
    }
}
