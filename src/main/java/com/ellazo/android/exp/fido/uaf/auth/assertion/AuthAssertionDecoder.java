/*
 * Parses a TLV-encoded authentication assertion from a byte array into an AuthAssertion and
 * validates its structure along the way. The public decode(byte[]) checks the outer tag, resets
 * the seen-tag table, then calls the private decode dispatcher in a loop over the children. The
 * dispatcher routes each tag, by its composite flag and value, to a per-tag handler, and the
 * signed-data handler calls back into the dispatcher for its own children, passing its own tag as
 * the parent. Each handler checks the shared tagTable for duplicates, checks its parent tag, reads
 * the length through readLength, stores the value on the assertion and returns the element size so
 * callers can advance. After the loop, verifyTagTable confirms that the mandatory tags are
 * present, and the authentication mode is checked against the transaction content hash.
 */
package com.ellazo.android.exp.fido.uaf.auth.assertion;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.common.Tags;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Hashtable;

/**
 * Keeps one decode's state in tagTable, so an instance works on one buffer at a time; each public
 * decode call rebuilds the table.
 */
public class AuthAssertionDecoder {

	/**
	 * Maps each handled tag to whether it has been decoded yet. All nine handled tags are seeded
	 * with false, so lookups never return null, which the unboxing in every handler relies on.
	 */
	private Hashtable<Short,Boolean> tagTable;

