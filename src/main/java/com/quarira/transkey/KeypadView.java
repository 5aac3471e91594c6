/*
 * Concrete keypad on BaseKeypad. It looks up its drawable resource ids by name, hands layout
 * creation to the base class with its keyboardLayout, and resets the popup text before the base
 * logic handles each key.
 */
package com.quarira.transkey;

import android.content.Context;

import com.quarira.transkey.crypto2.Sha1Digest;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

public class KeypadView extends BaseKeypad {
	private static final String placeholder = "";
 
	public KeypadView(Context context, KeypadLayout layoutData, boolean mixedCase, StringBuffer intermediateResult) {
		super(context, layoutData, mixedCase, intermediateResult);
		DebugLog.logDebug(logTag, StringDecoder.decode(""));
	}

	@Override
	protected void handleKey(int keyIndex, StringBuffer data, int randomSeed, boolean scrambleKeyboard, boolean showPopup, int delayBeforeDismissPopup) {
		// popup text
		popupText = placeholder;
		// popupText is reset to placeholder before the base class handles the key, so text set for
		// an earlier key does not carry over.
		super.handleKey(keyIndex, data, randomSeed, scrambleKeyboard, showPopup, delayBeforeDismissPopup);
	}

	/*
	 * 키패드의 레이아웃을 만드는 함수. 상속을 한 후 원하는 레이아웃을 만들 수 있다.
	 */
	@Override
	public void createKeyboardLayout() {
		DebugLog.logDebug(logTag, Sha1Digest.xorChars(""));
		// The base overload does the layout work; this override only logs and supplies the
		// inherited keyboardLayout.
		super.createKeyboardLayout(keyboardLayout);
	}
	
	@Override
	protected void initResourceIds() {
		// getIdentifier searches packageName for each name and returns 0 when no such resource
		// exists.
		keypadBackgroundResId = resources.getIdentifier(StringDecoder.decode(""), Sha1Digest.xorChars(""), packageName);
		keyNormalResId = resources.getIdentifier(StringDecoder.decode(""), Sha1Digest.xorChars(""), packageName);
		keyPressedResId = resources.getIdentifier(StringDecoder.decode(""), Sha1Digest.xorChars(""), packageName);
		functionKeyResId = resources.getIdentifier(StringDecoder.decode(""), Sha1Digest.xorChars(""), packageName);
		functionKeyPressedResId = resources.getIdentifier(StringDecoder.decode(""), Sha1Digest.xorChars(""), packageName);
	}
}
