/*
 * Turns the service's raw state, a long made of PassState flags, into a single status code or a
 * usable-or-not answer.
 */
package com.samsung.android.authfw.pass.sdk;

import com.samsung.android.authfw.pass.common.PassState;

/**
 * What an app must do next, read from the service's raw state: 0 nothing (check the licence and
 * registration), 1 Pass is not activated, 2 confirm the Samsung account, 16 register a
 * biometric in Pass, -1 the state could not be read or the framework is updating.
 */
public final class PassStatus {
    public static final int ACTIVATED = 0;
    public static final int NOT_ACTIVATED = 1;
    public static final int NEED_ACCOUNT_CONFIRM = 2;
    public static final int NEED_SIGN_UP = 16;
    public static final int UNKNOWN = -1;

    private PassStatus() {
    }

    /** The service can be used: the state was read, Pass is activated and not updating. */
    public static boolean isActivated(long state) {
        // A negative state fails before any flag is tested.
        return state >= 0 && !PassState.isFlagOn(state, PassState.NOT_ACTIVATED | PassState.UPDATING);
    }

    public static int getStatus(long state) {
        // Checks run in priority order and the first match wins. A negative or updating state
        // gives UNKNOWN. A state with both ACCOUNT_NOT_CONFIRMED and NOT_ACTIVATED set gives
        // NEED_ACCOUNT_CONFIRM (2), not NOT_ACTIVATED.
        if (state < 0 || PassState.isFlagOn(state, PassState.UPDATING)) return UNKNOWN;
        if (PassState.isFlagOn(state, PassState.ACCOUNT_NOT_CONFIRMED)) return NEED_ACCOUNT_CONFIRM;
        if (PassState.isFlagOn(state, PassState.NOT_ACTIVATED)) return NOT_ACTIVATED;
        if (PassState.isFlagOn(state, PassState.NOT_SIGNED_UP)) return NEED_SIGN_UP;
        return ACTIVATED;
    }
}
