/*
 * Describes a request by an operation code, an operation string and an RpInfo, plus a random
 * requestCode drawn per instance, and converts all of these to and from JSON. build and fromJson
 * both run validate before returning. validate requires the code to be one of the five in
 * PASS_OPERATION_LIST and the operation string to be non-empty. rpInfo is not checked and may be
 * null.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Random;

public class SamsungPassRequest implements Message {
    public static final String KEY_SAMSUNG_PASS_REQUEST = "key_samsung_pass_request";
    public static final class Builder implements Message.Builder {
        /**
         * These fields are not final but have no setters, so they keep the values passed to
         * newBuilder.
         */
        private String operationCode;
        private String operation;
        private RpInfo rpInfo;

        private Builder(String operationCode, String operation, RpInfo rpInfo) {
            this.operationCode = operationCode;
            this.operation = operation;
            this.rpInfo = rpInfo;
        }

        public SamsungPassRequest build() {
            SamsungPassRequest setupData = new SamsungPassRequest(this);
            setupData.validate();
            return setupData;
        }
    }

    public @interface Operation {
        String OPERATION_AUTHENTICATION = "operation_authentication";
        String OPERATION_AUTHENTICATION_SIGN = "operation_authentication_sign";
        String OPERATION_CERTIFICATE = "operation_certificate";
        String OPERATION_CERTIFICATE_P7SIGN = "operation_certificate_p7sign";
        String OPERATION_CERTIFICATE_P7VERIFY = "operation_certificate_p7verify";
    }

    /**
     * Filled by the static block with all five Operation constants. validate calls contains, so
     * matching is exact.
     */
    static ArrayList<String> PASS_OPERATION_LIST = new ArrayList<>();

    static {
        PASS_OPERATION_LIST.add(Operation.OPERATION_AUTHENTICATION);
        PASS_OPERATION_LIST.add(Operation.OPERATION_AUTHENTICATION_SIGN);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE_P7SIGN);
        PASS_OPERATION_LIST.add(Operation.OPERATION_CERTIFICATE_P7VERIFY);
    }

    /**
     * Seeded with the current time and drawn with nextInt(Integer.MAX_VALUE), so the value lies
     * between 0 and Integer.MAX_VALUE - 1 and is never negative. It is set during construction
     * before the constructor body copies in the builder values.
     */
    private final int requestCode = (new Random(System.currentTimeMillis())).nextInt(Integer.MAX_VALUE);
    @Operation
    private final String operationCode;
    private final String operation;
    private final RpInfo rpInfo;

    private SamsungPassRequest(Builder builder) {
        this.operationCode = builder.operationCode;
        this.operation = builder.operation;
        this.rpInfo = builder.rpInfo;
    }

    /**
     * Malformed input and the other caught exceptions become IllegalArgumentException with their
     * cause, and the parsed object must then pass validate.
     */
    public static SamsungPassRequest fromJson(String jsonString) {
        SamsungPassRequest setupData = null;
        try {
            setupData = GsonHelper.fromJson(jsonString, SamsungPassRequest.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public static Builder newBuilder(@Operation String operationCode, String operation, RpInfo rpInfo) {
        return new Builder(operationCode, operation, rpInfo);
    }

    public String getOperation() {
        return operation;
    }
    @Operation
    public String getOperationCode() {
        return operationCode;
    }
    public int getRequestCode() {
        return requestCode;
    }
    public RpInfo getRpInfo() {
        return this.rpInfo;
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
        // An empty string or null fails at isEmpty before contains is consulted, while a value
        // such as "operation_certificate_p7sign" passes. The message embeds the rejected code.
        checkArgument(!TextUtils.isEmpty(operationCode) && PASS_OPERATION_LIST.contains(operationCode), "OperationCode is invalid ["+operationCode+"]");
        // Only emptiness is checked; the operation text itself is passed along unparsed.
        checkArgument(!TextUtils.isEmpty(operation), "operation is invalid");
    }
}
