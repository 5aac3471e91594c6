/*
 * Holds the post step's inputs as an immutable message. It is built through newBuilder, an
 * optional setAdditionalData and build, or parsed by fromJson, and both routes end in validate.
 * Only authenticationInfo and a non-empty preToken are required. channelInfo, request and
 * additionalData may be null. toJson serializes the nested objects along with the other fields
 * through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.args.AdditionalData;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * The post step of a bind, authentication or unbind: the prepare step's pre-token and the service's request data.
 */
public class SaasPostInfo implements Message {
    private final ChannelInfo channelInfo;
    private final AuthenticationInfo authenticationInfo;
    private final String preToken;
    private final byte[] request;
    /**
     * This is set only through the Builder's setter, so it is null unless setAdditionalData was
     * called or the parsed JSON supplied it.
     */
    private final AdditionalData additionalData;

    private SaasPostInfo(Builder builder) {
        this.channelInfo = builder.channelInfo;
        this.authenticationInfo = builder.authenticationInfo;
        this.preToken = builder.preToken;
        this.request = builder.request;
        this.additionalData = builder.additionalData;
    }

    public static Builder newBuilder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo, String preToken, byte[] request) {
        return new Builder(channelInfo, authenticationInfo, preToken, request);
    }

    public static SaasPostInfo fromJson(String json) {
        SaasPostInfo result;
        try {
            // Parsing fills the nested objects without their builders, so their own validate
            // methods are not run here.
            result = GsonHelper.fromJson(json, SaasPostInfo.class);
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

    public String getPreToken() {
        return preToken;
    }

    public byte[] getRequest() {
        return request;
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
        // Only this object's own fields are checked: authenticationInfo must be present and
        // preToken non-empty. For example, an empty request array still passes.
        checkArgument(authenticationInfo != null, "authenticationInfo is null");
        checkArgument(preToken != null && preToken.length() > 0, "preToken is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final ChannelInfo channelInfo;
        private final AuthenticationInfo authenticationInfo;
        private final String preToken;
        private final byte[] request;
        /**
         * This is not final so the setter can assign it after construction of the Builder.
         */
        private AdditionalData additionalData;

        private Builder(ChannelInfo channelInfo, AuthenticationInfo authenticationInfo, String preToken, byte[] request) {
            this.channelInfo = channelInfo;
            this.authenticationInfo = authenticationInfo;
            this.preToken = preToken;
            this.request = request;
        }

        /**
         * Each call replaces the previous value, so the last call wins, and the method returns the
         * same Builder so calls can be chained.
         */
        public Builder setAdditionalData(AdditionalData additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        @Override
        public SaasPostInfo build() {
            // The value from setAdditionalData is read here, so it must be set before build to
            // take effect.
            SaasPostInfo result = new SaasPostInfo(this);
            result.validate();
            return result;
        }
    }
}
