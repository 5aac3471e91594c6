/*
 * Common contract of the argument and result classes: each turns itself into JSON, checks its own
 * fields and has a builder.
 */
package com.samsung.android.authfw.pass.common.args;

/**
 * Arguments and results exchanged with the Pass service as JSON.
 */
public interface Arguments {
    String toJson();

    /** Throws IllegalArgumentException when a field is missing or out of range. */
    void validate();

    interface Builder {
        Arguments build();
    }
}
