package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificate;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

/**
 * FIDO 인터페이스 프로토콜의 확장(ExtensionCmd)을 나타내기 위한 클래스<br>
 * <br>
 * 인터페이스 프로토콜 메시지의 extension으로 전송되는 구조로 정의한다.
 */
public class ExtensionCmd {
	@SuppressWarnings("unused")
	private static final String TAG = ExtensionCmd.class.getSimpleName();
	
	// TAG
	private short tag;
	// ID
	private byte extensionId[];
	// Data
	private byte extensionData[];

	/**
	 * 확장 명령 객체를 생성하기 위한 생성자
	 */
	public ExtensionCmd() {
	}

	/**
	 * TLV 형태의 데이터를 파싱하여 확장 명령 객체를 생성하기 위한 메소드<br>
	 * <br>
	 * 데이터를 파싱하여 확장 명령 객체를 생성한다.
	 * @param input TLV 형태의 데이터
	 * @param offset 데이터 파싱 시작 위치
	 * @return 확장 명령 객체
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public static ExtensionCmd parse(byte[] input, int offset) throws AuthException {
		try {
			ExtensionCmd obj = new ExtensionCmd();

			if (input == null) {
				AsmLogger.error("KICA_ASM", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			short tag = TLVHelper.getTag(input, offset);
			// Both accepted tags map to the fail_if_unknown flag in loadFrom and toExtension, so
			// the flag is encoded in the tag itself.
			if ((tag != 15889) && (tag != 15890)) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Extension이 아님");
				throw new AuthException("태그가 Tag_Extension이 아님");
			}
			obj.setTag(tag);

			short length = TLVHelper.getLength(input, offset + 2);
			// This check only ensures the length does not exceed the whole buffer counted from
			// zero; it does not account for offset, and the inner elements may end before the
			// declared length.
			if (4 + length > input.length) {
				AsmLogger.error("KICA_ASM", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}

			int valueOffset = offset + 4;

			// Extension ID
			tag = TLVHelper.getTag(input, valueOffset);
			if (tag != 11795) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Extension_Id가 아님");
				throw new AuthException("태그가 Tag_Extension_Id가 아님");
			}
			// The element length is read with getShortValue here, while other parsers use
			// getLength.
			length = TLVHelper.getShortValue(input, valueOffset + 2);
			obj.setExtensionId(TLVHelper.getValue(input, valueOffset + 4, length));
			valueOffset += 4 + length;

			// Extension Data
			tag = TLVHelper.getTag(input, valueOffset);
			if (tag != 11796) {
				AsmLogger.error("KICA_ASM", "태그가 Tag_Extension_Data가 아님");
				throw new AuthException("태그가 Tag_Extension_Data가 아님");
			}
			length = TLVHelper.getShortValue(input, valueOffset + 2);
			obj.setExtensionData(TLVHelper.getValue(input, valueOffset + 4, length));
			valueOffset += 4 + length;

			// Unlike the other parsers, this only checks for overrun, because the extension may
			// sit inside a larger buffer and be followed by other data.
			if (valueOffset > input.length) {
				AsmLogger.error("KICA_ASM", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return obj;
		} catch (IndexOutOfBoundsException e) {
			AsmLogger.error("KICA_ASM", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}
	
	/**
	 * Base64URL 인코딩된 인증서 JSON을 인증서 TLV 바이트 배열로 변환하기 위한 메소드
	 * @param certJSON Base64URL 인코딩된 인증서 JSON
	 * @return 인증서 TLV 바이트 배열
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	private static byte[] encodeCertificate(String certJSON) throws AuthException {
		try {
			// If decoding fails, the exception is only printed and parsing continues with the
			// original string.
			certJSON = new String(Base64URLHelper.decode(certJSON), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		KICACertificate cert = null;
		try {
			cert = KICACertificate.fromJSON(certJSON);
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}

		CertificateCmd certCmd = new CertificateCmd();
		certCmd.setFromCertificate(cert);

		return certCmd.toBytes();
	}

	/**
	 * 인코딩된 TLV의 길이를 구하기 위한 메소드
	 * @return TLV의 총 길이
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public final short encodedLength() throws AuthException {
		if (extensionId == null) {
			AsmLogger.error("KICA_ASM", "extensionID가 null임");
			throw new AuthException("extensionID가 null임");
		}

		if (extensionData == null) {
			AsmLogger.error("KICA_ASM", "extensionData가 null임");
			throw new AuthException("extensionData가 null임");
		}

		// 첫번째 태그 + Extension ID
		short length = (short) (4 + 4 + extensionId.length);

		// Extension Data
		length = (short) (length + (4 + extensionData.length));
		return length;
	}

	/**
	 * 확장 명령 TAG 정보를 설정하기 위한 메소드
	 * @param tag 확장 명령 TAG 정보
	 */
	public final void setTag(short tag) {
		this.tag = tag;
	}

	/**
	 * 확장 명령 ID 정보를 설정하기 위한 메소드
	 * @param extensionId 확장 명령 ID 정보
	 */
	public final void setExtensionId(byte[] extensionId) {
		this.extensionId = extensionId;
	}

