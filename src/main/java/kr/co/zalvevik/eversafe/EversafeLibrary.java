/*
 * Fixed library settings: STANDARD mode and token version byte 2.
 */
package kr.co.zalvevik.eversafe;

public final class EversafeLibrary {

    public enum Mode {
        STANDARD,
        LITE
    }

    public static final Mode mode = Mode.STANDARD;

    public static final byte TOKEN_VERISON = (byte) 2;
}
