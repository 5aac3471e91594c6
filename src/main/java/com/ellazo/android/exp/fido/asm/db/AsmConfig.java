/*
 * Holds asmToken, authIndex and uvToken. It has setters and toString but no getters, so its values
 * come back out only as text.
 */
package com.ellazo.android.exp.fido.asm.db;

import java.util.Arrays;

public final class AsmConfig
{
    private byte[] asmToken;
    private short authIndex;
    private byte[] uvToken;

    public final void setAuthIndex(short authIndex)
    {
        this.authIndex = authIndex;
    }

    /**
     * Stores the caller's array reference rather than a copy, so later writes to that array show
     * up here and in toString; setUvToken behaves the same way.
     */
    public final void setAsmToken(byte[] asmToken)
    {
        this.asmToken = asmToken;
    }

    public final void setUvToken(byte[] uvToken)
    {
        this.uvToken = uvToken;
    }
    
    @Override
    public final String toString()
    {
        return "ASMConfig [asmToken=" + Arrays.toString(asmToken)
                + ", authIndex=" + authIndex + ", uvToken=" + Arrays.toString(uvToken) + "]";
    }
}
