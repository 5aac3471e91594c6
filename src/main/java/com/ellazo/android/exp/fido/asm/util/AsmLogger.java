package com.ellazo.android.exp.fido.asm.util;

import com.ellazo.android.exp.fido.asm.Logger2;

/**
 * ASM 로그 출력: asm.Logger2와 같다.
 */
public class AsmLogger extends Logger2 {
}
