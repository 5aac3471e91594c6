/*
 * Bundles signed data bytes with a CA code, an ocspAddress string and additional JSON for an
 * online certificate check, and serializes them to and from JSON. validate checks only the signed
 * data and ocspAddress, so caCode and additionalDataJson pass through exactly as given. The
 * builder constructor is public and also reachable through newBuilder. Either way, build validates
 * before returning.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

public class CertificateOnlineVerifyInfo implements Message {
    public static final class Builder implements Message.Builder {
        private final byte[] p7SignedData;
        private final int caCode;
        private final String ocspAddress;
        private final String additionalDataJson;

        /**
         * Keeps the caller's array reference; nothing is checked until build.
         */
        public Builder(byte[] p7SignedData, int caCode, String ocspAddress, String additionalDataJson) {
            this.p7SignedData = p7SignedData;
            this.caCode = caCode;
            this.ocspAddress = ocspAddress;
            this.additionalDataJson = additionalDataJson;
        }

        public CertificateOnlineVerifyInfo build() {
            CertificateOnlineVerifyInfo certificateInfo = new CertificateOnlineVerifyInfo(this);
            certificateInfo.validate();
            return certificateInfo;
        }
    }

    private final byte[] p7SignedData;
    private final int caCode;
    private final String ocspAddress;
    private final String additionalDataJson;

    private CertificateOnlineVerifyInfo(Builder builder) {
        this.p7SignedData = builder.p7SignedData;
        this.caCode = builder.caCode;
        this.ocspAddress = builder.ocspAddress;
        this.additionalDataJson = builder.additionalDataJson;
    }

    /**
     * Each caught parsing exception becomes an IllegalArgumentException wrapping the cause, and a
     * successfully parsed object must still pass validate.
     */
    public static CertificateOnlineVerifyInfo fromJson(String json) {
        CertificateOnlineVerifyInfo setupData = null;
        try {
            setupData = GsonHelper.fromJson(json, CertificateOnlineVerifyInfo.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public static Builder newBuilder(byte[] p7SignedData, int caCode, String ocspAddress, String additionalDataJson) {
        return new Builder(p7SignedData, caCode, ocspAddress, additionalDataJson);
    }

    public String getAdditionalDataJson() {
        return this.additionalDataJson;
    }
    public int getCaCode() {
        return this.caCode;
    }
    public String getOcspAddress() {
        return this.ocspAddress;
    }
    /**
     * Returns the array the object holds, which is the same one the builder received. Writing into
     * it therefore changes this message too.
     */
    public byte[] getP7SignedData() {
        return this.p7SignedData;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {

        // An empty array such as new byte[0] is rejected just as null is. ocspAddress is checked
        // only for being non-empty, not for its format.
        checkArgument(p7SignedData != null && p7SignedData.length != 0, "p7SignedData is invalid");
        checkArgument(!TextUtils.isEmpty(ocspAddress), "ocspAddress is invalid");
    }
}
