/*
 * Mutable holder for one registered key: the AAID it belongs to, its keyId, a kHAccessToken and a
 * signCounter. The three byte arrays are stored and returned by reference. The counter is a plain
 * int with no increment logic here, so whoever updates it must read it, add to it and set it back.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import java.util.Arrays;

public final class KeyInfo 
{
    private byte[] AAID;
    private byte[] keyId;
    private byte[] kHAccessToken;
    private int    signCounter;
    
    public final void setAAID(byte[] aAID)
    {
        AAID = aAID;
    }

    public final void setSignCounter(int signCounter)
    {
        this.signCounter = signCounter;
    }

    public final byte[] getAAID() {
        return AAID;
    }
    
    public final void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public final byte[] getKeyId()
    {
        return keyId;
    }

    public final void setKHAccessToken(byte[] kHAccessToken)
    {
        this.kHAccessToken = kHAccessToken;
    }

    public final byte[] getKHAccessToken()
    {
        return kHAccessToken;
    }

    public final int getSignCounter() 
    {
        return signCounter;
    }

    @Override
    public final String toString() 
    {
        return "KeyInfo [AAID=" + Arrays.toString(AAID) 
                + ", keyId=" + Arrays.toString(keyId)
                + ", kHAccessToken=" + Arrays.toString(kHAccessToken) 
                + ", signCounter=" + signCounter + "]";
    }
}
