/*
 * Mutable holder for one authenticator's entry in the authenticator store. It carries the AAID and
 * index, attestation private key and wrap key, a registration counter, version and type codes, a
 * key-handle limit, user-verification and protection codes, display, algorithm and encoding codes,
 * content type and two attestation flags. DeleteAllInfo reads an array of these from
 * AuthDBHelper.getAllAuthenticators and deletes each one by getAAID. Setters store values as given
 * and getters return them, with byte arrays passed by reference rather than copied.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import java.util.Arrays;

public final class AuthenticatorRecord 
{
    /**
     * Kept as bytes, unlike the String AAID of AsmAuthenticatorInfo, and passed in that form to
     * AuthDBHelper.deleteAuthenticator.
     */
    private byte[] AAID;
    
	/**
	 * A signed Java byte, so the index runs from -128 to 127. Setting (byte) 200 stores -56, and
	 * getAuthenticatorIndex returns it as is.
	 */
	private byte authenticatorIndex;
	private byte[] attestPrivKey;
	private byte[] wrapKey;
	private int    regCounter;

	private short  authenticatorVersion;
	private short  authenticatorType;
	/**
	 * maxKeyHandles is also a signed byte, so a limit above 127 reads back negative.
	 */
	private byte   maxKeyHandles;
	private int    userVerification;
	private short  keyProtection;
	private short  matcherProtection;
	private short  TCDisplay;
	private short  authenticationAlg;
	private short  publicKeyAlgAndEncoding;
	private byte[] contentType;

	private boolean attestationFull;
	private boolean attestationSurrogate;

	public final byte[] getAAID()
    {
        return AAID;
    }

    public final byte[] getAttestPrivKey()
	{
		return attestPrivKey;
	}
	
	public final short getAuthenticationAlg()
	{
		return authenticationAlg;
	}

	public final byte getAuthenticatorIndex()
	{
		return authenticatorIndex;
	}

	public final  short getAuthenticatorType()
	{
		return authenticatorType;
	}

	public final short getAuthenticatorVersion()
	{
		return authenticatorVersion;
	}

	public final byte[] getContentType()
	{
		return contentType;
	}

	public final short getKeyProtection()
	{
		return keyProtection;
	}

	public final short getMatcherProtection()
	{
		return matcherProtection;
	}

	public final byte getMaxKeyHandles()
	{
		return maxKeyHandles;
	}

	/**
	 * This accessor and its setter spell the name with a lower-case "and", unlike the field, so a
	 * search must use getPublicKeyAlgandEncoding and setPublicKeyAlgandEncoding.
	 */
	public final short getPublicKeyAlgandEncoding()
	{
		return publicKeyAlgAndEncoding;
	}

	public final int getRegCounter() 
	{
		return regCounter;		
	}

	public final short getTCDisplay()
	{
		return TCDisplay;
	}

	public final int getUserVerification()
	{
		return userVerification;
	}

	public final byte[] getWrapKey()
	{
		return wrapKey;
	}

	public final boolean isAttestationFull() 
	{
		return attestationFull;
	}

	public final boolean isAttestationSurrogate() 
	{
		return attestationSurrogate;
	}

	public final void setAAID(byte[] aAID) 
	{
		AAID = aAID;
	}

	public final void setAttestPrivKey(byte[] attestPrivKey)
	{
		this.attestPrivKey = attestPrivKey;
	}

	public final void setAttestationFull(boolean attestationFull)
	{
		this.attestationFull = attestationFull;
	}
	 
	public final void setAttestationSurrogate(boolean attestationSurrogate) 
	{
		this.attestationSurrogate = attestationSurrogate;
	}

	public final void setAuthenticationAlg(short authenticationAlg) 
	{
		this.authenticationAlg = authenticationAlg;
	}

	public final void setAuthenticatorIndex(byte authenticatorIndex) 
	{
		this.authenticatorIndex = authenticatorIndex;
	}

	public final void setAuthenticatorType(short authenticatorType)
	{
		this.authenticatorType = authenticatorType;
	}

	public final void setAuthenticatorVersion(short authenticatorVersion)
	{
		this.authenticatorVersion = authenticatorVersion;
	}

	public final void setContentType(byte[] contentType) 
	{
		this.contentType = contentType;
	}

	public final void setKeyProtection(short keyProtection) 
	{
		this.keyProtection = keyProtection;
	}

	public final void setMatcherProtection(short matcherProtection) 
	{
		this.matcherProtection = matcherProtection;
	}

	public final void setMaxKeyHandles(byte maxKeyHandles) 
	{
		this.maxKeyHandles = maxKeyHandles;
	}

	public final void setPublicKeyAlgandEncoding(short publicKeyAlgAndEncoding) 
	{
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
	}

	/**
	 * The argument, named signCounter, is stored in regCounter and returned by getRegCounter;
	 * KeyInfo keeps its own signCounter for each key.
	 */
	public final void setRegCounter(int signCounter)
	{
		this.regCounter = signCounter;
	}

	public final void setTCDisplay(short tCDisplay)
	{
		TCDisplay = tCDisplay;
	}

	public final void setUserVerification(int userVerification) 
	{
		this.userVerification = userVerification;
	}

	public final void setWrapKey(byte[] wrapKey)
	{
		this.wrapKey = wrapKey;
	}

	/**
	 * Uses the same Authenticator prefix as AsmAuthenticatorInfo's toString, but prints byte
	 * arrays element by element, including attestPrivKey and wrapKey in full.
	 */
	@Override
	public final String toString() 
	{
		return "Authenticator [AAID=" + Arrays.toString(AAID)
	            + ", authenticatorIndex=" + authenticatorIndex
                + ", attestPrivKey=" + Arrays.toString(attestPrivKey)
				+ ", wrapKey=" + Arrays.toString(wrapKey) 
				+ ", regCounter=" + regCounter
                + ", authenticatorVersion="	+ authenticatorVersion
				+ ", authenticatorType=" + authenticatorType 
				+ ", maxKeyHandles="
				+ maxKeyHandles + ", userVerification=" + userVerification
				+ ", keyProtection=" + keyProtection + ", matcherProtection="
				+ matcherProtection + ", TCDisplay=" + TCDisplay
				+ ", authenticationAlg=" + authenticationAlg + ", publicKeyAlgAndEncoding="	+ publicKeyAlgAndEncoding 
				+ ", contentType=" + Arrays.toString(contentType)
				+ ", attestationFull=" + attestationFull 
				+ ", attestationSurrogate="	+ attestationSurrogate + "]";
	}
}
