package com.cyritro.pot.smart.common.util;

import com.cyritro.smart.common.crypto.AES256Cipher;

/**
 * 문자열 변환 유틸
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * 작은따옴표로 감싼 JavaScript 함수 인자 안에 넣을 수 있도록 역슬래시와 작은따옴표를 escape 한다.
	 */
	public static String escapeJavaScriptFunctionParameter(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 바이트 배열을 소문자 16진수 문자열로 바꾼다.
	 */
	public static String toHexString(byte[] data) {
		return AES256Cipher.byteArrayToHex(data);
	}
}
