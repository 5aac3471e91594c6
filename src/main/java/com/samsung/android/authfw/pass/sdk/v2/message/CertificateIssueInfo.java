/*
 * Holds the inputs for issuing a certificate as an immutable message. It is made either through
 * newBuilder and build or by parsing JSON with fromJson, and both routes end in validate. Every
 * instance handed out therefore has a non-empty algorithm, refNumber, authCode and caAddress.
 * caCode, magicCode and certificationToken are carried as given. toJson writes the fields out
 * through the shared Gson of GsonHelper, so renaming a private field can change the JSON this
 * class writes and reads.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * Issue or reissue of a certificate by a CA (CMP): key algorithm, reference number, authorisation code, CA code and address.
 */
public class CertificateIssueInfo implements Message {
    private final String algorithm;
    private final String refNumber;
    private final String authCode;
    /**
     * This is a primitive, so JSON without this key parses to 0, and validate accepts 0 like any
     * other value.
     */
    private final int caCode;
    private final String caAddress;
    private final byte[] magicCode;
    private final String certificationToken;

    private CertificateIssueInfo(Builder builder) {
        this.algorithm = builder.algorithm;
        this.refNumber = builder.refNumber;
        this.authCode = builder.authCode;
        this.caCode = builder.caCode;
        this.caAddress = builder.caAddress;
        this.magicCode = builder.magicCode;
        this.certificationToken = builder.certificationToken;
    }

    public static Builder newBuilder(String algorithm, String refNumber, String authCode, int caCode, String caAddress, byte[] magicCode, String certificationToken) {
        return new Builder(algorithm, refNumber, authCode, caCode, caAddress, magicCode, certificationToken);
    }

    public static CertificateIssueInfo fromJson(String json) {
        CertificateIssueInfo result;
        // Parsing fills the fields without the private constructor or the Builder, so the validate
        // call below is the only check a parsed message gets.
        try {
            result = GsonHelper.fromJson(json, CertificateIssueInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is reported as empty input instead of being returned, so fromJson
        // never returns null.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public String getAuthCode() {
        return authCode;
    }

    public int getCaCode() {
        return caCode;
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
        // Checks run in field order and the first failure ends validation. For example, an empty
        // algorithm together with a null refNumber reports only "algorithm is invalid".
        checkArgument(algorithm != null && algorithm.length() > 0, "algorithm is invalid");
        checkArgument(refNumber != null && refNumber.length() > 0, "refNumber is invalid");
        checkArgument(authCode != null && authCode.length() > 0, "authCode is invalid");
        checkArgument(caAddress != null && caAddress.length() > 0, "caAddress is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String algorithm;
        private final String refNumber;
        private final String authCode;
        private final int caCode;
        private final String caAddress;
        private final byte[] magicCode;
        private final String certificationToken;

        private Builder(String algorithm, String refNumber, String authCode, int caCode, String caAddress, byte[] magicCode, String certificationToken) {
            this.algorithm = algorithm;
            this.refNumber = refNumber;
            this.authCode = authCode;
            this.caCode = caCode;
            this.caAddress = caAddress;
            this.magicCode = magicCode;
            this.certificationToken = certificationToken;
        }

        @Override
        public CertificateIssueInfo build() {
            // validate runs on the finished object, so build throws before an instance that breaks
            // a check can reach the caller.
            CertificateIssueInfo result = new CertificateIssueInfo(this);
            result.validate();
            return result;
        }
    }
}
