package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * 등록 폐기 명령을 나타내는 클래스
 */
public class DeregisterCmd {
	@SuppressWarnings("unused")
	private static final String TAG = DeregisterCmd.class.getSimpleName();
	
	// 인증장치 인덱스
	private Byte authenticatorIndex;
	// RP Application ID (선택)
	private byte[] appId;
	// 키 아이디
	private byte[] keyId;
	// 인증토큰
	private byte[] kHAccessToken; // KHAccessToken

	/**
	 * 등록 폐기 명령 객체를 생성하기 위한 생성자
	 */
	public DeregisterCmd() {
	}

	/**
	 * TLV 형태의 데이터를 파싱하여 등록 폐기 명령 객체를 생성하기 위한 메소드<br>
	 * <br>
	 * 데이터를 파싱하여 등록 폐기 명령 객체를 생성한다.
	 * @param input TLV 형태의 데이터
	 * @return DeregisterCmd 등록 폐기 명령 객체
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public static DeregisterCmd parse(byte[] input) throws AuthException {
		try {
			DeregisterCmd obj = new DeregisterCmd();

			if (input == null) {
				Logger2.d("KICA_AUTH", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			// tag_uafv1_deregister_cmd
			short tag = TLVHelper.getTag(input, 0);
			if (tag != 13316) {
				Logger2.d("KICA_AUTH", "첫번째 태그가 Tag_UAFV1_Deregister_Cmd가 아님");
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Deregister_Cmd가 아님");
			}
			short length = TLVHelper.getLength(input, 2);
			// The outer length counts everything after the 4-byte header, so a 20-byte buffer must
			// declare 16; trailing or missing bytes are rejected.
			if (4 + length != input.length) {
				Logger2.d("KICA_AUTH", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}

			// 첫번째 태그의 값의 offset 시작 위치
			int valueOffset = 4;

			// tag_authenticator_index
			tag = TLVHelper.getTag(input, valueOffset);
			if (tag != 10253) {
				Logger2.d("KICA_AUTH", "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			// The length is read with getTag, not getLength; this works only if both read the same
			// two bytes at this offset.
			length = TLVHelper.getTag(input, valueOffset + 2);
			if (length != 1) {
				Logger2.d("KICA_AUTH", "Authenticator Index 길이가 1이 아님");
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			obj.setAuthenticatorIndex(Byte.valueOf(input[valueOffset + 4]));
			// Each element is 4 header bytes plus its value, so a one-byte index moves the offset
			// by 5.
			valueOffset += 4 + length;

			tag = TLVHelper.getTag(input, valueOffset);
			// tag_appid(Optional)
			if (tag == 10244) {
				length = TLVHelper.getTag(input, valueOffset + 2);
				obj.setAppId(TLVHelper.getValue(input, valueOffset + 4, length));
				valueOffset += 4 + length;
				tag = TLVHelper.getTag(input, valueOffset);
			}

			// tag_keyid
			if (tag != 11785) {
				Logger2.d("KICA_AUTH", "태그가 Tag_KeyId가 아님");
				throw new AuthException("태그가 Tag_KeyId가 아님");
			}
			length = TLVHelper.getTag(input, valueOffset + 2);
			obj.setKeyId(TLVHelper.getValue(input, valueOffset + 4, length));
			valueOffset += 4 + length;

			tag = TLVHelper.getTag(input, valueOffset);
			// tag_kHAccessToken
			if (tag != 10245) {
				throw new AuthException();
			}
			length = TLVHelper.getTag(input, valueOffset + 2);
			obj.setKHAccessToken(TLVHelper.getValue(input, valueOffset + 4, length));
			valueOffset += 4 + length;

			// This rejects any bytes left after the access token, so the elements must exactly
			// fill the declared outer value.
			if (valueOffset != input.length) {
				Logger2.d("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}

			return obj;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * 인코딩된 TLV의 길이를 구하기 위한 메소드<br>
	 * <br>
	 * 등록 폐기 명령 객체에서 그 값들을 취한 TLV 객체의 길이를 구하기 위한 메소드다.
	 * @return TLV의 총 길이
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	private short encodedLength() throws AuthException {
		if (authenticatorIndex == null) {
			Logger2.d("KICA_AUTH", "authenticatorInfo가 null임");
			throw new AuthException("authenticatorInfo가 null임");
		}

		if (keyId == null) {
			Logger2.d("KICA_AUTH", "keyId가 null임");
			throw new AuthException("keyId가 null임");
		}

		if (kHAccessToken == null) {
			Logger2.d("KICA_AUTH", "kHAccessToken이 null임");
			throw new AuthException("kHAccessToken이 null임");
		}

		// tag_uafv1_deregister_cmd
		short len = 4;

		// tag_authenticator_index
		len += 4 + 1;

		// tag_appid
		if (appId != null) {
			len += 4 + appId.length;
		}

		// tag_keyid
		len += 4 + keyId.length;

		// tag_kHAccessToken
		len += 4 + kHAccessToken.length;
		return len;
	}

	/**
	 * 인증장치 인덱스 정보를 설정하기 위한 메소드
	 * @param index 인증장치 인덱스 정보
	 */
	public final void setAuthenticatorIndex(Byte index) {
		this.authenticatorIndex = index;
	}

