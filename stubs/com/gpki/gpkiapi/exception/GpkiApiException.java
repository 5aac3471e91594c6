/* Stand-in for the GPKI Java API (com.gpki.gpkiapi, proprietary, not served): its exception. */
package com.gpki.gpkiapi.exception;

public class GpkiApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public GpkiApiException(String message) {
        super(message);
    }

    public GpkiApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
