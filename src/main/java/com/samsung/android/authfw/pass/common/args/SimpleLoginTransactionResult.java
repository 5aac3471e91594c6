/*
 * Read-only reply parsed by fromJson with the shared Gson, which fills the two fields directly;
 * validate then rejects a negative expireSec.
 */
package com.samsung.android.authfw.pass.common.args;

import com.google.gson.JsonParseException;
import com.samsung.android.authfw.pass.common.utils.Preconditions;

/**
 * Reply to a simple log-in transaction: how long the transaction stays valid (seconds) and when it
 * was sent (milliseconds since the epoch).
 */
public final class SimpleLoginTransactionResult implements Arguments {
    /**
     * Not final because Gson sets it; a JSON without this field leaves 0, which passes.
     */
    private int expireSec;
    private long sentTime;

    public static SimpleLoginTransactionResult fromJson(String json) {
        SimpleLoginTransactionResult result;
        try {
            result = JsonHelper.fromJson(json, SimpleLoginTransactionResult.class);
        } catch (JsonParseException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        }
        Preconditions.checkArgument(result != null, "json is empty");
        result.validate();
        return result;
    }

    public int getExpireSec() {
        return expireSec;
    }

    public long getSentTime() {
        return sentTime;
    }

    @Override
    public String toJson() {
        return JsonHelper.getGson().toJson(this);
    }

    @Override
    public void validate() {
        // 0 is accepted and -1 throws IllegalArgumentException; sentTime has no rule.
        Preconditions.checkArgument(expireSec >= 0, "expireSec is invalid");
    }
}
