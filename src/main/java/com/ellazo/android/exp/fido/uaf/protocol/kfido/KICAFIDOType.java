/*
 * Groups constants: int codes Dis_* from 0 to 3 and cmp_* from 1 to 5, a discovery key name,
 * message and status key strings, and three type tags.
 */
package com.ellazo.android.exp.fido.uaf.protocol.kfido;

public class KICAFIDOType {
	public static final int Dis_NormalType		= 0;
	public static final int Dis_KicaType		= 1;
	public static final int Dis_KFidoType		= 2;
	public static final int Dis_KFIDOCertInfo	= 3;

	public static final int cmp_Issue			= 1;
	public static final int cmp_ReIssue			= 2;
	public static final int cmp_Update 			= 3;
	public static final int cmp_Revoke 			= 4;
	public static final int cmp_LinkData		= 5;
	
	public static final String KICADiscoverKey	="KICADiscoverKey";
	  
	/**
	 * These keys and the two Type_ strings are static but not final, so an assignment anywhere
	 * changes them for every reader.
	 */
	public static String ReqKMessage = "reqKMessage";
	public static String ResMessage = "resMessage";
	public static String ResStatus = "status";
	
	public static String Type_ErrorKFIDOReg = "errorKFIDOReg";
	public static String Type_GetKContext = "getKContext";
	
	public static final String SIGNED_TYPE		= "SIGNEDDATA";
	public static final String CERTINFO_TYPE 	= "CERTINFO";
	public static final String CMP_TYPE 		= "CMP";
}
