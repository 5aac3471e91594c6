/*
 * Reports the outcome of a certificate operation: an operation code, an int error code and an
 * optional additional result string, with JSON conversion. The code is validated against
 * CertificateRequest.OPERATION_LIST, so responses accept exactly the operations that requests do.
 * Objects come from the builder or from fromJson, and both paths validate first.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

public class CertificateResponse implements Message {
    public static final class Builder implements Message.Builder {
        private final String certificateCode;
        private final int errorCode;
        /**
         * Optional; it stays null unless setAdditionalResult is called before build.
         */
        private String additionalResult = null;

        private Builder(@CertificateRequest.CertificateOperation String certificateCode, int errorCode) {
            this.certificateCode = certificateCode;
            this.errorCode = errorCode;
        }

        public CertificateResponse build() {
            CertificateResponse certificateResponse = new CertificateResponse(this);
            certificateResponse.validate();
            return certificateResponse;
        }

        /**
         * Returns the same builder so calls can be chained. A later call overwrites an earlier
         * value, and null is allowed because validate ignores this field.
         */
        public Builder setAdditionalResult(String additionalResult) {
            this.additionalResult = additionalResult;
            return this;
        }
    }

    private final String certificateCode;
    private final int errorCode;
    private final String additionalResult;

    private CertificateResponse(Builder builder) {
        this.certificateCode = builder.certificateCode;
        this.errorCode = builder.errorCode;
        this.additionalResult = builder.additionalResult;
    }

    /**
     * Parsing exceptions are wrapped in IllegalArgumentException, and the parsed code is then
     * checked by validate.
     */
    public static CertificateResponse fromJson(String json) {
        CertificateResponse setupData = null;
        try {
            setupData = GsonHelper.fromJson(json, CertificateResponse.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public String getAdditionalResult() {
        return this.additionalResult;
    }
    public String getCertificateCode() {
        return this.certificateCode;
    }
    public int getErrorCode() {
        return this.errorCode;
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
        // errorCode is not range-checked, so any int passes, including zero or a negative value.
        checkArgument(CertificateRequest.OPERATION_LIST.contains(certificateCode), "certificationCode is invalid");
    }
}
