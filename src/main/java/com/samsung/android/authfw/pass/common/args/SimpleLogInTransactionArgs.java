/*
 * An immutable argument set for a simple log-in transaction request: four identifiers, an
 * encrypted session key string, a CI flag, and optional attachment and additional data.
 * Builder.build and fromJson both run validate before returning an instance. validate requires
 * non-empty sPassAppId, sPassAppVer, svcEventId and sessionKeyEnc, and a svcBizCode of exactly
 * three characters. useCI, attachment and additionalData are never validated. JSON conversion goes
 * through JsonHelper, and toString returns the JSON text.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

public class SimpleLogInTransactionArgs implements Arguments {
    private final String sPassAppId;
    private final String sPassAppVer;
    private final String svcEventId;
    private final String svcBizCode;
    private final String sessionKeyEnc;
    /**
     * The builder holds a primitive boolean that is autoboxed here, so a builder-made instance
     * always has true or false. getIsUseCI returns the Boolean as stored.
     */
    private final Boolean useCI;
    private final String attachment;
    private final String additionalData;

    /**
     * Public, so constructing directly with new bypasses the validate call in Builder.build.
     */
    public SimpleLogInTransactionArgs(Builder builder) {
        sPassAppId = builder.sPassAppId;
        sPassAppVer = builder.sPassAppVer;
        svcEventId = builder.svcEventId;
        svcBizCode = builder.svcBizCode;
        sessionKeyEnc = builder.sessionKeyEnc;
        useCI = builder.useCI;
        attachment = builder.attachment;
        additionalData = builder.additionalData;
    }

    /**
     * Caught exceptions are rethrown as new instances of the same types. JsonSyntaxException and
     * JsonIOException keep the original as cause, while the other two keep only the message.
     * validate runs after the try block and its failures propagate as thrown.
     */
    public static SimpleLogInTransactionArgs fromJson(String json) {
        SimpleLogInTransactionArgs result = null;
        try {
            result = JsonHelper.fromJson(json, SimpleLogInTransactionArgs.class);
        } catch (JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        } catch (NullPointerException e) {
            throw new NullPointerException(e.getMessage());
        } catch (ClassCastException e) {
            throw new ClassCastException(e.getMessage());
        } catch (JsonIOException e) {
            throw new JsonIOException(e);
        }
        result.validate();
        return result;
    }

    /**
     * useCI is a primitive here, so a caller cannot leave it unset. attachment and additionalData
     * start null and are set through the Builder setters.
     */
    public static Builder newBuilder(String sPassAppId, String sPassAppVer, String svcEventId,
            String svcBizCode, String sessionKeyEnc, boolean useCI) {
        return new Builder(sPassAppId, sPassAppVer, svcEventId, svcBizCode, sessionKeyEnc, useCI);
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public String getAppId() {
        return sPassAppId;
    }

    public String getAppVer() {
        return sPassAppVer;
    }

    public String getAttachment() {
        return attachment;
    }

    public Boolean getIsUseCI() {
        return useCI;
    }

    public String getSessionKeyEnc() {
        return sessionKeyEnc;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * The && in each check keeps length() from being called on null.
     */
    @Override
    public void validate() {
        Preconditions.checkArgument((sPassAppId != null) && (sPassAppId.length() > 0), "sPassAppId is invalid");
        Preconditions.checkArgument((sPassAppVer != null) && (sPassAppVer.length() > 0), "sPassAppVer is invalid");
        Preconditions.checkArgument((svcEventId != null) && (svcEventId.length() > 0), "svcEventId is invalid");
        Preconditions.checkArgument((sessionKeyEnc != null) && (sessionKeyEnc.length() > 0),
                "sessionKeyEnc is invalid");
        // svcBizCode must be exactly three characters: "A01" passes, while "A1" and "A012" fail.
        // Its only other requirement is being non-null.
        Preconditions.checkArgument((svcBizCode != null) && (3 == svcBizCode.length()), "svcBizCode is invalid");
    }

    public static final class Builder implements
            Arguments.Builder {
        private final String sPassAppId;
        private final String sPassAppVer;
        private final String svcEventId;
        private final String svcBizCode;
        private final String sessionKeyEnc;
        private final boolean useCI;
        private String attachment;
        private String additionalData;

        private Builder(String sPassAppId, String sPassAppVer, String svcEventId,
                String svcBizCode, String sessionKeyEnc, boolean useCI) {
            this.sPassAppId = sPassAppId;
            this.sPassAppVer = sPassAppVer;
            this.svcEventId = svcEventId;
            this.svcBizCode = svcBizCode;
            this.sessionKeyEnc = sessionKeyEnc;
            this.useCI = useCI;
            attachment = null;
            additionalData = null;
        }

        /**
         * Validation runs only here, so the optional setters can be called in any order before
         * build.
         */
        @Override
        public SimpleLogInTransactionArgs build() {
            SimpleLogInTransactionArgs result = new SimpleLogInTransactionArgs(this);
            result.validate();
            return result;
        }

        public Builder setAdditionalData(String additionalData) {
            this.additionalData = additionalData;
            return this;
        }

        public Builder setAttachment(String attachment) {
            this.attachment = attachment;
            return this;
        }
    }
}
