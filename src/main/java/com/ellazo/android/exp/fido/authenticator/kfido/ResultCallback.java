/*
 * Receives the RESULT_CODE and RESULT_MESSAGE map once a CMP task has finished.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import java.util.HashMap;

public interface ResultCallback {
    void onResult(HashMap<String, String> resultMap);
}
