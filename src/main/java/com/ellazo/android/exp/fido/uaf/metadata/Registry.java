/*
 * Collects the constants that other code compares against or writes into UAF messages: short tag
 * values for TLV fields, bit flags for authenticator metadata, and short identifiers for signature
 * and key-encoding algorithms. Nothing here is computed. Each group is either a set of distinct
 * tags, a set of single-bit flags that can be combined, or a run of sequential identifiers.
 */
package com.ellazo.android.exp.fido.uaf.metadata;

/**
 * FIDO UAF 명세에 사용되는 상수들 정의
 * 
 */
public class Registry {	
	public final static short Tag_Unkwon1 = 0x0104 ;
	/**
	 * Every tag value here is below 0x7FFF, so the (short) casts leave each value unchanged; for
	 * example, 0x3E01 is 15873, inside the short range that ends at 32767.
	 */
	public final static short Tag_UAFV1_Reg_Assertion = (short)0x3E01 ;
	public final static short Tag_UAFV1_Auth_Assertion = (short)0x3E02 ;
	public final static short Tag_UAFV1_KRD = (short)0x3E03 ; //TAG_KEYREG_DATA 
	public final static short Tag_UAFV1_Signed_Data = (short)0x3E04 ;
	public final static short Tag_AAID = (short)0x2E0B ;
	public final static short Tag_KeyId = (short)0x2E09;
	public final static short Tag_Final_Challenge = (short)0x2E0A;
	public final static short Tag_Signature = (short)0x2E06 ;
	public final static short Tag_Attestation_Cert = (short)0x2E05 ;
	public final static short Tag_Transaction_Content_Hash = (short)0x2E10;
	public final static short Tag_Extension_Id = (short)0x2E13;
	public final static short Tag_Extension_Data = (short)0x2E14;
	
	public final static short Tag_Attestation_Basic_Full = (short)0x3E07 ;
	public final static short Tag_Attestation_Basic_Surrogate = (short)0x3E08 ;
	public final static short Tag_Authenticator_Nonce = (short)0x2E0F ; //TAG_AUTHENITCATOR_NONCE = 2E0F
	
	
	public final static short Tag_Pub_Key = (short)0x2E0C ;
	public final static short Tag_Counters = (short)0x2E0D; 
	public final static short Tag_Assertion_Info = (short)0x2E0E; 
	public final static short Tag_Critical_Extension = (short)0x3E11; 
	public final static short Tag_Non_Critical_Extension = (short)0x3E12; 
	
	/**
	 * The tags from 0x4101 through 0x4E05 share the same short space as the 0x2E and 0x3E tags
	 * above, and none of them repeats any of those values.
	 */
	public final static short TAG_REG_KCERTIFICATE = (short)0x4101;    // 등록 요청에 사용하는 인증서 전달
    public final static short TAG_KFIDO_EXTRA_DATA = (short)0x4E05;    // kfido externsion data

    public final static short TAG_CERT_DELIVERY_TYPE = (short)0x4111;  // 인증서 전달 방식
    public final static short TAG_CERT_TYPE_PATH = (short)0x4112;      // 인증서 전달 타입:인증서 URL 정보
    public final static short TAG_CERT_TYPE_BINARY = (short)0x4113;    // 인증서 전달 타입:인증서 바이너리 정보
    public final static short TAG_CRYPTO_ALGORISM = (short)0x4B01;     // 암호화 방식
    public final static short TAG_REQ_LOCAL_OPTION = (short)0x4E03;    // local 옵션

    // 인증서 요청(adapter --> app )
    public final static short TAG_CERTIFICATE_INFO = (short)0x4C01;    // 인증서 식별 정보

    // 응답(app --> adapter)
    public final static short TAG_SELECT_SIGNCERT = (short)0x4D01;     // 서명 인증서 식별 정보
    public final static short TAG_CERT_BINARY_SIGNCERT = (short)0x4A01;// signCert
    public final static short TAG_CERT_BINARY_SIGNPRI = (short)0x4A02; // signPri
    public final static short TAG_CERT_BINARY_KMCERT = (short)0x4A03;  // kmCert
    public final static short TAG_CERT_BINARY_KMPRI = (short)0x4A04;   // kmPri
    public final static short TAG_SIGNEDDATA = (short)0x4A05;          //signed certificate public key

    // RP
    public final static short TAG_RP_TOBE_SIGNDATA = (short)0x4E01;    // RP에서 서명할 serverData
    public final static short TAG_RP_SIGNED_DATA = (short)0x4E02;

