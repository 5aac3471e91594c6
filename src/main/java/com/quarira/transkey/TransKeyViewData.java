/*
 * Fills one object from the Intent's extras and writes each value to every alias the different
 * surfaces read, so each surface finds it under its own name. A missing extra keeps the default
 * set in this class or in KeypadLayout, and a null Bundle leaves every field at its default.
 * resetData clears the typed-input fields and leaves the settings alone.
 */
package com.quarira.transkey;

import android.graphics.Color;
import android.os.Bundle;

/**
 * Settings and input state of one keypad input, as the keypad surfaces keep it: read from the Intent's mTK_* extras
 * (the keys of {@link com.quarira.transkey.h.KeypadConfigActivity}) and filled as keys are typed. The surfaces name
 * some of the same things differently, so some values stand under more than one name.
 */
public class TransKeyViewData extends KeypadLayout {
	// input state
	public byte[] cipherData;
	public int dataLength;
	public String dummyData = "";
	public String inputValue = "";
	/**
	 * Each array has a single slot, and its element starts null.
	 */
	public StringBuffer[] keyBufferRef = new StringBuffer[1];
	public StringBuffer[] keyTexts = new StringBuffer[1];
	public int currentKeypadType;
	public int previousKeypadType;
	public boolean shiftOn;
	public boolean shiftActive;

	// settings
	public int inputType;
	public String label = "";
	public String hint;
	public int hintTextSize;
	public boolean disableSymbol;
	public String disableSymbolMessage;
	public boolean disableSpace;
	public boolean useSequentialKey;
	public boolean sequentialKey;
	public boolean useAutoFocusing;
	public boolean useShiftOption;
	public boolean useTalkBack;
	public boolean talkBack;
	public boolean supportSpeakPassword;
	public boolean speakPassword;
	public boolean playButtonSound;
	public boolean playSound;
	public int buttonEventListenerType;
	public int buttonEventType;
	public int keypadMargin;
	public int keypadTopMargin;
	public int keypadHighestTopMargin;
	public int keypadMarginX;
	public int keypadMarginY;
	public int keypadHighestMarginY;
	public int leftRightMargin;
	public int editCharReduceRate;
	public int charReduceRate;
	public float qwertyButtonMargin;
	public float numberButtonMargin;
	public float qwertyHeight;
	public float numberHeight;
	public boolean randomNumpad;
	public boolean numpadUseCancelBtn;
	public boolean numpadGap;
	public boolean useCustomDummy;
	public boolean disableDragEffect;
	public boolean useKeypadAnimation;
	public boolean preventCapture;
	public boolean sameKeyEncrypt = true;
	public boolean additionalOption;
	public int usePasswordOption;
	public boolean autoHide;
	public boolean keypadOption;
	public int deviceHashMode;
	public int sendPlainInput;
	public String alertDialogTitle;
	public String alertTitle;
	public String dummyString;
	/** Licence file path of the surface (each surface has its own name for it). */
	public String licenseKey;
	public String licenseMode;
	public String licenseData;

	// pattern keypad
	public transient ITransKeyActionListener listener;
	public String title;
	public String rsaDataFormat;
	public int paddedLength;
	/**
	 * Defaults to true, but the Bundle constructor overwrites it from mTK_SameKeyEncrypt.
	 */
	public boolean useRandomPadding = true;
	/**
	 * Defaults to 4 and is kept if mTK_minLength is absent, whereas minLength then defaults to 0.
	 */
	public int minCells = 4;
	public boolean stealthMode;
	public boolean useAnimation;
	public int titleColor = Color.BLACK;
	public int subtitleColor = Color.DKGRAY;
	public int patternColor = Color.DKGRAY;
	public int patternColorSecondary = Color.GRAY;
	public int lineColor = Color.BLUE;
	public int correctLineColor = Color.BLUE;
	public float dotSizeRatio;
	public float lineSizeRatio;

	public TransKeyViewData() {
	}

	public TransKeyViewData(Bundle extras) {
		if (extras == null) {
			return;
		}
		// One extra feeds three fields; the default of 5 matches KeypadLayout's keypadType.
		keypadType = lastKeypadType = currentKeypadType = extras.getInt("mTK_keypadType", 5);
		inputType = displayType = extras.getInt("mTK_inputType", 0);
		// paddedLength follows maxLength, so both are 16 when the extra is missing.
		maxLength = paddedLength = extras.getInt("mTK_maxLength", 16);
		// The same mTK_minLength extra sets minLength and minCells with different fallbacks. If it
		// is absent, minLength is 0 and minCells stays 4; if it is 6, both become 6.
		minLength = extras.getInt("mTK_minLength", 0);
		minCells = extras.getInt("mTK_minLength", minCells);
		// label never ends up null: a missing extra, or one explicitly set to null, gets the
		// default instead.
		label = extras.getString("mTK_label", "");
		title = extras.getString("mTK_title_label");
		// Without mTK_setHint both hint fields are null.
		hint = hintText = extras.getString("mTK_setHint");
		hintTextSize = textSize = extras.getInt("mTK_setHintTextSize", 0);
		maxLengthMessage = extras.getString("mTK_maxLengthMessage");
		minLengthMessage = extras.getString("mTK_minLengthMessage");
		disableSymbol = disableSymbolKey = extras.getBoolean("mTK_disableSymbol", false);
		disableSymbolMessage = symbolDisabledMessage = extras.getString("mTK_disableSymbolMessage");
		// disableSpace and ignoreNonEnglishKey share one extra, so turning off space also sets the
		// other.
		disableSpace = ignoreNonEnglishKey = extras.getBoolean("mTK_disableSpace", false);
		showCursor = extras.getBoolean("mTK_showCursor", false);
		useCustomCursor = extras.getBoolean("mTK_use_custom_cursor", false);
		// Unlike the other booleans read here, this one defaults to true.
		useClearButton = extras.getBoolean("mTK_Use_ClearButton", true);
		language = extras.getInt("mTK_Language", 0);
		// The same string lands in both rsaPublicKey and rsaDataFormat.
		rsaPublicKey = rsaDataFormat = extras.getString("mTK_rsa_public_key");
		// One extra sets four flags, so useRandomPadding follows mTK_SameKeyEncrypt once the
		// Bundle is read, not its own default.
		sameKeyEncrypt = sameKeyEncryptEnable = useRandomPadding = extras.getBoolean("mTK_SameKeyEncrypt", true);
		hideTimerDelay = extras.getInt("mTK_Hide_Timer_Delay", 2);
		// Three title fields share one extra; if it is missing, all three are null.
		popupTitle = alertTitle = alertDialogTitle = extras.getString("mTK_alertdialog_title");
		noticeText = extras.getString("mTK_Notice_Message");
		infoText = extras.getString("mTK_InfoMessage");
		useSound = playButtonSound = playSound = extras.getBoolean("mTK_PlayResButtonSound", false);
		useTalkBack = talkBack = extras.getBoolean("mTK_UseTalkBack", false);
		useNumpadCancelButton = numpadUseCancelBtn = extras.getBoolean("mTK_NumpadUseCancelBtn", false);
		disableButtonEffect = extras.getBoolean("mTK_DisableButtonEffect", false);
	}

	/** Forgets what was typed (or drawn). */
	public void resetData() {
		// Sets both cipher buffers to null, zeros both lengths and empties the three strings.
		// Settings, key layouts and keypad types are left as they are, so the same object can take
		// a new input.
		cipherData = null;
		encryptedData = null;
		dataLength = 0;
		inputLength = 0;
		dummyData = "";
		inputValue = "";
		dummyText = "";
	}
}
