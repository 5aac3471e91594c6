/*
 * Holds a certificate renewal request as an immutable message. It is created through newBuilder
 * and build or parsed by fromJson, and validate runs on both routes. The certificate bytes and
 * caAddress must be non-empty. algorithm, magicCode and certificationToken are not checked, so
 * algorithm may be null or empty here, unlike in the issue message.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * Update (renewal) of a certificate held by Pass.
 */
public class CertificateUpdateInfo implements Message {
    private final String algorithm;
    private final byte[] certificate;
    private final String caAddress;
    private final byte[] magicCode;
    private final String certificationToken;

    private CertificateUpdateInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.certificate = builder.certificate;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    public static Builder newBuilder(String algorithm, byte[] certificate, String caAddress, byte[] magicCode, String certificationToken) {
        return new Builder(algorithm, certificate, caAddress, magicCode, certificationToken);
    }

    public static CertificateUpdateInfo fromJson(String json) {
        CertificateUpdateInfo result;
        try {
            // Parsing bypasses the Builder, so the validate call after the null check is the only
            // validation a parsed update receives.
            result = GsonHelper.fromJson(json, CertificateUpdateInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result becomes an "json is empty" exception, so a returned object is never
        // null.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public String getCaAddress() {
        return caAddress;
    }

    public byte[] getMagicCode() {
        return magicCode;
    }

    public String getCertificationToken() {
        return certificationToken;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // The checks stop at the first failure. For example, an empty certificate array with a
        // valid caAddress fails with "certificate is invalid".
        checkArgument(certificate != null && certificate.length > 0, "certificate is invalid");
        checkArgument(caAddress != null && caAddress.length() > 0, "caAddress is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final byte[] certificate;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        private Builder(String algorithm, byte[] certificate, String caAddress, byte[] magicCode, String certificationToken) {
            this.algorithm = algorithm;
            this.certificate = certificate;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateUpdateInfo build() {
            // Validation happens after construction, so an invalid builder state throws here
            // rather than yielding an instance.
            CertificateUpdateInfo result = new CertificateUpdateInfo(this);
            result.validate();
            return result;
        }
    }
}
