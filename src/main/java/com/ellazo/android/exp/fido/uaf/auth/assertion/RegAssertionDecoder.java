/*
 * Parses a registration assertion held as nested tag-length-value records into a RegAssertion, and
 * rejects malformed or incomplete input with AuthException. The public decode(byte[]) checks the
 * outer Tag_UAFV1_Reg_Assertion header, resets the tag table and walks the body. The private
 * decode(...) dispatches each record by tag to a per-tag method, which returns how many bytes it
 * consumed. The composite handlers for the KRD and the two attestation blocks call back into the
 * private decode for their children, passing their own tag as the parent so each child can check
 * where it sits. Every handled tag is marked in the shared tagTable, which catches duplicates
 * during the walk and missing records in verifyTagTable at the end.
 */
package com.ellazo.android.exp.fido.uaf.auth.assertion;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.common.Tags;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lombok.SneakyThrows;

public class RegAssertionDecoder {
	/**
	 * Seen-flag for each handled tag in the current decode call. initTagTable must seed every key
	 * with false before any handler runs, because the handlers unbox get(...) directly and a
	 * missing key would fail on null.
	 */
	private Hashtable<Short, Boolean> tagTable;

	/**
	 * Decodes the one record starting at offset and returns its full size, header included, so
	 * callers can advance by it. parentTag is the tag of the enclosing composite, and handlers
	 * check it to enforce nesting. Composite and simple tags are split first; within each group,
	 * unrecognized tags fall to decodeUnknwonTag.
	 */
	private int decode(RegAssertion assertion, byte[] RawRegAssertion,
			int offset, short parentTag) throws AuthException {
		int decodedSize = 0;
		// The header must fit before getTag reads it; getCheckedLength repeats this check and also
		// bounds the value.
		if (offset < 0 || offset + TLVHelper.HEADERSIZE > RawRegAssertion.length) {
			throw new AuthException("TLV 헤더가 버퍼 범위를 벗어남");
		}
		// 1. 태그 구하기
		short tag = TLVHelper.getTag(RawRegAssertion, offset);
		// 2. 태그가 Composite인지 Simple인지 확인
		if (Tags.isCompositeTag(tag)) {
			switch (tag) {
			case Tags.Tag_UAFV1_KRD:
				decodedSize = decodeKRD(assertion, RawRegAssertion, offset,
						parentTag);
				break;
			case Tags.Tag_Attestation_Basic_Full:
				decodedSize = decodeAttestationFull(assertion,
						RawRegAssertion, offset, parentTag);
				break;
			case Tags.Tag_Attentestation_Basic_surrogate:
				decodedSize = decodeAttestationSurrogate(assertion,
						RawRegAssertion, offset, parentTag);
				break;
			// A critical extension aborts the whole decode. The ignored one below is skipped by
			// header plus declared length without looking inside.
			case Tags.Tag_Ext_Unknown_Critical:
				throw new AuthException("unknown Critical Extension");

			case Tags.Tag_Ext_Unknown_Ignored:
				short size = getCheckedLength(RawRegAssertion, offset);
				decodedSize = TLVHelper.HEADERSIZE + size;
				break;
			default:
				decodedSize = decodeUnknwonTag(tag,
						getCheckedLength(RawRegAssertion, offset));
				break;
			}
		} else {
			switch (tag) {
			case Tags.Tag_AAID:
				decodedSize = decodeAAID(assertion, RawRegAssertion, offset,
						parentTag);
				break;
			case Tags.Tag_Assertion_Info:
				decodedSize = decodeAssertion_Info(assertion, RawRegAssertion,
						offset, parentTag);
				break;
			case Tags.Tag_Final_Challenge:
				decodedSize = decodeFinal_Challenge(assertion, RawRegAssertion,
						offset, parentTag);
				break;
			case Tags.Tag_KeyId:
				decodedSize = decodeKeyId(assertion, RawRegAssertion, offset,
						parentTag);
				break;
			case Tags.Tag_Attestation_Cert:
				decodedSize = decodeCertificates(assertion, RawRegAssertion,
						offset, parentTag);
				break;
			case Tags.Tag_Signature:
				decodedSize = decodeSignature(assertion, RawRegAssertion,
						offset, parentTag);
				break;
			case Tags.Tag_Counters:
				decodedSize = decodeCounters(assertion, RawRegAssertion,
						offset, parentTag);
				break;
			case Tags.Tag_Pub_Key:
				decodedSize = decodePub_Key(assertion, RawRegAssertion, offset,
						parentTag);
				break;

			default:
				decodedSize = decodeUnknwonTag(tag,
						getCheckedLength(RawRegAssertion, offset));
				break;
			}
		}

		return decodedSize;
	}

