/*
 * Builds and checks the 4-byte GetInfo command, which is only a Tag_GetInfo_Cmd tag followed by a
 * zero length.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

public class GetInfoCmd {
	private static final String TAG = GetInfoCmd.class.getSimpleName();

	/**
	 * Accepts only an array of exactly 4 bytes that carries tag 0x3401 and length 0. Any other
	 * input is logged and throws AuthException.
	 */
	public static boolean validate(byte[] tlv) throws AuthException {
		if (tlv.length != 4) {
			Logger2.d("KICA_AUTH", "TLV 길이가 4가 아님");
			throw new AuthException("TLV 길이가 4가 아님");
		}

		try {
			// Tag_GetInfo_Cmd (0x3401)
			if (TLVHelper.getTag(tlv, 0) != 13313) {
				Logger2.d("KICA_AUTH", "첫번째 태그가 GetInfo_Cmd가 아님");
				throw new AuthException("첫번째 태그가 GetInfo_Cmd가 아님");
			}

			if (TLVHelper.getLength(tlv, 2) != 0) {
				Logger2.d("KICA_AUTH", "TLV 길이 필드 값이 0이 아님");
				throw new AuthException("TLV 길이 필드 값이 0이 아님");
			}
		} catch (AuthException e) {
			Logger2.d("KICA_AUTH", "GetInfo_Cmd TLV 검증 시 에러가 발생함");
			throw e;
		}

		return true;

	}

	/**
	 * Produces the same 4-byte form that validate accepts.
	 */
	public static byte[] createCmd() throws AuthException {
		byte[] tlv = new byte[4];
		// Tag_GetInfo_Cmd (0x3401)
		TLVHelper.setTag((short) 13313, tlv, 0);
		TLVHelper.setLength((short)0, tlv, 2);

		return tlv;
	}
}
