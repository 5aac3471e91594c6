/*
 * An immutable argument set for a simple log-in authentication request: four identifying strings,
 * an authenticator name, raw wrapped bytes and optional additional data. Builder.build and
 * fromJson both call validate before returning an instance. validate requires the four identifiers
 * to be non-empty and the authenticator to be accepted by AuthenticatorType.contains. JSON
 * conversion in both directions goes through JsonHelper, and toString returns that same JSON text.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.authfw.pass.common.AuthenticatorType;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

public class SimpleLogInAuthArgs implements Arguments {
    private final String sPassAppId;
    private final String sPassAppVer;
    private final String svcEventId;
    private final String svcBizCode;
    private final String authenticator;
    /**
     * The array reference is stored by the constructor and returned by getWrappedData without
     * copying. A caller that later changes the array it passed in, or the one it received, changes
     * what this object holds. validate does not look at it.
     */
    private final byte[] wrappedData;
    private final String additionalData;

    /**
     * This constructor is public, so an instance made directly with new skips the validate call
     * that Builder.build performs.
     */
    public SimpleLogInAuthArgs(Builder builder) {
        sPassAppId = builder.sPassAppId;
        sPassAppVer = builder.sPassAppVer;
        svcEventId = builder.svcEventId;
        svcBizCode = builder.svcBizCode;
        authenticator = builder.authenticator;
        wrappedData = builder.wrappedData;
        additionalData = builder.additionalData;
    }

    /**
     * Each caught parse exception is rethrown as a new exception of the same type. Syntax and I/O
     * errors keep the original as cause, while NullPointerException and ClassCastException keep
     * only its message. validate runs after the try block, so its failures are not rewrapped.
     */
    public static SimpleLogInAuthArgs fromJson(String json) {
        SimpleLogInAuthArgs result = null;
        try {
            result = JsonHelper.fromJson(json, SimpleLogInAuthArgs.class);
        } catch (JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        } catch (NullPointerException e) {
            throw new NullPointerException(e.getMessage());
        } catch (ClassCastException e) {
            throw new ClassCastException(e.getMessage());
        } catch (JsonIOException e) {
            throw new JsonIOException(e);
        }
        result.validate();
        return result;
    }

    /**
     * All six values are required and fixed here. Only additionalData can be set afterwards,
     * through Builder.setAdditionalData.
     */
    public static Builder newBuilder(String sPassAppId, String sPassAppVer, String svcEventId,
            String svcBizCode, String authenticator, byte[] wrappedData) {
        return new Builder(sPassAppId, sPassAppVer, svcEventId, svcBizCode, authenticator,
                wrappedData);
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public String getAppId() {
        return sPassAppId;
    }

    public String getAppVer() {
        return sPassAppVer;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public String getSvcBizCode() {
        return svcBizCode;
    }

    public String getSvcEventId() {
        return svcEventId;
    }

    public byte[] getWrappedData() {
        return wrappedData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // The && short-circuits, so a null value fails the check instead of reaching length(). In
        // this class svcBizCode only needs to be non-empty, unlike the exactly-three-character
        // rule in SimpleLogInTransactionArgs and TidAuthArgs. wrappedData and additionalData are
        // not checked.
        Preconditions.checkArgument((sPassAppId != null) && (sPassAppId.length() > 0), "sPassAppId is invalid");
        Preconditions.checkArgument((sPassAppVer != null) && (sPassAppVer.length() > 0), "sPassAppVer is invalid");
        Preconditions.checkArgument((svcEventId != null) && (svcEventId.length() > 0), "svcEventId is invalid");
        Preconditions.checkArgument((svcBizCode != null) && (svcBizCode.length() > 0), "svcBizCode is invalid");
        // authenticator gets no separate null or empty check here; the whole test is
        // AuthenticatorType.contains.
        Preconditions.checkArgument(AuthenticatorType.contains(authenticator), "authenticator is invalid");
    }

    public static final class Builder implements
            Arguments.Builder {
        private final String sPassAppId;
        private final String sPassAppVer;
        private final String svcEventId;
        private final String svcBizCode;
        private final String authenticator;
        private final byte[] wrappedData;
        private String additionalData;

        private Builder(String sPassAppId, String sPassAppVer, String svcEventId,
                String svcBizCode, String authenticator, byte[] wrappedData) {
            this.sPassAppId = sPassAppId;
            this.sPassAppVer = sPassAppVer;
            this.svcEventId = svcEventId;
            this.svcBizCode = svcBizCode;
            this.authenticator = authenticator;
            this.wrappedData = wrappedData;
            additionalData = null;
        }

        /**
         * Every value except additionalData is final in the builder, so build checks the
         * combination exactly as newBuilder received it, plus any additionalData set since.
         */
        @Override
        public SimpleLogInAuthArgs build() {
            SimpleLogInAuthArgs result = new SimpleLogInAuthArgs(this);
            result.validate();
            return result;
        }

        public Builder setAdditionalData(String additionalData) {
            this.additionalData = additionalData;
            return this;
        }
    }
}
