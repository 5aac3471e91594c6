/*
 * Shared op names for operation headers, and the byte count of generated challenges.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

public class Operation {
	public static final String		Reg		= "Reg";
	public static final String		Auth	= "Auth";
	public static final String		Dereg	= "Dereg";
	public static final int			ChallengeSize = 32;
}
