/*
 * Decodes and encodes a register command response held as nested tag-length-value bytes, each
 * element having a 2-byte tag and a 2-byte length before its value. parse walks the buffer with
 * one running offset: an outer header whose length must cover the rest, a 2-byte status code,
 * then, only when the status is zero, an authenticator assertion, an optional key handle and a run
 * of extension entries. toTlv reverses the walk: computeTlvSize first sizes the buffer from the
 * same fields, then each element is written in the same order. Both paths stop right after the
 * status element when the status is nonzero.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.uaf.auth.assertion.RegAssertion;
import com.ellazo.android.exp.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterCmdResponse {
	private static final String LOG_NAME = RegisterCmdResponse.class.getSimpleName();
	
	private Short statusCode; 
	private RegAssertion regAssertion;  // 정상 상태코드 0000 에서는 Tag_Authenticator_Assertion 이 있어야 함
	private byte[] keyHandle;           // not required
	/**
	 * Raw assertion bytes exactly as received; only parse sets this, and toTlv re-encodes from
	 * regAssertion instead.
	 */
	private byte[] regAssertionTlv;
	/**
	 * Stays null when parse finds no extension entries, because an empty list is never stored.
	 */
	private ExtensionCmd[] extCmds;

    /**
     * TLV 디코딩
     */
	public static RegisterCmdResponse parse(byte[] tlv) throws AuthException {
		RegisterCmdResponse rspCmd = new RegisterCmdResponse();
		try {
			if (tlv == null) {
				Logger2.d("KICA_AUTH", "Decoded TLV is null");
				throw new AuthException("Decoded TLV is null");
			}

			// Each tag and each length field takes 2 bytes, so every element header moves the
			// offset by 4.
			int off = 0;
			
			// 태그   UAFV1_Register_Cmd_Response (0x3602)
			short tag = TLVHelper.getTag(tlv, off);
	        if (tag != 0x3602) {
	        	Logger2.d("KICA_AUTH", "First tag is not Tag_UAFV1_Register_Cmd_Response");
				throw new AuthException("First tag is not Tag_UAFV1_Register_Cmd_Response");
	        }
	        off += 2;
	        
	        // 길이     UAFV1_Register_Cmd_Response
	        short tlvLen = TLVHelper.getLength(tlv, off);
	        // The outer length excludes its own 4-byte header; for example, a 10-byte status-only
	        // response must carry length 6.
	        if ((tlvLen+4) != tlv.length) {
	        	Logger2.d("KICA_AUTH", "TLV의 길이 필드 값이 잘못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘못됨");
	        }
	        off += 2;
        
	        // 상태코드(UAFV1_Register_Cmd_Response안에 있음, 태그 0x2808)
			tag = TLVHelper.getTag(tlv, off);
			if (tag != 0x2808) {
				Logger2.d("KICA_AUTH", "TLV에 상태코드가 없음");
				throw new AuthException("TLV에 상태코드가 없음");
			}
			off += 2;
			
			int statusCodeLen = TLVHelper.getLength(tlv, off);
			if (statusCodeLen != 2) {
				// Status code length shall be two bytes
				Logger2.d("KICA_AUTH", "TLV에 상태코드 길이가 2가 아님");
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			off += 2;
			
			short statusCode = TLVHelper.getShortValue(tlv, off);
			rspCmd.setStatusCode(statusCode);
			off += statusCodeLen;

			// A nonzero status returns at once with only the status set; any bytes after it are
			// neither read nor checked.
			if (statusCode != 0) {
				return rspCmd;
			}
			
			//----------------------------------------------------------------
			// Tag_Authenticator_Assertion (0x280F)
			tag = TLVHelper.getTag(tlv, off);
			if (tag != 0x280F) {
				Logger2.d("KICA_AUTH", "태그가 Tag_Authenticator_Assertion가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Assertion가 아님");
			}
			off += 2;
			
			int assertionLen = TLVHelper.getLength(tlv, off);
			off += 2;
			// A declared length that runs past the buffer makes the helpers go out of bounds,
			// which the catch at the end turns into an AuthException.
			byte[] assertionTlv = ByteHelper.copyByteArray(tlv, off, assertionLen);
			
			RegAssertionDecoder decoder = new RegAssertionDecoder();
			RegAssertion regAssertion = decoder.decode(assertionTlv);
			rspCmd.setRegAssertion(regAssertion);

			rspCmd.regAssertionTlv = assertionTlv;
			
			off += assertionTlv.length;
			//----------------------------------------------------------------
			// KeyHandle(Tag_KeyHandle) 및 Extension은 선택 항목
			if (off < tlv.length) {
				tag = TLVHelper.getTag(tlv, off);
				
				// After the assertion, only a key handle or an extension tag may follow; any other
				// tag rejects the whole response.
				if (tag != 0x2801 &&   // Tag_KeyHandle
				    tag != 0x3E11 &&   // extension
					tag != 0x3E12) {   // extension
					Logger2.d("KICA_AUTH", "태그가 Tag_KeyHandle이 아님");
					throw new AuthException("태그가 Tag_KeyHandle이 아님");
				}

				// keyHandle
				if (tag == 0x2801) {
					// The length is read at off+2 without moving the offset, then the offset skips
					// the 4-byte header plus the value in one step.
					int keyHandleLen = TLVHelper.getLength(tlv, off+2);
					rspCmd.setKeyHandle(TLVHelper.getValue(tlv, off+4, keyHandleLen));
					off += keyHandleLen+4;
				}

				if (off < tlv.length) {
					//----------------------------------------------------------------
					// Extension
					// 다시 태그를 읽기
					ArrayList<ExtensionCmd> list = new ArrayList<ExtensionCmd>();
					tag = TLVHelper.getTag(tlv, off);
					// The loop stops at the first tag that is not an extension; any bytes left at
					// that point fail the final size check below.
					while ( (tag == 0x3E11)
							|| (tag == 0x3E12) ) {
						ExtensionCmd extCmd = ExtensionCmd.parse(tlv, off);
						list.add(extCmd);
						// Each entry reports its own encoded size, so the offset lands on the next
						// tag.
						off += extCmd.encodedLength();
						
					    if (off >= tlv.length) {
					    	break;
					    }
					    
						tag = TLVHelper.getTag(tlv, off);
					}
					
					if (list.size() > 0) {
						ExtensionCmd[] extList = new ExtensionCmd[list.size()];
						list.toArray(extList);
						rspCmd.setExtCmds(extList);
					}
				}
			}
			
			// Catches trailing bytes and entries that end short of the buffer, because every
			// element read must add up exactly to tlv.length.
			if (off != tlv.length) {  // 디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림
				Logger2.d("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}

			return rspCmd;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함: " + e.getMessage());
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}
    
	/**
	 * TLV 크기를 계산
	 */
	private short computeTlvSize() throws AuthException {
		try {
			// A success status with no assertion cannot be encoded, so both cases are rejected
			// before any sizing.
			if (statusCode == null) {
				Logger2.d("KICA_AUTH", "statusCode가 null임");
				throw new AuthException("statusCode is null");
			}
			
			if ((statusCode == 0) && (regAssertion == null)) {
				Logger2.d("KICA_AUTH", "RegAssertion이 null임");
				throw new AuthException("RegAssertion is null");
			}
		} catch (AuthException e) {
			throw e;
		}

				
		// Status-only responses are always 10 bytes: the outer header plus one 6-byte status
		// element.
		if (statusCode != 0) {
			return (short)(4+6);  //Tag_UAFV1_Register_Cmd_Response(2), TLVLen(2), StatusCode tag(2), Length(2), StatusCode(2)
		}

		// Tag_Authenticator_Assertion(2), Length(2) + 응답 헤더 및 상태코드(10)
		short tlvSize = (short)(regAssertion.calcTLVSize() + 4 + 10);
		if (keyHandle != null) {
			// tag(2), length(2), key handle data
			tlvSize += (short)4 + (short) keyHandle.length;  //Tag_KeyHandle(2), Length(2)
		}

		if (extCmds != null) {
			for (int i = 0; i < extCmds.length; i++) {
				// 확장 태그(2), 길이(2), ID TLV(4 + 길이), 데이타 TLV(4 + 길이)
				tlvSize += (short)4 + (short)(extCmds[i].getExtensionId().length + 4) + (short)(extCmds[i].getExtensionData().length + 4);
			}
		}	
		return tlvSize;
	}

	/**
	 * 인코딩
	 */
	public byte[] toTlv() throws AuthException {
		try {
			short tlvSize = computeTlvSize();
			int off = 0;

			// The buffer is allocated at the computed size, so writing past it raises
			// IndexOutOfBoundsException rather than growing it.
			byte[] tlv = new byte[tlvSize];
			
			// append Tag_UAFV1_Register_Cmd_Response
			TLVHelper.setTag((short)0x3602, tlv, off);
			off += 2;
			// As in parse, the outer length excludes its own 4-byte header.
			TLVHelper.setLength((short)(tlvSize-4), tlv,  off);
			off += 2;
			
			// append statusCode
			TLVHelper.setTag((short)0x2808, tlv, off);
			off += 2;
			TLVHelper.setLength((short)2, tlv,  off);
			off += 2;
			TLVHelper.setShortValue(statusCode, tlv, off);
			off += 2;

			// Matches the 10-byte status-only size from computeTlvSize, so the buffer is already
			// full here.
			if (statusCode != 0) {
				return tlv;
			}
			
			// append regAsser
			byte[] regAsserBtn = regAssertion.encode();
			TLVHelper.setTag((short)0x280F, tlv, off);  // Tag_Authenticator_Assertion
			off += 2;
			TLVHelper.setLength((short)regAsserBtn.length, tlv,  off);
			off += 2;
			TLVHelper.setValue(regAsserBtn, tlv,  off);
			off += regAsserBtn.length;

			// append Key Handle
			if (keyHandle != null) {
				TLVHelper.setTag((short)0x2801, tlv, off);
				off += 2;
				TLVHelper.setLength((short)keyHandle.length, tlv,  off);
				off += 2;
				TLVHelper.setValue(keyHandle, tlv,  off);
				off += keyHandle.length;
			}

			// append Extensions
			if (extCmds != null) {
				for (int i = 0; i < extCmds.length; i++) {
					// Each extension's bytes are copied whole with no header added here, so
					// toBytes must already include its own tag and length.
					byte[] extCmdData = extCmds[i].toBytes();
					TLVHelper.setValue(extCmdData, tlv, off);
					off += extCmdData.length;
				}
			}
				
			// Fails when the sum of the written elements differs from the precomputed size.
			if (off != tlv.length) {
				Logger2.d("KICA_AUTH", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}

			return tlv;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함: " + e.getMessage());
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함: " + e.getMessage());
		}
	}

	public final void setRegAssertion(RegAssertion regAssertion) {
		this.regAssertion = regAssertion;
	}

	public final void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}

	public final void setExtCmds(ExtensionCmd[] extCmds) {
		this.extCmds = extCmds;
	}

	public final void setKeyHandle(byte[] keyHandle) {
		this.keyHandle = keyHandle;
	}
	public final byte[] getKeyHandle() {
		return keyHandle;
	}
	
	public final RegAssertion getRegAssertion() {
		return regAssertion;
	}
	
	/**
	 * 등록 서명 데이타를 리턴한다.
	 */
	public final byte[] getRegAssertionTlv() {
		return regAssertionTlv;
	}

	public final Short getStatusCode() {
		return statusCode;
	}

	/**
	 * Returns null, not an empty array, when no extensions are set; otherwise it holds one
	 * converted Extension for each stored entry, in the same order.
	 */
	public final Extension[] getExtensions() {
		ArrayList<Extension> list = new ArrayList<Extension>();

		Extension[] exts = null;
		if (extCmds != null) {
			for (int i = 0; i < extCmds.length; i++) {
				list.add(extCmds[i].toExtension());
			}
			
			exts = new Extension[list.size()];
			list.toArray(exts);			
		}

		return exts;
	}

	@Override
	public String toString() {
		return "RegisterCmdResp [statusCode=" + statusCode
				+ ", regAssertion=" + regAssertion + ", keyHandle=" + Arrays.toString(keyHandle)
				+ ", regAssertionTLV=" + Arrays.toString(regAssertionTlv) + ", extCmds=" + Arrays.toString(extCmds) + "]";
	}
}
