/*
 * Mutable holder for one registration entry on the ASM side, tying an AAID to caller, persona and
 * app identifiers, a key handle and key id, a timestamp, a session id and a user label. Each
 * setter stores its argument unchanged and each getter returns it, with no checks, so nulls and
 * duplicates pass straight through. Unset fields stay null, or 0 for currentTimeStamp.
 */
package com.ellazo.android.exp.fido.asm.db;

public final class RegisterInfo
{
    private String AAID;
    private String callerId;
    private String personaId;
    private String appId;
    /**
     * keyHandle and keyId are Strings here while KeyInfo keeps keyId as bytes, so any encoding
     * between the two forms is up to the caller.
     */
    private String keyHandle;
    private String keyId;
    private long currentTimeStamp;
    private String sessionId;
    private String userLabel;
    
    public final String getAAID()
    {
        return AAID;
    }
    public final void setCurrentTimeStamp(long currentTimeStamp)
    {
        this.currentTimeStamp = currentTimeStamp;
    }
    public final void setAAID(String aAID)
    {
        AAID = aAID;
    }
    public final String getAppId()
    {
        return appId;
    }
    public final void setAppId(String appId)
    {
        this.appId = appId;
    }
    public final String getCallerId()
    {
        return callerId;
    }
    public final void setCallerId(String callerId)
    {
        this.callerId = callerId;
    }
    public final long getCurrentTimeStamp()
    {
        return currentTimeStamp;
    }
    public final void setKeyHandle(String keyHandle)
    {
        this.keyHandle = keyHandle;
    }
    public final String getKeyHandle()
    {
        return keyHandle;
    }
    public final void setKeyId(String keyId)
    {
        this.keyId = keyId;
    }
    public final String getKeyId()
    {
        return keyId;
    }
    
    public final void setPersonaId(String personaId)
    {
        this.personaId = personaId;
    }
    public final String getSessionId()
    {
        return sessionId;
    }
    public final void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }
    
    
    public final String getUserLabel()
    {
        return userLabel;
    }
    public final void setUserLabel(String userLabel)
    {
        this.userLabel = userLabel;
    }
    
    public final String getPersonaId()
    {
        return personaId;
    }
    
    /**
     * Leaves out sessionId and userLabel, so two entries that differ only in those fields print
     * identically.
     */
    @Override
    public final String toString()
    {
        return "RegisterInfo [AAID=" + AAID + ", callerId=" + callerId
                + ", personaId=" + personaId + ", appId=" + appId
                + ", keyHandle=" + keyHandle + ", keyId=" + keyId
                + ", currentTimeStamp=" + currentTimeStamp + "]";
    }
}
