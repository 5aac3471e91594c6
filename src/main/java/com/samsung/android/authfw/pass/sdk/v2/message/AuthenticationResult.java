/*
 * Holds the tokens and bind data of a finished operation as a message, built with newBuilder plus
 * setters or parsed by fromJson with GsonHelper. The only rule is a non-null authToken, checked by
 * validate at the end of both paths. Every returned object therefore has an authToken, while the
 * other four strings may be null.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * What a finished bind, authentication or unbind gives: the auth token, the certification token for later signing, and a bind's keys and assertion.
 */
public class AuthenticationResult implements Message {
    /**
     * The one required field.
     */
    private final String authToken;
    /**
     * This field and the next three are optional and stay null unless set.
     */
    private final String certificationToken;
    private final String deviceRootKeyCert;
    private final String accountKeyCert;
    private final String bindAssertion;

    private AuthenticationResult(Builder builder) {
        this.authToken = builder.authToken;
        this.certificationToken = builder.certificationToken;
        this.deviceRootKeyCert = builder.deviceRootKeyCert;
        this.accountKeyCert = builder.accountKeyCert;
        this.bindAssertion = builder.bindAssertion;
    }

    /**
     * A null authToken is accepted here but fails at build.
     */
    public static Builder newBuilder(String authToken) {
        return new Builder(authToken);
    }

    /**
     * Parse errors become IllegalArgumentException and empty input throws "json is empty". A JSON
     * without authToken parses it as null and throws "authToken is null".
     */
    public static AuthenticationResult fromJson(String json) {
        AuthenticationResult result;
        try {
            result = GsonHelper.fromJson(json, AuthenticationResult.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getCertificationToken() {
        return certificationToken;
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

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // Only null is rejected; an empty authToken passes.
        checkArgument(authToken != null, "authToken is null");
    }

    /**
     * authToken is fixed at newBuilder; each setter overwrites its field and returns this for
     * chaining.
     */
    public static final class Builder implements Message.Builder {
        private final String authToken;
        private String certificationToken;
        private String deviceRootKeyCert;
        private String accountKeyCert;
        private String bindAssertion;

        private Builder(String authToken) {
            this.authToken = authToken;
        }

        public Builder setCertificationToken(String certificationToken) {
            this.certificationToken = certificationToken;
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
        public AuthenticationResult build() {
            // Validating here means a null authToken throws instead of leaving build.
            AuthenticationResult result = new AuthenticationResult(this);
            result.validate();
            return result;
        }
    }
}
