package com.samsung.android.authfw.pass.common.args;

/**
 * Optional data of an OCSP check: the requestor name put in the OCSP request.
 */
public final class OcspAdditionalData implements Arguments {
    private final String requestorName;

    private OcspAdditionalData(Builder builder) {
        this.requestorName = builder.requestorName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getRequestorName() {
        return requestorName;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
    }

    public static final class Builder implements Arguments.Builder {
        private String requestorName;

        public Builder setRequestorName(String requestorName) {
            this.requestorName = requestorName;
            return this;
        }

        @Override
        public OcspAdditionalData build() {
            return new OcspAdditionalData(this);
        }
    }
}
