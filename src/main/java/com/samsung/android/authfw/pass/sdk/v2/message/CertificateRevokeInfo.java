/*
 * Holds a revocation request as an immutable message. It is made by newBuilder and build or parsed
 * by fromJson, and both routes call validate before an instance is handed out. Only the
 * certificate bytes and caAddress must be non-empty. revokeReason, magicCode and
 * certificationToken are carried as given, and toJson writes all of them through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * Revocation of a certificate held by Pass, with the reason.
 */
public class CertificateRevokeInfo implements Message {
    private final byte[] certificate;
    /**
     * Any int is accepted, and JSON without this key parses to 0.
     */
    private final int revokeReason;
    private final String caAddress;
    private final byte[] magicCode;
    private final String certificationToken;

    private CertificateRevokeInfo(Builder builder) {
        this.certificate = builder.certificate;
        this.revokeReason = builder.revokeReason;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    public static Builder newBuilder(byte[] certificate, int revokeReason, String caAddress, byte[] magicCode, String certificationToken) {
        return new Builder(certificate, revokeReason, caAddress, magicCode, certificationToken);
    }

    public static CertificateRevokeInfo fromJson(String json) {
        CertificateRevokeInfo result;
        try {
            // Fields parsed here skip the Builder, so the validate call below is the only check
            // they get.
            result = GsonHelper.fromJson(json, CertificateRevokeInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null result from the helper is treated as empty input, so fromJson never returns null.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public int getRevokeReason() {
        return revokeReason;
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
        // A zero-length certificate array fails just like null. caAddress is checked only after
        // the certificate passes, so one call reports at most one problem.
        checkArgument(certificate != null && certificate.length > 0, "certificate is invalid");
        checkArgument(caAddress != null && caAddress.length() > 0, "caAddress is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final byte[] certificate;
        private final int revokeReason;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        private Builder(byte[] certificate, int revokeReason, String caAddress, byte[] magicCode, String certificationToken) {
            this.certificate = certificate;
            this.revokeReason = revokeReason;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateRevokeInfo build() {
            // validate runs before return, so build throws instead of handing out a message that
            // lacks either required field.
            CertificateRevokeInfo result = new CertificateRevokeInfo(this);
            result.validate();
            return result;
        }
    }
}
