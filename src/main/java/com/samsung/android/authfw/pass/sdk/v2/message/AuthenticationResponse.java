/*
 * Carries an error code and a JSON string as a message, made by newBuilder(...).build() or parsed
 * by fromJson with GsonHelper. validate checks nothing, so both paths accept any code and a null
 * result.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

/**
 * Result of an authentication request: the error code and the AuthenticationResult or PrepareAuthResult JSON.
 */
public class AuthenticationResponse implements Message {
    private final int errorCode;
    /**
     * Holds the nested JSON as a plain string, which is neither parsed nor checked here.
     */
    private final String authenticationResult;

    private AuthenticationResponse(Builder builder) {
        this.errorCode = builder.errorCode;
        this.authenticationResult = builder.authenticationResult;
    }

    public static Builder newBuilder(int errorCode, String authenticationResult) {
        return new Builder(errorCode, authenticationResult);
    }

    /**
     * Parse errors and NullPointerExceptions become IllegalArgumentException, and a null result,
     * as for empty input, throws "json is empty".
     */
    public static AuthenticationResponse fromJson(String json) {
        AuthenticationResponse result;
        try {
            result = GsonHelper.fromJson(json, AuthenticationResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthenticationResult() {
        return authenticationResult;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
    }

    /**
     * Both values are fixed at newBuilder; there are no setters.
     */
    public static final class Builder implements Message.Builder {
        private final int errorCode;
        private final String authenticationResult;

        private Builder(int errorCode, String authenticationResult) {
            this.errorCode = errorCode;
            this.authenticationResult = authenticationResult;
        }

        @Override
        public AuthenticationResponse build() {
            // The validate call adds no check, since validate is empty.
            AuthenticationResponse result = new AuthenticationResponse(this);
            result.validate();
            return result;
        }
    }
}
