package com.ellazo.android.exp.fido.rp.api;

/**
 * RP API(FIDO Client API) 사용시 정보 교환 시 사용되는 코드 List
 *
 *
 */
public class RPCommonCode 
{
	/**
	 * Default fidoType used by KICARegistration.
	 */
	public static final int KICA_FIDO = 1001;

	/**
	 * K-FIDO 사용
	 */
	public static final int KICA_KFIDO = 1002;

}
