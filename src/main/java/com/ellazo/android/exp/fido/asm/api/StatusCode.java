/*
 * Declares the short status codes an ASM response carries in statusCode. As interface fields they
 * are implicitly public, static and final.
 */
package com.ellazo.android.exp.fido.asm.api;

/**
 * ASM Status Code
 *
 */
public interface StatusCode {

	public static final short UAF_ASM_Status_Ok=0x0000;
	public static final short UAF_ASM_Status_Error=0x0001;
	public static final short UAF_ASM_Status_Access_Denied=0x0002;
	public static final short UAF_ASM_Status_User_Cancelled=0x0003;
	public static final short UAF_ASM_Status_Not_Match_Finger = 0x1388; // 5000
	/**
	 * In decimal, 0x1389 is 5001, 0x138A is 5002, and 0x2329 below is 9001.
	 */
	public static final short UAF_ASM_Status_Not_Match_PW = 0x1389;
	public static final short UAF_ASM_Status_Not_Regi_Finger = 0x138A;
	public static final short UAF_ASM_STATUS_KEYSTORE_ERROR = 0x2329;	
}
