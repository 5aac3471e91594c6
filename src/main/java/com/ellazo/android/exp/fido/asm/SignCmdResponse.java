/*
 * Holds the reply to a sign command and converts it to and from a nested TLV byte layout. decode2
 * walks a byte array with a running offset and fills the fields through the setters. encode does
 * the reverse, filling a buffer sized in advance by calculateSize. The layout is an outer tag and
 * length, then a status code element. A zero status is followed by either one or more
 * user-name/key-handle elements or a single assertion element, and then optional extension
 * elements. A nonzero status carries nothing after the code.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.asm.api.Extension;
import com.ellazo.android.exp.fido.uaf.auth.assertion.AuthAssertion;
import com.ellazo.android.exp.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SignCmdResponse {
	private static final String TAG;

    /**
     * Boxed so that an unset status can be told apart from 0; calculateSize rejects null.
     */
    private Short statusCode;
    private UserNameKeyHandle[] userNameKeyHandles;
    private AuthAssertion authAssertion;
    /**
     * Holds the assertion's value bytes, without its own tag and length. It is filled only by
     * decode2, and encode does not use it.
     */
    private byte[] authAssertionTLV;
    private ExtensionCmd[] extCmds;

    /**
     * Any read past the array's end is caught below and rethrown as AuthException, so callers only
     * ever see AuthException for bad input.
     */
    public static SignCmdResponse decode2(byte[] data) throws AuthException {
    	try {
    		SignCmdResponse signCmdResp = new SignCmdResponse();
    		
    		if(data == null) {
    			Logger2.error("KICA_AUTH", "디코딩할 TLV가 null임");
    			throw new AuthException();
    		}
    		
    		short tag = 0;
    		int lenValue = 0;
    		int offset = 0;
    		tag = TLVHelper.getTag(data, offset);
    		
			if(tag != 13827) { // Tag_UAFV1_Sign_Cmd_Response
				Logger2.error("KICA_AUTH", "첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
			}
			
			offset += 2;
			lenValue = TLVHelper.getLength(data, offset);
			// The outer length covers everything after the first 4 bytes: a length field of 12
			// means the array must be exactly 16 bytes long.
			if((4 + lenValue) != data.length) {
				Logger2.error("KICA_AUTH", "TLV의 길이 필드 값이 잘못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘못됨");
			}
			
			offset = offset + 2;
			tag = TLVHelper.getTag(data, offset);
			if(tag != 10248) { // 상태코드 태그
				Logger2.error("KICA_AUTH", "TLV에 상태코드가 없음");
				throw new AuthException("TLV에 상태코드가 없음");
			}
			
			offset = offset + 2;
			lenValue = TLVHelper.getLength(data, offset);
			if(lenValue != 2) {
				Logger2.error("KICA_AUTH", "TLV에 상태코드 길이가 2가 아님");
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			
			offset = offset + 2;
			short statusCode = TLVHelper.getShortValue(data, offset);
			signCmdResp.setStatusCode(statusCode);
			// An error reply stops here, and any bytes after the status code are never checked.
			if(statusCode != 0 ) { //error
				return signCmdResp;
			}
			
			offset = offset + lenValue;
			tag = TLVHelper.getTag(data, offset);

			if(tag == 14338) { // 사용자 이름과 키 핸들 태그
				ArrayList<UserNameKeyHandle> list = new ArrayList<UserNameKeyHandle>();
				
				while(true) {
					// Each element's full size is its length field plus 4 for its tag and length.
					// Elements are read back to back until the data ends or a different tag
					// appears.
					lenValue = 4+ TLVHelper.getLength(data, offset+2);
					UserNameKeyHandle unkh = UserNameKeyHandle.decode(ByteHelper.copyByteArray(data, offset, lenValue));
					list.add(unkh);
					
					offset = offset + lenValue;
					if(offset != data.length) {
						tag = TLVHelper.getTag(data, offset);
						if( tag == 14338) {
							continue;
						}
					}
					break;
				}
				
				UserNameKeyHandle[] unkhArray = new UserNameKeyHandle[list.size()];
				list.toArray(unkhArray);
				signCmdResp.setUserNameKeyHandles(unkhArray);
			
			} else if(tag == 10255) { // 인증 어설션 태그
				// Only the value part is copied, so the offset moves past it plus the 4 header
				// bytes.
				lenValue = TLVHelper.getLength(data, offset + 2);
				byte[] assertionTLV = ByteHelper.copyByteArray(data, offset + 4, lenValue);
				
				AuthAssertionDecoder decoder = new AuthAssertionDecoder();
				AuthAssertion decoded = decoder.decode(assertionTLV);
				signCmdResp.setAuthAssertion(decoded);
				signCmdResp.authAssertionTLV = assertionTLV;
				
				offset = offset + 4 + assertionTLV.length;
			}
			else {
				Logger2.error("KICA_AUTH", "정의되지 않은 태그가 있음");
				throw new AuthException("정의되지 않은 태그가 있음");
			}
			
			if(offset < data.length) {
				ArrayList<ExtensionCmd> list = new ArrayList<ExtensionCmd>();
				
				// Reads extension elements until the data ends or a non-extension tag is found. A
				// stray tag ends the loop early, and the final offset check then rejects the
				// input.
				while(true) {
					tag = TLVHelper.getTag(data, offset);
					
					// 확장 태그
					if(tag == 15889 || tag == 15890) {
						ExtensionCmd cmd = ExtensionCmd.parse(data, offset);
						
						list.add(cmd);
						
						offset = offset + cmd.encodedLength();
						if(offset < data.length) {
							continue;
						}
					}
					break;
				}
				
				if(list.size() > 0) {
					ExtensionCmd[] cmdArray = new ExtensionCmd[list.size()];
					list.toArray(cmdArray);
					signCmdResp.setExtCmds(cmdArray);
				}
			}
			
			// Catches trailing bytes and any element whose declared length does not line up with
			// the outer length.
			if(offset != data.length) {
				Logger2.error("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return signCmdResp;
    	} catch(IndexOutOfBoundsException e) {
    		Logger2.error("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
    		throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
    	}
    }
    
	/**
	 * Gives the exact byte size that encode must fill. It enforces that a success reply has
	 * exactly one of user-name/key-handle elements or an assertion.
	 */
	private short calculateSize() throws AuthException {
		if(statusCode == null) {
			Logger2.error("KICA_AUTH", "statusCode가 null임");
			throw new AuthException("statusCode가 null임");
		}
		
		if(statusCode == 0) { // 성공응답
			if( (userNameKeyHandles != null) && (authAssertion != null)) {
				Logger2.error("KICA_AUTH", "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
				throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
			} else if( (userNameKeyHandles == null) && (authAssertion == null)) {
				Logger2.error("KICA_AUTH", "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
				throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
			}
		}
		
		// 10 is 4 bytes of outer tag and length, 4 bytes of status tag and length, and the 2-byte
		// status value.
		short size = 10; // 태그 + 길이 + statuscode
		if(statusCode != 0) {
			return size;
		}
		
		if(userNameKeyHandles != null) {
			for(int i = 0; i < userNameKeyHandles.length; i++) {
				size += userNameKeyHandles[i].encodedLength();
			}
		} else {
			size += (4 + authAssertion.calcTLVSize());
		}
		
		if(extCmds != null) {
			for(int i = 0; i < extCmds.length; i++) {
				size += 4;
				// Each extension adds an element header plus an id element and a data element.
				// With a 3-byte id and 5-byte data it adds 4 + 7 + 9 = 20.
				size += 4 + extCmds[i].getExtensionId().length;
				size += 4 + extCmds[i].getExtensionData().length;
			}
		}
		return size;
	}

    public final void setAuthAssertion(AuthAssertion authAssertion) {
    	this.authAssertion=authAssertion;
    }
    
    public final void setStatusCode(short statusCode) {
    	this.statusCode=statusCode;
    }
    
	public final void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
    	this.userNameKeyHandles = userNameKeyHandles;
    }

	public final void setExtCmds(ExtensionCmd[] extCmds) {
    	this.extCmds = extCmds;
    }
    
	/**
	 * calculateSize runs first, so a missing status or a wrong mix of elements fails before any
	 * bytes are written.
	 */
	public final byte[] encode() throws AuthException {
		try {
			byte[] tlv = null;

			short size = calculateSize();
			tlv = new byte[size];
			
			// 전체 태그와 길이를 기록함
			TLVHelper.setTag((short) 13827, tlv, 0);
			// The outer length excludes its own 4-byte header, which matches the check that
			// decode2 makes.
			TLVHelper.setLength( (short)(size - 4), tlv, 2);

			// StatusCode 태그와 길이를 기록함
			TLVHelper.setTag((short) 10248, tlv, 4);
			TLVHelper.setLength( (short)2, tlv, 6); // statusCode 길이 <== 2
			
			int offset = 8;
			TLVHelper.setShortValue(statusCode, tlv, offset);
			
			// A nonzero status gives the 10-byte buffer with nothing after the code.
			if(statusCode != 0) {
				return tlv;
			}
			
			offset += 2;
			if(userNameKeyHandles != null) {
				for(int i = 0; i < userNameKeyHandles.length; i++) {
					byte[] encoded = userNameKeyHandles[i].encode();
					TLVHelper.setValue(encoded, tlv, offset);
					offset += encoded.length;
				}
			} else {
				byte[] encoded = authAssertion.encode();	
				short authAssertionSize = (short)encoded.length;

				TLVHelper.setTag((short) 10255, tlv, offset);
				offset += 2;

				TLVHelper.setLength(authAssertionSize, tlv, offset);
				offset += 2;
				
				TLVHelper.setValue(encoded, tlv, offset);
				offset += encoded.length;
			}

			if(extCmds != null) {
				for (int i = 0; i < extCmds.length; i++) {
					byte[] encoded = extCmds[i].toBytes();
					TLVHelper.setValue(encoded, tlv, offset);
					offset += encoded.length;
				}
			}
			
			// The final offset must land exactly on the buffer's end. If it does not, the sizes
			// used by calculateSize and the bytes actually written disagree.
			if(offset != tlv.length) {
				Logger2.error("KICA_AUTH", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return tlv;
		} catch (IndexOutOfBoundsException e) {
			Logger2.error("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	public final byte[] getAuthAssertionTLV() {
		return authAssertionTLV;
	}

	public final short getStatusCode() {
		return statusCode;
	}

	public final UserNameKeyHandle[] getUserNameKeyHandles() {
		return userNameKeyHandles;
	}

	/**
	 * Returns null rather than an empty array when no extension commands are set.
	 */
	public final Extension[] getExtensions() {
		Extension[] extArray = null;
		ArrayList<Extension> extensionList = new ArrayList<Extension>();

		if (extCmds != null) {
			for (int i = 0; i < extCmds.length; i++) {
				extensionList.add(extCmds[i].toExtension());
			}
			extArray = new Extension[extensionList.size()];
			extensionList.toArray(extArray);
		}
		return extArray;
	}

	@Override
	public String toString() {
		return "SignCmdResp [statusCode=" + statusCode + ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles) + ", authAssertion=" + authAssertion
				+ ", authAssertionTLV=" + Arrays.toString(authAssertionTLV) + ", extCmds=" + Arrays.toString(extCmds) + "]";
	}

	static {
		TAG = SignCmdResponse.class.getSimpleName();
	}
}
