/*
 * Holds one process-wide shuffle flag and hands out keypads. Every keypad it returns is a
 * KeypadView whatever style is passed, and the array it makes always has five slots.
 */
package com.quarira.transkey;

import android.content.Context;

/** Makes the keypads of the keypad surfaces and keeps whether their character keys are shuffled. */
public class KeypadLayoutHelper {
	/**
	 * Static, so it starts true and affects every surface in the process at once.
	 */
	private static boolean reArrange = true;

	/** Whether keypads built from now on put their character keys in a random order. */
	public static void setReArrange(Context context, boolean reArrange) {
		KeypadLayoutHelper.reArrange = reArrange;
	}

	public static boolean isReArrange() {
		return reArrange;
	}

	/** Room for the keypads of one surface: one per keypad type 5 to 9. */
	public static BaseKeypad[] createKeypadArray(int keypadStyle) {
		return new BaseKeypad[5];
	}

	/** A keypad of type layout.keypadType. */
	public static BaseKeypad createKeypad(int keypadStyle, Context context, KeypadLayout layout, boolean mixedCase,
			StringBuffer intermediateResult) {
		return new KeypadView(context, layout, mixedCase, intermediateResult);
	}
}
