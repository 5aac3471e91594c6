/*
 * An argument set for app-based authentication. It wraps a fully built TidAuthArgs and adds
 * idvLevel, docType, a useTID code and a deliver code. newBuilder first builds and validates the
 * inner TidAuthArgs with placeholder site fields, then hands it to Builder. build and fromJson
 * both run validate, which checks the wrapped object again along with useTID and deliver. getAppId
 * and getAuthenticator delegate to the wrapped object.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

public class TidAppAuthArgs implements Arguments {
    private final TidAuthArgs tidAuthArgs;
    private final int idvLevel;
    private final int docType;
    private final String useTID;
    private final String deliver;

    private TidAppAuthArgs(Builder builder) {
        tidAuthArgs = builder.tidAuthArgs;
        idvLevel = builder.idvLevel;
        docType = builder.docType;
        useTID = builder.useTID;
        deliver = builder.deliver;
    }

    public static TidAppAuthArgs fromJson(String json) {
        TidAppAuthArgs result = null;
        try {
            result = JsonHelper.fromJson(json, TidAppAuthArgs.class);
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
     * The inner TidAuthArgs is built and validated right here, so a bad shared value, such as an
     * empty callbackUrl or a svcBizCode that is not three characters long, fails in newBuilder
     * before the outer build runs. siteId and siteUrlHash get a non-empty placeholder because
     * TidAuthArgs.validate rejects empty values for them. seId "" and userData null pass because
     * that validate does not check them. idvLevel and docType are not checked anywhere.
     */
    public static Builder newBuilder(String sPassAppId,
            String sPassAppVer,
            String svcEventId,
            String svcBizCode,
            String callbackUrl,
            String prtnrCerts,
            String nonce,
            int idvLevel,
            int docType,
            String useTID,
            String deliver,
            String authenticator) {
        // siteId and siteUrlHash are not applicable for app authentication; seId is left empty
        TidAuthArgs.Builder tidAuthArgsBuilder = new TidAuthArgs.Builder(
                sPassAppId,
                sPassAppVer,
                svcEventId,
                "__SPASS_PARAM_NA__",
                "__SPASS_PARAM_NA__",
                svcBizCode,
                "",
                callbackUrl,
                prtnrCerts,
                nonce,
                null,
                authenticator);
        // The returned Builder has no setters, so every value is fixed at this point. The inner
        // args keep a null additionalData because setAdditionalData is never called on that
        // builder.
        return new Builder(tidAuthArgsBuilder.build(), idvLevel, docType, useTID, deliver);
    }

    public String getAppId() {
        return tidAuthArgs.getAppId();
    }

    public String getAuthenticator() {
        return tidAuthArgs.getAuthenticator();
    }

    public String getDeliver() {
        return deliver;
    }

    public int getDocType() {
        return docType;
    }

    public int getIdvLevel() {
        return idvLevel;
    }

    public TidAuthArgs getTidAuthArgs() {
        return tidAuthArgs;
    }

    public String getUseTID() {
        return useTID;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    /**
     * tidAuthArgs is null-checked before its own validate is called. idvLevel and docType are not
     * checked. useTID must be exactly three characters and deliver exactly one, so a deliver of
     * "Y" passes while "" or "YN" fails.
     */
    @Override
    public void validate() {
        Preconditions.checkArgument(tidAuthArgs != null, "tidAuthArgs is invalid");
        tidAuthArgs.validate();
        Preconditions.checkArgument((useTID != null) && (3 == useTID.length()), "useTID is invalid");
        Preconditions.checkArgument((deliver != null) && (1 == deliver.length()), "deliver is invalid");
    }

    public static final class Builder implements
            com.samsung.android.authfw.pass.common.args.Arguments.Builder {
        private final TidAuthArgs tidAuthArgs;
        private final int idvLevel;
        private final int docType;
        private final String useTID;
        private final String deliver;

        /**
         * This constructor is package-private, so code outside the package can only get a Builder
         * through newBuilder.
         */
        Builder(TidAuthArgs tidAuthArgs,
                int idvLevel,
                int docType,
                String useTID,
                String deliver) {
            this.tidAuthArgs = tidAuthArgs;
            this.idvLevel = idvLevel;
            this.docType = docType;
            this.useTID = useTID;
            this.deliver = deliver;
        }

        public TidAppAuthArgs build() {
            TidAppAuthArgs result = new TidAppAuthArgs(this);
            result.validate();
            return result;
        }
    }
}
