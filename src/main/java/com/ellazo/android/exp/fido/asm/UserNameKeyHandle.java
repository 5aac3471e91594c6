/*
 * Encodes and decodes a user name and a key handle as one nested TLV. An outer element holds a
 * user-name element followed by a key-handle element. encode sizes its buffer with encodedLength,
 * then writes the three headers and two values in order. decode walks the same layout, checking
 * each tag and requiring the lengths to add up exactly to the input size.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

import lombok.SneakyThrows;

//유저이름 키핸들
public class UserNameKeyHandle {

	private static final String TAG=UserNameKeyHandle.class.getSimpleName();
	
	public UserNameKeyHandle() {

	}

	public UserNameKeyHandle(byte[] userName, byte[] keyHandle) {
		this.userName = userName;
		this.keyHandle = keyHandle;
	}

	private byte[] userName;
	private byte[] keyHandle;

	// Each TLV element is a 2-byte tag followed by a 2-byte length and the value.
	public static UserNameKeyHandle decode(byte[] encoding) throws AuthException {
		try {
			UserNameKeyHandle userNameKeyHandle = new UserNameKeyHandle();

			int pos = 0;
			
			if (encoding == null) {
				Logger2.d("KICA_AUTH", "디코딩할 TLV가 null임");
				throw new AuthException();
			}
			
			if ( TLVHelper.getTag(encoding, pos) != 14338) {
				Logger2.d("KICA_AUTH", "태그가 Tag_UserName_and_KeyHandle가 아님");
				throw new AuthException("태그가 Tag_UserName_and_KeyHandle가 아님");
			}
			pos += 2;

			short length = TLVHelper.getLength(encoding, pos);
			pos += 2;
			// The outer length must cover everything after its own 4-byte header; for example, a
			// 49-byte input needs a length field of 45.
			if ((length + 2 + 2) != encoding.length) {
				Logger2.d("KICA_AUTH", "Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
				throw new AuthException("Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
			}

			if (TLVHelper.getTag(encoding, pos) != 10246) {
				Logger2.d("KICA_AUTH", "태그가 Tag_UserName이 아님");
				throw new AuthException("태그가 Tag_UserName이 아님");
			}
			pos += 2;
			
			short usernameLength = TLVHelper.getLength(encoding, pos);
			pos += 2;
			// Inner lengths are not checked against the buffer at this point; the final position
			// check below catches elements that do not fill the input exactly.
			userNameKeyHandle.userName = TLVHelper.getValue(encoding, pos, usernameLength);
			pos += usernameLength;
			
			if(TLVHelper.getTag(encoding, pos) != 10241 ) {
				Logger2.d("KICA_AUTH", "태그가 Tag_KeyHandle이 아님");
				throw new AuthException("태그가 Tag_KeyHandle이 아님");
			}
			pos += 2;
			
			short keyhandleLength = TLVHelper.getLength(encoding, pos);
			pos += 2;
			userNameKeyHandle.keyHandle = TLVHelper.getValue(encoding, pos, keyhandleLength);
			pos += keyhandleLength;
			
			// Extra bytes after the key handle, or inner lengths that disagree with the outer
			// length, are rejected here.
			if(encoding.length != pos ) {
				Logger2.d("KICA_AUTH", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return userNameKeyHandle;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	@SneakyThrows
	public final short encodedLength() {
		if (this.userName == null) {
			Logger2.d("KICA_AUTH", "userName이 null임");
			throw new AuthException("userName이 null임");
		}

		if (this.keyHandle  == null) {
			Logger2.d("KICA_AUTH", "keyHandle이 null임");
			throw new AuthException("keyHandle이 null임");
		}

		// Example: a 5-byte user name and a 32-byte key handle give 9 + 36 + 4 = 49 bytes. All
		// sizes are shorts, so the total must stay within 32767.
		short embededttlv1length = (short) (2
				+ 2 + this.userName.length);
		short embededttlv2length = (short) (2
				+ 2 + this.keyHandle.length);

		return (short) (2 + 2
				+ embededttlv1length + embededttlv2length);
	}

	public final byte[] encode() throws AuthException {
		try {
			short totalLength = this.encodedLength();
			// A null field fails in encodedLength before the buffer is allocated.
			byte[] encodedData = new byte[totalLength];
			int pos = 0;
			short nameLength = (short) userName.length;

			TLVHelper.setTag((short) 14338, encodedData, pos);
			pos += 2;
			// The outer length excludes its own tag and length, which matches the check in decode.
			TLVHelper.setLength((short) (totalLength - 2 - 2), encodedData, pos);
			pos += 2;

			TLVHelper.setTag((short) 10246, encodedData, pos);
			pos += 2;
			TLVHelper.setLength(nameLength, encodedData, pos);
			pos += 2;
			TLVHelper.setValue(userName, encodedData, pos);
			pos += userName.length;
			
			TLVHelper.setTag((short) 10241, encodedData, pos);
			pos += 2;
			TLVHelper.setLength((short) keyHandle.length, encodedData, pos);
			pos += 2;
			TLVHelper.setValue(keyHandle, encodedData, pos);
			pos += keyHandle.length;

			// Confirms that the written bytes filled the buffer that encodedLength sized.
			if (pos != encodedData.length) {
				Logger2.d("KICA_AUTH",
						"인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return encodedData;
		} catch (IndexOutOfBoundsException e) {
			Logger2.d("KICA_AUTH", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	@Override
	public String toString() {
		return "UserNameKeyHandle [userName=" + Arrays.toString(userName)
				+ ", keyHandle=" + Arrays.toString(keyHandle) + "]";
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect this object.
	 */
	public final byte[] getUserName() {
		return this.userName;
	}

}
