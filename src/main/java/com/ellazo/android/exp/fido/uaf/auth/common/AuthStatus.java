/*
 * Answers yes or no on whether a TLV-encoded short status matches one of the UAF command status
 * codes in Tags. Every check reads the short with TLVHelper.getShortValue and compares it with a
 * single code. Any exception while reading, such as from a malformed TLV, is swallowed and
 * reported as false. A false result therefore means either a different status or input that could
 * not be read.
 */
package com.ellazo.android.exp.fido.uaf.auth.common;

import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

public class AuthStatus {
	/**
	 * For example, a TLV whose short value is 0x00 returns true here, and the same array makes
	 * every other check in this class return false.
	 */
	public static boolean isOK(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Ok);
		}catch(Exception e){
			
		}
		return false;		
	}

	public static boolean isErr_Unknown(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Err_Unknown);
		}catch(Exception e){
			
		}
		return false;		
	}

	public static boolean isAccessDenied(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Access_Denied);
		}catch(Exception e){
			
		}
		return false;		
	}
	
	public static boolean isUserNotEnrolled(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_User_Not_Enrolled);
		}catch(Exception e){
			
		}
		return false;		
	}


	public static boolean isCannotRenderTransactionContent(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Cannot_Render_Transaction_Content);
		}catch(Exception e){
			
		}
		return false;		
	}
	
	public static boolean isUserCancelled(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_User_Cancelled);
		}catch(Exception e){
			
		}
		return false;		
	}

	public static boolean isCmdNotSupported(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Cmd_Not_Supported);
		}catch(Exception e){
			
		}
		return false;		
	}
	
	/**
	 * Covers the highest code checked, 0x07, so a value above it matches none of these checks.
	 */
	public static boolean isAttestationNotSupported(byte [] short_value_TLV){
		try{
			return (TLVHelper.getShortValue(short_value_TLV)==Tags.UAF_Cmd_Status_Attestation_Not_Supported);
		}catch(Exception e){
			
		}
		return false;		
	}
	

}