	/**
	 * AAID may appear once and only directly inside the KRD. Its value must be exactly 9 bytes, so
	 * the record consumes HEADERSIZE + 9 bytes.
	 */
	private int decodeAAID(RegAssertion assertion, byte[] rawRegAssertion,
			int offset, short parentTag) throws AuthException {
		if (tagTable.get(Tags.Tag_AAID)) {
			throw new AuthException("TLV에 AAID 태그가 중복됨");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("AAID 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		int decodedSize = 0;
		short Tag_AAID_Length = getCheckedLength(rawRegAssertion, offset);
		if (Tag_AAID_Length != 9) {
			throw new AuthException("AAID의 길이가 9가 아님");
		}
		assertion.setAAID(TLVHelper.getValue(rawRegAssertion, offset
				+ TLVHelper.HEADERSIZE, Tag_AAID_Length));
		decodedSize = TLVHelper.HEADERSIZE + Tag_AAID_Length;// 13

		// 태그 설정
		tagTable.put(Tags.Tag_AAID, true);
		return decodedSize;
	}

	private int decodeAssertion_Info(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Assertion_Info)) {
			throw new AuthException("TLV에 Tag_Assertion_Info 태그가 중복됨");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Assertion_Info 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		short Tag_Assertion_Info_Length = getCheckedLength(rawRegAssertion,
				offset);
		// The 7-byte value holds a 2-byte authenticator version, a 1-byte authentication mode,
		// then 2-byte signature and 2-byte public key algorithm codes, read at value offsets 0, 2,
		// 3 and 5.
		if (Tag_Assertion_Info_Length != 7) {
			throw new AuthException("Tag_Assertion_Info 태그의 길이가 7이 아님");
		}
		int valueOffset = offset + TLVHelper.HEADERSIZE;

		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(rawRegAssertion, valueOffset));
		assertion.setAuthenticationMode(rawRegAssertion[valueOffset + 2]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(rawRegAssertion, valueOffset + 3));
		assertion.setPublicKeyAlgAndEncoding(TLVHelper.getShortValue(rawRegAssertion, valueOffset + 5));
		// Adds a literal 4 for the header, so the record consumes 4 + 7 = 11 bytes.
		decodedSize = 4 + Tag_Assertion_Info_Length;

		// 태그 설정
		tagTable.put(Tags.Tag_Assertion_Info, true);
		return decodedSize;
	}

