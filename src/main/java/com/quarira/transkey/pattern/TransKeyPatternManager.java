/*
 * Keeps the pattern view and its stealth flag together so one object reaches both.
 */
package com.quarira.transkey.pattern;

import com.quarira.transkey.pattern.zhanghai.PatternView;

/** The pattern keypad's view and whether it hides the drawn pattern (stealth mode), for {@link ClearPatternRunnable}. */
public class TransKeyPatternManager {
    boolean stealthMode;
    PatternView patternView;
}
