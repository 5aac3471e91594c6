package com.ellazo.android.exp.fido.client;

/**
 * FIDO Client 로그 출력: asm.Logger2와 같다.
 */
public class Logger2 extends com.ellazo.android.exp.fido.asm.Logger2 {
}
