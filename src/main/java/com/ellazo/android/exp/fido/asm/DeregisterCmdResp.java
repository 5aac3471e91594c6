package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

/**
 * 등록 폐기 명령 응답을 나타내기 위한 클래스
 */
public class DeregisterCmdResp {
	@SuppressWarnings("unused")
	private static final String TAG = DeregisterCmdResp.class.getSimpleName();
	
	// 상태코드
	private Short statusCode;

	/**
	 * 등록 폐기 명령 응답 객체를 생성하기 위한 생성자
	 */
	public DeregisterCmdResp() {
	}

	/**
	 * TLV 형태의 데이터를 파싱하여 등록 폐기 명령 응답 객체를 생성하기 위한 메소드<br>
	 * <br>
	 * 데이터를 파싱하여 등록 폐기 명령 응답 객체를 생성한다.<br>
	 * 상태코드 뒤의 데이터는 무시한다.
	 * @param input TLV 형태의 데이터
	 * @return 등록 폐기 명령 응답 객체
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public static DeregisterCmdResp parse(byte[] input) throws AuthException {
		try {
			DeregisterCmdResp obj = new DeregisterCmdResp();

			if (input == null) {
				Logger2.d("KICA_AUTH", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			// tag_uafv1_deregister_cmd_response
			short tag = TLVHelper.getTag(input, 0);
			if (tag != 13828) {
				Logger2.d("KICA_AUTH", "첫번째 태그가 Tag_UAFV1_Deregister_Cmd_Response가 아님");
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Deregister_Cmd_Response가 아님");
			}
			short length = TLVHelper.getLength(input, 2);
			// The outer length must match the buffer exactly, but bytes inside it after the status
			// code are ignored rather than rejected.
			if (4 + length != input.length) {
				Logger2.d("KICA_AUTH", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}

			// 첫 번째 태그의 값 offset
			int valueOffset = 4;

			// tag_status_code
			tag = TLVHelper.getTag(input, valueOffset);
			if (tag != 10248) {
				Logger2.d("KICA_AUTH", "TLV에 상태코드가 없음");
				throw new AuthException("TLV에 상태코드가 없음");
			}

			// 상태코드 length 는 2 고정
			length = TLVHelper.getLength(input, valueOffset + 2);
			if (length != 2) {
				Logger2.d("KICA_AUTH", "TLV에 상태코드 길이가 2가 아님");
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			// Only the status code is read; anything that follows it in the outer value is
			// skipped.
			obj.setStatusCode(Short.valueOf(TLVHelper.getShortValue(input, valueOffset + 4)));

			return obj;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * 상태코드 정보를 설정하기 위한 메소드
	 * @param code 상태코드 정보
	 */
	public final void setStatusCode(Short code) {
		this.statusCode = code;
	}

	/**
	 * TLV 바이트 배열화를 위한 메소드
	 * @return 등록 폐기 명령 응답 객체에서 필요한 데이터만 취해서 만들어진 TLV
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public final byte[] toBytes() throws AuthException {
		try {
			if (statusCode == null) {
				Logger2.d("KICA_AUTH", "statusCode가 null임");
				throw new AuthException("statusCode가 null임");
			}

			// TLV 버퍼 길이 설정
			short len = 4 + 4 + 2;
			byte outputBuffer[] = new byte[len];

			// 첫번째 요소 세팅
			TLVHelper.setTag((short) 13828, outputBuffer, 0);
			// 첫번째 요소의 값의 길이 세팅 즉 첫번째 태그와 길이 필드를 뺀 버퍼의 크기
			TLVHelper.setLength((short) (len - 4), outputBuffer, 2);

			short outputBufferOffset = 4;

			// tag_status_code
			TLVHelper.setTag((short) 10248, outputBuffer, outputBufferOffset);
			TLVHelper.setLength((short) 2, outputBuffer, outputBufferOffset + 2);
			TLVHelper.setShortValue(statusCode.shortValue(), outputBuffer, outputBufferOffset + 4);

			return outputBuffer;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * 상태코드 정보를 반환하기 위한 메소드
	 * @return 상태코드 정보
	 */
	public final Short getStatusCode() {
		return statusCode;
	}

	/**
	 * 등록 폐기 명령 응답 정보를 문자열로 반환하기 위한 메소드
	 * @return  등록 폐기 명령 응답 정보 문자열
	 */
	@Override
	public String toString() {
		return (new StringBuilder("DeregisterCmdResp [statusCode=")).append(statusCode).append("]").toString();
	}

}
