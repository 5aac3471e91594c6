/*
 * Holds the error outcome of a session: a flag, the raw details text, a Type, an ErrorCode and a
 * threat list. setDetails, setErrorType and setThreats each raise the flag, and clear resets every
 * field. setDetails reads a three-digit number from the message and maps it to an ErrorCode, using
 * INTERNAL when there is no match or the parse fails.
 */
package kr.co.zalvevik.eversafe;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.log.EversafeLog;

final class EversafeError {

    private static final String TAG = EversafeError.class.getSimpleName();

    /*
     * eversafeErrorType
     */
    enum Type {
        SESSION_ERROR,
        THREAT_ERROR;

        /**
         * Numbers 82 and 84 match EversafeHandler's MESSAGE_SESSION_ERROR and
         * MESSAGE_THREATS_FOUND; any other number gives null.
         */
        static Type value(int num) {
            Type resultType = null;
            switch (num) {
                case 82:
                    resultType = Type.SESSION_ERROR;
                    break;
                case 84:
                    resultType = Type.THREAT_ERROR;
                    break;
            }
            return resultType;
        }

    }
    private String details;

    private boolean error;

    private Type errorType;
    private ErrorCode code;
    private ArrayList<EversafeThreat> threats;

    final void clear() {
        this.error = false;
        this.details = null;
        this.threats = null;
        this.code = null;
        this.errorType = null;
    }

    final ErrorCode getCode() {
        return code;
    }

    final String getDetails() {
        return details;
    }

    /**
     * Parses characters at indexes 4 to 6; a message shorter than seven characters, a null message
     * or non-digits there throw, and setDetails catches this.
     */
    final int getErrorCodeFromMsg(String errorMsg) {
        return Integer.parseInt(errorMsg.substring(4, 7));
    }

    final Type getErrorType() {
        return errorType;
    }

    final ArrayList<EversafeThreat> getThreats() {
        return threats;
    }

    final boolean isError() {
        return error;
    }

    public void setCode(ErrorCode code) {
        this.code = code;
    }

    final void setDetails(String details) {
        error = true;
        this.details = details;

        try {
            int errCode = getErrorCodeFromMsg(details);
            ErrorCode errorCode = null;
            // Linear scan for the first equal code. For example, 902 gives INITIALIZE_TIMEOUT,
            // while 500 finds nothing and ends as INTERNAL.
            for(ErrorCode euErrorCode : ErrorCode.values()) {
                if(errCode == euErrorCode.getCode()) {
                    errorCode = euErrorCode;
                    break;
                }
            }

            this.code = (errorCode == null) ? ErrorCode.INTERNAL : errorCode;

        } catch (Exception e) {
            EversafeLog.w(TAG,"Eversafe Session Error, not exist Error Code : " +details);
            this.code = ErrorCode.INTERNAL;
        }
    }

    /**
     * Changes only the flag; details, code, type and threats stay as they were.
     */
    final void setError(boolean check) {
        this.error = check;
    }

    final void setErrorType(int num) {
        this.error = true;
        this.errorType = Type.value(num);
    }

    /**
     * Always sets code to THREATS, replacing any code from setDetails.
     */
    final void setThreats(ArrayList<EversafeThreat> threats) {
        this.error = true;
        this.threats = threats;
        this.code = ErrorCode.THREATS;
    }

    enum ErrorCode {
        UNSPECIFIED(-1, "UNSPECIFIED"),
        NON_REGISTERED(401, "NON-REGISTERED"),
        BLACK_DEVICE(901, "BLACK-DEVICE"),
        LOSS(900, "LOSS"),
        INITIALIZE_TIMEOUT(902,"INITIALIZE-TIMEOUT"),
        MODULE_LOADING_ERROR(903,"MODULE-LOADING-ERROR"),
        INTERNAL(999, "INTERNAL"),
        THREATS(998, "Threats");

        private int code;
        private String detail;

        ErrorCode(int p_code, String p_detail) {
            code = p_code;
            detail = p_detail;
        }

        public int getCode() {
            return code;
        }

        public String getDetail() {
            return detail;
        }
    }
}
