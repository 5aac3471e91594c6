/*
 * Immutable request object that leaves the class only after checking: build and fromJson both call
 * validate, so an instance with a blank service field or unknown authenticator is never returned.
 * The six required values go to newBuilder and AdditionalData is the one optional setter. toJson
 * and fromJson share JsonHelper for the round trip.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

/**
 * What a service asks Pass to bind, authenticate or unbind: the relying app, the service user and
 * event, the business code, the authenticator and optional AdditionalData JSON.
 */
public final class AuthenticateArgs implements Arguments {
    private final String appId;
    private final String appVer;
    private final String svcUserId;
    private final String svcEventId;
    private final String svcBizCode;
    private final String authenticator;
    private final String additionalData;

    /**
     * Copies the builder's values as they stand; checking is left to validate, which build calls
     * next.
     */
    private AuthenticateArgs(Builder builder) {
        this.appId = builder.appId;
        this.appVer = builder.appVer;
        this.svcUserId = builder.svcUserId;
        this.svcEventId = builder.svcEventId;
        this.svcBizCode = builder.svcBizCode;
        this.authenticator = builder.authenticator;
        this.additionalData = builder.additionalData;
    }

    public static Builder newBuilder(String appId, String appVer, String svcUserId, String svcEventId,
                                     String svcBizCode, String authenticator) {
        return new Builder(appId, appVer, svcUserId, svcEventId, svcBizCode, authenticator);
    }

    public static AuthenticateArgs fromJson(String json) {
        AuthenticateArgs result;
        // Parsing fills the fields without the Builder, so validate is called below to give the
        // same guarantee build gives.
        try {
            result = JsonHelper.fromJson(json, AuthenticateArgs.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is rejected before validate would read its fields.
        Preconditions.checkArgument(result != null, "json is empty");
        result.validate();
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        // Gives exactly the toJson text, so printing the object prints every field serialised.
        return toJson();
    }

    @Override
    public void validate() {
        // Each service string must be non-null and non-empty; a string of spaces passes.
        Preconditions.checkArgument(appId != null && appId.length() > 0, "appId is invalid");
        Preconditions.checkArgument(appVer != null && appVer.length() > 0, "appVer is invalid");
        Preconditions.checkArgument(svcUserId != null && svcUserId.length() > 0, "svcUserId is invalid");
        Preconditions.checkArgument(svcEventId != null && svcEventId.length() > 0, "svcEventId is invalid");
        Preconditions.checkArgument(svcBizCode != null && svcBizCode.length() > 0, "svcBizCode is invalid");
        // Only names AuthenticatorType knows pass, "None" included; "fingerprint" in lower case
        // fails.
        Preconditions.checkArgument(AuthenticatorType.contains(authenticator), "authenticator is invalid");
        // Optional; when present it is parsed only as a check, anything that parse throws ends
        // validation, and the raw string is kept.
        if (additionalData != null) {
            AdditionalData.fromJson(additionalData);
        }
    }

    /**
     * The required values are fixed when the builder is made; setAdditionalData may be called
     * repeatedly before build, the last value winning.
     */
    public static final class Builder implements Arguments.Builder {
        private final String appId;
        private final String appVer;
        private final String svcUserId;
        private final String svcEventId;
        private final String svcBizCode;
        private final String authenticator;
        private String additionalData;

        private Builder(String appId, String appVer, String svcUserId, String svcEventId, String svcBizCode,
                        String authenticator) {
            this.appId = appId;
            this.appVer = appVer;
            this.svcUserId = svcUserId;
            this.svcEventId = svcEventId;
            this.svcBizCode = svcBizCode;
            this.authenticator = authenticator;
        }

        public Builder setAdditionalData(String additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        @Override
        public AuthenticateArgs build() {
            AuthenticateArgs result = new AuthenticateArgs(this);
            // Throws on the first failing check, so the caller sees only that one problem.
            result.validate();
            return result;
        }
    }
}
