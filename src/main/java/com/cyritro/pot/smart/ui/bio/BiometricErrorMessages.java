/*
 * Turns integer result codes from biometric authentication into Korean messages to show the user.
 * Five private static HashMaps, one per source (the samsungPassMessages table, cancel results,
 * fingerprint, iris and face), are filled once in static initializer blocks when the class loads.
 * Public static getters then only read them. getBiometricMessage picks the fingerprint, iris or
 * face getter from an exact type string. A null or unknown code gives an empty string from the
 * samsungPassMessages and cancel lookups, and a fixed "undefined error" text from the three
 * per-modality lookups.
 */
package com.cyritro.pot.smart.ui.bio;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members are declared, so callers use the class name directly, and the tables are
 * shared by every caller in the process.
 */
public class BiometricErrorMessages {

    /**
     * Keyed by the raw integer code; only the static block below writes to it, so after class
     * loading its contents are fixed.
     */
    private final static Map<Integer, String> samsungPassMessages = new HashMap<>();
    static {
        // Code 0 maps to a normal-result text rather than an error, so callers get a non-empty
        // string even on success.
        samsungPassMessages.put(0, "정상");
        samsungPassMessages.put(1, "생체인증 서비스 지원 단말기가 아닙니다. 생체인증 서비스 지원 단말기일 경우 Samsung Pass 가입 여부를 다시 한번 확인해 주시기 바랍니다. 가입 후 Samsung Pass 설정 변경 시 생체인증 서비스 해지 후 다시 가입해 주시기 바랍니다.");
        samsungPassMessages.put(2, "Samsung계정이 만료 되었습니다. 등록 후 이용하여 주시기 바랍니다.");

        // The keys are sparse, so codes between the listed values (for example 3 to 15, or 18 to
        // 31) have no entry and fall through to the empty-string default in getSamsungPassMessage.
        samsungPassMessages.put(16, "Samsung Pass 어플리케이션이 비활성화 상태 입니다. 활성화 이후 다시 이용하여 주시기 바랍니다.");
        samsungPassMessages.put(32, "Samsung Pass 어플리케이션이 지원되지 않는 기기이거나 또는 지원되지 않는 OS버전 입니다.");
        samsungPassMessages.put(33, "Samsung Pass 어플리케이션이 지원되지 않는 기기이거나 또는 지원되지 않는 OS버전 입니다.(Device is rooted)");

        // The 2010 and 2013 entries share the same checklist format and differ only in the
        // biometric they name, iris for 2010 and fingerprint for 2013.
        samsungPassMessages.put(2010, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 홍채 등록 확인, 2. Galaxy Apps 실행 > Samsung Pass 업데이트 및 실행 3. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 홍채 활성화");
        samsungPassMessages.put(2012, "내부처리오류입티다 다시 시도하여 주시기 바랍니다.(EXPIRED_LICENSE,ISSUE_FAILED)");
        samsungPassMessages.put(2013, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 지문 등록 확인, 2. Galaxy Apps 실행 > Samsung Pass 업데이트 및 실행 3. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 지문 활성화");
        samsungPassMessages.put(2015, "생체인증서비스를 이용할 수 없습니다. 생체인증 서비스 가입 또는 해지 및 재가입 이후 다시 이용하여 주시기 바랍니다.");
        samsungPassMessages.put(2016, "생체인증서비스를 이용할 수 없습니다. 확인 하신 후 다시 시도하여 주시기 바랍니다.");
        samsungPassMessages.put(2017, "홍채인증 미지원 단말기 입니다. 홍채인증 지원 단말기일 경우 Samsung Pass 홍채인증 이용 가능 여부를 다시 한번 확인해 주시기 바랍니다.");
    }

    /**
     * A small table read only by getCancelMessage; any code other than 0, 9 or 255 gives an empty
     * string there.
     */
    private final static Map<Integer, String> cancelMessages = new HashMap<>();
    static {
        cancelMessages.put(0, "정상");
        cancelMessages.put(9, "취소");
        // 255 serves as the catch-all unknown-error code in this table and in the fingerprint,
        // iris and face tables, each with its own wording.
        cancelMessages.put(255, "알수없는 오류가 발생하였습니다. 잠시 후 다시 시도하여 주시기 바랍니다.");
    }

    /**
     * Read only by getFingerprintMessage, so a code missing here gets the generic undefined-error
     * text rather than an empty string.
     */
    private final static Map<Integer, String> fingerprintMessages = new HashMap<>();
    static {
        fingerprintMessages.put(0, "정상");
        fingerprintMessages.put(255, "알수없는 오류가 발생하였습니다");
        fingerprintMessages.put(4, "지문인식을 다시 시도하여 주시기 바랍니다.(인식시간초과)");
        fingerprintMessages.put(7, "지문인식을 다시 시도하여 주시기 바랍니다.(지문센서오류)");
        fingerprintMessages.put(8, " 사용자 취소");
        fingerprintMessages.put(12, "다시 시도하여 주시기 바랍니다.(인식실패)");
        fingerprintMessages.put(16, "지문인식이 실패하였습니다. 확인 후 다시 시도하여 주시기 바랍니다. Samsung Pass 또는 지문정보가 변경되었을 경우 생체인증 서비스 해지 후 재등록 하여 주시기 바랍니다.");
        fingerprintMessages.put(17, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 지문 등록 확인, 2. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 지문 활성화)");
        // Several codes (18 to 20, 23 and 33 to 36) share one identical text, so changing that
        // wording means editing each of these lines.
        fingerprintMessages.put(18, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(19, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(20, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(21, "내부서버오류입니다. 잠시 후 재시도 부탁드립니다.");
        fingerprintMessages.put(22, "내부처리오류입니다. 잠시 후 재시도 부탁드립니다.(NEED_PREPARE_COMMAND)");
        fingerprintMessages.put(23, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(32, "지문인식이 실패하였습니다. 아래의 사항을 확인 후 다시 시도하여 주시기 바랍니다. (1. 등록된 지문 정보 확인 2. Samsung Pass 설정 변경이 된 경우 생체인증 서비스 해지 후 다시 가입)");
        fingerprintMessages.put(33, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(34, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(35, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(36, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        fingerprintMessages.put(37, "생체인증 서비스 등록정보에 변경사항이 발생 하였습니다. 미가입자의 경우 (인증센터 > 생체인증센터 > 생체인증 서비스 안내/등록) 가입 후 이용하여 주시고 기존 가입 고객의 경우 지문 및 Samsung Pass 등록 여부를 확인하여 주시기 바랍니다.");
        fingerprintMessages.put(48, "생체인증 서비스 미등록 사용자 입니다. 가입자의 경우 생체인증 서비스 해지 후 재등록 하여 주시기 바랍니다.  미가입자의 경우(인증센터 > 생체인증센터 > 생체인증 서비스 안내/등록) 가입 후 이용하여 주시기 바랍니다.");
        fingerprintMessages.put(49, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(CONNECTION_FAILED)");
        fingerprintMessages.put(51, "내부오류로 지문인식이 거부되었습니다.");
        // Entries 64 to 81 add a bracketed internal code name to a shared retry message, so users
        // can report which step failed.
        fingerprintMessages.put(64, "네트워크 오류가 발생하였습니다. 다시 시도하여 주시기 바랍니다.(CMP_OPERATION_ERROR)");
        fingerprintMessages.put(65, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(CERTIFICATE_ERROR)");
        fingerprintMessages.put(66, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(VERIFY_FAIL)");
        fingerprintMessages.put(67, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(REVOKED_CERTIFICATE)");
        fingerprintMessages.put(68, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(UNKNOWN_CERTIFICATE)");
        fingerprintMessages.put(69, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(GENERATE_KEYPAIR_FAIL)");
        fingerprintMessages.put(80, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(SA_ACCOUNT_EXPIRED)");
        fingerprintMessages.put(81, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(SA_TOKEN_EXPIRED)");
        // Codes in the 2000 range sit in the same map as the small codes; HashMap key order does
        // not matter, so insertion order has no effect on lookups.
        fingerprintMessages.put(2011, "다시 시도하여 주시기 바랍니다.(인식실패)");
        fingerprintMessages.put(2012, "내부처리오류입티다 다시 시도하여 주시기 바랍니다.(EXPIRED_LICENSE,ISSUE_FAILED)");
        fingerprintMessages.put(2013, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 지문 등록 확인, 2. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 지문 활성화)");
        fingerprintMessages.put(2014, "지문인식이 실패하였습니다.(5회이상) 잠시 후 다시 시도하여 주시기 바랍니다.");
        fingerprintMessages.put(2015, "생체인증서비스를 이용할 수 없습니다. 생체인증 서비스 가입 또는 해지 및 재가입 이후 다시 이용하여 주시기 바랍니다.");
        fingerprintMessages.put(2099, "다시 시도하여 주시기 바랍니다.");
    }

    /**
     * Read only by getIrisMessage. Its keys overlap with those in the fingerprint and face tables
     * but often carry different meanings, so a code must always be looked up in the table for its
     * own modality.
     */
    private final static Map<Integer, String> irisMessages = new HashMap<>();
    static {
        irisMessages.put(0, "정상");
        irisMessages.put(255, "알수없는 오류가 발생하였습니다");
        irisMessages.put(0, "홍채인식을 다시 시도하여 주시기 바랍니다.(홍채센서오류)");
        irisMessages.put(1, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(2, "홍채인식을 다시 시도하여 주시기 바랍니다.(인식시간초과)");

        // Small codes 3 to 13 are specific to this table; in fingerprintMessages, for example, 4
        // is a timeout while here it is a user cancel.
        irisMessages.put(3, "SamsungPass 어플리케이션이 비활성화 상태 입니다. 활성화 이후 다시 이용하여 주시기 바랍니다.");
        irisMessages.put(4, "사용자취소");
        irisMessages.put(5, "사용가능한 인증모듈이 없습니다.");
        irisMessages.put(6, "다시 시도하여 주시기 바랍니다.(기기잠김)");
        irisMessages.put(7, "홍채 정보가 등록되어 있지 않습니다. 등록 후 이용하여 주시기 바랍니다.(설정 > 잠금화면 및 보안 > 홍채");
        irisMessages.put(8, "오류가 발생하였습니다.(IR_CAMERA_PRE)");
        irisMessages.put(9, "다시 시도하여 주시기 바랍니다.(EYE_SAFETY_TIMEOUT)");
        irisMessages.put(10, "다시 시도하여 주시기 바랍니다.(EYE_AUTH_VIEW_SIZE)");
        irisMessages.put(11, "다시 시도하여 주시기 바랍니다.(AUTH_WINDOW_TOKEN)");
        irisMessages.put(12, "다시 시도하여 주시기 바랍니다.(PROXIMITY_TIMEOUT)");
        irisMessages.put(13, "다시 시도하여 주시기 바랍니다.(EVICTED)");
        irisMessages.put(16, "오류가 발생하였습니다.(ACCESS_DENIED)");
        irisMessages.put(17, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 홍채 등록 확인, 2. 설정 > 잠금화면 및 보안 > SamsungPass > 생체인식 사용 > 홍채 활성화)");
        irisMessages.put(18, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(19, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(20, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(21, "내부서버오류입니다. 잠시 후 재시도 부탁드립니다.");
        irisMessages.put(22, "내부처리오류입니다. 잠시 후 재시도 부탁드립니다.(NEED_PREPARE_COMMAND)");
        irisMessages.put(23, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(32, "등록된 생체 정보에 변경사항이 발생 하였습니다. 아이디로 로그인 후 생체인증(홍채) 해지 및 재등록이 필요합니다.");
        irisMessages.put(33, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(34, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(35, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(36, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        irisMessages.put(37, "생체인증(홍채)서비스 등록정보에 변경사항이 발생 하였습니다. 미가입자의 경우 (인증센터 > 생체인증센터 > 생체인증 서비스 안내/등록) 가입 후 이용하여 주시고 기존 가입 고객의 경우 홍채 및 SamsungPass 등록 여부와 USIM 변경 내역을 확인하여 주시기 바랍니다.");
        irisMessages.put(48, "생체인증(홍채)서비스 미등록 사용자 입니다. 가입자의 경우 생체인증 서비스 해지 후 재등록 하여 주시기 바랍니다. 미가입자의 경우(인증센터 > 생체인증센터 > 생체인증 서비스 안내/등록) 가입 후 이용하여 주시기 바랍니다.");
        irisMessages.put(49, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(CONNECTION_FAILED)");
        irisMessages.put(64, "네트워크 오류가 발생하였습니다. 다시 시도하여 주시기 바랍니다.(CMP_OPERATION_ERROR)");
        irisMessages.put(65, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(CERTIFICATE_ERROR)");
        irisMessages.put(66, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(VERIFY_FAIL)");
        irisMessages.put(67, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(REVOKED_CERTIFICATE)");
        irisMessages.put(68, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(UNKNOWN_CERTIFICATE)");
        irisMessages.put(69, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(GENERATE_KEYPAIR_FAIL)");
        irisMessages.put(80, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(SA_ACCOUNT_EXPIRED)");
        irisMessages.put(81, "내부처리오류입니다.다시 시도하여 주시기 바랍니다.(SA_TOKEN_EXPIRED)");
        irisMessages.put(2010, "다음사항 확인 후 다시 시도하여 주시기 바랍니다. 1.설정 > 잠금화면 및 보안 > 홍채 등록 확인 2.설정 > 잠금화면 및 보안 > SamsungPass > 생체인식 사용 > 홍채 활성화)");
        irisMessages.put(2011, "다시 시도하여 주시기 바랍니다.(인식실패)");
        irisMessages.put(2012, "내부처리오류입티다 다시 시도하여 주시기 바랍니다.(EXPIRED_LICENSE,ISSUE_FAILED)");
        irisMessages.put(2015, "생체인증서비스를 이용할 수 없습니다. 생체인증 서비스 가입 또는 해지 및 재가입 이후 다시 이용하여 주시기 바랍니다.");
    }

    /**
     * Read only by getFaceprintMessage, and built in the same style as the fingerprint table, with
     * extra codes such as 66 and 2018.
     */
    private final static Map<Integer, String> faceprintMessages = new HashMap<>();
    static {
        faceprintMessages.put(0, "정상");
        faceprintMessages.put(255, "알수없는 오류가 발생하였습니다");
        faceprintMessages.put(1, "생체인증 서비스 지원 단말기가 아닙니다. 생체인증 서비스 지원 단말기일 경우 Samsung Pass 가입 여부를 다시 한번 확인해 주시기 바랍니다.");
        faceprintMessages.put(4, "얼굴인식을 다시 시도하여 주시기 바랍니다.(인식시간초과)");
        faceprintMessages.put(7, "얼굴인식을 다시 시도하여 주시기 바랍니다.");
        faceprintMessages.put(8, "사용자 취소");
        faceprintMessages.put(12, "다시 시도하여 주시기 바랍니다.(인식실패)");
        faceprintMessages.put(16, "얼굴인식이 실패하였습니다. 확인 후 다시 시도하여 주시기 바랍니다. Samsung Pass 또는 얼굴정보가 변경되었을 경우 생체인증 서비스 해지 후 재등록 하여 주시기 바랍니다.");
        // This entry is placed out of numeric order, which is harmless because the map is keyed
        // and not ordered.
        faceprintMessages.put(51, "내부오류로 얼굴인식이 거부되었습니다.");
        faceprintMessages.put(17, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 얼굴 등록 확인, 2. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 얼굴 활성화)");
        faceprintMessages.put(18, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(19, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(20, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(21, "내부서버오류입니다. 잠시 후 재시도 부탁드립니다.");
        faceprintMessages.put(22, "내부처리오류입니다. 잠시 후 재시도 부탁드립니다.(NEED_PREPARE_COMMAND)");
        faceprintMessages.put(23, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(32, "얼굴인식이 실패하였습니다. 아래의 사항을 확인 후 다시 시도하여 주시기 바랍니다. (1. 등록된 얼굴 정보 확인 2. Samsung Pass 설정 변경이 된 경우 생체인증 서비스 해지 후 다시 가입)");
        faceprintMessages.put(33, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(34, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(35, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(36, "알수 없는 오류입니다. 동일현상이 계속 발생 되면 고객센터로 연락 부탁드립니다.(T.0000-0000)");
        faceprintMessages.put(37, "생체인증 서비스 등록정보에 변경사항이 발생 하였습니다. 미가입자의 경우 (인증센터 > 생체인증센터 > 생체인증 서비스) 가입 후 이용하여 주시고 기존 가입 고객의 경우 얼굴 및 Samsung Pass 등록 여부를 확인하여 주시기 바랍니다.");
        faceprintMessages.put(48, "안면인증 간편로그인 미등록 사용자 입니다. 가입자의 경우 안면인증 간편로그인 서비스 해지 후 재등록 하여 주시기 바랍니다.  미가입자의 경우(인증센터 > 생체인증센터 > 안면인증 간편로그인 서비스) 가입 후 이용하여 주시기 바랍니다.");
        faceprintMessages.put(66, "다시 시도하여 주시기 바랍니다.(인식실패)");
        faceprintMessages.put(2010, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 얼굴 등록 확인, 2. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 얼굴 활성화)");
        faceprintMessages.put(2011, "다시 시도하여 주시기 바랍니다.(인식실패)");
        faceprintMessages.put(2012, "내부처리오류입니다 다시 시도하여 주시기 바랍니다.(EXPIRED_LICENSE,ISSUE_FAILED)");
        faceprintMessages.put(2013, "다음사항 확인 후 다시 시도하여 주시기 바랍니다.(1.설정 > 잠금화면 및 보안 > 얼굴 등록 확인, 2. 설정 > 잠금화면 및 보안 > Samsung Pass > 생체인식 사용 > 얼굴 활성화)");
        faceprintMessages.put(2014, "얼굴인식이 실패하였습니다.(5회이상) 잠시 후 다시 시도하여 주시기 바랍니다.");
        faceprintMessages.put(2015, "생체인증서비스를 이용할 수 없습니다. 생체인증 서비스 가입 또는 해지 및 재가입 이후 다시 이용하여 주시기 바랍니다.");
        // 2018 appears only in this table; looking it up as a fingerprint or iris code gives the
        // undefined-error fallback.
        faceprintMessages.put(2018, "잠금화면을 설정해 주세요.(설정 > 잠금화면 및 보안 > 화면 잠금 방식)");
        faceprintMessages.put(2099, "다시 시도하여 주시기 바랍니다.");
    }

    public static String getSamsungPassMessage(Integer errorCode) {
        // Returns an empty string for null or unknown codes, so callers must treat an empty result
        // as "no message" rather than check for null. For example, 16 returns its stored text,
        // while 3 returns an empty string.
        return errorCode == null || !hasKey(samsungPassMessages, errorCode) ? "" : samsungPassMessages.get(errorCode);
    }
    /**
     * The type match is exact and case-sensitive: "Fingerprint", "Iris" or "Faceprint". Calling
     * equals on biometricType means a null type throws NullPointerException before any lookup
     * happens.
     */
    public static String getBiometricMessage(String biometricType, Integer errorCode) {
        if (biometricType.equals("Fingerprint")) { return getFingerprintMessage(errorCode); }
        if (biometricType.equals("Iris")) { return getIrisMessage(errorCode); }
        if (biometricType.equals("Faceprint")) { return getFaceprintMessage(errorCode); }

        // An unrecognised type gives an empty string, whatever the code. This differs from the
        // undefined-error text that the per-modality getters return for unknown codes. For
        // example, ("fingerprint", 4) returns an empty string, while ("Fingerprint", 4) returns
        // the timeout text.
        return "";
    }

    /**
     * Shared by every getter to test for presence before get, so an unknown key is routed to that
     * getter's default instead of a null result.
     */
    public static boolean hasKey(Map map, Integer errorCode) {
        // The null check comes first, so containsKey is never called with a null key.
        return errorCode != null && map.containsKey(errorCode);
    }

    public static String getCancelMessage(Integer errorCode) {
        // Same rule as getSamsungPassMessage: 9 returns the cancel text, while 8 or null returns
        // an empty string.
        return errorCode == null || !hasKey(cancelMessages, errorCode) ? "" : cancelMessages.get(errorCode);
    }

    public static String getFingerprintMessage(Integer errorCode) {
        // Never returns null, because a missing code yields the fixed undefined-error text. For
        // example, 2014 returns the repeated-failure message, while 3 returns the fallback.
        return errorCode == null || !hasKey(fingerprintMessages, errorCode) ? "알수없는 오류가 발생하였습니다.(미정의)" : fingerprintMessages.get(errorCode);
    }

    public static String getIrisMessage(Integer errorCode) {
        // Same fallback rule as the fingerprint getter, but applied to irisMessages, so the same
        // code can give a different text; 2 here is a timeout.
        return errorCode == null || !hasKey(irisMessages, errorCode) ? "알수없는 오류가 발생하였습니다.(미정의)" : irisMessages.get(errorCode);
    }

    public static String getFaceprintMessage(Integer errorCode) {
        // Same fallback rule applied to faceprintMessages. For example, 2018 returns the
        // lock-screen setup text, and 2017 returns the undefined-error fallback.
        return errorCode == null || !hasKey(faceprintMessages, errorCode) ? "알수없는 오류가 발생하였습니다.(미정의)" : faceprintMessages.get(errorCode);
    }


}
