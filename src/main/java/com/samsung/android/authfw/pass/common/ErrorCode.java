/*
 * Holds the result codes and maps a code back to its constant name by reflection, so a constant
 * added here is named by stringValueOf with no other change.
 */
package com.samsung.android.authfw.pass.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Result codes of Pass operations.
 */
public final class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int USER_CANCELED = 9;
    public static final int NEED_PREPARE_COMMAND = 22;
    public static final int CONNECTION_FAILED = 49;
    public static final int CMP_OPERATION_ERROR = 64;
    public static final int CERTIFICATE_ERROR = 65;
    public static final int VERIFY_FAIL = 66;
    public static final int REVOKED_CERTIFICATE = 67;
    public static final int UNKNOWN_CERTIFICATE = 68;
    public static final int GENERATE_KEYPAIR_FAIL = 69;
    public static final int SA_ACCOUNT_EXPIRED = 80;
    public static final int SA_TOKEN_EXPIRED = 81;
    public static final int LICENSE_ACTIVATED = 176;
    public static final int LICENSE_ERROR = 191;
    public static final int UNKNOWN_ERROR = 255;

    private ErrorCode() {
    }

    /** The constant's name for a code, or "ERROR_<code>" for a code without one. */
    public static String stringValueOf(int code) {
        // getFields lists public fields only, in no set order; the codes are distinct, so at most
        // one matches. Example: 9 gives "USER_CANCELED".
        for (Field f : ErrorCode.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == code) {
                    return f.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        // A code with no constant, such as 7, gives "ERROR_7".
        return "ERROR_" + code;
    }
}
