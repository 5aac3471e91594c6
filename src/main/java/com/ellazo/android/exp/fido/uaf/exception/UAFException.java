/*
 * Checked exception holding a status code. The one-argument constructor looks up a Korean message
 * for the code, while the two-argument constructor uses the caller's message and skips the lookup.
 */
package com.ellazo.android.exp.fido.uaf.exception;

/**
 * FIDO UAF Client 처리 중 발생하는 에러. statusCode는 UAF ErrorCode(양수) 또는 내부 오류(음수)
 */
public class UAFException extends Exception {

	private final int statusCode;

	public UAFException(int statusCode) {
		super(getText(statusCode));
		this.statusCode = statusCode;
	}

	public UAFException(int statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * 에러코드에 해당하는 메세지
	 */
	static String getText(int code) {
		// Package-private so InvalidException shares the same table. Codes not listed give a
		// generic text with the number; for example, 42 yields Not Defined Error (42).
		switch (code) {
		case 5: return "적합한 인증장치가 설치되어 있지 않습니다.";
		case 6: return "JSON 메세지 분석 중 오류가 발생하였습니다.";
		case 7: return "인증되지 않은 RP Client 입니다.";
		case 255: return "알수 없는 오류 입니다.";
		case -8: return "필수 값이 비어 있습니다.";
		case -9: return "필수 값이 없습니다.";
		case -11: return "값의 길이가 규격에 맞지 않습니다.";
		case -12: return "UAF 메세지가 규격에 맞지 않습니다.";
		case -13: return "UAF 메세지를 분석할 수 없습니다.";
		case -14: return "인증되지 않은 RP Client 입니다.";
		case 1400: return "잘못된 요청입니다.";
		case 1490: return "채널 바인딩 값이 일치하지 않습니다.";
		case 1498: return "FinalChallenge 검증에 실패하였습니다.";
		default: return "Not Defined Error (" + code + ")";
		}
	}
}
