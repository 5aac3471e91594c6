/*
 * Holds the fixed values shared by the UAF authenticator code: key handle limit, API version,
 * length markers, capability flags and byte strings for display content types and the assertion
 * scheme. Each capability flag is a distinct single bit from 0x0001 to 0x0040, so a value such as
 * 0x0001 | 0x0004 = 0x0005 can be tested with a bitwise AND.
 */
package com.ellazo.android.exp.fido.uaf.auth.common;

/**
 * UAF 프로토콜 처리에 필요한 상수 값들
 */
public class AuthConst {
	
	public static final byte Max_Key_Handles=16;
	public static final byte API_Version = 0x01;

	public static final short Length_ZEOR=0, Length_ONE = 1;
		
	// 가능한 Operation 종류. 아래의 상수값에서 OR연산을 통해 Capability가 조성된다
		public static final short Type_Second_Factor=0x0001,
				Type_Roaming=0x0002,
				Type_KeyHandle_Store=0x0004,
				Type_BuiltInUI_for_Enroll_and_Verify=0x0008,
				Type_BuiltInUI_for_Setting_and_OpenSettings=0x0010,
				Type_Expect_TAG_APPID=0x0020,
				Type_At_Least_One_User_Enrolled=0x0040;	
		
	//
	// 각 데이터 타입에 사용되는 Human-Readable-String들 
	//
	public static final  byte []  
			Display_Content_Type_Text = { 0x74,  0x65 , 0x78 , 0x74 , 0x2f , 0x70,  0x6c , 0x61, 0x69, 0x6e },	
			Display_Content_Type_PNG  = { 0x69,  0x6d , 0x61 , 0x67 , 0x65 , 0x2f,  0x70 , 0x6e , 0x67 };

	/**
	 * Kept as raw bytes, so callers that need a String must convert it themselves.
	 */
	public static final  byte []  
			Assertion_Scheme = { 0x55, 0x41, 0x46, 0x56, 0x31, 0x54, 0x4c, 0x56 };  // UAFV1TLV 에 해당되는 Byte[] 배열
	
}
