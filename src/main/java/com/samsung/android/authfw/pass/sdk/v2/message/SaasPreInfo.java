/*
 * Holds the prepare step's inputs as an immutable message. It is built through newBuilder, an
 * optional setAdditionalData and build, or parsed by fromJson, and validate runs on both routes.
 * Only authenticationInfo is required, while channelInfo and additionalData may be null. toJson
 * writes the nested objects through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.args.AdditionalData;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * The prepare step of a bind, authentication or unbind: who and what is to be verified, the channel if any, and the additional data.
 */
public class SaasPreInfo implements Message {
    private final ChannelInfo channelInfo;
    private final AuthenticationInfo authenticationInfo;
    /**
     * This stays null unless setAdditionalData is called before build or the parsed JSON contains
     * it.
     */
    private final AdditionalData additionalData;

    private SaasPreInfo(Builder builder) {
        this.channelInfo = builder.channelInfo;
        this.authenticationInfo = builder.authenticationInfo;
        this.additionalData = builder.additionalData;
    }

    public static Builder newBuilder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo) {
        return new Builder(channelInfo, authenticationInfo);
    }

    public static SaasPreInfo fromJson(String json) {
        SaasPreInfo result;
        try {
            // Parsing bypasses the Builder and the nested objects' builders, so the validate call
            // below is the only check on the parsed message.
            result = GsonHelper.fromJson(json, SaasPreInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // A message without a channel passes; only a null authenticationInfo is rejected.
        checkArgument(authenticationInfo != null, "authenticationInfo is null");
    }

    public static final class Builder implements Message.Builder {
        private final ChannelInfo channelInfo;
        private final AuthenticationInfo authenticationInfo;
        /**
         * This is not final because it is filled by the setter after the constructor runs.
         */
        private AdditionalData additionalData;

        private Builder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo) {
            this.channelInfo = channelInfo;
            this.authenticationInfo = authenticationInfo;
        }

        /**
         * A later call overwrites an earlier one, and returning this allows chaining before build.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        @Override
        public SaasPreInfo build() {
            // Validation runs on the finished object, so build throws when authenticationInfo is
            // null.
            SaasPreInfo result = new SaasPreInfo(this);
            result.validate();
            return result;
        }
    }
}
