/*
 * Plain int constants for the dialog state, used without creating an instance.
 */
package com.ellazo.android.exp.fido.asm;

/**
 * 지문 인증 다이얼로그의 상태
 */
public class FingerprintState {

	public static final int IDLE = 0;

	public static final int AUTHENTICATING = 1;
}
