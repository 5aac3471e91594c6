/*
 * Holds the framework's reply as an immutable message made by newBuilder and build or parsed by
 * fromJson. validate checks nothing, so any requestCode and any result string, null included, are
 * accepted. toJson writes both fields through the shared Gson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import com.google.gson.JsonParseException;

/**
 * Reply of the framework to a SamsungPassRequest: the request code it answers and its result JSON.
 */
public class SamsungPassResponse implements Message {
    private final int requestCode;
    private final String result;

    private SamsungPassResponse(Builder builder) {
        this.requestCode = builder.requestCode;
        this.result = builder.result;
    }

    public static Builder newBuilder(int requestCode, String result) {
        return new Builder(requestCode, result);
    }

    public static SamsungPassResponse fromJson(String json) {
        SamsungPassResponse result;
        try {
            // A missing requestCode in the JSON parses to 0, and since validate is empty it is
            // returned as 0.
            result = GsonHelper.fromJson(json, SamsungPassResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        // A null parse result is rejected, so fromJson never returns null even though the fields
        // are unchecked.
        if (result == null) {
            throw new IllegalArgumentException("json is empty");
        }
        result.validate();
        return result;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    /**
     * There are no checks, so this call always returns normally.
     */
    @Override
    public void validate() {
    }

    public static final class Builder implements Message.Builder {
        private final int requestCode;
        private final String result;

        private Builder(int requestCode, String result) {
            this.requestCode = requestCode;
            this.result = result;
        }

        @Override
        public SamsungPassResponse build() {
            // This local named result shadows the Builder's result field, but the constructor
            // reads the field through the Builder reference, so both values are still carried
            // over.
            SamsungPassResponse result = new SamsungPassResponse(this);
            result.validate();
            return result;
        }
    }
}
