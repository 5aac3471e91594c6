/*
 * Carries the user, event and business identifiers plus a verification type for an authentication,
 * and converts them to and from JSON. Instances come only from the builder or from fromJson, and
 * both paths end in validate. A returned object therefore holds three non-empty strings and a
 * verification type that UserVerification.contains accepts. The fields are final and have no
 * setters, so the values fixed at construction stay for the object's life.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

public class AuthenticationInfo implements Message {
    /**
     * Holds the four values without checking them; checks happen only when build calls validate on
     * the new object, so an invalid builder fails at build time rather than at creation.
     */
    public static final class Builder implements Message.Builder {
        private final String svcUserId;
        private final String svcEventId;
        private final String svcBizCode;
        private final int verificationType;

        /**
         * Private, so callers reach it through newBuilder.
         */
        private Builder(String svcUserId, String svcEventId, String svcBizCode, int verificationType) {
            this.svcUserId = svcUserId;
            this.svcEventId = svcEventId;
            this.svcBizCode = svcBizCode;
            this.verificationType = verificationType;
        }

        @Override
        public AuthenticationInfo build() {
            AuthenticationInfo authenticationInfo = new AuthenticationInfo(this);
            authenticationInfo.validate();
            return authenticationInfo;
        }
    }

    private final String svcUserId;
    private final String svcEventId;
    private final String svcBizCode;
    private final int verificationType;

    private AuthenticationInfo(Builder builder) {
        this.svcUserId = builder.svcUserId;
        this.svcEventId = builder.svcEventId;
        this.svcBizCode = builder.svcBizCode;
        this.verificationType = builder.verificationType;
    }

    /**
     * Each of the listed parse and runtime exceptions is rethrown as an IllegalArgumentException
     * that wraps the cause. A parsed object still has to pass validate before it is returned.
     */
    public static AuthenticationInfo fromJson(String jsonString) {
        AuthenticationInfo setupData = null;
        try {
            setupData = GsonHelper.fromJson(jsonString, AuthenticationInfo.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public static Builder newBuilder(String svcUserId, String svcEventId, String svcBizCode, int verificationType) {
        return new Builder(svcUserId, svcEventId, svcBizCode, verificationType);
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public int getVerificationType() {
        return verificationType;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // TextUtils.isEmpty is true for both null and "", so either is rejected. The message
        // embeds the bad value; an empty id, for example, gives "SvcUserId is invalid []".
        checkArgument(!TextUtils.isEmpty(svcUserId), "SvcUserId is invalid ["+svcUserId+"]");
        checkArgument(!TextUtils.isEmpty(svcEventId), "SvcEventId is invalid ["+svcEventId+"]");
        checkArgument(!TextUtils.isEmpty(svcBizCode), "SvcBizCode is invalid ["+svcBizCode+"]");
        checkArgument(UserVerification.contains(verificationType), "Invalid verificationType ["+verificationType+"]");
    }
}
