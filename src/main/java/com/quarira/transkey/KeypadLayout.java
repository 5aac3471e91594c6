/*
 * Serializable set of plain public fields shared between a full keypad and the keypads it builds.
 * It holds no logic, so every rule about these values is kept by the code that writes them.
 * TransKeyViewData extends it and overwrites these defaults from Intent extras.
 */
package com.quarira.transkey;

import java.io.Serializable;

/** Settings and state of a full keypad ({@link TransKeyView}) and the keypads it builds ({@link BaseKeypad}). */
public class KeypadLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 5, the first type with a slot in keyLayouts and the type whose table holds the
	 * space key.
	 */
	public int keypadType = 5;
	public int lastKeypadType;
	public int prevKeypadType;
	/** Keypad family handed to {@link KeypadLayoutHelper#createKeypad}. */
	public int keypadStyle;
	/** How input is shown: 0 as typed, 1 as text, 2 and 3 masked after a moment, 4 masked at once. */
	public int displayType;
	public int inputLength;
	public int minLength;
	/**
	 * The default of 16 matches the fallback TransKeyViewData uses when mTK_maxLength is absent.
	 */
	public int maxLength = 16;
	public int language;
	public int textSize;
	public int imageReducePercent;
	/**
	 * The default of 2 is the same as the mTK_Hide_Timer_Delay fallback.
	 */
	public int hideTimerDelay = 2;
	public int topPadding;
	public int highestTopPadding;
	public int line3Padding;
	public int uniqueIdMode;
	/** Height of the keypad last laid out, in pixels. */
	public int keypadHeight;
	public float popupHeightScale;
	/**
	 * resetData sets this back to null between inputs.
	 */
	public byte[] encryptedData;
	/** Key order of each keypad built, by keypad (type - 5), so a rebuilt keypad keeps its order. */
	public int[][] keyLayouts = new int[5][];
	public String dummyText = "";
	public String hintText;
	public String infoText;
	public String noticeText;
	public String popupTitle;
	public String maxLengthMessage;
	public String minLengthMessage;
	public String symbolDisabledMessage;
	public String rsaPublicKey;
	public String eccPublicKey;
	public boolean autoFinish;
	public boolean autoReleaseShift;
	public boolean upperFixMode;
	public boolean disableButtonEffect;
	public boolean disableSymbolKey;
	public boolean ignoreNonEnglishKey;
	public boolean fullScreen;
	public boolean hideImmediately;
	public boolean maxLengthToast;
	public boolean minLengthToast;
	/**
	 * Defaults to true, the same as TransKeyViewData's fallback for mTK_SameKeyEncrypt.
	 */
	public boolean sameKeyEncryptEnable = true;
	public boolean scaleButtonContainer;
	public boolean scaleInLandscape;
	public boolean showCursor;
	public boolean toggleKeypadFamily;
	/**
	 * Defaults to true, the same as the mTK_Use_ClearButton fallback.
	 */
	public boolean useClearButton = true;
	public boolean useCustomCursor;
	public boolean useNumpadCancelButton;
	public boolean useSound;
}