	/**
	 * Returns the full element size, 4 header bytes plus the value, so the calling loop can
	 * advance. high_tag is the enclosing element's tag and lets handlers check placement; the
	 * order of children is never checked, only their uniqueness and placement.
	 */
	private int decode(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException  {		
		int retLength = 0;
		
		short tag = TLVHelper.getTag(in, start);
		
		if(Tags.isCompositeTag(tag)) {
			switch(tag) {
				case 0x3E04 : // Tag_UAFV1_Signed_Data
					retLength = decodeSigned_Data(assertion, in, start, high_tag);
					break;
				case 0x3E12 : // non-critical extension: skipped
					// Skipped without looking inside: 4 header bytes plus the declared length,
					// which readLength has already bounds-checked.
					retLength = 4 + readLength(in, start);
					break;
				case 0x3E11 : // critical extension
					throw new AuthException("unknown Critical Extension");
				default :
					// Other composite tags go through the criticality check; a non-critical one is
					// skipped whole, including any elements nested in it.
					retLength = decodeUnknwonTag(tag, readLength(in, start));
					break;
			}
			
		} else {
			switch(tag) {
				case 0x2E0B : // Tag_AAID
					retLength = decodeAAID(assertion, in, start, high_tag);
					break;
				case 0x2E0E : // Tag_Assertion_Info
					retLength = decodeAssertion_Info(assertion, in, start, high_tag);
					break;
				case 0x2E0F : // Tag_Authenticator_Nonce
					retLength = decodeAuthnr_Nonce(assertion, in, start, high_tag);
					break;
				case 0x2E0A : // Tag_Final_Challenge
					retLength = decodeFinal_Challenge(assertion, in, start, high_tag);
					break;
				case 0x2E09 : // Tag_KeyId
					retLength = decodeKeyId(assertion, in, start, high_tag);
					break;	
				case 0x2E10 : // Tag_Transaction_Content_Hash
					retLength = decodeTR_Content_Hash(assertion, in, start, high_tag);
					break;
				case 0x2E0D : // Tag_Counters
					retLength = decodeCounters(assertion, in, start, high_tag);
					break;
				case 0x2E06 : // Tag_Signature
					retLength = decodeSignature(assertion, in, start, high_tag);
					break;
				default :
					retLength = decodeUnknwonTag(tag, readLength(in, start));
					break;
			}
		}
		
		return retLength;
	}

	//
	// Tag_AAID (Mandatory)
	//
	private int decodeAAID(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {
		
		// Same guard pattern as the other handlers: reject a second occurrence first, then reject
		// placement outside the signed-data element.
		if (tagTable.get((short) 0x2E0B)) {
			throw new AuthException("TLV에 Tag_AAID 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_AAID 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		// The AAID value must be exactly 9 bytes, so with the header this handler always returns
		// 13.
		if (tot_length != 0x0009) {
			throw new AuthException("Tag_AAID의 길이가 9가 아님");
		}

		assertion.setAAID(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E0B, true);

		return 4 + tot_length;
	}

	//
	//  Tag_Assertion_Info     (Mandatory)
	//
	private int decodeAssertion_Info(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E0E)) {
			throw new AuthException("TLV에 Tag_Assertion_Info 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_Assertion_Info 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		int start_pos = start + 2;
		short tot_length = readLength(in, start);
		// The value is laid out as 2 bytes of version, 1 byte of mode and 2 bytes of algorithm,
		// which gives length 5. For example, with start 10 the version sits at 14–15, the mode at
		// 16 and the algorithm at 17–18.
		if (tot_length != 5) {
			throw new AuthException("Tag_Assertion_Info의 길이가 5가 아님");
		}
		start_pos += 2;

		assertion.setAuthenticatorVersion(TLVHelper.getShortValue(in, start_pos));
		start_pos += 2;
		assertion.setAuthenticationMode(in[start_pos++]);
		assertion.setSignatureAlgAndEncoding(TLVHelper.getShortValue(in, start_pos));

		tagTable.put((short) 0x2E0E, true);

		return 4 + tot_length;
	}

	//
	// TAG_AUTHENTICATOR_NONCE   (Mandatory)
	//
	private int decodeAuthnr_Nonce(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E0F)) {
			throw new AuthException("TLV에 Tag_Authenticator_Nonce 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_Authenticator_Nonce 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		// No fixed size is required: any length that fits in the buffer is accepted, zero
		// included.
		short tot_length = readLength(in, start);
		assertion.setAuthnrNonce(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E0F, true);

		return 4 + tot_length;
	}

	//
	// Tag_Final_Challenge  (Mandatory)
	//
	private int decodeFinal_Challenge(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E0A)) {
			throw new AuthException("TLV에 Tag_Final_Challenge 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_Final_Challenge 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		assertion.setFinalChallenge(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E0A, true);

		return 4 + tot_length;
	}

	//
	// Tag_KeyId    (Mandatory)
	//
	private int decodeKeyId(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E09)) {
			throw new AuthException("TLV에 Tag_KeyId 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_KeyId 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		assertion.setKeyId(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E09, true);

		return 4 + tot_length;
	}

	//
	//    Tag_Transaction_Content_Hash  (Optional)
	//
	private int decodeTR_Content_Hash(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E10)) {
			throw new AuthException("TLV에 Tag_Transaction_Content_Hash 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_Transaction_Content_Hash 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		// This tag is optional and verifyTagTable does not require it, but decode(byte[]) ties its
		// presence to the authentication mode.
		assertion.setTrContentHash(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E10, true);

		return 4 + tot_length;
	}

	//
	// Tag_Counters (Mandatory)
	//
	private int decodeCounters(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E0D)) {
			throw new AuthException("TLV에 Tag_Counters 태그가 중복됨");
		}

		if (high_tag != 0x3E04) {
			throw new AuthException("Tag_Counters 태그가 Tag_UAFV1_Signed_Data 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		// Exactly 4 bytes, read as a single int sign counter.
		if (tot_length != 4) {
			throw new AuthException("Tag_Counters의 길이가 4가 아님");
		}
		assertion.setSignCounter(TLVHelper.getIntValue(in, start + 4));

		tagTable.put((short) 0x2E0D, true);

		return 4 + tot_length;
	}

	//
	// Tag_Signature   (Mandatory)
	//
	private int decodeSignature(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException {

		if (tagTable.get((short) 0x2E06)) {
			throw new AuthException("TLV에 Tag_Signature 태그가 중복됨");
		}

		// Unlike the other leaf tags, the signature sits directly under the outer assertion
		// element, next to the signed data rather than inside it.
		if (high_tag != 0x3E02) {
			throw new AuthException("Tag_Signature 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		}

		short tot_length = readLength(in, start);
		assertion.setSignature(TLVHelper.getValue(in, start + 4, tot_length));

		tagTable.put((short) 0x2E06, true);

		return 4 + tot_length;
	}

	// -------------------------
	//
	//   Tag_UAFV1_Signed_Data  (Mandatory Composite)
	//       - Tag_AAID (Mandatory)
	//       - Tag_Assertion_Info     (Mandatory)
	//       - Tag_Authenticator_Nonce  (Mandatory)
	//       - Tag_Final_Challenge  (Mandatory)
	//       - Tag_KeyId    (Mandatory)
	//       - Tag_Counters (Mandatory)
	//       (
	//          - Tag_Transaction_Content_Hash  (Optional)
	//          |
	//          - Extensions
	//        )+
	//
	// -------------------------
	private int decodeSigned_Data(AuthAssertion assertion, byte[] in, int start, short high_tag) throws AuthException  {

		if (tagTable.get((short) 0x3E04)) {
			throw new AuthException("TLV에 Tag_UAFV1_Signed_Data 태그가 중복됨");
		}

		if (high_tag != 0x3E02) {
			throw new AuthException("Tag_UAFV1_Signed_Data 태그가 Tag_UAFV1_Auth_Assertion 밖에 위치하고 있음");
		}

		int start_pos = start + 2;
		short tot_length = readLength(in, start);
		// start_pos now points past the 2-byte tag and 2-byte length, at the first child.
		start_pos += 2;

		int tot_decode_length = 0;

		int offset = 0;

		// The do-while decodes at least one child even when the declared length is zero, and each
		// child returns at least 4, so the loop always moves forward. Example: a declared length
		// of 60 with children of 13, 9, 12 and 30 bytes sums to 64, which ends the loop and then
		// fails the check below.
		do {
			offset = decode(assertion, in, start_pos, (short) 0x3E04);
			tot_decode_length += offset;
			start_pos += offset;
		} while (tot_decode_length < tot_length);

		if (tot_decode_length != tot_length) {
			throw new AuthException("Tag_UAFV1_Signed_Data의 길이와 실제 디코딩한 크기가 서로 다름");
		}

		// Set only after every child has passed, so a failure inside leaves it false.
		tagTable.put((short) 0x3E04, true);

		int retLength = 4 + tot_length;
		// Stores the whole element with its header: the bytes from start for 4 + length. For
		// example, start 4 and length 60 give 64 bytes.
		assertion.setSignedData(TLVHelper.getValue(in, start, retLength));
		return retLength;
	}

	private int decodeUnknwonTag(short tag, short length) throws AuthException {
		// Whether an unknown tag is fatal is decided by Tags.isCriticalTag; otherwise the whole
		// element is skipped as 4 header bytes plus its length.
		if (Tags.isCriticalTag(tag)) {
			throw new AuthException("Unknown 태그 (" + tag + ")가 Critical임");
		}

		return length + 4;
	}

	// reads the length of the TLV element at start and checks that the element fits in the buffer
	private static short readLength(byte[] in, int start) throws AuthException {
		// The first check covers the tag and length bytes, and the second covers the value. For
		// example, a buffer of 20 with start 10 and length 9 reaches 23 > 20 and throws. The bound
		// here is the buffer; a child that runs past its parent is caught by the caller's length
		// comparison.
		if (start < 0 || start + 4 > in.length) {
			throw new AuthException("TLV 헤더가 버퍼 범위를 벗어남");
		}
		short length = TLVHelper.getLength(in, start + 2);
		if (length < 0 || start + 4 + length > in.length) {
			throw new AuthException("TLV 길이가 버퍼 범위를 벗어남");
		}
		return length;
	}

	/**
	 * Must run before any handler, since each one unboxes tagTable.get; a tag that is handled but
	 * not seeded here would cause a NullPointerException.
	 */
	private void initTagTable() {
		tagTable = new Hashtable<Short, Boolean>();

		// put all known tags to Hashtable
		tagTable.put((short) 0x3E04, false);
		tagTable.put((short) 0x2E0B, false);
		tagTable.put((short) 0x2E0E, false);
		tagTable.put((short) 0x2E0F, false);
		tagTable.put((short) 0x2E0A, false);
		tagTable.put((short) 0x2E09, false);
		tagTable.put((short) 0x2E10, false);
		tagTable.put((short) 0x2E0D, false);
		tagTable.put((short) 0x2E06, false);
	}

	/**
	 * Requires every handled tag except 0x2E10, the optional transaction content hash.
	 */
	private void verifyTagTable() throws AuthException {
		if (tagTable.get((short) 0x3E04) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 SignedData가 없음");
		}
		if (tagTable.get((short) 0x2E0B) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 AAID가 없음");
		}
		if (tagTable.get((short) 0x2E0E) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 AssertionInfo가 없음");
		}
		if (tagTable.get((short) 0x2E0F) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 AuthenticatorNonce가 없음");
		}
		if (tagTable.get((short) 0x2E0A) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 Final Challenge가 없음");
		}
		if (tagTable.get((short) 0x2E09) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 KeyId가 없음");
		}
		if (tagTable.get((short) 0x2E0D) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 Counters가 없음");
		}
		if (tagTable.get((short) 0x2E06) == false) {
			throw new AuthException("디코딩된 TLV 버퍼에 Signature가 없음");
		}
	}

	// Tag_UAFV1_Auth_Assertion (Mandatory Composite)
	//   - Tag_Signature  (Mandatory)
	//   - Tag_UAFV1_Signed_Data  (Mandatory Composite)
	//       - Tag_AAID (Mandatory)
	//       - Tag_Assertion_Info     (Mandatory)
	//       - Tag_Authenticator_Nonce  (Mandatory)
	//       - Tag_Final_Challenge  (Mandatory)
	//       - Tag_KeyId    (Mandatory)
	//       - Tag_Counters         (Mandatory)
	//       (
	//          - Tag_Transaction_Content_Hash  (Optional)
	//          |
	//          - Extensions
	//        )+
	public AuthAssertion decode(byte[] in) {
		// Returns the filled assertion or throws. AuthException, or any runtime error from
		// parsing, escapes unchecked through sneakyThrow, so callers get it without a throws
		// clause.
		try {
			AuthAssertion assertion = new AuthAssertion();

			int start_pos = 0;
			// Only an outer assertion element is accepted; its children are then decoded with
			// 0x3E02 as their parent.
			if (TLVHelper.getTag(in, start_pos) != 0x3E02) {
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Auth_Assertion이 아님");
			}

			// Reset on every call, so the duplicate and presence checks apply to one buffer at a
			// time.
			initTagTable();

			start_pos += 4;
			// The length comes from the header at offset 0, while start_pos already points at the
			// first child at offset 4.
			short tot_length = readLength(in, start_pos - 4);

			int tot_decode_length = 0;
			int offset = 0;

			do {
				offset = decode(assertion, in, start_pos, (short) 0x3E02);
				tot_decode_length += offset;
				start_pos += offset;
			} while (tot_decode_length < tot_length);

			// Any bytes after the outer element are never examined; only the sum of the children
			// is compared with the declared length.
			if (tot_decode_length != tot_length) {
				throw new AuthException("Tag_UAFV1_Auth_Assertion의 길이와 실제 디코딩한 크기가 서로 다름");
			}

			try {
				verifyTagTable();
			} catch (AuthException authEx) {
				throw authEx;
			}

			// Mode 1 must not carry a content hash and mode 2 must have one; any other mode value
			// passes either way.
			if ((assertion.getAuthenticationMode() == 1) && (assertion.getTrContentHash() != null)) {
				throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
			}

			if ((assertion.getAuthenticationMode() == 2) && (assertion.getTrContentHash() == null)) {
				throw new AuthException("AuthenticationMode와 trContentHash가 부합되지 않음");
			}

			return assertion;
		} catch (Throwable t) {
			// Rethrows every Throwable as it is, the checked AuthException included.
			throw sneakyThrow(t);
		}
	}

	// rethrows the given exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original object is thrown. The RuntimeException return type only lets the caller write
		// throw; no value is ever returned.
		throw (T) thrown;
	}

}
