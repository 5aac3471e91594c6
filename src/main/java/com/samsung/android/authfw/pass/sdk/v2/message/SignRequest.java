/*
 * Holds the inputs for signing data as an immutable message. It is built through newBuilder and
 * build, with additionalData passed to newBuilder rather than a setter, or parsed by fromJson.
 * Both routes call validate, which requires a non-empty certificationToken and a non-empty data
 * array. rpInfo and additionalData may be null, and toJson writes every field, nested ones
 * included, through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.args.AdditionalData;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * A signature over data with the key of an authenticated user, proved by the certification token.
 */
public class SignRequest implements Message {
    private final RpInfo rpInfo;
    private final String certificationToken;
    private final byte[] data;
    private final AdditionalData additionalData;

    private SignRequest(Builder builder) {
        this.rpInfo = builder.rpInfo;
        this.certificationToken = builder.certificationToken;
        this.data = builder.data;
        this.additionalData = builder.additionalData;
    }

    /**
     * All four values are fixed here because the Builder has no setters.
     */
    public static Builder newBuilder(RpInfo rpInfo, String certificationToken, byte[] data, AdditionalData additionalData) {
        return new Builder(rpInfo, certificationToken, data, additionalData);
    }

    public static SignRequest fromJson(String json) {
        SignRequest result;
        try {
            // Parsing bypasses the Builder, so the validate call below is the only check on parsed
            // input, and the nested RpInfo is not validated.
            result = GsonHelper.fromJson(json, SignRequest.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public RpInfo getRpInfo() {
        return rpInfo;
    }

    public String getCertificationToken() {
        return certificationToken;
    }

    public byte[] getData() {
        return data;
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
        // A zero-length data array fails like null. The token is checked first, so a request
        // missing both reports only "certificationToken is invalid".
        checkArgument(certificationToken != null && certificationToken.length() > 0, "certificationToken is invalid");
        checkArgument(data != null && data.length > 0, "data is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final RpInfo rpInfo;
        private final String certificationToken;
        private final byte[] data;
        private final AdditionalData additionalData;

        private Builder(RpInfo rpInfo, String certificationToken, byte[] data, AdditionalData additionalData) {
            this.rpInfo = rpInfo;
            this.certificationToken = certificationToken;
            this.data = data;
            this.additionalData = additionalData;
        }

        @Override
        public SignRequest build() {
            // validate runs before return, so build throws on a missing token or empty data.
            SignRequest result = new SignRequest(this);
            result.validate();
            return result;
        }
    }
}
