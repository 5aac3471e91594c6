/*
 * An immutable argument set for a TID authentication request: twelve request strings fixed at
 * construction plus an optional additionalData. Builder.build and fromJson both run validate
 * before returning an instance. validate requires nine of the strings to be non-empty, svcBizCode
 * to be exactly three characters, and authenticator to be accepted by AuthenticatorType.contains.
 * seId, userData and additionalData are never checked, which lets TidAppAuthArgs pass an empty
 * seId and a null userData. toJson goes through JsonHelper, while toString builds its own
 * field-by-field text.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

public class TidAuthArgs implements Arguments {
    private final String sPassAppId;
    private final String sPassAppVer;
    private final String svcEventId;
    private final String siteId;
    private final String siteUrlHash;
    private final String svcBizCode;
    private final String seId;
    private final String callbackUrl;
    private final String prtnrCerts;
    private final String nonce;
    private final String userData;
    private final String authenticator;
    private final String additionalData;

    /**
     * The constructor is private, so apart from JSON parsing the only route to an instance is
     * Builder.build, which validates.
     */
    private TidAuthArgs(Builder builder) {
        this.sPassAppId = builder.sPassAppId;
        this.sPassAppVer = builder.sPassAppVer;
        this.svcEventId = builder.svcEventId;
        this.siteId = builder.siteId;
        this.siteUrlHash = builder.siteUrlHash;
        this.svcBizCode = builder.svcBizCode;
        this.seId = builder.seId;
        this.callbackUrl = builder.callbackUrl;
        this.prtnrCerts = builder.prtnrCerts;
        this.nonce = builder.nonce;
        this.userData = builder.userData;
        this.authenticator = builder.authenticator;
        this.additionalData = builder.additionalData;
    }

    /**
     * Caught exceptions are rethrown as new exceptions of the same type. JsonSyntaxException and
     * JsonIOException carry the original as cause, while NullPointerException and
     * ClassCastException carry only its message. validate then runs outside the try block, so its
     * failures are not rewrapped.
     */
    public static TidAuthArgs fromJson(String json) {
        TidAuthArgs result = null;
        try {
            result = JsonHelper.fromJson(json, TidAuthArgs.class);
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
     * All twelve arguments go to the builder unchanged. additionalData is the only field not taken
     * here; it starts null and can be set later with Builder.setAdditionalData.
     */
    public static Builder newBuilder(String sPassAppId, String sPassAppVer, String svcEventId,
            String siteId, String siteUrlHash, String svcBizCode, String seId, String callbackUrl,
            String prtnrCerts, String nonce, String userData, String authenticator) {
        return new Builder(sPassAppId, sPassAppVer, svcEventId, siteId, siteUrlHash, svcBizCode,
                seId, callbackUrl, prtnrCerts, nonce, userData, authenticator);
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

    public String getAuthenticator() {
        return authenticator;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPrtnrCerts() {
        return prtnrCerts;
    }

    public String getSeId() {
        return seId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSiteUrlHash() {
        return siteUrlHash;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public String getUserData() {
        return userData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    /**
     * Every field is written out as plain text in declaration order, including nonce and
     * prtnrCerts, and a null field appears as "null" through string concatenation. Unlike the
     * other argument classes, this does not return toJson.
     */
    @Override
    public String toString() {
        return "TidAuthArgs{"
                + "sPassAppId = " + sPassAppId
                + ", sPassAppVer = " + sPassAppVer
                + ", svcEventId = " + svcEventId
                + ", siteId = " + siteId
                + ", siteUrlHash = " + siteUrlHash
                + ", svcBizCode = " + svcBizCode
                + ", seId = " + seId
                + ", callbackUrl = " + callbackUrl
                + ", prtnrCerts = " + prtnrCerts
                + ", nonce = " + nonce
                + ", userData = " + userData
                + ", authenticator = " + authenticator
                + ", additionalData = " + additionalData
                + "}";
    }

    @Override
    public void validate() {
        Preconditions.checkArgument((sPassAppId != null) && (sPassAppId.length() > 0), "sPassAppId is invalid");
        Preconditions.checkArgument((sPassAppVer != null) && (sPassAppVer.length() > 0), "sPassAppVer is invalid");
        Preconditions.checkArgument((svcEventId != null) && (svcEventId.length() > 0), "svcEventId is invalid");
        // siteId and siteUrlHash must be non-empty, which is why TidAppAuthArgs supplies a
        // placeholder for both rather than an empty string.
        Preconditions.checkArgument((siteId != null) && (siteId.length() > 0), "siteId is invalid");
        Preconditions.checkArgument((siteUrlHash != null) && (siteUrlHash.length() > 0),
                "siteUrlHash is invalid");
        // svcBizCode must be exactly three characters: "A01" passes and "A1" fails. This is
        // stricter than SimpleLogInAuthArgs, which only requires a non-empty value.
        Preconditions.checkArgument((svcBizCode != null) && (3 == svcBizCode.length()),
                "svcBizCode is invalid");
        // authenticator is tested twice: for being non-empty here, and for membership through
        // AuthenticatorType.contains at the end of the method.
        Preconditions.checkArgument((authenticator != null) && (authenticator.length() > 0),
                "authenticator is invalid");
        Preconditions.checkArgument((callbackUrl != null) && (callbackUrl.length() > 0),
                "callbackUrl is invalid");
        Preconditions.checkArgument((prtnrCerts != null) && (prtnrCerts.length() > 0),
                "prtnrCerts is invalid");
        Preconditions.checkArgument((nonce != null) && (nonce.length() > 0),
                "nonce is invalid");
        Preconditions.checkArgument(AuthenticatorType.contains(authenticator), "not supported authenticator type");
    }

    public static final class Builder implements
            Arguments.Builder {
        private final String sPassAppId;
        private final String sPassAppVer;
        private final String svcEventId;
        private final String siteId;
        private final String siteUrlHash;
        private final String svcBizCode;
        private final String seId;
        private final String callbackUrl;
        private final String prtnrCerts;
        private final String nonce;
        private final String userData;
        private final String authenticator;
        private String additionalData;

        /**
         * This constructor is package-private so that TidAppAuthArgs.newBuilder, in the same
         * package, can call it directly. Other callers go through newBuilder, which passes the
         * same twelve values in the same order.
         */
        Builder(String sPassAppId, String sPassAppVer, String svcEventId,
                String siteId, String siteUrlHash, String svcBizCode, String seId,
                String callbackUrl, String prtnrCerts, String nonce, String userData,
                String authenticator) {
            this.sPassAppId = sPassAppId;
            this.sPassAppVer = sPassAppVer;
            this.svcEventId = svcEventId;
            this.siteId = siteId;
            this.siteUrlHash = siteUrlHash;
            this.svcBizCode = svcBizCode;
            this.seId = seId;
            this.callbackUrl = callbackUrl;
            this.prtnrCerts = prtnrCerts;
            this.nonce = nonce;
            this.userData = userData;
            this.authenticator = authenticator;
            additionalData = null;
        }

        /**
         * build validates the assembled object before returning it, so a builder never hands back
         * an instance that fails validate.
         */
        public TidAuthArgs build() {
            TidAuthArgs result = new TidAuthArgs(this);
            result.validate();
            return result;
        }

        /**
         * validate does not check additionalData, so any value, including null, is accepted.
         * Calling this setter again replaces the earlier value.
         */
        public Builder setAdditionalData(String additionalData) {
            this.additionalData = additionalData;
            return this;
        }
    }
}
