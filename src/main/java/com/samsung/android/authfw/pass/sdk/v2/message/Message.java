/*
 * Serialization and validation contract shared by every v2 message and its Builder.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

/**
 * A JSON message of the framework (V40000 and later) request protocol.
 */
public interface Message {
    String toJson();

    /** Throws IllegalArgumentException when a field is missing or out of range. */
    void validate();

    interface Builder {
        Message build();
    }
}
