/*
 * Holds the channel id and secret as an immutable message. It is built through newBuilder and
 * build or parsed by fromJson, and both routes call validate, so every instance has both values
 * non-empty. toJson writes both fields, the secret included, through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * The relying party channel a request goes through: its id and secret.
 */
public class ChannelInfo implements Message {
    private final String channelId;
    private final String channelSecret;

    private ChannelInfo(Builder builder) {
        this.channelId = builder.channelId;
        this.channelSecret = builder.channelSecret;
    }

    public static Builder newBuilder(String channelId, String channelSecret) {
        return new Builder(channelId, channelSecret);
    }

    public static ChannelInfo fromJson(String json) {
        ChannelInfo result;
        try {
            // Parsing skips the Builder, so the validate call below is what guarantees both values
            // on parsed input.
            result = GsonHelper.fromJson(json, ChannelInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is reported instead of returned, so fromJson never returns null.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelSecret() {
        return channelSecret;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // An empty channelId fails before channelSecret is looked at, so only the first bad field
        // is reported.
        checkArgument(channelId != null && channelId.length() > 0, "channelId is invalid");
        checkArgument(channelSecret != null && channelSecret.length() > 0, "channelSecret is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String channelId;
        private final String channelSecret;

        private Builder(String channelId, String channelSecret) {
            this.channelId = channelId;
            this.channelSecret = channelSecret;
        }

        @Override
        public ChannelInfo build() {
            // build validates the finished object and throws if either value is null or empty.
            ChannelInfo result = new ChannelInfo(this);
            result.validate();
            return result;
        }
    }
}
