/*
 * Pairs a certificate operation code with a certificateInfo string and converts the pair to and
 * from JSON. The five operation strings are declared in CertificateOperation and registered in
 * OPERATION_LIST, which validate checks. CertificateResponse reads this same list, so a code added
 * here becomes valid for both messages.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

import java.util.ArrayList;

public class CertificateRequest implements Message {
    public static final class Builder implements Message.Builder {
        private final String certificateCode;
        private final String certificateInfo;

        private Builder(@CertificateOperation String certificateCode, String certificateInfo) {
            this.certificateCode = certificateCode;
            this.certificateInfo = certificateInfo;
        }

        public CertificateRequest build() {
            CertificateRequest certificateRequest = new CertificateRequest(this);
            certificateRequest.validate();
            return certificateRequest;
        }
    }

    /**
     * Marks String parameters and getters only. The real restriction on codes is the
     * OPERATION_LIST check in validate.
     */
    public @interface CertificateOperation {
        String CERTIFICATE_ISSUE = "certificate_issue";
        String CERTIFICATE_UPDATE = "certificate_update";
        String CERTIFICATE_RE_ISSUE = "certificate_re_issue";
        String CERTIFICATE_REVOKE = "certificate_revoke";
        String CERTIFICATE_ONLINE_VERIFY = "certificate_online_verify";
    }

    /**
     * Package-visible so that CertificateResponse can validate against it. It is filled once by
     * the static block.
     */
    static ArrayList<String> OPERATION_LIST = new ArrayList<>();

    static {
        // Registration order differs from declaration order, but contains ignores order, so only
        // membership matters.
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_ISSUE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_RE_ISSUE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_REVOKE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_UPDATE);
        OPERATION_LIST.add(CertificateOperation.CERTIFICATE_ONLINE_VERIFY);
    }

    private final String certificateCode;
    private final String certificateInfo;

    private CertificateRequest(Builder builder) {
        this.certificateCode = builder.certificateCode;
        this.certificateInfo = builder.certificateInfo;
    }

    /**
     * Parsing exceptions are wrapped in IllegalArgumentException, and the result then goes through
     * the same validate as build.
     */
    public static CertificateRequest fromJson(String json) {
        CertificateRequest setupData = null;
        try {
            setupData = GsonHelper.fromJson(json, CertificateRequest.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    /**
     * Unlike the builder constructor, this parameter carries no annotation; the code is checked
     * only in build.
     */
    public static Builder newBuilder(String certificateCode, String certificateInfo) {
        return new Builder(certificateCode, certificateInfo);
    }

    public String getCertificateCode() {
        return certificateCode;
    }
    public String getCertificateInfo() {
        return this.certificateInfo;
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
        // An unknown code such as "certificate_delete" fails here before certificateInfo is
        // examined. Neither message includes the rejected value.
        checkArgument(OPERATION_LIST.contains(certificateCode), "certificationCode is invalid");
        checkArgument(!TextUtils.isEmpty(certificateInfo), "certificateInfo is invalid");
    }
}