	/**
	 * 확장 정보를 확장 명령 객체에 세팅하기 위한 메소드
	 * @param ext 확장 정보
	 * @return 세팅이 정상이면 true 반환
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public final boolean loadFrom(Extension ext) throws AuthException { 
		byte[] extData = null;

		// The tag is set before the ID is matched, so it stays changed even when an unknown ID
		// returns false.
		if (ext.isFail_if_unknown())
			tag = 15889;
		else
			tag = 15890;

		// The ID is matched ignoring case, but the stored ID bytes keep the caller's original
		// spelling.
		if (ext.getId().equalsIgnoreCase("ID_KFIDO_CERTIFICATE")) {
			AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_CERTIFICATE >>");
			extData = encodeCertificate(ext.getData());
		} else if(ext.getId().equalsIgnoreCase("ID_KFIDO_SIGNCERT")) {
			AsmLogger.info("KICA_ASM", ">> Set KFIDO_SIGNCERT >>");
			extData = Base64URLHelper.decode(ext.getData());
		} else if(ext.getId().equalsIgnoreCase("ID_KFIDO_KMCERT")) {
            AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_KMCERT >>");
            extData = Base64URLHelper.decode(ext.getData());
        } else if(ext.getId().equalsIgnoreCase("ID_KFIDO_CRYPTO_ALGORISM")) {
            AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_CRYPTO_ALGORISM >>");
            extData = Base64URLHelper.decode(ext.getData());
		} else if(ext.getId().equalsIgnoreCase("ID_KFIDO_REQUEST_PRIVATE_RANDOM")) {
            AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_REQUEST_PRIVATE_RANDOM >>");
			String extDataStr = ext.getData();
			extDataStr = new String(Base64URLHelper.decode(extDataStr));
            extData = new byte[1];
			// Any decoded text other than "FALSE" in any case, including an empty string, becomes
			// 1.
			if(extDataStr.equalsIgnoreCase("FALSE")) {
				extData[0] = 0;
			} else {
				extData[0] = 1;
			}
		} else if(ext.getId().equalsIgnoreCase("ID_KFIDO_RP_TOBE_SIGNDATA")) {
			AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_RP_TOBE_SIGNDATA >>");
            extData = Base64URLHelper.decode(ext.getData());
        } else if(ext.getId().equalsIgnoreCase("ID_KFIDO_REQ_LOCAL_OPTION")) {
        	AsmLogger.info("KICA_ASM", ">> Set ID_KFIDO_REQ_LOCAL_OPTION >>");
        	extData = Base64URLHelper.decode(ext.getData());
		} else {
			// An unknown ID is an error only when the extension is marked fail-if-unknown;
			// otherwise it is skipped by returning false, and the ID and data are left unchanged.
			if(tag == 15889) {
				AsmLogger.error("KICA_ASM", "알 수 없는 id(" + ext.getId() + ")임");
				throw new AuthException("알 수 없는 id(" + ext.getId() + ")임");
			} else {
				return false;
			}
		}

		extensionData = extData;
		// getBytes uses the platform default charset, and toExtension decodes with new String,
		// which uses the same default.
		extensionId = ext.getId().getBytes();
		return true;
	}
	
	/**
	 * 확장 명령 데이터 정보를 설정하기 위한 메소드
	 * @param extensionData 확장 명령 데이터 정보
	 */
	public final void setExtensionData(byte extensionData[]) {
		this.extensionData = extensionData;
	}

	/**
	 * TLV 바이트 배열화를 위한 메소드
	 * @return TLV 바이트 배열
	 * @throws AuthException 인터페이스 인증 오류 예외클래스
	 */
	public final byte[] toBytes() throws AuthException {
		try {
			short totalLength = encodedLength();
			byte outputBuffer[] = new byte[totalLength];

			TLVHelper.setTag(tag, outputBuffer, 0);
			TLVHelper.setLength((short) (totalLength - 4), outputBuffer, 2);

			short outputBufferOffset = 4;

			// Extension ID
			TLVHelper.setTag((short) 11795, outputBuffer, outputBufferOffset);
			TLVHelper.setLength((short) extensionId.length, outputBuffer, outputBufferOffset + 2);
			TLVHelper.setValue(extensionId, outputBuffer, outputBufferOffset + 4);
			outputBufferOffset += 4 + extensionId.length;

			// Extension Data
			TLVHelper.setTag((short) 11796, outputBuffer, outputBufferOffset);
			TLVHelper.setLength((short) extensionData.length, outputBuffer, outputBufferOffset + 2);
			TLVHelper.setValue(extensionData, outputBuffer,outputBufferOffset + 4);
			outputBufferOffset += 4 + extensionData.length;

			if (outputBufferOffset != outputBuffer.length) {
				AsmLogger.error("KICA_ASM", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return outputBuffer;
		} catch (IndexOutOfBoundsException e) {
			AsmLogger.error("KICA_ASM", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * 확장 명령 ID 정보를 반환하기 위한 메소드
	 * @return 확장 명령 ID 정보
	 */
	public final byte[] getExtensionId() {
		return extensionId;
	}

	/**
	 * 확장 명령 데이터 정보를 반환하기 위한 메소드
	 * @return 확장 명령 데이터 정보
	 */
	public final byte[] getExtensionData() {
		return extensionData;
	}

	/**
	 * 확장 명령 객체 정보를 확장 명령 형식으로 반환하기 위한 메소드
	 * @return 확장 명령 객체 정보
	 */
	public final Extension toExtension() {
		Extension ext = new Extension();
		if(tag == 15889)
			ext.setFail_if_unknown(true);
		else
			ext.setFail_if_unknown(false);

		ext.setId(new String(extensionId));
		ext.setData(Base64URLHelper.encodeToString(extensionData));

		return ext;
	}

	/**
	 * 문자열 반환을 위한 메소드
	 */
	@Override
	public String toString() {
		return (new StringBuilder("ExtensionCmd [Tag=")).append(tag).
		append(", ID=").append(Arrays.toString(extensionId)).
		append(", Data=").append(Arrays.toString(extensionData)).
		append("]").toString();
	}

}
