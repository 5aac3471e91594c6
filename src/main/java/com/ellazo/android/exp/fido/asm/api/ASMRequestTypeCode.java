/*
 * Lists the recognised request type strings. Each value equals its constant name and is what an
 * ASMRequest carries in requestType, as AuthenticateRequest does with Authenticate.
 */
package com.ellazo.android.exp.fido.asm.api;

public class ASMRequestTypeCode {
	public static final String GetInfo = "GetInfo";
	public static final String Register = "Register";
	public static final String Authenticate = "Authenticate";
	public static final String Deregister = "Deregister";
	public static final String OpenSettings = "OpenSettings";
	public static final String GetRegistrations = "GetRegistrations";
}
