/*
 * Holds the string constants shared across the ASM layer: an intent action string, an extra name
 * and a MIME type for messages, names for bundled values, and MIME types for transaction content.
 * The class has no state or behaviour; what matters is that every reader and writer of these
 * values uses the same literals.
 */
package com.ellazo.android.exp.fido.asm.api;

public class ASMCommonCode {
	
	// 클라이언트의 Intent로 넘어오는 Extra 영역을 Reference하기 위한 키 값 
	public static final String Intent_Id = "org.fidoalliance.intent.FIDO_OPERATION";
	public static final String Intent_Message_Name = "message";
	public static final String Intent_Mime_Type = "application/fido.uaf_asm+json";
	
	/**
	 * Any code that looks values up by these names must use the same literal, so editing a value
	 * changes the key itself, not just the constant.
	 */
	public static final String Key_ResponseTLV = "bundle_respTLV";
	public static final String Key_UserNameIndex = "usernameindex";
	public static final String Key_UserVerification = "userverification";
	public static final String Key_UserConfirm = "userconfirm";
	public static final String Key_UserCancel = "usercancel";
	public static final String Key_KeyStoreError = "KeyStoreError";
	public static final String Key_InternalError = "internalerror";
	public static final String Key_UVToken = "uvtoken";
	public static final String Key_NotMatchFinger = "notMatchFinger";
	public static final String Key_NotMatchPW = "notMatchPW";
	public static final String Key_NotRegiFinger = "notRegiFinger";
	public static final String Key_SelB64SignCert = "SelectedSignCert";
	
	public static final String Intent_CMP_RANDOM = "CmpRandom";
	
	public static final String TC_Text = "text/plain";
	public static final String TC_PNG = "image/png";
}
