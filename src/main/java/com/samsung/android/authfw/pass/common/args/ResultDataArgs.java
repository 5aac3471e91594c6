/*
 * Holds an operation's reply: two int codes and four optional strings. It is built with newBuilder
 * plus setters or parsed by fromJson. Both paths call validate, whose only rule is a non-negative
 * operationCode. JSON goes through the shared JsonHelper Gson, which leaves out fields that are
 * null.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

/**
 * The reply of an operation of the Pass service: which operation, its error code (0 on success)
 * and what it produced (AuthenticateResult JSON, additional data, simple log-in token, callback
 * URL response).
 */
public final class ResultDataArgs implements Arguments {
    private final int operationCode;
    /**
     * Not checked; any value, including a negative one, is kept.
     */
    private final int errorCode;
    /**
     * This field and the next three are null unless set, and null ones are omitted from toJson
     * output.
     */
    private final String authenticateResult;
    private final String additionalData;
    private final String simpleLoginAuthToken;
    private final String callbackUrlResponse;

    private ResultDataArgs(Builder builder) {
        this.operationCode = builder.operationCode;
        this.errorCode = builder.errorCode;
        this.authenticateResult = builder.authenticateResult;
        this.additionalData = builder.additionalData;
        this.simpleLoginAuthToken = builder.simpleLoginAuthToken;
        this.callbackUrlResponse = builder.callbackUrlResponse;
    }

    /**
     * Neither code is checked until build.
     */
    public static Builder newBuilder(int operationCode, int errorCode) {
        return new Builder(operationCode, errorCode);
    }

    /**
     * Parse failures become IllegalArgumentException. A JSON object without operationCode parses
     * with 0 and so passes validate.
     */
    public static ResultDataArgs fromJson(String json) {
        ResultDataArgs result;
        try {
            result = JsonHelper.fromJson(json, ResultDataArgs.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        Preconditions.checkArgument(result != null, "json is empty");
        result.validate();
        return result;
    }

    public int getOperationCode() {
        return operationCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthenticateResult() {
        return authenticateResult;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public String getSimpleLoginAuthToken() {
        return simpleLoginAuthToken;
    }

    public String getCallbackUrlResponse() {
        return callbackUrlResponse;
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
        // For example, an operationCode of -1 throws IllegalArgumentException "operationCode is
        // invalid", while 0 is accepted.
        Preconditions.checkArgument(operationCode >= 0, "operationCode is invalid");
    }

    /**
     * The two codes are fixed at newBuilder. The strings can be set in any order, each call
     * overwrites the previous value, and every setter returns this for chaining.
     */
    public static final class Builder implements Arguments.Builder {
        private final int operationCode;
        private final int errorCode;
        private String authenticateResult;
        private String additionalData;
        private String simpleLoginAuthToken;
        private String callbackUrlResponse;

        private Builder(int operationCode, int errorCode) {
            this.operationCode = operationCode;
            this.errorCode = errorCode;
        }

        public Builder setAuthenticateResult(String authenticateResult) {
            this.authenticateResult = authenticateResult;
            return this;
        }

        public Builder setAdditionalData(String additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        public Builder setSimpleLoginAuthToken(String simpleLoginAuthToken) {
            this.simpleLoginAuthToken = simpleLoginAuthToken;
            return this;
        }

        public Builder setCallbackUrlResponse(String callbackUrlResponse) {
            this.callbackUrlResponse = callbackUrlResponse;
            return this;
        }

        @Override
        public ResultDataArgs build() {
            // Because validate runs before returning, a negative operationCode never leaves build.
            ResultDataArgs result = new ResultDataArgs(this);
            result.validate();
            return result;
        }
    }
}
