/*
 * Mutable holder for the authenticator's configuration: a user-verify setting, a token lifetime
 * with the token's creation time and value, and a passcode. Its first three fields match the
 * userverify, tokenlifetime and passcode columns that DefaultConfigSeed fills with 1, 0 and a
 * hashed passcode.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import java.util.Arrays;

public class AuthConfig
{
    private int userVerify;
    private int tokenLifeTime;
    private byte[] passCode;
    private long tokenCreationTime;
    private byte[] tokenValue;

    /**
     * Getters hand back the stored arrays themselves, so a caller writing into the result changes
     * this object.
     */
    public byte[] getPassCode()
    {
        return passCode;
    }

    public long getTokenCreationTime()
    {
        return tokenCreationTime;
    }

    public int getTokenLifeTime()
    {
        return tokenLifeTime;
    }

    public byte[] getTokenValue()
    {
        return tokenValue;
    }

    public int getUserVerify()
    {
        return userVerify;
    }

    public void setPassCode(byte[] passCode)
    {
        this.passCode = passCode;
    }

    public void setTokenCreationTime(long tokenCreationTime)
    {
        this.tokenCreationTime = tokenCreationTime;
    }

    public void setTokenLifeTime(int tokenLifeTime)
    {
        this.tokenLifeTime = tokenLifeTime;
    }

    public void setTokenValue(byte[] tokenValue)
    {
        this.tokenValue = tokenValue;
    }

    public void setUserVerify(int userVerify)
    {
        this.userVerify = userVerify;
    }

    /**
     * Writes passCode and tokenValue out in full, byte by byte, through Arrays.toString.
     */
    @Override
    public String toString()
    {
        return "AuthConfig [userVerify=" + userVerify + ", tokenLifeTime="
                + tokenLifeTime + ", passCode=" + Arrays.toString(passCode)
                + ", tokenCreationTime=" + tokenCreationTime + ", tokenValue="
                + Arrays.toString(tokenValue) + "]";
    }


}
