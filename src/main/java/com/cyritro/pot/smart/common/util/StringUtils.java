package com.cyritro.pot.smart.common.util;

/**
 * 문자열 변환 유틸
 */
public final class StringUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private StringUtils() {
	}

	/**
	 * 작은따옴표로 감싼 JavaScript 함수 인자 안에 넣을 수 있도록 역슬래시, 따옴표, 줄바꿈을 escape 한다.
	 */
	public static String escapeJavaScriptFunctionParameter(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * 바이트 배열을 소문자 16진수 문자열로 바꾼다.
	 */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}
}