    public final static short TAG_AUTH_REQ_PRIVATE_RANDOM = (short)0x4201;
	
	//Constant values for Attachment_Hint and User_Verify defined in UAFAuthenticatorMetadata objects
	public final static int Attachment_Hint_Internal = 0x01 ;
	/**
	 * Each hint is a single bit, so several hints combine with bitwise OR into one mask; Internal
	 * plus NFC gives 0x01 | 0x10 = 0x11. Wifi_Direct is 0x100, so this group needs more than eight
	 * bits and is typed int.
	 */
	public final static int Attachment_Hint_External = 0x02 ;
	public final static int Attachment_Hint_Wired = 0x04 ;
	public final static int Attachment_Hint_Wireless = 0x08 ;
	public final static int Attachment_Hint_NFC = 0x10 ;
	public final static int Attachment_Hint_Bluetooth = 0x20 ;
	public final static int Attachment_Hint_Network = 0x40 ;
	public final static int Attachment_Hint_Ready = 0x80 ;
	public final static int Attachment_Hint_Wifi_Direct = 0x100 ;
	
	
	/**
	 * These are also single bits that combine into a mask; Fingerprint plus Passcode gives 0x02 |
	 * 0x04 = 0x06, and masking with & against one flag is nonzero when that flag is set. None
	 * (0x200) and All (0x400) are bits of their own, not zero and not the OR of the others.
	 */
	public final static int User_Verify_Presence = 0x01 ;
	public final static int User_Verify_Fingerprint = 0x02 ;
	public final static int User_Verify_Passcode = 0x04 ;
	public final static int User_Verify_Voiceprint = 0x08 ;
	public final static int User_Verify_Faceprint = 0x10 ;
	public final static int User_Verify_Location = 0x20 ;
	public final static int User_Verify_Eyeprint = 0x40 ;
	public final static int User_Verify_Pattern = 0x80 ;
	public final static int User_Verify_Handprint = 0x100 ;
	public final static int User_Verify_None = 0x200 ;
	public final static int User_Verify_All = 0x400 ;
	
	/**
	 * The matcher protection, key protection and transaction confirmation display values are
	 * powers of two, so each group forms a mask the same way; key protection Hardware plus TEE
	 * gives 2 | 4 = 6.
	 */
	public final static short Matcher_Protection_Software = 1 ;
	public final static short Matcher_Protection_TEE = 2 ;
	public final static short Matcher_Protection_On_Chip = 4 ;
	
	
	public final static short Key_Protection_Software = 1 ;
	public final static short Key_Protection_Hardware = 2 ;
	public final static short Key_Protection_TEE = 4 ;
	public final static short Key_Protection_Secure_Element = 8 ;

	public final static short Key_Protection_Remote_Handle = 16 ;
	
	public final static short Transaction_Confirmation_Display_Any = 1 ;
	public final static short Transaction_Confirmation_Display_Privileged_Software = 2 ;
	public final static short Transaction_Confirmation_Display_TEE = 4 ;
	public final static short Transaction_Confirmation_Display_Hardware = 8 ;
	
	public final static short Transaction_Confirmation_Display_Remote = 16 ;
	
	// 서명 알고리즘
	public final static short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw = (short)0x0001 ;
	/**
	 * The signature algorithms run from 0x0001 to 0x0006 and the key encodings from 0x0100 to
	 * 0x0103. These are identifiers, not bits, so compare them for equality rather than masking
	 * them; 0x0003 & 0x0001 is nonzero even though the two values differ.
	 */
	public final static short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER = (short)0x0002 ;
	public final static short UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw = (short)0x0003 ;
	public final static short UAF_Alg_Sign_RSASSA_PSS_SHA256_DER = (short)0x0004 ;
	public final static short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw = (short)0x0005;
	public final static short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER = (short)0x0006;
	
	// 공개키 인코딩
	public final static short UAF_Alg_Key_ECC_X962_Raw = (short)0x0100 ;
	public final static short UAF_Alg_Key_ECC_X962_DER = (short)0x0101 ; 
	public final static short UAF_Alg_Key_RSA_2048_PSS_Raw = (short)0x0102 ;
	public final static short UAF_Alg_Key_RSA_2048_PSS_DER = (short)0x0103 ;

	public final static String UAF_TLV_Based_Assertion_Scheme = "UAFV1TLV" ;
	
}
