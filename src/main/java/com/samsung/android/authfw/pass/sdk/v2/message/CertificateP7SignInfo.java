/*
 * Holds the inputs for a PKCS#7 signing request as an immutable message. It is built through
 * newBuilder and build or parsed by fromJson, and both routes end in validate. The data to sign
 * comes either inline as plainData or as an open file in largePlainData, and validate requires one
 * of them plus a non-empty algorithm. svcUserId, certificationToken, additionalData, certificate
 * and withCRL pass through unchecked. toJson serializes every field through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.os.ParcelFileDescriptor;
import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * A PKCS#7 signature over plain data with a certificate held by Pass; data over the binder limit comes as a file.
 */
public class CertificateP7SignInfo implements Message {
    private final String algorithm;
    private final String svcUserId;
    private final String certificationToken;
    private final String additionalData;
    private final byte[] certificate;
    private final byte[] plainData;
    /**
     * This file-descriptor alternative to plainData lets validate accept a null or empty plainData
     * whenever it is set.
     */
    private final ParcelFileDescriptor largePlainData;
    /**
     * This is a primitive, so JSON without this key parses to false.
     */
    private final boolean withCRL;

    private CertificateP7SignInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.svcUserId = builder.svcUserId;
        this.certificationToken = builder.certificationToken;
        this.additionalData = builder.additionalData;
        this.certificate = builder.certificate;
        this.plainData = builder.plainData;
        this.largePlainData = builder.largePlainData;
        this.withCRL = builder.withCRL;
    }

    public static Builder newBuilder(String algorithm, String svcUserId, String certificationToken, String additionalData, byte[] certificate, byte[] plainData, ParcelFileDescriptor largePlainData, boolean withCRL) {
        return new Builder(algorithm, svcUserId, certificationToken, additionalData, certificate, plainData, largePlainData, withCRL);
    }

    public static CertificateP7SignInfo fromJson(String json) {
        CertificateP7SignInfo result;
        try {
            // Parsing does not go through the Builder, so the validate call below is what enforces
            // the data rule on parsed input.
            result = GsonHelper.fromJson(json, CertificateP7SignInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is turned into an exception, so callers never receive null from
        // fromJson.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSvcUserId() {
        return svcUserId;
    }

    public String getCertificationToken() {
        return certificationToken;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public byte[] getPlainData() {
        return plainData;
    }

    public ParcelFileDescriptor getLargePlainData() {
        return largePlainData;
    }

    public boolean getWithCRL() {
        return withCRL;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        checkArgument(algorithm != null && algorithm.length() > 0, "algorithm is invalid");
        // This passes when plainData has at least one byte or largePlainData is non-null. For
        // example, a zero-length plainData with no file fails with "plainData is invalid", while
        // the same empty array with a file descriptor passes. When both are given, both stay in
        // the message and nothing here picks one.
        checkArgument((plainData != null && plainData.length > 0) || largePlainData != null, "plainData is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final String svcUserId;
        private final String certificationToken;
        private final String additionalData;
        private final byte[] certificate;
        private final byte[] plainData;
        private final ParcelFileDescriptor largePlainData;
        private final boolean withCRL;

        private Builder(String algorithm, String svcUserId, String certificationToken, String additionalData, byte[] certificate, byte[] plainData, ParcelFileDescriptor largePlainData, boolean withCRL) {
            this.algorithm = algorithm;
            this.svcUserId = svcUserId;
            this.certificationToken = certificationToken;
            this.additionalData = additionalData;
            this.certificate = certificate;
            this.plainData = plainData;
            this.largePlainData = largePlainData;
            this.withCRL = withCRL;
        }

        @Override
        public CertificateP7SignInfo build() {
            // validate runs on the built instance, so an invalid combination throws here instead
            // of being returned.
            CertificateP7SignInfo result = new CertificateP7SignInfo(this);
            result.validate();
            return result;
        }
    }
}