	/**
	 * Rejects the full-attestation block if a surrogate block or an earlier full block was already
	 * seen, or if it is not directly inside the outer assertion. Its children are decoded with
	 * this tag as parent, which is what lets Signature and Attestation_Cert accept them.
	 */
	private int decodeAttestationFull(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Attentestation_Basic_surrogate)) {
			throw new AuthException(
					"TLV에 Tag_Attestation_Basic_Full과 Tag_Attestation_Basic_Surrogate이 모두 있음");
		}
		if (tagTable.get(Tags.Tag_Attestation_Basic_Full)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Full이 중복됨");
		}
		if (parentTag != Tags.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException(
					"Tag_Attestation_Basic_Full 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}

		int offset_for_buffer = 0;
		int decodedSize = 0;
		short Tag_Attestation_Basic_Full_Length = getCheckedLength(
				rawRegAssertion, offset);
		offset_for_buffer = offset + TLVHelper.HEADERSIZE;
		// Children are decoded back to back until their sizes reach the declared length. Each
		// child consumes at least a header, so the loop advances on every pass.
		do {
			int decodedSizeTemp = decode(assertion, rawRegAssertion, offset_for_buffer,
					Tags.Tag_Attestation_Basic_Full);
			decodedSize += decodedSizeTemp;
			offset_for_buffer += decodedSizeTemp;
		} while (decodedSize < Tag_Attestation_Basic_Full_Length);// 루프조건

		// An overshoot means the last child ran past the block's end. For example, a declared
		// length of 20 with children of 12 and 12 sums to 24 and is rejected.
		if (decodedSize != Tag_Attestation_Basic_Full_Length) {
			throw new AuthException(
					"Tag_Attestation_Basic_Full TLV 버퍼의 크기와 디코딩한 전체 크기가 서로 다름");
		}

		assertion.setAttestationBasicFull(true);
		// 태그 설정
		tagTable.put(Tags.Tag_Attestation_Basic_Full, true);
		// Returns the block's own size, header plus body, to the caller's loop.
		decodedSize = Tag_Attestation_Basic_Full_Length
				+ TLVHelper.HEADERSIZE;
		return decodedSize;
	}

	/**
	 * Follows decodeAttestationFull for the surrogate block, with the same mutual exclusion and
	 * placement rules. Its children get this tag as parent, so Attestation_Cert is refused inside
	 * it while Signature is accepted.
	 */
	private int decodeAttestationSurrogate(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Attestation_Basic_Full)) {
			throw new AuthException(
					"TLV에 Tag_Attestation_Basic_Full과 Tag_Attestation_Basic_Surrogate이 모두 있음");
		}
		if (tagTable.get(Tags.Tag_Attentestation_Basic_surrogate)) {
			throw new AuthException("TLV에 Tag_Attestation_Basic_Surrogate이 중복됨");
		}
		if (parentTag != Tags.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException(
					"Tag_Attestation_Basic_Surrogate 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}
		
		int decodedSize = 0;
		int offset_for_buffer =0;
		short Tag_Attestation_Basic_Surrogate_Length = getCheckedLength(
				rawRegAssertion, offset);
		offset_for_buffer = offset + TLVHelper.HEADERSIZE;
		do {
			int decodedSizeTemp = decode(assertion, rawRegAssertion, offset_for_buffer,
					Tags.Tag_Attentestation_Basic_surrogate);
			decodedSize += decodedSizeTemp;
			offset_for_buffer += decodedSizeTemp;
		} while (decodedSize < Tag_Attestation_Basic_Surrogate_Length);// 루프조건

		if (decodedSize != Tag_Attestation_Basic_Surrogate_Length) {
			throw new AuthException(
					"Tag_Attestation_Basic_Surrogate TLV 버퍼의 크기와 디코딩한 전체 크기가 서로 다름");
		}

		// The flag on the assertion records which of the two attestation kinds was decoded, with
		// false meaning surrogate.
		assertion.setAttestationBasicFull(false);
		// 태그 설정
		tagTable.put(Tags.Tag_Attentestation_Basic_surrogate, true);
		
		decodedSize = Tag_Attestation_Basic_Surrogate_Length
				+ TLVHelper.HEADERSIZE;
		return decodedSize;
	}

	/**
	 * Certificates may only sit inside the full-attestation block. One call gathers all
	 * consecutive Attestation_Cert records, so the tagTable duplicate check applies to the run as
	 * a whole, not to each certificate.
	 */
	private int decodeCertificates(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Attestation_Cert)) {
			throw new AuthException("TLV에 Tag_Attestation_Cert 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_Attestation_Basic_Full) {
			throw new AuthException(
					"Tag_Attestation_Cert 태그가 Tag_Attestation_Basic_Full 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		List<byte[]> certList = new ArrayList<byte[]>();
		int certCount = 0;
		// Each pass takes one record. The loop continues while another header fits in the buffer
		// and its tag is again Attestation_Cert. For example, three adjacent certificates of 300,
		// 280 and 500 bytes give three entries and a returned size of 3 × HEADERSIZE + 1080.
		do {
			short Tag_Attestation_Cert_Length = getCheckedLength(
					rawRegAssertion, offset);
			certList.add(TLVHelper.getValue(rawRegAssertion, offset
					+ TLVHelper.HEADERSIZE, Tag_Attestation_Cert_Length));// 인증서
			certCount++;

			decodedSize += TLVHelper.HEADERSIZE + Tag_Attestation_Cert_Length;// 4 + 인증서
			offset += TLVHelper.HEADERSIZE + Tag_Attestation_Cert_Length;

		} while (offset + TLVHelper.HEADERSIZE <= rawRegAssertion.length
				&& TLVHelper.getTag(rawRegAssertion, offset) == Tags.Tag_Attestation_Cert);

		// Sized by certCount so toArray fills this array in list order.
		byte[][] certificates = new byte[certCount][];
		certList.toArray(certificates);

		assertion.setCertificates(certificates);

		// 태그 설정
		tagTable.put(Tags.Tag_Attestation_Cert, true);
		return decodedSize;
	}

	/**
	 * Counters appear once inside the KRD with an 8-byte value: the signature counter in the first
	 * four bytes, then the registration counter.
	 */
	private int decodeCounters(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Counters)) {
			throw new AuthException("TLV에 Tag_Counters 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Counters 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		short Tag_Counters_Length = getCheckedLength(rawRegAssertion,
				offset);
		if (Tag_Counters_Length != 8) {
			throw new AuthException("Tag_Counters 태그의 길이가 8이 아님");
		}

		assertion.setSignCounter(TLVHelper.getIntValue(rawRegAssertion,
				(offset + TLVHelper.HEADERSIZE)));
		assertion.setRegCounter(TLVHelper.getIntValue(rawRegAssertion,
				(offset + 8)));

		decodedSize = TLVHelper.HEADERSIZE + Tag_Counters_Length;// 12

		// 태그 설정
		tagTable.put(Tags.Tag_Counters, true);
		return decodedSize;
	}

	/**
	 * Final challenge, key ID, public key and signature are variable-length. Any length that fits
	 * in the buffer is copied as is, including zero.
	 */
	private int decodeFinal_Challenge(RegAssertion assertion,
			byte[] rawRegAssertion, int offset, short parentTag)
			throws AuthException {
		if (tagTable.get(Tags.Tag_Final_Challenge)) {
			throw new AuthException("TLV에 Tag_Final_Challenge 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Final_Challenge 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		short Tag_Final_Challenge_Length = getCheckedLength(
				rawRegAssertion, offset);
		assertion.setFinalChallenge(TLVHelper.getValue(rawRegAssertion, offset
				+ TLVHelper.HEADERSIZE, Tag_Final_Challenge_Length));

		decodedSize = TLVHelper.HEADERSIZE + Tag_Final_Challenge_Length;

		// 태그 설정
		tagTable.put(Tags.Tag_Final_Challenge, true);
		return decodedSize;
	}

	/**
	 * The KRD must be unique and sit directly in the outer assertion. Its children are decoded
	 * with the KRD tag as parent, which is what AAID, Assertion_Info, Final_Challenge, KeyId,
	 * Counters and Pub_Key require.
	 */
	private int decodeKRD(RegAssertion assertion, byte[] rawRegAssertion,
			int offset, short parentTag) throws AuthException {
		if (tagTable.get(Tags.Tag_UAFV1_KRD)) {
			throw new AuthException("TLV에 Tag_UAFV1_KRD 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException(
					"Tag_UAFV1_KRD 태그가 Tag_UAFV1_Reg_Assertion 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		int offset_for_buffer = 0;
		short Tag_UAFV1_KRD_Length = getCheckedLength(rawRegAssertion,
				offset);
		offset_for_buffer = offset + TLVHelper.HEADERSIZE;
		do {
			int decodedSizeTemp = decode(assertion, rawRegAssertion, offset_for_buffer,
					Tags.Tag_UAFV1_KRD);
			decodedSize += decodedSizeTemp;
			offset_for_buffer += decodedSizeTemp;
		} while (decodedSize < Tag_UAFV1_KRD_Length);// 루프조건

		if (decodedSize != Tag_UAFV1_KRD_Length) {
			throw new AuthException("Tag_UAFV1_KRD의 길이와 실제 디코딩한 크기가 서로 다름");
		}

		// 태그 설정
		tagTable.put(Tags.Tag_UAFV1_KRD, true);
		// From here decodedSize is the whole record size, header included.
		decodedSize = Tag_UAFV1_KRD_Length + TLVHelper.HEADERSIZE;

		// Stores the raw KRD bytes from its own tag through the end of its body, not just the
		// decoded fields.
		assertion.setKRD(TLVHelper.getValue(rawRegAssertion, offset,
				decodedSize));
		return decodedSize;
	}

	/**
	 * Copies the key ID once, and only from inside the KRD.
	 */
	private int decodeKeyId(RegAssertion assertion, byte[] rawRegAssertion,
			int offset, short parentTag) throws AuthException {
		if (tagTable.get(Tags.Tag_KeyId)) {
			throw new AuthException("TLV에 Tag_KeyId 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_KeyId 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int decodedSize = 0;
		short Tag_KeyId_Length = getCheckedLength(rawRegAssertion,
				offset);
		assertion.setKeyId(TLVHelper.getValue(rawRegAssertion, offset
				+ TLVHelper.HEADERSIZE, Tag_KeyId_Length));
		
		decodedSize = TLVHelper.HEADERSIZE + Tag_KeyId_Length;

		// 태그 설정
		tagTable.put(Tags.Tag_KeyId, true);
		return decodedSize;
	}

	/**
	 * Copies the public key bytes once, and only from inside the KRD.
	 */
	private int decodePub_Key(RegAssertion assertion, byte[] rawRegAssertion,
			int offset, short parentTag) throws AuthException {
		if (tagTable.get(Tags.Tag_Pub_Key)) {
			throw new AuthException("TLV에 Tag_Pub_Key 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_UAFV1_KRD) {
			throw new AuthException("Tag_Pub_Key 태그가 Tag_UAFV1_KRD 밖에 위치하고 있음");
		}
		
		int decodedSize = 0;
		short Tag_Pub_Key_Length = getCheckedLength(rawRegAssertion,
				offset);
		assertion.setPublicKey(TLVHelper.getValue(rawRegAssertion, offset
				+ TLVHelper.HEADERSIZE, Tag_Pub_Key_Length));
		decodedSize = TLVHelper.HEADERSIZE + Tag_Pub_Key_Length;

		// 태그 설정
		tagTable.put(Tags.Tag_Pub_Key, true);
		return decodedSize;
	}

	/**
	 * Signature is accepted under either attestation block. tagTable tracks it across the whole
	 * assertion, so only one signature is allowed in total.
	 */
	private int decodeSignature(RegAssertion assertion, byte[] rawRegAssertion,
			int offset, short parentTag) throws AuthException {
		if (tagTable.get(Tags.Tag_Signature)) {
			throw new AuthException("TLV에 Tag_Signature 태그가 중복되어 있음");
		}
		if (parentTag != Tags.Tag_Attestation_Basic_Full
				&& parentTag != Tags.Tag_Attentestation_Basic_surrogate) {
			throw new AuthException("Tag_Signature 태그가 Attestation 태그 밖에 위치하고 있음");
		}

		int decodedSize = 0;
		short Tag_Signature_Length = getCheckedLength(rawRegAssertion,
				offset);
		assertion.setSignature(TLVHelper.getValue(rawRegAssertion, offset
				+ TLVHelper.HEADERSIZE, Tag_Signature_Length));
		decodedSize = TLVHelper.HEADERSIZE + Tag_Signature_Length;

		// 태그 설정
		tagTable.put(Tags.Tag_Signature, true);
		return decodedSize;
	}

	/**
	 * Handles tags this decoder does not know: critical ones fail, and others are skipped whole.
	 */
	private int decodeUnknwonTag(short tag, short size) throws AuthException {
		if (Tags.isCriticalTag(tag)) {
			throw new AuthException("Unknown 태그 (" + tag + ")가 Critical임");
		}
		else {
			// 헤더 크기를 더해 태그를 건너뜀
			return size + TLVHelper.HEADERSIZE;
		}
	}

	/**
	 * Returns a record's declared value length after checking that the header and the whole value
	 * lie inside the buffer, so handlers can read the value without further bounds checks. The
	 * length is read two bytes into the header, after the tag. For example, a record at offset 10
	 * in a 20-byte buffer may declare at most 10 - HEADERSIZE bytes.
	 */
	private short getCheckedLength(byte[] buffer, int offset) throws AuthException {
		if (offset < 0 || offset + TLVHelper.HEADERSIZE > buffer.length) {
			throw new AuthException("TLV 헤더가 버퍼 범위를 벗어남");
		}
		short length = TLVHelper.getLength(buffer, offset + 2);
		// A negative length is refused as well, since adding it would move the callers' offsets
		// backwards.
		if (length < 0 || offset + TLVHelper.HEADERSIZE + length > buffer.length) {
			throw new AuthException("TLV 길이가 버퍼 범위를 벗어남");
		}
		return length;
	}

	/**
	 * Resets every tracked tag to unseen. It is called once per public decode, so a decoder
	 * instance can be reused, but overlapping calls on one instance would share this table.
	 */
	private void initTagTable(){
		tagTable = new Hashtable<Short, Boolean>();
		tagTable.put(Tags.Tag_UAFV1_KRD, false);
		tagTable.put(Tags.Tag_AAID, false);
		tagTable.put(Tags.Tag_Assertion_Info, false);
		tagTable.put(Tags.Tag_Final_Challenge, false);
		tagTable.put(Tags.Tag_KeyId, false);
		tagTable.put(Tags.Tag_Counters, false);
		tagTable.put(Tags.Tag_Pub_Key, false);
		tagTable.put(Tags.Tag_Attestation_Basic_Full, false);
		tagTable.put(Tags.Tag_Signature, false);
		tagTable.put(Tags.Tag_Attestation_Cert, false);
		tagTable.put(Tags.Tag_Attentestation_Basic_surrogate,
				false);
	}
	/**************************************************************************
	 * decode()
	 * 설명 : 등록 Assertion TLV 버퍼를 디코딩하고 필수 태그가 모두 있는지 검사한다.
	 * 파라메터 - RawRegAssertion : Tag_UAFV1_Reg_Assertion으로 시작하는 TLV 버퍼
	 ***************************************************************************/	
	@SneakyThrows
	public RegAssertion decode(byte[] RawRegAssertion) {
		// A fresh assertion is filled by the handlers as records are decoded, and it is returned
		// only if every check passes.
		RegAssertion assertion = new RegAssertion();
		int decodedSize = 0;

		// The outer header must fit before its tag is read, so a shorter buffer, including an
		// empty one, is rejected here.
		if (RawRegAssertion.length < TLVHelper.HEADERSIZE) {
			throw new AuthException("TLV 헤더가 버퍼 범위를 벗어남");
		}
		// 1. 첫번째 태그 Tag_UAFV1_Reg_Assertion인지 확인
		if (TLVHelper.getTag(RawRegAssertion, 0) != Tags.Tag_UAFV1_Reg_Assertion) {
			throw new AuthException("첫번째 태그가 Tag_UAFV1_Reg_Assertion이 아님");
		}

		// 2. 태그 테이블
		initTagTable();

		// 3. 길이
		short RawRegAssertionLength = getCheckedLength(RawRegAssertion, 0);

		// Body records start right after the outer header. The loop then works like the composite
		// handlers, with the outer tag as parent, so among known tags only the KRD and the
		// attestation blocks are accepted at this level.
		int offset_for_buffer = TLVHelper.HEADERSIZE;// 4;
		do {
			int decodedSizeTemp = decode( assertion, RawRegAssertion,
					offset_for_buffer, Tags.Tag_UAFV1_Reg_Assertion);
			decodedSize += decodedSizeTemp;
			offset_for_buffer += decodedSizeTemp;
		} while (decodedSize < RawRegAssertionLength);// 루프조건

		// Catches a last record that ran past the declared outer length.
		if (decodedSize != RawRegAssertionLength) {
			throw new AuthException(
					"Tag_UAFV1_Reg_Assertion의 길이와 실제 디코딩한 크기가 서로 다름");
		}

		// 4. 태그테이블 검사!
		try {
			// Runs only after the whole buffer is walked, since absence can be judged only then.
			// The catch rethrows unchanged, and @SneakyThrows lets the checked AuthException leave
			// a method that does not declare it.
			verifyTagTable();
			return assertion; // 성공!
		} catch (AuthException e) {
			throw e;
		}
	}

	/**
	 * Checks that each required record was seen: the KRD and its six fields, a signature, and one
	 * attestation block, with a certificate required under the full block and forbidden under the
	 * surrogate one.
	 */
	private void verifyTagTable() throws AuthException{
		// KRD
		if (!tagTable.get(Tags.Tag_UAFV1_KRD)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_UAFV1_KRD가 없음");
		} 
		// AAID
		if (!tagTable.get(Tags.Tag_AAID)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_AAID가 없음");
		} 
		// Assertion_Info
		if (!tagTable.get(Tags.Tag_Assertion_Info)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Assertion_Info가 없음");
		} 
		// fn_challenge
		if (!tagTable.get(Tags.Tag_Final_Challenge)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Final_Challenge가 없음");
		} 
		// Key_id
		if (!tagTable.get(Tags.Tag_KeyId)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_KeyId가 없음");
		} 
		// counters
		if (!tagTable.get(Tags.Tag_Counters)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Counters가 없음");
		} 
		// public key
		if (!tagTable.get(Tags.Tag_Pub_Key)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Pub_Key가 없음");
		} 
		// signature
		if (!tagTable.get(Tags.Tag_Signature)) {
			throw new AuthException("디코딩된 TLV 버퍼에 Tag_Signature가 없음");
		} 
		// Attestation
		if (!tagTable.get(Tags.Tag_Attestation_Basic_Full)
				&& !tagTable.get(Tags.Tag_Attentestation_Basic_surrogate)) {
			throw new AuthException(
					"디코딩된 TLV 버퍼에 Tag_Attestation_Basic_Full와 Tag_Attestation_Basic_Surrogate 둘 다 없음");
		} 
		// The full block needs at least one certificate run, so a full block holding only a
		// signature fails here.
		if (tagTable.get(Tags.Tag_Attestation_Basic_Full)
				&& !tagTable.get(Tags.Tag_Attestation_Cert)) {
			throw new AuthException(
					"디코딩된 TLV 버퍼에 Tag_Attestation_Cert가 없음");
		}
		if (tagTable.get(Tags.Tag_Attentestation_Basic_surrogate)
				&& tagTable.get(Tags.Tag_Attestation_Cert)) {
			throw new AuthException(
					"Attestation Basic Surrogate인 TLV 버퍼에 Tag_Attestation_Cert가 있음");
		} 
	}
}
