/*
 * Holds signed data, a result hash and a ParcelFileDescriptor for large plain data for a
 * verification step, with JSON conversion. validate requires only non-empty signed data, so
 * resultHash and largePlainData may be null or empty. Values come either from the public builder
 * constructor, from newBuilder, or from fromJson, and every one of these paths ends in validate.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.os.ParcelFileDescriptor;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

public class CertificateP7VerifyInfo implements Message {
    public static final class Builder implements Message.Builder {
        private final byte[] p7SignedData;
        private final byte[] resultHash;
        /**
         * Held as a descriptor rather than as bytes. Nothing in this class opens, reads or closes
         * it, so its lifetime stays with whoever created it.
         */
        private final ParcelFileDescriptor largePlainData;

        public Builder(byte[] p7SignedData, byte[] resultHash, ParcelFileDescriptor largePlainData) {
            this.p7SignedData = p7SignedData;
            this.resultHash = resultHash;
            this.largePlainData = largePlainData;
        }

        public CertificateP7VerifyInfo build() {
            CertificateP7VerifyInfo certificateInfo = new CertificateP7VerifyInfo(this);
            certificateInfo.validate();
            return certificateInfo;
        }
    }

    private final byte[] p7SignedData;
    private final byte[] resultHash;
    private final ParcelFileDescriptor largePlainData;

    private CertificateP7VerifyInfo(Builder builder) {
        this.p7SignedData = builder.p7SignedData;
        this.resultHash = builder.resultHash;
        this.largePlainData = builder.largePlainData;
    }

    /**
     * Each caught exception is rethrown as IllegalArgumentException with its cause, and the parsed
     * object must still pass validate.
     */
    public static CertificateP7VerifyInfo fromJson(String json) {
        CertificateP7VerifyInfo setupData = null;
        try {
            setupData = GsonHelper.fromJson(json, CertificateP7VerifyInfo.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public static Builder newBuilder(byte[] p7SignedData, byte[] resultHash, ParcelFileDescriptor largePlainData) {
        return new Builder(p7SignedData, resultHash, largePlainData);
    }

    public ParcelFileDescriptor getLargePlainData() {
        return this.largePlainData;
    }
    /**
     * Returns the stored array itself, the one handed to the builder, not a copy.
     */
    public byte[] getP7SignedData() {
        return this.p7SignedData;
    }
    public byte[] getResultHash() {
        return this.resultHash;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // new byte[0] fails just as null does. resultHash and largePlainData are deliberately not
        // required here.
        checkArgument(p7SignedData != null && p7SignedData.length != 0, "p7SignedData is invalid");
    }
}
