/*
 * State bits are combined by OR into one long and tested one at a time with isFlagOn.
 */
package com.samsung.android.authfw.pass.common;

/**
 * Flag bits of the raw state the Pass service reports.
 */
public final class PassState {
    /** Pass is not set up or is switched off on the device. */
    public static final long NOT_ACTIVATED = 1L;
    /** The Samsung account must be confirmed again. */
    public static final long ACCOUNT_NOT_CONFIRMED = 2L;
    /** No biometric is registered in Pass yet. */
    public static final long NOT_SIGNED_UP = 8L;
    public static final long ROOTED = 128L;
    /** Find My Mobile has locked the device (256), or its lock is armed (1024). */
    public static final long FMM_LOCKED = 256L;
    public static final long FMM_LOCK_ENABLED = 1024L;
    /** Reported while the framework is being updated. */
    public static final long UPDATING = 2048L;

    private PassState() {
    }

    /** True when any bit of flag is set in state. */
    public static boolean isFlagOn(long state, long flag) {
        // With state 136 (ROOTED plus NOT_SIGNED_UP), flag 8 gives true and flag 2 false. A
        // combined flag such as FMM_LOCKED | FMM_LOCK_ENABLED is true when either bit is set; flag
        // 0 always gives false.
        return (state & flag) != 0;
    }
}
