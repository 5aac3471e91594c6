/*
 * Builds an on-screen keypad view whose key layout, blank-key placement and touch handling all
 * derive from a per-type key buffer. Each constructor stores its layout options and calls
 * initKeypad, which fills keyBuffer with the codes for the keypad type, inserts space characters
 * as blank keys (at SecureRandom positions or copied from a caller's buffer), inflates the layout,
 * sizes everything in computeLayout and creates the KeyButton views in buildKeypad. Four key rows
 * are filled from the buffer, and a special row comes from a {image suffix, key code} map.
 * Positioned keys are stored in keyViews so onInterceptTouchEvent can hit-test touches, highlight
 * the key under the finger and report releases to the IKeypadActionListener. resources and
 * packageName must be set before computeLayout, and computeLayout must run before buildKeypad.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.option.ITransKeyOption;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeypadViewPopover extends RelativeLayout
		implements View.OnClickListener, View.OnTouchListener, ITransKeyOption {
	/**
	 * Negative codes mark function keys, which are found by code (findDoneButton looks for -4). -9
	 * marks blank keys that take no input, and -10 marks entries that the special-row loop steps
	 * over.
	 */
	public static final int KEY_CODE_NEG3 = -3;

	private static final String EMPTY_LABEL = "";

	public static final int KEY_CODE_NEG5 = -5;

	public static final int KEY_CODE_NEG1 = -1;

	public static final int KEY_CODE_NEG8 = -8;

	public static final int KEY_CODE_NEG7 = -7;

	private static final String EMPTY_NAME = "";

	public static final int KEY_CODE_NEG10 = -10;

	public static final int KEY_CODE_NEG2 = -2;

	public static final int KEY_CODE_NEG9 = -9;

	public static final int KEY_CODE_NEG4 = -4;

	public static final int KEY_CODE_NEG6 = -6;

	/**
	 * Names of the row container ids. Indexes 0 to 3 are the key rows filled in buildKeypad, and
	 * SPECIAL_ROW_INDEX (4) is the function-key row.
	 */
	static final String[] BUTTON_ROW_IDS = {
			CipherState.decrypt(""), StringDecoder.decode(""),
			CipherState.decrypt(""), StringDecoder.decode(""),
			CipherState.decrypt("")
	};

	/**
	 * Code tables per keypad type. initKeypad appends each entry as a char to keyBuffer when
	 * keypadType matches, and buildKeypad uses the table length as keyMapSize to cap how many
	 * character keys are built.
	 */
	private static int[] LAYOUT_TYPE4_CODES = {
	};

	private static int[] LAYOUT_TYPE5_CODES = {
	};

	private static int[] LAYOUT_TYPE6_CODES = {
	};

	private static int[] LAYOUT_TYPE7_CODES = {
	};

	private static int[] LAYOUT_TYPE8_CODES = {
	};

	private static int[] LAYOUT_TYPE9_CODES = {
	};

	/**
	 * Image names for blank keys (numpad and other types). setKeyImage uses DEFAULT_KEY_NAME for
	 * both the normal and pressed image.
	 */
	static String NUMPAD_KEY_NAME = "";
	static String DEFAULT_KEY_NAME = "";

	// Indexes into KEY_LABEL_PREFIXES
	static int LOWER_CASE_INDEX = 0;
	static int UPPER_CASE_INDEX = 1;
	static int DIGIT_INDEX    = 2;
	static int SYMBOL_INDEX   = 3;
	static int NUMPAD_INDEX   = 4;
	static int SPECIAL_INDEX  = 5;
	static int NUMPAD_SPECIAL_INDEX = 6;

	/**
	 * A key image name is one of these prefixes followed by a number. For example, a lower-case
	 * 'c' uses KEY_LABEL_PREFIXES[LOWER_CASE_INDEX] + 2.
	 */
	static String[] KEY_LABEL_PREFIXES = {
			StringDecoder.decode(""),
			CipherState.decrypt(""),
			StringDecoder.decode(""),
			CipherState.decrypt(""),
			StringDecoder.decode(""),
			CipherState.decrypt(""),
			StringDecoder.decode("")
	};

	/**
	 * Lengths of the type 5 to 9 tables in that order, so index 0 belongs to type 5, not type 4.
	 */
	static int[] LAYOUT_LENGTHS = {
			KeypadViewPopover.LAYOUT_TYPE5_CODES.length,
			KeypadViewPopover.LAYOUT_TYPE6_CODES.length,
			KeypadViewPopover.LAYOUT_TYPE7_CODES.length,
			KeypadViewPopover.LAYOUT_TYPE8_CODES.length,
			KeypadViewPopover.LAYOUT_TYPE9_CODES.length
	};

	// Special key maps: { image suffix, key code }
	static final int[][] DEFAULT_KEY_MAP = {
	};

	/**
	 * Special-row map used for keypad type 9 when not shuffled.
	 */
	static final int[][] DIGIT_KEY_MAP = {
	};

	/**
	 * Special-row map used for the numpad (type 4), whatever the shuffled flag is.
	 */
	static final int[][] NUMPAD_KEY_MAP = {
	};

	/**
	 * Background drawable ids for keys, looked up once by initResourceIds before any key is built.
	 */
	private int pressedKeyBgId;
	String packageName;
	/**
	 * Maps k (from 1) to the pixel width covered by k keys plus the k-1 gaps between them.
	 * computeLayout builds it and snapToKeyPosition rounds key widths to these values.
	 */
	Map<Integer, Integer> keyBoundaries;
	private int normalKeyBgId;
	private int numpadPressedBgId;
	public int keypadType;
	View keypadRootView;
	Resources resources;
	Context context;
	IKeypadActionListener actionListener;
	/**
	 * Key under the finger at ACTION_DOWN. pressedButtonMoved is set once the finger is over any
	 * other key (or none), which makes ACTION_UP report the key itself.
	 */
	protected KeyButton pressedButton;
	protected boolean pressedButtonMoved;
	ScreenInfo screenInfo;
	private int numpadKeyBgId;
	LayoutInflater layoutInflater;
	private int specialKeyBgId;
	/**
	 * One char per key position in row order, where ' ' stands for a blank key. initKeypad
	 * replaces any buffer passed in with a new one and only copies the positions of its spaces.
	 */
	StringBuffer keyBuffer;
	/**
	 * Map from the decoded character to its KeyButton, filled by positionKey and scanned by
	 * findKeyAt. A repeated character replaces the earlier entry.
	 */
	Map<Integer, Object> keyViews = new HashMap<>();
	/**
	 * Scaled key size, set from the image of the first key passed to positionKey and reused for
	 * every later key.
	 */
	int keyWidthPx = 0;
	int keyHeightPx = 0;
	/**
	 * Scaled width of the first special key in row 3. positionKey skips a second column when it is
	 * wider than 1.5 keys.
	 */
	int spaceKeyWidth = 0;
	int touchX = 0;
	int touchY = 0;
	/**
	 * Index of the key now highlighted during a drag, with 0 meaning none. It is reset after each
	 * click or release.
	 */
	int activeKeyCode = 0;
	int activeKeyIndex = 0;
	/**
	 * Set to false when buildKeypad stops at the activation check, in which case no keys are
	 * built.
	 */
	private boolean enabled = true;
	/**
	 * Characters that appear as blank (code -9) keys on keypad type 9, taken from
	 * TransKeyPopOver.dummyString in buildKeypad.
	 */
	private String enabledCharacters = "";
	/**
	 * Counts of keys blanked through enabledCharacters, grouped by key index: 0-8, 9-18, 19-27 and
	 * 28-31.
	 */
	private int[] blockCounts = new int[4];
	/**
	 * Number of blank keys that shuffleKeyBuffer adds, taken from the constructors' mode argument.
	 */
	int keyCount = 4;
	int screenWidth = 0;
	int screenOrientation = 0;
	float screenDensity = 0f;
	/**
	 * scaleFactor comes from ScreenInfo. layoutScale converts image pixels to on-screen pixels.
	 * keyScale is screen width over a reference width.
	 */
	float scaleFactor = 1.0f;
	float layoutScale = 0.0f;
	private float keyScale = 0.0f;
	int topPadding = 0;
	int verticalGap = 0;
	int leftPadding = 0;
	int horizontalGap = 0;
	int numpadGap = 0;
	int defaultGap = 0;
	int keyCountLimit = 0;
	boolean isShuffled = false;
	int bottomMargin = 0;
	private int keyTopMargin = 0;
	private int firstRowTopMargin = 0;
	boolean useNumpadLayout = false;
	int keypadHeight = 0;
	boolean soundsDisabled = false;
	int keypadMode = 0;
	boolean showLabels = false;
	boolean hasSpecialKey = false;
	boolean useAlternateLabels = false;
	int layoutVariant = 0;

	private final int KEYS_PER_ROW = 11;
	private final int ROW_COUNT = 4;
	private final int BUTTON_ROWS = 4;
	private final int SPECIAL_ROW_INDEX = 4;
	private final int LETTER_COUNT_LIMIT = 10;
	/**
	 * Reference widths for keyScale: BASE_WIDTH in portrait, BASE_HEIGHT otherwise.
	 */
	private final float BASE_WIDTH = 480.0f;
	private final float BASE_HEIGHT = 800.0f;
	private KeyButton hoveredButton = null;
	/**
	 * Selects the insertion-ordered special-row layouts in buildKeypad instead of the fixed maps.
	 */
	boolean shuffled;

	/**
	 * Passes the caller's buffer on, so the blank positions come from the spaces in it instead of
	 * being drawn at random.
	 */
	public KeypadViewPopover(Context context, int keypadType, int mode,
							 StringBuffer keyBuffer, int keyLimit, boolean shuffle, int keypadHeight, boolean disableSounds, int mode2,
							 boolean isShuffled) {
		super(context);
		this.keypadHeight = keypadHeight;
		this.shuffled = isShuffled;
		initKeypad(keypadType, mode, keyBuffer, keyLimit, shuffle,
				disableSounds, mode2);
	}

	/**
	 * With no buffer, blanks are placed at random. bottomMargin stays 0 and shuffled stays false.
	 */
	public KeypadViewPopover(Context context, int keypadType, int mode,
							 int keyLimit, boolean shuffle, int keypadHeight, boolean disableSounds, int mode2,
							 int TKTopMargin, int KeyBackGroundTopMargin, boolean showLabels, boolean hasSpecial, int layoutVar) {
		super(context);
		this.keypadHeight = keypadHeight;
		this.keyTopMargin = TKTopMargin;
		this.firstRowTopMargin = KeyBackGroundTopMargin;
		this.showLabels = showLabels;
		this.hasSpecialKey = hasSpecial;
		this.layoutVariant = layoutVar;
		initKeypad(keypadType, mode, null, keyLimit, shuffle, disableSounds,
				mode2);
	}

	/**
	 * Takes every layout option, including bottom margin, numpad layout, alternate labels for
	 * types 6 and 8, and the special-row variant.
	 */
	public KeypadViewPopover(Context context, int keypadType, int mode,
							 int keyLimit, boolean shuffle, int bottomMargin, int TKTopMargin,
							 int KeyBackGroundTopMargin, boolean isNumPadLayout, int keypadHeight,
							 boolean disableSounds, int mode2, boolean showLabels,
							 boolean hasSpecial, boolean useEmptyLabels, int layoutVar, boolean shuffled) {
		super(context);
		this.bottomMargin = bottomMargin;
		this.useNumpadLayout = isNumPadLayout;
		this.keyTopMargin = TKTopMargin;
		this.firstRowTopMargin = KeyBackGroundTopMargin;
		this.showLabels = showLabels;
		this.hasSpecialKey = hasSpecial;
		this.useAlternateLabels = useEmptyLabels;
		this.layoutVariant = layoutVar;
		this.keypadHeight = keypadHeight;
		this.shuffled = shuffled;
		initKeypad(keypadType, mode, null, keyLimit, shuffle, disableSounds,
				mode2);
	}

	/**
	 * Copies blank positions from keyBuffer and sets the bottom margin and numpad flag, leaving
	 * the label and variant options at their defaults.
	 */
	public KeypadViewPopover(Context context, int keypadType, int mode,
							 StringBuffer keyBuffer, int keyLimit, boolean shuffle, int bottomMargin,
							 int TKTopMargin, boolean isNumPadLayout, int keypadHeight,
							 boolean disableSounds, int mode2) {
		super(context);
		this.bottomMargin = bottomMargin;
		this.useNumpadLayout = isNumPadLayout;
		this.keyTopMargin = TKTopMargin;
		this.keypadHeight = keypadHeight;
		shuffled = shuffled;
		initKeypad(keypadType, mode, keyBuffer, keyLimit, shuffle,
				disableSounds, mode2);
	}

	/**
	 * Rounds a width to the closer of the two boundaries around it, with ties going to the lower
	 * one. With boundaries 58, 120, 182, width 130 gives 120 (10 versus 52 away), and width 40
	 * gives 58 because anything up to the first boundary goes to it. The loop stops at i = size-1,
	 * so widths beyond that boundary come back unchanged.
	 */
	private int snapToKeyPosition(int originalWidth) {
		if (keyBoundaries == null) {
			return originalWidth;
		}
		for (int i = 1; i < keyBoundaries.size(); ++i) {
			if (keyBoundaries.get(i) != null
					&& keyBoundaries.get(i) >= originalWidth) {
				if (i == 1) {
					return keyBoundaries.get(i);
				}
				if ((keyBoundaries.get(i) - originalWidth) < (originalWidth - keyBoundaries
						.get(i - 1))) {
					return keyBoundaries.get(i);
				} else
					return keyBoundaries.get(i - 1);
			}
		}
		return originalWidth;
	}

	/**
	 * Masks the source to a rounded rectangle. An opaque rounded rectangle is drawn first, then
	 * SRC_IN keeps source pixels only where that mask is opaque, so the corners stay transparent.
	 * Only the mask's alpha matters, not its colour.
	 */
	public static Bitmap roundCorners(Bitmap source, float radius) {
		int width = source.getWidth();
		int height = source.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect  = new Rect(0, 0, width, height);
		final RectF rectf = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		// Draw the rounded rectangle used as mask
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectf, radius, radius, paint);

		// Keep only the source pixels inside the mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);

		return output;
	}

	/**
	 * Finds a drawable by name and installs it. Character keys (code at least 0, not blank) get a
	 * key background plus the image as foreground. Function and blank keys get the image as a
	 * pressed-state background. Returns the unscaled intrinsic size (callers scale r.right and
	 * r.bottom by layoutScale), null when getDrawable gives null, and an empty rect on any
	 * exception.
	 */
	private Rect setKeyImage(KeyButton keyBtn,
							 String normalImageName, String pressedImageName) {
		Drawable npk = null;
		Rect rect;
		int resId;

		if (normalImageName.equals(DEFAULT_KEY_NAME)) {
			pressedImageName = normalImageName;
		}
		try {
			resId = resources.getIdentifier(normalImageName, CipherState.decrypt(""),
					packageName);
			npk = resources.getDrawable(resId);
			if (npk == null) {
				return null;
			}
			// In mode 1 the background is a pressed-state list. Otherwise it is a plain resource,
			// because onInterceptTouchEvent switches the highlight by hand.
			if ((keyBtn.keyCode >= 0) && (!normalImageName.equals(DEFAULT_KEY_NAME))) {
				if (keypadMode == 1) {
					applyKeyBackground(keyBtn);
				} else {
					applyKeyBackground(keyBtn, false);
				}
				keyBtn.setImageDrawable(npk);
			} else {
				StateListDrawable states = new StateListDrawable();
				resId = resources.getIdentifier(pressedImageName, StringDecoder.decode(""), packageName);
				Drawable pressedKey = resources.getDrawable(resId);
				if (npk != null) {
					states.addState(new int[] { -android.R.attr.state_pressed },
							npk);
				}
				// The numpad key with code -2 gets no pressed image, so it looks the same while
				// held.
				if (!(useNumpadLayout && (keyBtn.keyCode == -2))
						&& pressedKey != null) {
					states.addState(new int[] { android.R.attr.state_pressed },
							pressedKey);
				}
				keyBtn.setBackgroundDrawable(states);
			}
			rect = new Rect(0, 0, npk.getIntrinsicWidth(),
					npk.getIntrinsicHeight());
			return rect;

		} catch (Exception e) {
			DebugLog.logError("", CipherState.decrypt("") + e.toString());
		}
		rect = new Rect(0, 0, 0, 0);
		return rect;
	}

	/**
	 * Rounds a resource bitmap with a 12 px corner radius. The original can be recycled because
	 * roundCorners drew it into a new bitmap.
	 */
	public static Drawable createRoundedDrawable(Resources resources, int resourceID) {
		Bitmap bitmapOrg = BitmapFactory.decodeResource(resources, resourceID);
		Bitmap roundBitMap = roundCorners(bitmapOrg, 12.0f);
		Drawable drawable =  new BitmapDrawable(resources, roundBitMap);
		bitmapOrg.recycle();
		return drawable;
	}

	/**
	 * Returns true only on keypad type 9 and only for characters contained in enabledCharacters.
	 */
	private Boolean isEnabledCharacter(char ch) {
		if (enabledCharacters == null) {
			return false;
		}
		if (keypadType != 9) {
			return false;
		}
		// Characters listed here are shown as blank keys on the type 9 keypad
		if (enabledCharacters.contains(Character.toString(ch))) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a one-character label to its spoken description for setContentDescription, pair by
	 * pair, and returns any label not listed unchanged. Both strings are decoded on every
	 * comparison.
	 */
	private String translateLabel(String label) {
		if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else if (label.equals(StringDecoder.decode(""))) {
			return CipherState.decrypt("");
		} else {
			return label;
		}
	}

	/**
	 * Needs resources and packageName, so it can only run after initKeypad has set them.
	 */
	private void initResourceIds() {
		normalKeyBgId = resources.getIdentifier(
				StringDecoder.decode(""),
				CipherState.decrypt(""), packageName);

		specialKeyBgId = resources.getIdentifier(
				StringDecoder.decode(""), CipherState.decrypt(""), packageName);

		pressedKeyBgId = resources.getIdentifier(
				StringDecoder.decode(""), CipherState.decrypt(""), packageName);

		numpadKeyBgId = resources.getIdentifier(
				StringDecoder.decode(""), CipherState.decrypt(""), packageName);

		numpadPressedBgId = resources.getIdentifier(
				StringDecoder.decode(""), CipherState.decrypt(""),
				packageName);
	}

	/**
	 * A keypadType outside 4 to 9 leaves the buffer without character codes, so buildKeypad builds
	 * only blanks and function keys.
	 */
	private void initKeypad(int keypadType, int mode, StringBuffer keyBuffer,
							int keyLimit, boolean shuffle, boolean disableSounds, int mode2) {
		int typeLength = 0;
		this.keypadType = keypadType;
		this.keyCount = mode;
		this.keyBuffer = new StringBuffer(50);
		this.keyCountLimit = keyLimit;
		this.isShuffled = shuffle;
		this.soundsDisabled = disableSounds;
		this.keypadMode = mode2;
		switch (keypadType) {
			case 4:
				typeLength = KeypadViewPopover.LAYOUT_TYPE4_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE4_CODES[idx]);
				break;
			case 5:
				typeLength = KeypadViewPopover.LAYOUT_TYPE5_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE5_CODES[idx]);
				break;
			case 6:
				typeLength = KeypadViewPopover.LAYOUT_TYPE6_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE6_CODES[idx]);
				break;
			case 7:
				typeLength = KeypadViewPopover.LAYOUT_TYPE7_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE7_CODES[idx]);
				break;
			case 8:
				typeLength = KeypadViewPopover.LAYOUT_TYPE8_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE8_CODES[idx]);
				break;
			case 9:
				typeLength = KeypadViewPopover.LAYOUT_TYPE9_CODES.length;
				for (int idx = 0; idx < typeLength; ++idx)
					this.keyBuffer.append((char) KeypadViewPopover.LAYOUT_TYPE9_CODES[idx]);
				break;
		}

		context = getContext();
		resources = getResources();
		packageName = context.getPackageName();

		// Without a given buffer the blank keys are placed at random
		if (keyBuffer == null) {
			shuffleKeyBuffer();
		} else {
			// Blanks are inserted after the codes have been appended, so each space lands at its
			// index in the caller's buffer.
			copySpaces(keyBuffer, this.keyBuffer);
		}

		// The rows must be in the view tree before buildKeypad, which finds them with
		// findViewById.
		int keypadViewId = resources.getIdentifier(StringDecoder.decode(""),
				CipherState.decrypt(""), packageName);
		layoutInflater = (LayoutInflater) context
				.getSystemService(StringDecoder.decode(""));
		keypadRootView = layoutInflater.inflate(keypadViewId, null);
		addView(keypadRootView);

		// computeLayout sets layoutScale, the gaps and keyBoundaries, which buildKeypad and
		// positionKey read. Swapping the two calls would size every key with a scale of 0.
		computeLayout();
		buildKeypad();
		setOnTouchListener(this);
	}

	/**
	 * params is for function keys and keyParams is for character and blank keys. Only keyParams
	 * gets the extra firstRowTopMargin in row 0. The first key in row 3 of a non-numpad keypad
	 * starts at horizontalGap instead of leftPadding.
	 */
	private void applyKeyMargins(LinearLayout.LayoutParams params,
								 LinearLayout.LayoutParams keyParams, int keyNumber, int rowNumber) {
		keyParams.topMargin = verticalGap + keyTopMargin;
		keyParams.bottomMargin = 0;
		params.topMargin = (verticalGap + keyTopMargin);
		params.bottomMargin = 0;

		if (rowNumber == 0) {
			keyParams.topMargin += firstRowTopMargin;
		}

		if (keyNumber == 0) {
			params.leftMargin = leftPadding;
			params.rightMargin = 0;
			if (rowNumber == 3 && keypadType != 4)
				keyParams.leftMargin = horizontalGap;
			else
				keyParams.leftMargin = leftPadding;
			keyParams.rightMargin = 0;
		} else {
			keyParams.leftMargin = keypadType == 4 ? numpadGap
					: horizontalGap;
			keyParams.rightMargin = 0;
			params.leftMargin = defaultGap;
			params.rightMargin = 0;
		}
		// On the last row, a bottom margin only applies when orientation is non-zero, screen width
		// is known and bottomMargin is at least 1. Values of 50 or more are clamped into the field
		// itself, so 80 becomes 50 for every later key and for positionKey.
		if (rowNumber == ROW_COUNT - 1) {
			DebugLog.logDebug("", StringDecoder.decode("") + screenWidth
					+ CipherState.decrypt("") + screenOrientation + StringDecoder.decode("") + bottomMargin);
			if (screenOrientation != 0
					&& screenWidth != 0 && bottomMargin >= 1) {
				if (bottomMargin >= 50) {
					bottomMargin = 50;
					DebugLog.logDebug("", CipherState.decrypt("")
							+ bottomMargin);
					keyParams.bottomMargin = bottomMargin;
					params.bottomMargin = bottomMargin;
				} else {
					DebugLog.logDebug("", StringDecoder.decode("")
							+ bottomMargin);
					keyParams.bottomMargin = bottomMargin;
					params.bottomMargin = bottomMargin;
				}
			}
		}
	}

	/**
	 * Pressed-state background for character keys. The numpad uses its own pair. Other types use
	 * the normal image for codes below 10, except type 9, which always uses the special image.
	 * Negative codes and null are left alone.
	 */
	private void applyKeyBackground(KeyButton key) {
		if (key == null) return;

		if (key.keyCode >= 0) {
			if (keypadType == 4) {
				Drawable normalKey = resources.getDrawable(numpadKeyBgId);
				Drawable pressedKey = resources.getDrawable(numpadPressedBgId);
				StateListDrawable states = new StateListDrawable();
				states.addState(
						new int[] { -android.R.attr.state_pressed }, normalKey);
				states.addState(
						new int[] { android.R.attr.state_pressed }, pressedKey);
				key.setBackgroundDrawable(states);
			} else {
				int id1 = keypadType != 9 && key.keyCode < 10 ? normalKeyBgId
						: specialKeyBgId;
				Drawable normalKey = resources.getDrawable(id1);
				Drawable pressedKey = resources.getDrawable(pressedKeyBgId);
				StateListDrawable states = new StateListDrawable();
				states.addState(
						new int[] { -android.R.attr.state_pressed }, normalKey);
				states.addState(
						new int[] { android.R.attr.state_pressed }, pressedKey);
				key.setBackgroundDrawable(states);
			}
		}
	}

	/**
	 * Sets one fixed background for a drag highlight (pressed true) or to clear it. It accepts
	 * null, so callers can pass hoveredButton when nothing is highlighted.
	 */
	private void applyKeyBackground(KeyButton key, boolean pressed) {
		if (key == null) {
			return;
		}

		if (key.keyCode >= 0) {
			if (pressed) {
				int resID = keypadType == 4 ? numpadPressedBgId
						: pressedKeyBgId;
				key.setBackgroundResource(resID);
			} else {
				if (keypadType == 4) {
					key.setBackgroundResource(numpadKeyBgId);
				} else {
					if (keypadType == 9 || key.keyCode >= 10) {
						key.setBackgroundResource(specialKeyBgId);
					} else {
						key.setBackgroundResource(normalKeyBgId);
					}
				}
			}
		}
	}

	/**
	 * Each insert shifts later chars right, but scanning the source upward puts every space at the
	 * same index it has in srcBuf. For example, src "a b" and target "xy" give "x y". An index
	 * past the target's current length makes StringBuffer.insert throw.
	 */
	private void copySpaces(StringBuffer srcBuf, StringBuffer targetBuf) {
		int length = srcBuf.length();

		for (int idx = 0; idx < length; ++idx) {
			if (srcBuf.charAt(idx) == ' ') {
				targetBuf.insert(idx, ' ');
			}
		}
	}

	/**
	 * targetLength is the code count plus keyCount. Each insert position is relative to the buffer
	 * as already modified.
	 */
	private void shuffleKeyBuffer() {
		int value = keyBuffer.length();
		int insertPos = 0;
		try {
			int targetLength = keyCount + value;
			SecureRandom rng = SecureRandom.getInstance(CipherState.decrypt(""));
			switch (keypadType) {
				// Types 5 and 6 always get exactly five blanks whatever keyCount is: one in 0-10,
				// 11-21, 22-31, 22-32 and 33-40.
				case 5:
				case 6:
					// Five blank keys, each at a random position within a fixed range
					insertPos = rng.nextInt(11);
					keyBuffer.insert(insertPos, ' ');
					insertPos = rng.nextInt(11);
					keyBuffer.insert(insertPos + 11, ' ');
					insertPos = rng.nextInt(10);
					keyBuffer.insert(insertPos + 22, ' ');
					insertPos = rng.nextInt(11);
					keyBuffer.insert(insertPos + 22, ' ');
					insertPos = rng.nextInt(8);
					keyBuffer.insert(insertPos + 33, ' ');
					break;
				// The first blank goes in the first 11 positions, then the loop inserts until the
				// length reaches targetLength. For example, 40 codes with keyCount 4: after the
				// first insert the length is 41, the loop adds three more at 11 plus 0-28, and
				// stops at 44, for four blanks in all.
				case 7:
				case 8:
					// One blank key within the first 11 positions, the rest after them
					insertPos = rng.nextInt(11);
					keyBuffer.insert(insertPos, ' ');
					int range = value - 11;
					while (value < targetLength) {
						insertPos = rng.nextInt(range);
						keyBuffer.insert(insertPos + 11, ' ');
						if (value < keyBuffer.length()) {
							value = keyBuffer.length();
						}
					}
					break;
				// Blanks are inserted anywhere before the current end. value is refreshed from the
				// buffer length, so exactly keyCount blanks are added.
				default:
					while (value < targetLength) {
						insertPos = rng.nextInt(value);
						keyBuffer.insert(insertPos, ' ');
						if (value < keyBuffer.length()) {
							value = keyBuffer.length();
						}
					}
					break;
			}
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug(StringDecoder.decode(""), e.getStackTrace().toString());
		}

		// Type 9 gets extra characters appended after the blanks are placed, so they always come
		// last.
		if (keypadType == 9) {
			keyBuffer.append(CipherState.decrypt(""));
		}
	}

	public float getKeyScale() {
		return keyScale;
	}

	//	return screen width
	protected int computeLayout() {
		// A new ScreenInfo is created on each call, so orientation and width are current at layout
		// time.
		screenInfo = new ScreenInfo();
		screenInfo.init(context);
		screenInfo.compute();

		screenOrientation = screenInfo.getScreenOrientation();
		screenWidth = screenInfo.getScreenWidth();
		screenDensity = screenInfo.getScreenDensity();

		scaleFactor = screenInfo.getScaleFactor();
		keyScale = (float) screenWidth
				/ (screenInfo.isPortrait() ? BASE_WIDTH : BASE_HEIGHT);

		// Large screens (sizeClass above 6) get no scaling.
		if (screenInfo.sizeClass > 6) {
			keyScale = 1.0f;
		}
		int keysPerRow = KEYS_PER_ROW;
		if (keypadType == 4) {
			keysPerRow = 4;
		}

		horizontalGap = (int) ((4 * scaleFactor) / 1.5f);

		leftPadding = 4;
		// keypadHeight acts as the width available for one row. A value of 0 or one wider than the
		// screen falls back to screen width.
		keypadHeight = keypadHeight != 0 && keypadHeight <= screenWidth ? keypadHeight : screenWidth;
		horizontalGap = 4;

		String imageName;
		int resId;

		// One digit (or numpad) image measures a standard key for the whole layout.
		if (keypadType == 4) {
			imageName = KEY_LABEL_PREFIXES[NUMPAD_INDEX];
			imageName += StringDecoder.decode("");
			resId = resources.getIdentifier(imageName , CipherState.decrypt(""), packageName);
		} else {
			imageName = KEY_LABEL_PREFIXES[DIGIT_INDEX];
			imageName += StringDecoder.decode("");
			resId = resources.getIdentifier(imageName, CipherState.decrypt(""), packageName);
		}

		Drawable imageDrawable = resources.getDrawable(resId);
		int imagePixelWidth = imageDrawable.getIntrinsicWidth();

		// The scale fits one row of images and fixed 4 px gaps into the width minus 20*scaleFactor
		// and both paddings. For example, width 720, scaleFactor 1.5, 11 images of 60 px:
		// (720-30-8)/(660+40) = 0.974. The gap then rounds to 4 and the key width to 58, so the
		// boundaries run 58, 120, 182 and so on.
		layoutScale = (keypadHeight - scaleFactor * 10 * 2 - leftPadding * 2)
				/ (float) (keysPerRow * imagePixelWidth + horizontalGap
				* (keysPerRow - 1));

		horizontalGap = Math.round((float) 4 * layoutScale);
		verticalGap = horizontalGap;
		defaultGap = horizontalGap;
		numpadGap = horizontalGap;
		int keyWidth = Math.round(imagePixelWidth * layoutScale);

		keyBoundaries = new HashMap<Integer, Integer>();

		for (int i = 0; i < keysPerRow; ++i) {
			keyBoundaries.put(i + 1,
					Math.round(keyWidth * (i + 1) + horizontalGap * i));
		}
		return screenWidth;
	}

	/**
	 * Returns the unscaled intrinsic size of a named drawable, null when getDrawable gives null,
	 * and an empty rect on exception.
	 */
	public Rect getDrawableRect(String drawableName) {
		int resId;
		Drawable imageDrawable;
		Rect rect;
		resId = resources.getIdentifier(drawableName, StringDecoder.decode(""), getContext().getPackageName());
		try {
			imageDrawable = resources.getDrawable(resId);
			if (imageDrawable == null) {
				return null;
			}
			rect = new Rect();
			rect.left = 0;
			rect.right = imageDrawable.getIntrinsicWidth();
			rect.top = 0;
			rect.bottom = imageDrawable.getIntrinsicHeight();
		} catch (Exception e) {
			rect = new Rect(0, 0, 0, 0);
		}
		return rect;
	}

	/**
	 * Scans the special row for the key with code -4. Every child is cast to KeyButton.
	 */
	protected KeyButton findDoneButton() {
		int buttonRowId = resources
				.getIdentifier(BUTTON_ROW_IDS[SPECIAL_ROW_INDEX],
						CipherState.decrypt(""), packageName);

		LinearLayout specialRow = (LinearLayout) findViewById(buttonRowId);
		int buttonCount = specialRow.getChildCount();
		KeyButton key;

		for (int i = 0; i < buttonCount; ++i) {
			key = (KeyButton) specialRow.getChildAt(i);
			if (key.keyCode == KEY_CODE_NEG4) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Hit-test with inclusive edges, returning the first match in HashMap order. Blanks made from
	 * buffer spaces are never put in keyViews, so they are never found here.
	 */
	public KeyButton findKeyAt(int touchX, int touchY) {
		KeyButton keyButton = null;

		for (Map.Entry<Integer, Object> item : keyViews.entrySet()) {
			keyButton = (KeyButton) item.getValue();
			if (touchX >= keyButton.left && touchX <= keyButton.right) {
				if (touchY >= keyButton.top && touchY <= keyButton.bottom) {
					return keyButton;
				}
			}
		}
		return null;
	}

	public void setActionListener(IKeypadActionListener listener) {
		actionListener = listener;
	}

	/**
	 * Works out the key's pixel box from its row and column and registers it in keyViews under its
	 * character code.
	 */
	public void positionKey(KeyButton key, int unicode, String imageName,
							int row_index, int column_index) {

		if ((keyWidthPx == 0) || (keyHeightPx == 0)) {

			Rect r = getDrawableRect(imageName);

			keyWidthPx = (r.right - r.left);
			keyHeightPx = (r.bottom - r.top);
			keyWidthPx = Math.round(keyWidthPx * layoutScale);
			keyHeightPx = Math.round(keyHeightPx * layoutScale);
		}
		// Row 3 begins with a special key, so character positions in that row start one column
		// later.
		if (row_index == 3) { // skip the position of the first key of this row
			column_index++;
			// One more position is skipped when that key is wider than 1.5 key widths
			if (spaceKeyWidth > (keyWidthPx * 1.5f)) {
				column_index++;
			}
		}
		int x, y;

		// For example, column 3 with key width 58, gap 4 and leftPadding 4 gives x = 4 + 174 + 12
		// = 190.
		if (keypadType == 4) {
			x = leftPadding + keyWidthPx * column_index + numpadGap
					* column_index;
		} else {
			x = leftPadding + keyWidthPx * column_index + horizontalGap
					* column_index;
		}

		// Every row up to and including this one adds keyTopMargin, matching the top margins
		// applyKeyMargins sets. bottomMargin is added only for rows above 3.
		y = topPadding + verticalGap + keyHeightPx * row_index + verticalGap
				* row_index + keyTopMargin * (row_index + 1);
		if (row_index > 3) {
			y += bottomMargin;
		}
		y += firstRowTopMargin;

		key.setKeyBounds(unicode, x, y, keyWidthPx, keyHeightPx, row_index,
				column_index, imageName);
		keyViews.put(new Integer(unicode), key);
	}

	public boolean isKeypadEnabled() {
		return enabled;
	}

	public float getLayoutScale() {
		return layoutScale;
	}

	public int getKeypadType() {
		return keypadType;
	}

	/**
	 * Creates all KeyButton views. Nothing is built unless KeypadView.activationState is 2.
	 */
	protected void buildKeypad() {
		if (KeypadView.activationState != 2) {
			Toast.makeText(
					context,
					CipherState.decrypt(""),
					Toast.LENGTH_LONG).show();
			enabled = false;
			return;
		}

		enabledCharacters = TransKeyPopOver.dummyString;

		String imageName = null;
		KeyButton key;

		int keyCode = 0;
		char keyCt;
		int buttonRowId = 0;
		int keysPerRow = KEYS_PER_ROW;
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams keyParams;
		int mapping[][];
		int mappingSize = 0;
		int rowIndex = 0;
		int keyMapSize = 0;

		// LinkedHashMap keeps this insertion order (keys 1, 0, 2, 3, 4, 9, 5) when it is handed to
		// Utils.convertMapToArray.
		if (shuffled) {
			LinkedHashMap<Integer, Integer> shuffledKeys = new LinkedHashMap<>();
			shuffledKeys.put(1, KeypadViewPopover.KEY_CODE_NEG6);
			shuffledKeys.put(0, KeypadViewPopover.KEY_CODE_NEG8);
			shuffledKeys.put(2, KEY_CODE_NEG2);
			shuffledKeys.put(3, KEY_CODE_NEG1);
			shuffledKeys.put(4, KEY_CODE_NEG4);
			shuffledKeys.put(9, KEY_CODE_NEG10);
			shuffledKeys.put(5, KEY_CODE_NEG5);
			mapping = Utils.convertMapToArray(shuffledKeys);
		} else {
			mapping = DEFAULT_KEY_MAP;
		}

		int keyNumber = 0;

		if (keypadType == 4) {
			mapping = NUMPAD_KEY_MAP;
			resources.getIdentifier(
					KeypadViewPopover.NUMPAD_KEY_NAME, StringDecoder.decode(""),
					packageName);
			keysPerRow = 4;
		} else {
			// Shuffled type 9 differs only in using code -3 where the other layout has -2.
			if (keypadType == 9) {
				if (shuffled) {
					LinkedHashMap<Integer, Integer> shuffledKeys = new LinkedHashMap<>();
					shuffledKeys.put(1, KeypadViewPopover.KEY_CODE_NEG6);
					shuffledKeys.put(0, KeypadViewPopover.KEY_CODE_NEG8);
					shuffledKeys.put(2, KEY_CODE_NEG3);
					shuffledKeys.put(3, KEY_CODE_NEG1);
					shuffledKeys.put(4, KEY_CODE_NEG4);
					shuffledKeys.put(9, KEY_CODE_NEG10);
					shuffledKeys.put(5, KEY_CODE_NEG5);
					mapping = Utils.convertMapToArray(shuffledKeys);
				} else {
					mapping = DIGIT_KEY_MAP;
				}
			}
			resources.getIdentifier(
					DEFAULT_KEY_NAME, CipherState.decrypt(""), packageName);

			keysPerRow = KEYS_PER_ROW;
		}

		switch (keypadType) {
			case 4:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE4_CODES.length;
				break;
			case 5:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE5_CODES.length;
				break;
			case 6:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE6_CODES.length;
				break;
			case 7:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE7_CODES.length;
				break;
			case 8:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE8_CODES.length;
				break;
			case 9:
				keyMapSize = KeypadViewPopover.LAYOUT_TYPE9_CODES.length;
				break;
			default:
				keyMapSize = 0;
				break;
		}

		// Look up the key background resource ids
		initResourceIds();
		int numKeys = 0;
		int keyIndex = 0;
		// Rows 0 to 3 come from keyBuffer in order, each holding up to keysPerRow positions.
		for (int i = 0; i < ROW_COUNT; i++) {
			// The numpad has only three key rows
			if (keypadType == 4 && i == 3) {
				break;
			}
			buttonRowId = resources
					.getIdentifier(BUTTON_ROW_IDS[i],
							StringDecoder.decode(""), packageName);

			LinearLayout buttonRow = (LinearLayout) findViewById(buttonRowId);
			for (int index = 0; index < keysPerRow; index++) {
				params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				keyParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				applyKeyMargins(params, keyParams, index, i);
				// Row 3 starts with a function key (entry 0 of DEFAULT_KEY_MAP) and ends with
				// another at position 8 (entry 1). The break then ends the row, so it takes at
				// most eight buffer positions, and both keys count toward numKeys.
				if (i == BUTTON_ROWS - 1) {
					if (index == 0) {
						if (keypadType == 6 || keypadType == 8) {
							if (useAlternateLabels)
								imageName = KEY_LABEL_PREFIXES[SPECIAL_INDEX] + CipherState.decrypt("");
							else
								imageName = KEY_LABEL_PREFIXES[SPECIAL_INDEX] + "";
						} else
							imageName = KEY_LABEL_PREFIXES[SPECIAL_INDEX] + StringDecoder.decode("");

						key = new KeyButton(context,
								DEFAULT_KEY_MAP[0][1]);
						Rect r2 = setKeyImage(key, imageName, imageName + CipherState.decrypt(""));
						key.setOnClickListener(this);
						params.width = snapToKeyPosition(Math.round(r2.right * layoutScale));
						params.height = Math.round(r2.bottom * layoutScale);
						key.setLayoutParams(params);
						key.setFocusable(false);
						if ((keypadType == 6) || (keypadType == 8)) {
							key.setContentDescription(StringDecoder.decode(""));
						} else {
							key.setContentDescription(CipherState.decrypt(""));
						}
						buttonRow.addView(key);
						if (soundsDisabled)
							key.setSoundEffectsEnabled(false);
						numKeys++;
						// Its width shifts the positions of the following keys of this row
						spaceKeyWidth = Math.round((r2.right - r2.left) * layoutScale);
					}
					if (index == 8) {
						imageName = KEY_LABEL_PREFIXES[SPECIAL_INDEX]
								+ DEFAULT_KEY_MAP[1][0];

						key = new KeyButton(context,
								DEFAULT_KEY_MAP[1][1]);
						Rect r2 = setKeyImage(key, imageName, imageName + StringDecoder.decode(""));
						key.setOnClickListener(this);
						params.width = snapToKeyPosition(Math.round(r2.right * layoutScale));
						params.height = Math.round(r2.bottom * layoutScale);
						key.setLayoutParams(params);
						key.setFocusable(false);
						key.setContentDescription(showLabels ? CipherState.decrypt("") : StringDecoder.decode(""));
						buttonRow.addView(key);
						if (soundsDisabled)
							key.setSoundEffectsEnabled(false);
						numKeys++;
						break;
					}
				}

				// Check here to make sure that we don't index past the end of the key buffer
				if (keyNumber >= keyBuffer.length())
					break;
				keyCt = keyBuffer.charAt(keyNumber);
				keyNumber++;

				// Spaces in the key buffer become blank keys
				if (keyCt == ' ') {
					// Blank from a buffer space: it gets a touch listener but no click listener
					// and is not passed to positionKey, so it is never hit-tested.
					key = new KeyButton(context, KEY_CODE_NEG9);
					imageName = keypadType == 4 ? NUMPAD_KEY_NAME : DEFAULT_KEY_NAME;
					Rect r = setKeyImage(key, imageName, imageName);
					key.setOnTouchListener(this);
					keyParams.width = snapToKeyPosition(Math.round(r.right * layoutScale));
					keyParams.height = Math.round(r.bottom * layoutScale);
					key.setLayoutParams(keyParams);
					key.setContentDescription("");
					buttonRow.addView(key);
					continue;
				}
				// Stops once as many character keys have been built as the type's table has
				// entries. Blanks do not count.
				if (keyMapSize <= keyIndex) {
					break;
				}
				// The character comes from TransKeyCipher.DEC_WORD applied to the buffer entry.
				// Image choice and the spoken label are derived from it.
				keyCode = (char) TransKeyCipher.DEC_WORD(keyCt);

				if (Character.isLowerCase((char) keyCode)) {
					imageName = KEY_LABEL_PREFIXES[LOWER_CASE_INDEX];
					imageName += (keyCode - 'a');
				} else if (Character.isUpperCase((char) keyCode)) {
					imageName = KEY_LABEL_PREFIXES[UPPER_CASE_INDEX];
					imageName += (keyCode - 'A');
				} else if (Character.isDigit((char) keyCode)) {
					if (keypadType == 4)
						imageName = KEY_LABEL_PREFIXES[NUMPAD_INDEX];
					else
						imageName = KEY_LABEL_PREFIXES[DIGIT_INDEX];
					imageName += keyIndex;
				} else if (!Character.isSpace((char) keyCode)) {
					if ((keyIndex < 10) || (keyIndex >= 21)) {
						// Symbol images from index 21 on are numbered 11 lower
						imageName = KEY_LABEL_PREFIXES[SYMBOL_INDEX];
						imageName += keyIndex >= 21 ? keyIndex - 11 : keyIndex;
					} else {
						imageName = KEY_LABEL_PREFIXES[DIGIT_INDEX];
						imageName += keyIndex;
					}
				}

				// The key code is the key's position among character keys. The character itself is
				// only used as the keyViews key in positionKey.
				key = new KeyButton(context, keyIndex);
				key.setContentDescription(showLabels ? translateLabel(String.valueOf((char) keyCode)) : CipherState
						.decrypt(""));
				// Type 9 characters listed in enabledCharacters become blank images with code -9.
				// They are still positioned, so onInterceptTouchEvent can detect a finger over
				// them.
				if (isEnabledCharacter((char) keyCode) == false) {
					key.setClickable(true);
					key.setOnTouchListener(this);
					key.setOnClickListener(this);
				} else {
					imageName = DEFAULT_KEY_NAME;
					if (key.keyCode <= 8) {
						blockCounts[0]++;
					} else if (key.keyCode <= 18) {
						blockCounts[1]++;
					} else if (key.keyCode <= 27) {
						blockCounts[2]++;
					} else if (key.keyCode <= 31) {
						blockCounts[3]++;
					}
					key.keyCode = KEY_CODE_NEG9;
				}

				Rect r = setKeyImage(key, imageName, imageName + StringDecoder.decode(""));

				// Character keys keep their exact scaled width. Only blanks and function keys are
				// snapped to keyBoundaries.
				keyParams.width = Math.round(r.right * layoutScale);
				keyParams.height = Math.round(r.bottom * layoutScale);
				key.setLayoutParams(keyParams);
				key.setFocusable(false);

				buttonRow.addView(key);
				keyIndex++;

				positionKey(key, keyCode, imageName, i, index);

				if (soundsDisabled)
					key.setSoundEffectsEnabled(false);
			}
		}

		// Now set up the special row from the key map
		buttonRowId = resources.getIdentifier(
				BUTTON_ROW_IDS[SPECIAL_ROW_INDEX], CipherState.decrypt(""), packageName);
		LinearLayout buttonRow = (LinearLayout) findViewById(buttonRowId);
		rowIndex = 0;
		mappingSize = mapping.length;
		// Starts after the map entries already used in row 3. Here rowIndex counts keys placed in
		// this row, so only the first one gets leftPadding.
		for (int index = numKeys; mappingSize > index; ++index) {
			// Entries with key code -10 are skipped
			if (mapping[index][1] == KEY_CODE_NEG10) {
				index += 1;
			}
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = verticalGap;
			params.bottomMargin = verticalGap;
			if (rowIndex == 0) {
				params.leftMargin = leftPadding;
				params.rightMargin = 0;
			} else {
				params.leftMargin = keypadType == 4 ? numpadGap : defaultGap;
				params.rightMargin = 0;
			}
			rowIndex++;
			if (keypadType == 4) {
				imageName = KEY_LABEL_PREFIXES[NUMPAD_SPECIAL_INDEX]
						+ mapping[index][0];
			} else {
				imageName = KEY_LABEL_PREFIXES[SPECIAL_INDEX]
						+ mapping[index][0];
			}
			// For the image names listed here, the layoutVariant (1 to 7) adds a suffix. Any other
			// variant keeps the base name.
			if ((imageName.equals(StringDecoder.decode(""))) || (imageName.equals(CipherState.decrypt("")))
					|| (imageName.equals(StringDecoder.decode(""))) || (imageName.equals(CipherState.decrypt("")))
					|| (imageName.equals(StringDecoder.decode(""))) || (imageName.equals(CipherState.decrypt("")))
					|| (imageName.equals(StringDecoder.decode(""))) || (imageName.equals(CipherState.decrypt("")))
					|| (imageName.equals(StringDecoder.decode(""))) || (imageName.equals(CipherState.decrypt("")))) {
				switch (layoutVariant) {
					case 1:
						imageName = imageName + StringDecoder.decode("");
						break;
					case 2:
						imageName = imageName + CipherState.decrypt("");
						break;
					case 3:
						imageName = imageName + StringDecoder.decode("");
						break;
					case 4:
						imageName = imageName + StringDecoder.decode("");
						break;
					case 5:
						imageName = imageName + StringDecoder.decode("");
						break;
					case 6:
						imageName = imageName + CipherState.decrypt("");
						break;
					case 7:
						imageName = imageName + CipherState.decrypt("");
						break;
				}
			}
			String keyImageName = imageName
					+ CipherState.decrypt("");
			key = new KeyButton(context, mapping[index][1]);
			Rect r2 = setKeyImage(key, imageName, keyImageName);
			key.setOnClickListener(this);
			// The last key also gets a right margin
			if (index == mapping.length - 1)
				params.rightMargin = leftPadding;
			params.width = snapToKeyPosition(Math.round(r2.right * layoutScale));
			params.height = Math.round(r2.bottom * layoutScale);
			key.setLayoutParams(params);
			key.setFocusable(false);

			// These function keys get their own spoken descriptions.
			if (key.keyCode == KEY_CODE_NEG1) {
				imageName = StringDecoder.decode("");
				key.setContentDescription(imageName);
			} else if (key.keyCode == KEY_CODE_NEG2) {
				imageName = CipherState.decrypt("");
				key.setContentDescription(imageName);
			} else if (key.keyCode == KEY_CODE_NEG3) {
				imageName = StringDecoder.decode("");
				key.setContentDescription(imageName);
			} else if (key.keyCode == KEY_CODE_NEG5) {
				imageName = CipherState.decrypt("");
				key.setContentDescription(imageName);
			} else if (key.keyCode == KEY_CODE_NEG10) {
				imageName = StringDecoder.decode("");
				key.setContentDescription(imageName);
			} else if (key.keyCode == KEY_CODE_NEG8) {
				imageName = CipherState.decrypt("");
				key.setContentDescription(imageName);
			}
			// With labels on, -4 gets its own description. With labels off, every code not
			// described above gets a generic one.
			if (showLabels) {
				if (key.keyCode == KEY_CODE_NEG4) {
					key.setContentDescription(StringDecoder.decode(""));
				}
			} else if (key.keyCode != KEY_CODE_NEG1 && key.keyCode != KEY_CODE_NEG2
					&& key.keyCode != KEY_CODE_NEG3
					&& key.keyCode != KEY_CODE_NEG5
					&& key.keyCode != KEY_CODE_NEG10
					&& key.keyCode != KEY_CODE_NEG8) {
				key.setContentDescription(StringDecoder.decode(""));
			}
			buttonRow.addView(key);
			// Only the -8 key also accepts long presses.
			if (mapping[index][1] == KEY_CODE_NEG8) {
				key.setLongClickable(true);
			}
			if (soundsDisabled)
				key.setSoundEffectsEnabled(false);
		}
	}

	/**
	 * Fires when a child key is clicked, which includes a release on the same key where the press
	 * began. It clears any drag highlight before forwarding the key. Without a listener, or for a
	 * non-KeyButton view, nothing happens.
	 */
	@Override
	public void onClick(View view) {
		if ((actionListener == null) || !(view instanceof KeyButton)) {
			return;
		}

		KeyButton key = (KeyButton) view;

		applyKeyBackground(key, false);
		hoveredButton = null;
		activeKeyCode = 0;
		activeKeyIndex = 0;
		actionListener.onKey(key);
	}

	/**
	 * Hit-tests every touch to give slide-to-select. In mode 1 no tracking is done.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (keypadMode == 1) {
			return super.onInterceptTouchEvent(event);
		}
		touchX = (int) event.getX();
		touchY = (int) event.getY();

		KeyButton currentButton = findKeyAt(touchX, touchY);
		switch (event.getAction()) {
			// Records the pressed key and falls through, so the key pressed first is highlighted
			// at once.
			case MotionEvent.ACTION_DOWN:
				pressedButton = currentButton;
				pressedButtonMoved = false;
				// falls through

			case MotionEvent.ACTION_MOVE:
				if (pressedButton != currentButton) {
					pressedButtonMoved = true;
				}

				// Over a blank key, the highlight is cleared and false is returned, so the event
				// is not intercepted. hoveredButton and activeKeyIndex are kept.
				if (currentButton != null && currentButton.keyCode == -9) {
					// Over a blank key: unhighlight the current key and leave the event
					applyKeyBackground(hoveredButton, false);
					return false;
				}
				// The highlight moves only when the key under the finger changes, which avoids
				// resetting backgrounds on every move.
				if (currentButton != null) {
					activeKeyIndex = currentButton.index;
					if (activeKeyCode != activeKeyIndex) {
						activeKeyCode = activeKeyIndex;

						applyKeyBackground(hoveredButton, false);
						applyKeyBackground(currentButton, true);

						hoveredButton = currentButton;
					}
				} else {
					activeKeyCode = 0;
					activeKeyIndex = 0;
					applyKeyBackground(hoveredButton, false);
					hoveredButton = null;
				}
				break;

			// A release on the key pressed, without leaving it, returns false and lets that key's
			// own click reach onClick. Otherwise the key under the finger is sent to the listener
			// here, and any remaining highlight is cleared.
			case MotionEvent.ACTION_UP:
				if ((currentButton == pressedButton) && (pressedButtonMoved == false)) {
					return false;
				}

				touchX = (int) event.getX();
				touchY = (int) event.getY();
				currentButton = findKeyAt(touchX, touchY);
				if (currentButton != null) {
					actionListener.onKey(currentButton);
				} else {
					currentButton = hoveredButton;
				}
				applyKeyBackground(currentButton, false);
				hoveredButton = null;
				activeKeyCode = 0;
				activeKeyIndex = 0;
				break;
		}
		// Falls back to the RelativeLayout default, so child views still receive the events.
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Returns false so each touch goes on to the key's own click handling and to
	 * onInterceptTouchEvent tracking.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
}
