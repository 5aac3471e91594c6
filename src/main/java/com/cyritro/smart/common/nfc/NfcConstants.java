package com.cyritro.smart.common.nfc;

/**
 * <pre>
 * com.cyritro.smart.common.nfc
 * NfcConstants.java
 * </pre>
 *
 * @description : NFC 관련 상수
 */
public final class NfcConstants {
	
	/** 정상처리시 카드정보 결과 KEY */
	public static final String KEY_CARD_INFO 		= "key_card_info";
	
	/** 정상처리시 계좌정보 결과 KEY */
	public static final String KEY_ACCOUNT_INFO 	= "key_account_info";
	
	/** 정상처리시  계좌별 상태 정보 결과 KEY */
	public static final String KEY_ACCOUNT_STATUS 	= "key_account_status";
	
	/** 에러 처리시 에러객체 정보 KEY */
	public static final String KEY_CARD_ERR_OBJ 	= "key_card_err_obj";
	
	/** 에러 처리시 에러메시지 정보 KEY */
	public static final String KEY_CARD_ERR_MSG 	= "key_card_err_msg";
	
	/** 에러 처리시 에러 코드 정보 KEY */
	public static final String KEY_CARD_ERR_CD 	 	= "key_card_err_cd";

	/** 10진수 계좌번호 KEY */
	public static final String KEY_ACCOUNT_NO 	 	= "key_account_no";
	
	/** 암호화된 PIN번호 KEY */
	public static final String KEY_ENCR_PWNO 	 	= "key_encr_pwno";
	
	/** 카드의 랜덤번호 */
	public static final String KEY_CARD_RANNO 	 	= "key_card_ranno";
	
	/** 단말에서 발생한 랜덤번호 */
	public static final String KEY_DEVI_RANNO 	 	= "key_devi_ranno";
	
	/** 카드의 CSNNO : CARD시리얼 번호 */
	public static final String KEY_CARD_CSNNO 	 	= "key_card_csnno";
	
	/** 카드의 KEY버전확인 */
	public static final String KEY_CARD_KEYVER 	 	= "key_card_keyver";
	
}
