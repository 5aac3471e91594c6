/*
 * Carries a channel id, its secret and optional AuthenticateArgs as a JSON message. Instances come
 * from newBuilder(...).build() or from fromJson, and both paths end in validate. Each object they
 * return therefore has a non-empty id and secret, plus inner args that passed their own checks
 * when those are present. Serialization uses the shared Gson from JsonHelper.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

/**
 * AuthenticateArgs sent through a relying party's channel, identified by its id and secret. The
 * inner args may be absent (unbind by channel only).
 */
public final class ChannelAuthenticateArgs implements Arguments {
    private final String channelId;
    private final String channelSecret;
    private final AuthenticateArgs authenticateArgs;

    private ChannelAuthenticateArgs(Builder builder) {
        this.channelId = builder.channelId;
        this.channelSecret = builder.channelSecret;
        this.authenticateArgs = builder.authenticateArgs;
    }

    /**
     * All three values are fixed here, and nothing is checked until build.
     */
    public static Builder newBuilder(String channelId, String channelSecret, AuthenticateArgs authenticateArgs) {
        return new Builder(channelId, channelSecret, authenticateArgs);
    }

    /**
     * Gson parse errors and NullPointerExceptions raised while parsing come out as
     * IllegalArgumentException. A null parse result, which Gson gives for empty input, is rejected
     * before validate runs.
     */
    public static ChannelAuthenticateArgs fromJson(String json) {
        ChannelAuthenticateArgs result;
        try {
            result = JsonHelper.fromJson(json, ChannelAuthenticateArgs.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        Preconditions.checkArgument(result != null, "json is empty");
        result.validate();
        return result;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelSecret() {
        return channelSecret;
    }

    public AuthenticateArgs getAuthenticateArgs() {
        return authenticateArgs;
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
        // An empty string fails just as null does: a channelId of length 0 throws "channelId is
        // invalid".
        Preconditions.checkArgument(channelId != null && channelId.length() > 0, "channelId is invalid");
        Preconditions.checkArgument(channelSecret != null && channelSecret.length() > 0, "channelSecret is invalid");
        // Null inner args are allowed; otherwise their own checks run as well.
        if (authenticateArgs != null) {
            authenticateArgs.validate();
        }
    }

    public static final class Builder implements Arguments.Builder {
        private final String channelId;
        private final String channelSecret;
        private final AuthenticateArgs authenticateArgs;

        private Builder(String channelId, String channelSecret, AuthenticateArgs authenticateArgs) {
            this.channelId = channelId;
            this.channelSecret = channelSecret;
            this.authenticateArgs = authenticateArgs;
        }

        @Override
        public ChannelAuthenticateArgs build() {
            ChannelAuthenticateArgs result = new ChannelAuthenticateArgs(this);
            // Validating here makes an invalid combination throw IllegalArgumentException instead
            // of producing an object.
            result.validate();
            return result;
        }
    }
}
