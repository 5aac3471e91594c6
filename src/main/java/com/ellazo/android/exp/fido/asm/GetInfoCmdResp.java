/*
 * Encodes and decodes the GetInfo response TLV. toBytes checks the fields with validate and sizes
 * the buffer with computeLength. It then writes the outer tag and the status code, and, only when
 * the status is 0, the API version and each authenticator info element's own encoding. parse reads
 * the same layout back in the same order: it stops after the status when that is non-zero, and
 * after the version when no bytes remain. In both directions, a read or write outside the array
 * becomes AuthException.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class GetInfoCmdResp {
	/**
	 * The fields are boxed, and validate throws when the status code is null.
	 */
	private Byte apiVersion;
	private Short statusCode;
	private AuthenticatorInfo2[] authenticatorInfo;

	private static final String TAG = GetInfoCmdResp.class.getSimpleName();

	public final void setApiVersion(Byte aPIVersion) {
		this.apiVersion = aPIVersion;
	}

	public final void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}

	public final void setAuthenticatorInfo(AuthenticatorInfo2[] authenticatorInfo) {
		this.authenticatorInfo = authenticatorInfo;
	}

	/**
	 * A non-zero status gives 10 bytes: 4 for the outer tag and length plus 6 for the status
	 * element. A zero status adds the 5-byte API version element, giving 15, plus each info's
	 * encodedLength. Two infos of 40 bytes each give 95.
	 */
	private short computeLength() throws AuthException {
		try {
			validate();
		} catch (AuthException e) {
			throw e;
		}

		if (this.statusCode != 0) {
			return 10;
		} else {
			if (authenticatorInfo == null) {
				return 15;
			}

			short infoLen = 15;

			for (int i = 0; i < authenticatorInfo.length; i++) {
				infoLen += this.authenticatorInfo[i].encodedLength();
			}
			return infoLen;
		}
	}

	/**
	 * A non-zero status is valid on its own and skips every other check. A zero status needs API
	 * version 0x01 and every info entry non-null and passing its own validate. Any failure from an
	 * entry is rethrown with that entry's index.
	 */
	private boolean validate() throws AuthException {
		if (statusCode == null) {
			Logger2.d("KICA_AUTH", "statusCode가 null임");
			throw new AuthException("statusCode가 null임");
		}

		if (statusCode != 0) {
			return true;
		}

		if (apiVersion != 0x01) {
			Logger2.d("KICA_AUTH", "API Version이 0x01이 아님");
			throw new AuthException("API Version이 0x01이 아님");
		}

		if (authenticatorInfo != null) {
			for (int i = 0; i < authenticatorInfo.length; i++) {
				if (authenticatorInfo[i] == null) {
					Logger2.d("KICA_AUTH", i + "번째 authenticatorInfo가 null임");
					throw new AuthException(i + "번째 authenticatorInfo가 null임");
				}

				try {
					authenticatorInfo[i].validate();
				} catch (Exception e) {
					Logger2.d("KICA_AUTH", i + "번째 authenticatorInfo 필드가 잘못됨");
					throw new AuthException(i + "번째 authenticatorInfo : " + e.getMessage());
				}

			}
		}

		return true;
	}

	public final byte[] toBytes() throws AuthException {
		try {
			short totalLen = computeLength();
			byte[] ret = new byte[totalLen];
			int index = 0;

			// Tag_GetInfo_Cmd_Response (0x3601)
			TLVHelper.setTag((short) 13825, ret, index);
			// Tag_GetInfo_Cmd_Response 길이
			// 4 = tag (2) + length (2)
			TLVHelper.setLength((short)(totalLen - 4), ret, index + 2);

			index += 2 + 2;

			// Tag_Status_Code (0x2808)
			TLVHelper.setTag((short) 10248, ret, index);
			TLVHelper.setLength((short) 2, ret, index += 2);

			TLVHelper.setShortValue(this.statusCode, ret, index += 2);
			// The status value occupies offsets 8 and 9, so an error response ends here at exactly
			// 10 bytes, matching computeLength.
			index += 2;

			if (statusCode != 0) {
				return ret;
			}

			// Tag_API_Version (0x280E)
			TLVHelper.setTag((short) 10254, ret, index);
			TLVHelper.setLength((short) 1, ret, index + 2);
			ret[index + 4] = this.apiVersion;
			// The version byte follows its 4-byte header, making a 5-byte element. If index now
			// equals totalLen, authenticatorInfo is null or empty and nothing follows.
			index += 5;

			if (index == totalLen) {
				return ret;
			}

			// Tag_Authenticator_Info (0x3811)
			for (int i = 0; i < authenticatorInfo.length; i++) {
				// Each info supplies its complete encoded element, header included, which is
				// copied in unchanged.
				byte[] encodedAI = authenticatorInfo[i].encode();
				TLVHelper.setValue(encodedAI, ret, index);
				index += encodedAI.length;
			}

			if (index != ret.length) {
				Logger2.d("KICA_AUTH", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}

			return ret;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * Reads the fields in a fixed order. tlvLen is the read offset, not a length.
	 */
	public static GetInfoCmdResp parse(byte[] tlv) throws AuthException {
		try {
			GetInfoCmdResp self = new GetInfoCmdResp();
			int tlvLen = 0;

			if (tlv == null) {
				Logger2.d("KICA_AUTH", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			// Tag_GetInfo_Cmd_Response (0x3601)
			if (TLVHelper.getTag(tlv, tlvLen) != 13825) {
				Logger2.d("KICA_AUTH", "첫번째 태그가 GetInfo_Cmd_Response가 아님");
				throw new AuthException("첫번째 태그가 GetInfo_Cmd_Response가 아님");
			}

			int encodedLen = TLVHelper.getLength(tlv, tlvLen + 2);
			// The outer length must cover exactly the rest of the array. For example, a 15-byte
			// array must carry an outer length of 11.
			if ((2 + 2 + encodedLen) != tlv.length) {
				Logger2.d("KICA_AUTH", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			tlvLen += 2 + 2;

			// Tag_Status_Code (0x2808)
			if (TLVHelper.getTag(tlv, tlvLen) != 10248) {
				Logger2.d("KICA_AUTH", "TLV에 상태코드가 없음");
				throw new AuthException("TLV에 상태코드가 없음");
			}

			int valueLen = TLVHelper.getLength(tlv, tlvLen + 2);
			if (valueLen != 2) {
				Logger2.d("KICA_AUTH", "TLV에 상태코드 길이가 2가 아님");
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			self.statusCode = TLVHelper.getShortValue(tlv, tlvLen + 2 + 2);
			// The offset is now 10. For a non-zero status, apiVersion and authenticatorInfo stay
			// null.
			tlvLen += 2 + 2 + 2;

			if (self.statusCode != 0) {
				return self;
			}

			// Tag_API_Version (0x280E)
			if (TLVHelper.getTag(tlv, tlvLen) != 10254) {
				Logger2.d("KICA_AUTH", "Tag_API_Version 태그가 아님");
				throw new AuthException("Tag_API_Version 태그가 아님");
			}

			valueLen = TLVHelper.getTag(tlv, tlvLen + 2);
			if (valueLen != 1) {
				Logger2.d("KICA_AUTH", "Tag_API_Version 길이가 1이 아님");
				throw new AuthException("Tag_API_Version 길이가 1이 아님");
			}

			self.apiVersion = tlv[tlvLen + 2 + 2];
			// If the offset now reaches the end, the response lists no authenticators and
			// authenticatorInfo stays null.
			tlvLen += 2 + 2 + 1;

			if (tlvLen == tlv.length) {
				return self;
			}

			// Tag_Authenticator_Info (0x3811)
			if (TLVHelper.getTag(tlv, tlvLen) != 14353) {
				Logger2.d("KICA_AUTH", "Tag_Authenticator_Info 태그가 아님");
				throw new AuthException("Tag_Authenticator_Info 태그가 아님");
			}

			ArrayList<AuthenticatorInfo2> authenticatorInfo = new ArrayList<AuthenticatorInfo2>();
			// Collects consecutive Tag_Authenticator_Info elements. Each element's size is the
			// value read two bytes past its start plus 4 for the header. Those bytes are copied
			// out and handed to AuthenticatorInfo2.parseTlv. The loop stops at the end of the
			// array or at the first different tag.
			do {
				valueLen = TLVHelper.getTag(tlv, tlvLen + 2) + 2 + 2;
				AuthenticatorInfo2 ai = AuthenticatorInfo2.parseTlv(ByteHelper.copyByteArray(tlv, tlvLen, valueLen));
				authenticatorInfo.add(ai);

				tlvLen += valueLen;

				if (tlvLen == tlv.length) {
					// 디코딩 완료
					break;
				}

				if (TLVHelper.getTag(tlv, tlvLen) != 14353) {
					// 다른 태그가 나오면 loop종료
					break;
				}
			} while (true);

			self.authenticatorInfo = authenticatorInfo.toArray(new AuthenticatorInfo2[0]);

			// A different tag after the last info element leaves tlvLen short of the array length,
			// so the parse fails here.
			if (tlvLen != tlv.length) {
				Logger2.d("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}

			return self;

		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	@Override
	public String toString() {
		return "GetInfoCmdResp [statusCode=" + statusCode + ", aPIVersion=" + apiVersion + ", authenticatorInfo=" + Arrays.toString(authenticatorInfo) + "]";
	}

	public final Short getStatusCode() {
		return statusCode;
	}
}
