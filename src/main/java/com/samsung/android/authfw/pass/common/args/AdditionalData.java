/*
 * An immutable argument object that carries an app id, a version, and optional version-specific
 * data, key scheme and certificate scheme. It is created either through Builder or by parsing
 * JSON, and both paths end in validate. A returned instance therefore has a non-null appId and
 * version, and any scheme that is set is one that KeyScheme.contains or CertificateScheme.contains
 * accepts. toJson and toString both serialize through JsonHelper.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.authfw.pass.common.CertificateScheme;
import com.samsung.android.authfw.pass.common.KeyScheme;

public final class AdditionalData implements Arguments {
    private final String appId;
    private final String version;
    private final String versionSpecificData;
    private final String keyScheme;
    private final String certificateScheme;

    private AdditionalData(Builder builder) {
        this.appId = builder.appId;
        this.version = builder.version;
        this.versionSpecificData = builder.versionSpecificData;
        this.keyScheme = builder.keyScheme;
        this.certificateScheme = builder.certificateScheme;
    }

    /**
     * Parse failures of the four caught kinds are rewrapped as IllegalArgumentException with the
     * original exception as cause. An IllegalArgumentException thrown by validate passes through
     * unchanged, so callers see one exception type for bad input.
     */
    public static AdditionalData fromJson(String json) {
        try {
            AdditionalData result = JsonHelper.fromJson(json, AdditionalData.class);
            result.validate();
            return result;
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(e);
        } catch (JsonIOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * appId and version are fixed here. versionSpecificData, keyScheme and certificateScheme start
     * null and are optional.
     */
    public static Builder newBuilder(String appId, String version) {
        return new Builder(appId, version);
    }

    public String getAppId() {
        return appId;
    }

    public String getCertificateScheme() {
        return certificateScheme;
    }

    public String getKeyScheme() {
        return keyScheme;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionSpecificData() {
        return versionSpecificData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Only appId and version must be present, and empty strings still pass. A null keyScheme or
     * certificateScheme skips its lookup, so only a non-null value outside the known set fails;
     * for example, keyScheme "X" fails when KeyScheme.contains("X") is false.
     */
    @Override
    public void validate() {
        if (appId == null) {
            throw new IllegalArgumentException("appId is null");
        }

        if (version == null) {
            throw new IllegalArgumentException("version is null");
        }

        if (keyScheme != null && !KeyScheme.contains(keyScheme)) {
            throw new IllegalArgumentException("keyScheme is invalid : " + keyScheme);
        }

        if (certificateScheme != null && !CertificateScheme.contains(certificateScheme)) {
            throw new IllegalArgumentException("certificateScheme is invalid : " + certificateScheme);
        }
    }

    public static final class Builder implements
            Arguments.Builder {
        private final String appId;
        private final String version;
        private String versionSpecificData;
        private String keyScheme;
        private String certificateScheme;

        private Builder(String appId, String version) {
            this.appId = appId;
            this.version = version;
            this.versionSpecificData = null;
            this.keyScheme = null;
            this.certificateScheme = null;
        }

        /**
         * Checking happens here rather than in the setters, so setters may be called in any order
         * and any number of times. The last value set wins, and an invalid scheme surfaces only at
         * build time.
         */
        public AdditionalData build() {
            AdditionalData result = new AdditionalData(this);
            result.validate();
            return result;
        }

        public Builder setCertificateScheme(String certificateScheme) {
            this.certificateScheme = certificateScheme;
            return this;
        }

        public Builder setKeyScheme(String keyScheme) {
            this.keyScheme = keyScheme;
            return this;
        }

        public Builder setVersionSpecificData(String versionSpecificData) {
            this.versionSpecificData = versionSpecificData;
            return this;
        }
    }
}
