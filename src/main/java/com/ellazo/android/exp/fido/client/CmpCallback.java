package com.ellazo.android.exp.fido.client;

import com.ellazo.android.exp.fido.rp.api.KICAFIDOResult;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificateInfo;

/**
 * 데이터 전자서명 및 인증서 발급 결과를 전달받는 콜백 인터페이스<br>
 * SDK간 결과 전달을 위해 사용한다.
 */
public interface CmpCallback {
    /**
     * 데이터 전자서명 수행이 완료되면 수행될 콜백 메소드
     * @param result    작업의 결과 상태
     * @param data      전자서명 완료 데이터
     * @param rand      서버에서 생성된 랜덤값
     */
    void onSignedResult(KICAFIDOResult result, byte[] data, byte[] rand);

    /**
     * 인증서 정보 조회가 완료되면 수행될 콜백 메소드
     * @param result		작업의 결과 상태
     * @param certInfo	인증서 정보
     */
    void onCertificateResult(KICAFIDOResult result, KICACertificateInfo certInfo);

    /**
     * CMP (Certificate Management Protocol) 작업이 완료될 경우 수행될 콜백 메소드
     * @param result		작업의 결과 상태
     */
    void onResult(KICAFIDOResult result);
}
