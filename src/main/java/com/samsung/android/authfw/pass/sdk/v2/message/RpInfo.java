/*
 * Identifies the calling relying party as an immutable message built via newBuilder and build or
 * parsed by fromJson. Both routes call validate, which requires a non-empty appId and packageName.
 * appVer is carried as given and may be null. toJson writes all three fields through the shared
 * Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;

/**
 * The relying party of a request: its app id and version, and the calling package.
 */
public class RpInfo implements Message {
    private final String appId;
    private final String appVer;
    private final String packageName;

    private RpInfo(Builder builder) {
        this.appId = builder.appId;
        this.appVer = builder.appVer;
        this.packageName = builder.packageName;
    }

    public static Builder newBuilder(String appId, String appVer, String packageName) {
        return new Builder(appId, appVer, packageName);
    }

    public static RpInfo fromJson(String json) {
        RpInfo result;
        try {
            // Parsing skips the Builder, so validate below is the only check on the parsed fields.
            result = GsonHelper.fromJson(json, RpInfo.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null result from the helper is treated as empty input instead of being returned.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // appVer is left out of the checks, so an RpInfo with no version still validates. An empty
        // appId fails first and hides any packageName problem.
        checkArgument(appId != null && appId.length() > 0, "appId is invalid");
        checkArgument(packageName != null && packageName.length() > 0, "packageName is invalid");
    }

    public static final class Builder implements Message.Builder {
        private final String appId;
        private final String appVer;
        private final String packageName;

        private Builder(String appId, String appVer, String packageName) {
            this.appId = appId;
            this.appVer = appVer;
            this.packageName = packageName;
        }

        @Override
        public RpInfo build() {
            // The object is validated before return, so build throws on a missing appId or
            // packageName.
            RpInfo result = new RpInfo(this);
            result.validate();
            return result;
        }
    }
}
