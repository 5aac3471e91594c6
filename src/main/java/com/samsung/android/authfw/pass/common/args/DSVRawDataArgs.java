/*
 * Holds the three byte arrays from the handwriting input and sends them as JSON through
 * JsonHelper's Gson, which writes each byte[] as a JSON array of numbers. No field is checked:
 * validate is empty and build does not call it.
 */
package com.samsung.android.authfw.pass.common.args;

/**
 * What the handwriting (DSV) input view gives back: the raw point list, the drawn image and the
 * data Pass signed. Each is null on an error.
 */
public final class DSVRawDataArgs implements Arguments {
    /**
     * Arrays are kept by reference from the builder through to the getters, so changing one
     * changes what this object returns.
     */
    private final byte[] rawPointListData;
    private final byte[] binaryData;
    private final byte[] signedData;

    private DSVRawDataArgs(Builder builder) {
        this.rawPointListData = builder.rawPointListData;
        this.binaryData = builder.binaryData;
        this.signedData = builder.signedData;
    }

    public static Builder newBuilder(byte[] rawPointListData, byte[] binaryData, byte[] signedData) {
        return new Builder(rawPointListData, binaryData, signedData);
    }

    public byte[] getRawPointListData() {
        return rawPointListData;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public byte[] getSignedData() {
        return signedData;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    /**
     * Any mix of null and non-null arrays is accepted.
     */
    @Override
    public void validate() {
    }

    public static final class Builder implements Arguments.Builder {
        private final byte[] rawPointListData;
        private final byte[] binaryData;
        private final byte[] signedData;

        private Builder(byte[] rawPointListData, byte[] binaryData, byte[] signedData) {
            this.rawPointListData = rawPointListData;
            this.binaryData = binaryData;
            this.signedData = signedData;
        }

        @Override
        public DSVRawDataArgs build() {
            // Builds without copying or checking anything.
            return new DSVRawDataArgs(this);
        }
    }
}
