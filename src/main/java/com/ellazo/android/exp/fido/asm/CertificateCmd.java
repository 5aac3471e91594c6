/*
 * Builds the TLV-encoded certificate structure that is sent to the authenticator.
 * setFromCertificate must be called first. It copies the delivery type from a KICACertificate,
 * then stores either the certificate path bytes (type 1) or the Base64URL-decoded signing
 * certificate and key, plus the key-exchange pair when both of its strings are present. toBytes
 * asks computeLength to check those fields and size the buffer, writes the nested tags into it,
 * and rejects the result unless the written bytes fill the buffer exactly.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.protocol.kfido.KICACertificate;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;

import java.util.Arrays;

public class CertificateCmd {

	/**
	 * Delivery type: 1 carries a path and 2 carries certificate values. computeLength rejects any
	 * other value, even though setFromCertificate treats every value other than 1 as values.
	 */
	private short certDeliveryType;
	private byte[] certPath;
	private byte[] signCert;
	private byte[] signPri;
	/**
	 * kmCert and kmPri are set together or not at all, so the code tests only kmCert before it
	 * uses kmPri's length.
	 */
	private byte[] kmCert;
	private byte[] kmPri;

	static final String TAG = CertificateCmd.class
			.getSimpleName();

	public final void setFromCertificate(KICACertificate certificate) {
		certDeliveryType = certificate.getDeliveryType();

		// 1: 인증서 경로 전달, 그 외: 인증서 값 전달
		if (certDeliveryType == 1) {
			certPath = certificate.getCertPath().getBytes();
		} else {
			signCert  = Base64URLHelper.decode(certificate.getSignCert());
			signPri = Base64URLHelper.decode(certificate.getSignPri());
			
			// Both key-exchange strings must be non-empty. Otherwise kmCert and kmPri stay null
			// and the optional key-exchange elements are left out of the encoding.
			if (certificate.getKmCert().length() > 0 && certificate.getKmPri().length() > 0) {
				kmCert = Base64URLHelper.decode(certificate.getKmCert());
				kmPri = Base64URLHelper.decode(certificate.getKmPri());
			}
		}
	}

	/**
	 * Checks the fields that toBytes needs, then returns the full encoded size in bytes. Each
	 * element costs 2 bytes of tag and 2 of length, plus its value. Example for type 1 with a
	 * 10-byte path: 4 outer + 6 delivery type + 4 + 10 path = 24.
	 */
	private short computeLength() throws AuthException {
		try {
			if (certDeliveryType != 1
					&& certDeliveryType != 2) {
				
				AsmLogger.error("KICA_ASM", "알 수 없는 전송(" + certDeliveryType + ")타입 임");
				throw new AuthException("알 수 없는 전송(" + certDeliveryType
						+ ")타입 임");
			}

			if (certDeliveryType == 1) {
				if (certPath == null) {
					AsmLogger.error("KICA_ASM", "certPath가 null 임");
					throw new AuthException("certPath가 null 임");
				}
			} else {
				if (signCert == null) {
					AsmLogger.error("KICA_ASM", "signCert가 null 임");
					throw new AuthException("signCert가 null 임");
				}

				if (signPri == null) {
					AsmLogger.error("KICA_ASM", "signPri가 null 임");
					throw new AuthException("signPri가 null 임");
				}
			}
		} catch (AuthException e) {
			throw e;
		}

		// 구조체 총길이 시작
		short totalLen = 2 + 2; // Tag_CertificateInfo의 태그와
		// 길이

		totalLen += 2 + 2 + 2; // CertDeliveryType
		// 부분 길이
		// 추가

		if (certDeliveryType == 1) {
			// Tag_CertificatePath 와 길이
			totalLen += 2 + 2;

			totalLen += certPath.length;
		} else {
			// Tag_CertificateValue와 길이
			totalLen += 2 + 2;

			// Tag_Certificate 와 길이
			totalLen += 2 + 2;
			totalLen += signCert.length;

			// Example for type 2 with a 300-byte certificate, a 100-byte key and no key-exchange
			// pair: 4 + 6 + 4 header + 304 + 104 = 422.
			totalLen += 2 + 2;
			totalLen += signPri.length;

			// 키교환 인증서가 있는 경우
			if (kmCert != null) {
				totalLen += 2 + 2;
				totalLen += kmCert.length;

				totalLen += 2 + 2;
				totalLen += kmPri.length;
			}

		}
		// 구조체 총길이 끝

		return totalLen;
	}

	public final byte[] toBytes() throws AuthException {
		try {
			// computeLength throws before any allocation if the delivery type is unknown or a
			// required field is null.
			byte[] ret = new byte[computeLength()];

			// 구조체 생성 시작
			int index = 0;

			// Tag_CertificateInfo (0x4101)
			TLVHelper.setTag((short) 16641, ret, index);
			// The outer length excludes its own 4-byte tag and length, so it covers everything
			// after them: 20 in the 24-byte path example.
			TLVHelper.setLength(
					(short) (ret.length - 2 - 2), ret,
					index += 2);

			// Tag_CertDeliveryType (0x4111)
			TLVHelper.setTag((short) 16657, ret,
					index += 2);
			TLVHelper.setLength((short) 2, ret,
					index += 2);

			// The delivery type value sits at offset 8. The index then moves to 10, where the path
			// or value element starts.
			TLVHelper.setShortValue(certDeliveryType, ret,
					index += 2);
			index += 2;

			if (certDeliveryType == 1) {
				// Tag_CertificatePath (0x4112)
				TLVHelper.setTag((short) 16658, ret, index);
				TLVHelper.setLength((short) certPath.length, ret,
						index + 2);

				TLVHelper.setValue(certPath, ret, index + 2
						+ 2);
				index += 2 + 2 + certPath.length;
			} else {

				// certLen is the content of Tag_CertificateValue: the signing certificate and key
				// elements, plus the key-exchange pair when present. It equals what computeLength
				// adds after this element's own 4-byte header.
				int certLen = 2 + 2 + signCert.length
						+ 2 + 2 + signPri.length;

				if (kmCert != null) {
					certLen += 2 + 2 + kmCert.length
							+ 2 + 2 + kmPri.length;
				}

				// Tag_CertificateValue (0x4113)
				TLVHelper.setTag((short) 16659, ret, index);
				TLVHelper.setLength((short) (certLen), ret, index
						+ 2);
				index += 2 + 2;

				// Tag_Certificate (0x4A01)
				TLVHelper.setTag((short) 18945, ret, index);
				TLVHelper
						.setLength((short) signCert.length, ret, index
								+ 2);
				// The argument advances index past the tag and length, so the value is written at
				// the old index + 4. index then points at the value start, and the next line moves
				// it past the value.
				TLVHelper.setValue(signCert, ret, index += 2
						+ 2);
				index += signCert.length;

				// Tag_PrivateKey (0x4A02)
				TLVHelper.setTag((short) 18946, ret, index);
				TLVHelper
						.setLength((short) signPri.length, ret, index
								+ 2);
				TLVHelper.setValue(signPri, ret, index += 2
						+ 2);
				index += signPri.length;

				// 키교환 인증서가 있는 경우
				if (kmCert != null) {
					// Tag_KMCert (0x4A03)
					TLVHelper.setTag((short) 18947, ret, index);
					TLVHelper
							.setLength((short) kmCert.length, ret, index
									+ 2);
					TLVHelper.setValue(kmCert, ret, index += 2
							+ 2);
					index += kmCert.length;

					// Tag_KMPrivateKey (0x4A04)
					TLVHelper.setTag((short) 18948, ret, index);
					TLVHelper
							.setLength((short) kmPri.length, ret, index
									+ 2);
					TLVHelper.setValue(kmPri, ret, index += 2
							+ 2);
					index += kmPri.length;
				}
			}
			// 구조체 생성 끝

			if (index != ret.length) {
				AsmLogger.error("KICA_ASM", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}

			return ret;
		} catch (IndexOutOfBoundsException e) {
			// A write past the buffer end surfaces as AuthException, not as an unchecked
			// exception.
			AsmLogger.error("KICA_ASM", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	@Override
	public String toString() {
		return "KCertificateCmd [certDeliveryType=" + certDeliveryType
				+ ", certPath=" + Arrays.toString(certPath) + ", signCert="
				+ Arrays.toString(signCert) + ", signPri="
				+ Arrays.toString(signPri) + ", kmCert="
				+ Arrays.toString(kmCert) + ", kmPri=" + Arrays.toString(kmPri)
				+ "]";
	}
}
