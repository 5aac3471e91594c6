/*
 * Static argument checks that turn a false condition into IllegalArgumentException.
 */
package com.samsung.android.authfw.pass.common.utils;

/**
 * Argument checks of the SDK.
 */
public final class Preconditions {
    /**
     * No instances can be made; only the static method is used.
     */
    private Preconditions() {
    }

    /** Throws IllegalArgumentException with the message when the expression is false. */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
