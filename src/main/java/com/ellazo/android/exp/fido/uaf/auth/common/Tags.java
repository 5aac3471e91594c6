/*
 * Declares the 16-bit tag numbers and status values used to build and parse UAF authenticator
 * command TLVs. Tags fall into simple property tags, composite command and response tags, and
 * registration assertion tags whose values are copied from Registry so the two stay equal. Each
 * command response tag equals its command tag plus 0x0200; for example, 0x3402 becomes 0x3602. The
 * two static helpers classify any tag by its type bits, so a parser can tell whether a tag wraps
 * nested TLVs and whether it is marked critical.
 */
package com.ellazo.android.exp.fido.uaf.auth.common;

import com.ellazo.android.exp.fido.uaf.metadata.Registry;

/**
 * UAF 오퍼레이션 처리에 사용되는 각종 Tag 값들에 대한 상수 선언
 */
public class Tags {
	
	
	/**
	 * These are the same bit masks that isCompositeTag and isCriticalTag rebuild as local
	 * constants.
	 */
	public static final short   
			Tag_Composite = 0x1000,
			Tag_Criticial = 0x2000;

	// Property Tags
	public static final short Tag_AppId = 0x2804,
			Tag_UserVerify_Token = 0x2803,
			Tag_KeyHandle = 0x2801,
			Tag_KeyHandle_Access_Token = 0x2805,
			Tag_UserName = 0x2806,
			Tag_Attestation_Type = 0x2807,
			Tag_Status_Code = 0x2808,
			Tag_Authenticator_Metadata = 0x2809,
			Tag_Assertion_Scheme = 0x280a,
			Tag_TC_Display_PNG_Characteristics = 0x280b,
			Tag_TC_Display_Content_Type = 0x280c, 
			Tag_Authenticator_Index = 0x280d,
			Tag_API_Version = 0x280e,
			Tag_Authenticator_Assertion = 0x280f,
			Tag_Transaction_Content = 0x2810,		         
			Tag_Supported_Extension_Id = 0x2812;
	
		
	
	// Composite Tag
	public static final short Tag_Authenticator_Info = 0x3811,
			Tag_UAFV1_GetInfo_Cmd = 0x3401,
	        Tag_UAFV1_Register_Cmd = 0x3402,
	        Tag_UAFV1_Sign_Cmd = 0x3403,
	        Tag_UAFV1_Deregister_Cmd = 0x3404,
	        Tag_UAFV1_Open_Settings_Cmd = 0x3406,

	        Tag_UAFV1_GetInfo_Cmd_Response = 0x3601,
	        Tag_UAFV1_Register_Cmd_Response = 0x3602,
	        Tag_UAFV1_Sign_Cmd_Response = 0x3603,
	        Tag_UAFV1_Deregister_Cmd_Response = 0x3604,	      
			Tag_UAFV1_Open_Settings_Cmd_Response = 0x3606,

			Tag_UserName_and_KeyHandle = 0x3802;		

	// Registration Assertion Tags (값은 Registry와 같다)
	public static final short Tag_UAFV1_Reg_Assertion = Registry.Tag_UAFV1_Reg_Assertion,
			Tag_UAFV1_KRD = Registry.Tag_UAFV1_KRD,
			Tag_AAID = Registry.Tag_AAID,
			Tag_KeyId = Registry.Tag_KeyId,
			Tag_Final_Challenge = Registry.Tag_Final_Challenge,
			Tag_Signature = Registry.Tag_Signature,
			Tag_Attestation_Cert = Registry.Tag_Attestation_Cert,
			Tag_Attestation_Basic_Full = Registry.Tag_Attestation_Basic_Full,
			Tag_Attentestation_Basic_surrogate = Registry.Tag_Attestation_Basic_Surrogate,
			Tag_Pub_Key = Registry.Tag_Pub_Key,
			Tag_Counters = Registry.Tag_Counters,
			Tag_Assertion_Info = Registry.Tag_Assertion_Info,
			// KRD 안의 확장: 모르는 Critical 확장은 오류, Non-Critical 확장은 건너뜀
			Tag_Ext_Unknown_Critical = Registry.Tag_Critical_Extension,
			Tag_Ext_Unknown_Ignored = Registry.Tag_Non_Critical_Extension;
				
	///////////////////////////////////////////////////////////////////////
	// 각 태그의 Flag 값들
	///////////////////////////////////////////////////////////////////////
	
	// UAF_Command_Status Values
	public static final short
			UAF_Cmd_Status_Ok = 0x00,
			UAF_Cmd_Status_Err_Unknown = 0x01,
			UAF_Cmd_Status_Access_Denied=0x02,
			UAF_Cmd_Status_User_Not_Enrolled=0x03,
			UAF_Cmd_Status_Cannot_Render_Transaction_Content =0x04,
			UAF_Cmd_Status_User_Cancelled = 0x05,
			UAF_Cmd_Status_Cmd_Not_Supported = 0x06,
			UAF_Cmd_Status_Attestation_Not_Supported = 0x07;
	
	
	//RESPONSE_STATUS
	public static byte Value_User_Explicitly_Verified=0x01,
			Value_User_Explicitly_Confirm_Tranaction_Content=0x02;
	
	
	
	
	
	/**
	 * Tests only bit 0x1000. For example, Tag_UAFV1_Register_Cmd 0x3402 & 0x1000 = 0x1000 gives
	 * true, while Tag_KeyHandle 0x2801 & 0x1000 = 0 gives false.
	 */
	public static boolean isCompositeTag(final short tagType){
		final short TAG_TYPE_COMPOSITE=0x1000;
		return (tagType & TAG_TYPE_COMPOSITE)==TAG_TYPE_COMPOSITE;
	}


	/**
	 * Tests only bit 0x2000, independent of the composite bit: both 0x2801 and 0x3402 give true,
	 * because 0x2000 is set in each.
	 */
	public static boolean isCriticalTag(final short tagType){
		final short TAG_TYPE_CRITICAL=0x2000;
		return (tagType & TAG_TYPE_CRITICAL)==TAG_TYPE_CRITICAL;
	}
	
	
}
