/*
 * Shared string constants for Intent extra keys, UAF operation names and their result names, and
 * ASM request names, so that sender and receiver match on the same text.
 */
package com.ellazo.android.exp.fido.uaf.application;

public class UAFDefine {

    // for 'Intent'
    public static final String UAFIntentType = "UAFIntentType";

    // UAF Operation
    public static final String UAFOperation = "UAF_OPERATION";

    /**
     * These are the extra keys under which an operation's result and its completion status are
     * passed back.
     */
    public static final String UAFOperationRet = "UAF_OPERATION_RESULT";

    public static final String UAFOperationCompletionStatus = "UAF_OPERATION_COMPLETION_STATUS";

    // UAF DISCOVER
    public static final String UAFDiscover = "DISCOVER";

    // 위 DISCOVER 명령의 결과값
    public static final String UAFDiscoverRet = "DISCOVER_RESULT";

    // UAF CHECK_POLICY
    public static final String UAFCheckPolicy = "CHECK_POLICY";

    // 위 CHECK_POLICY 명령의 결과값
    public static final String UAFCheckPolicyRet = "CHECK_POLICY_RESULT";

    /**
     * These are request field keys; UAFMessage has the same value "message" as ASMMessage.
     */
    public static final String UAFMessage = "message";
    public static final String UAFDiscoveryData = "discoveryData";
    public static final String UAFOrigin = "origin";
    public static final String UAFChannelBindings = "channelBindings";

    public static final String UAFResponseCode = "responseCode";
    public static final String UAFErrorCode = "errorCode";
    public static final String UAFCommoneName = "componentName";

    // ASM 명령
    public static final String ASMMessage = "message";
    /**
     * These are ASM request names, separate from header op values such as "Reg" that UAFMessage
     * checks.
     */
    public static final String ASMGetInfo = "GetInfo";
    public static final String ASMRegister = "Register";
    public static final String ASMAuthenticate = "Authenticate";
    public static final String ASMDeregister = "Deregister";
    public static final String ASMGetRegister = "GetRegistrations";
    public static final String ASMOpenSettings = "OpenSettings";

}