	/**
	 * TLV의 바이트 배열화를 위한 메소드<br>
	 * <br>
	 * 등록 폐기 명령 객체에서 그 값을 TLV 바이트 배열로 변환하기 위한 메소드다.
	 * @return 등록 폐기 명령 객체에서 필요한 데이터만 취해서 만들어진 TLV
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public final byte[] toBytes() throws AuthException {
		try {
			// TLV 전체 버퍼의 길이 세팅
			short totalLength = encodedLength();
			byte[] output = new byte[totalLength];
			// tag_uafv1_deregister_cmd
			TLVHelper.setTag((short) 13316, output, 0);
			// 첫번째 태그의 길이 즉, 첫번째 태그와 길이 필드를 뺀 전체 버퍼의 크기
			TLVHelper.setLength((short) (totalLength - 4), output, 2);

			short outputOffset = 4;
			// tag_authenticator_index
			TLVHelper.setTag((short) 10253, output, outputOffset);
			TLVHelper.setLength((short) 1, output, outputOffset + 2);
			outputOffset += 4;
			output[outputOffset] = this.authenticatorIndex.byteValue();
			outputOffset += 1;

			// optional
			if (appId != null) {
				// tag_appid
				TLVHelper.setTag((short) 10244, output, outputOffset);
				TLVHelper.setLength((short) appId.length, output, outputOffset + 2);
				TLVHelper.setValue(appId, output, outputOffset + 4);
				outputOffset += 4 + appId.length;
			}

			// tag_keyid
			TLVHelper.setTag((short) 11785, output, outputOffset);
			TLVHelper.setLength((short) keyId.length, output, outputOffset + 2);
			TLVHelper.setValue(keyId, output, outputOffset + 4);
			outputOffset += 4 + keyId.length;

			// tag_khAccessToken
			TLVHelper.setTag((short) 10245, output, outputOffset);
			TLVHelper.setLength((short) kHAccessToken.length, output, outputOffset + 2);
			TLVHelper.setValue(kHAccessToken, output, outputOffset + 4);
			outputOffset += 4 + kHAccessToken.length;

			// This check catches any drift between this write sequence and encodedLength.
			if (outputOffset != output.length) {
				Logger2.d("KICA_AUTH", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return output;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * 인증장치 인덱스 정보를 반환하기 위한 메소드
	 * @return 인증장치 인덱스 정보
	 */
	public final Byte getAuthenticatorIndex() {
		return this.authenticatorIndex;
	}

	/**
	 * RP Application ID 정보를 설정하기 위한 메소드
	 * @param appId RP Application ID 정보
	 */
	public final void setAppId(byte[] appId) {
		this.appId = appId;
	}

	/**
	 * 키 아이디 정보를 설정하기 위한 메소드
	 * @param keyId 키 아이디 정보
	 */
	public final void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	/**
	 * 키 아이디 정보를 반환하기 위한 메소드
	 * @return 키 아이디 정보
	 */
	public final byte[] getKeyId() {
		return this.keyId;
	}

	/**
	 * 인증토큰 정보를 설정하기 위한 메소드
	 * @param khAccessToken 인증토큰 정보
	 */
	public final void setKHAccessToken(byte[] khAccessToken) {
		this.kHAccessToken = khAccessToken;
	}

	/**
	 * 인증토큰 정보를 반환하기 위한 메소드
	 * @return 인증토큰 정보
	 */
	public final byte[] getKHAccessToken() {
		return this.kHAccessToken;
	}

	/**
	 * 등록 폐기 명령 정보를 문자열로 반환하기 위한 메소드
	 * @return 등록 폐기 명령 정보 문자열
	 */
	@Override
	public String toString() {
		return (new StringBuilder("DeregisterCmd [authenticatorIndex=")).append(authenticatorIndex).append(", appId=")
				.append(Arrays.toString(appId)).append(", keyId=").append(Arrays.toString(keyId)).append(", kHAccessToken=")
				.append(Arrays.toString(kHAccessToken)).append("]").toString();
	}

}
