/*
 * Holds the challenge and pre-token returned by the prepare step as an immutable message made by
 * newBuilder and build or parsed by fromJson. validate is empty, so any challenge and preToken,
 * including null or empty ones, pass through both routes unchanged. toJson writes both fields
 * through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

/**
 * What the prepare step gives: the challenge to sign and the pre-token of the post step.
 */
public class PrepareAuthResult implements Message {
    private final byte[] challenge;
    private final String preToken;

    private PrepareAuthResult(Builder builder) {
        this.challenge = builder.challenge;
        this.preToken = builder.preToken;
    }

    public static Builder newBuilder(byte[] challenge, String preToken) {
        return new Builder(challenge, preToken);
    }

    public static PrepareAuthResult fromJson(String json) {
        PrepareAuthResult result;
        try {
            // Parsing bypasses the Builder, and because validate checks nothing, a parsed object
            // is returned as it comes.
            result = GsonHelper.fromJson(json, PrepareAuthResult.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is still rejected as empty input, so fromJson never returns null
        // even though the fields are unchecked.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public String getPreToken() {
        return preToken;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    /**
     * There are no checks, so this call always returns normally.
     */
    @Override
    public void validate() {
    }

    public static final class Builder implements Message.Builder {
        private final byte[] challenge;
        private final String preToken;

        private Builder(byte[] challenge, String preToken) {
            this.challenge = challenge;
            this.preToken = preToken;
        }

        @Override
        public PrepareAuthResult build() {
            PrepareAuthResult result = new PrepareAuthResult(this);
            result.validate();
            return result;
        }
    }
}
