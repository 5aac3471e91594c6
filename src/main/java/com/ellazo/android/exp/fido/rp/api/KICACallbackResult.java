package com.ellazo.android.exp.fido.rp.api;

import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

/**
 * 콜백 전용 Interface
 */
public interface KICACallbackResult {
	/**
	 * 콜백전용 FIDO 결과 Listener
	 * @param operationType 동작 타입(예: 161:UserID 정보 조회, 178:인증, 179:폐기)
	 * @param isSuccess 성공 여부(true:성공, false:실패)
	 * @param fidoResult FIDO 관련 결과 정보
	 */
	public void onFIDOResult(int operationType, boolean isSuccess, KICAFIDOResult fidoResult);

	/**
	 * 콜백전용 CMP 결과 Listener
	 * @param fidoResult CMP(PKCS#12->Bio) 작업 관련 결과 정보
	 */
	public void onCMPResult(KICAFIDOResult fidoResult);

    /**
     * 콜백전용 CMP 공인인증서 정보 조회 결과 Listener
     * @param fidoResult CMP 공인인증서 정보 조회 작업 관련 결과 정보
	 * @param certInfo 공인인증서 정보
     */
    public void getCertificateInfoResult(KICAFIDOResult fidoResult, KICACertificateInfo certInfo);

	/**
	 * 콜백전용 CMP 전자서명값 결과 리스너
	 * @param fidoResult CMP(PKCS#12->Bio) 작업 관련 결과 정보
	 * @param signedData 전자서명값
	 * @param randomData 난수값
	 */
	public void getSignedDataResult(KICAFIDOResult fidoResult, byte[] signedData, byte[] randomData);
}
