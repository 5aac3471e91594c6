/*
 * Builds a keypad view from a key table. The constructor loads screen metrics and resource ids,
 * then lays out character rows and a function row into keyButtons, recording in keyLayout which
 * table index sits at each character position. Touch-down and click both go to the listener set by
 * setKeypadActionListener, and until one is set, keys do nothing. onLayout records each key's
 * window position and column alignment for the pop-ups. reArrangeKey reshuffles the codes of the
 * existing buttons without rebuilding views.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.security.SecureRandom;

/**
 * A keypad of one type (4 digits, 5 and 6 qwerty lower and upper case, 7 and 8 letters in order, 9 symbols): rows of
 * {@link KeyButton}s whose keyCode is the key's index in the type's key table ({@link TransKeyActivity}), then a row
 * of function keys. Touching a key asks the listener for its pop-up, a click hands the key on. The character keys
 * are shuffled when {@link KeypadLayoutHelper#isReArrange()} says so. Subclasses name the images in initResourceIds;
 * keys without an image are plain coloured buttons.
 */
public class BaseKeypad extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
	/** KeypadViewDialog and KeypadViewPopover build their keys only when this is 2; nothing here sets it. */
	public static int activationState;

	/**
	 * Fallback colours for keys without an image resource: light for characters, darker for
	 * function keys, darkest for any pressed key.
	 */
	private static final int CHAR_KEY_COLOR = Color.rgb(0xEE, 0xEE, 0xEE);
	private static final int FUNCTION_KEY_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);
	private static final int PRESSED_KEY_COLOR = Color.rgb(0x61, 0x61, 0x61);

	protected String logTag = getClass().getSimpleName();
	protected Resources resources;
	protected String packageName;
	protected int keypadBackgroundResId;
	protected int keyNormalResId;
	protected int keyPressedResId;
	protected int functionKeyResId;
	protected int functionKeyPressedResId;
	protected String popupText = "";
	protected KeypadLayout keyboardLayout;

	public KeypadLayout layoutInfo;
	public ScreenInfo keypadInfo;
	public int keyPadType;
	public KeyButton[] keyButtons;
	/** Key index shown at each character key position. */
	public int[] keyLayout;
	public LinearLayout keypadLayout;

	private IKeypadActionListener actionListener;
	/**
	 * Supplied by the caller and passed to handleKey on every click.
	 */
	private final StringBuffer intermediateResult;
	private final float scaleRate;
	/**
	 * How many codes of the current table are character keys; reArrangeKey shuffles this many.
	 */
	private int charKeyCount;

	public BaseKeypad(Context context, KeypadLayout layoutData, boolean mixedCase, StringBuffer intermediateResult) {
		super(context);
		this.resources = context.getResources();
		this.packageName = context.getPackageName();
		this.keyboardLayout = layoutData;
		this.layoutInfo = layoutData;
		this.keyPadType = layoutData.keypadType;
		this.intermediateResult = intermediateResult;
		this.keypadInfo = new ScreenInfo();
		this.keypadInfo.load(context);
		this.scaleRate = keypadInfo.getScale();
		// Runs before any subclass field initializers, so an override may only set the inherited
		// resource ids and must not rely on the subclass's own fields. It must also run before the
		// keys are built, which read those ids.
		initResourceIds();
		createKeyboardLayout();
	}

	protected void initResourceIds() {
	}

	public void createKeyboardLayout() {
		createKeyboardLayout(keyboardLayout);
	}

	public void createKeyboardLayout(KeypadLayout layout) {
		// Rebuilding drops the previous views, so a second call replaces keyButtons and keyLayout
		// entirely.
		removeAllViews();
		int[] table = TransKeyActivity.keysOf(keyPadType);
		// the letter and symbol tables end with the space key, which has a key of its own
		charKeyCount = keyPadType == 4 ? table.length : table.length - 1;
		// A fresh order on every build: 0 to charKeyCount-1 in sequence, or shuffled.
		keyLayout = newOrder(charKeyCount);

		// The digit pad puts 9 keys in rows and its tenth in the function row, so its table needs
		// at least ten entries; the other pads place 36 keys in rows.
		int[] rowSizes = keyPadType == 4 ? new int[] { 3, 3, 3 } : new int[] { 10, 10, 9, 7 };
		int[] functionKeys;
		if (keyPadType == 4) {
			// 0 is a placeholder for the last character key. Negative values are function key
			// codes: -4 is the space key and -5 the complete key.
			functionKeys = layout.useNumpadCancelButton ? new int[] { -8, 0, -5, -10 } : new int[] { -8, 0, -5 };
		} else if (keyPadType == 9) {
			functionKeys = new int[] { -3, -4, -8, -5 };
		} else {
			functionKeys = new int[] { -6, -2, -1, -4, -8, -5 };
		}

		// Sized for full rows. The digit pad's function-row digit is counted in both charKeyCount
		// and functionKeys, hence the minus one: 10 + 4 - 1 = 13 buttons.
		keyButtons = new KeyButton[charKeyCount + functionKeys.length - (keyPadType == 4 ? 1 : 0)];
		keypadLayout = new LinearLayout(getContext());
		keypadLayout.setOrientation(LinearLayout.VERTICAL);
		if (keypadBackgroundResId != 0) {
			keypadLayout.setBackgroundResource(keypadBackgroundResId);
		}
		// position walks keyLayout across all rows and ends pointing at the digit pad's tenth key;
		// button walks keyButtons.
		int position = 0;
		int button = 0;
		for (int size : rowSizes) {
			LinearLayout row = newRow();
			for (int column = 0; column < size; column++, position++) {
				button = addKey(row, button, keyLayout[position], column);
			}
		}
		LinearLayout row = newRow();
		for (int column = 0; column < functionKeys.length; column++) {
			// the digit keypad's last digit sits between backspace and done
			int code = functionKeys[column] == 0 ? keyLayout[position] : functionKeys[column];
			button = addKey(row, button, code, column);
		}
		addView(keypadLayout);
	}

	private LinearLayout newRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		keypadLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private int addKey(LinearLayout row, int button, int keyCode, int column) {
		KeyButton key = new KeyButton(getContext(), keyCode);
		key.column = column;
		// Negative codes get the function-key images or colour.
		boolean function = keyCode < 0;
		key.setBackground(keyBackground(function ? functionKeyResId : keyNormalResId,
				function ? functionKeyPressedResId : keyPressedResId, function ? FUNCTION_KEY_COLOR : CHAR_KEY_COLOR));
		key.setOnClickListener(this);
		key.setOnTouchListener(this);
		// The space key is three times as wide as a normal key in its row.
		float weight = keyCode == -4 ? 3.0f : 1.0f;
		// Width comes from the weight; height is 48 density-independent pixels scaled by the
		// screen density.
		row.addView(key, new LinearLayout.LayoutParams(0, Math.round(48 * keypadInfo.getDensity()), weight));
		keyButtons[button] = key;
		return button + 1;
	}

	private Drawable keyBackground(int normalResId, int pressedResId, int color) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry, and the empty state set below matches everything.
		states.addState(new int[] { android.R.attr.state_pressed },
				pressedResId != 0 ? resources.getDrawable(pressedResId) : new ColorDrawable(PRESSED_KEY_COLOR));
		states.addState(new int[0], normalResId != 0 ? resources.getDrawable(normalResId) : new ColorDrawable(color));
		return states;
	}

	private static int[] newOrder(int count) {
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		if (KeypadLayoutHelper.isReArrange()) {
			SecureRandom random = new SecureRandom();
			for (int i = count - 1; i > 0; i--) {
				// Fisher-Yates shuffle: each position swaps with a uniformly chosen index at or
				// below it; for three keys, i is 2 and then 1.
				int j = random.nextInt(i + 1);
				int swap = order[i];
				order[i] = order[j];
				order[j] = swap;
			}
		}
		return order;
	}

	/** Shuffles the character keys again (when shuffling is on). */
	public void reArrangeKey() {
		keyLayout = newOrder(charKeyCount);
		int position = 0;
		// Relies on buttons with codes of 0 or more appearing in keyButtons in build order, so
		// each takes the next keyLayout entry, with the digit pad's function-row digit last.
		for (KeyButton key : keyButtons) {
			if (key.keyCode >= 0) {
				key.keyCode = key.code = keyLayout[position++];
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int[] location = new int[2];
		for (KeyButton key : keyButtons) {
			// window coordinates: the key pop-ups are placed on a layer over the window
			key.getLocationInWindow(location);
			key.setBounds(location[0], location[1], key.getWidth(), key.getHeight());
			int last = ((LinearLayout) key.getParent()).getChildCount() - 1;
			// The first column gives 0, the last gives 10, and any other column gives its own
			// index: in a row of ten keys, columns 0, 4 and 9 give 0, 4 and 10.
			key.alignment = key.column == 0 ? 0 : key.column == last ? 10 : key.column;
		}
		// Records the height on the shared layout object after every layout pass.
		layoutInfo.keypadHeight = bottom - top;
	}

	protected void handleKey(int keyIndex, StringBuffer data, int randomSeed, boolean scrambleKeyboard,
			boolean showPopup, int delayBeforeDismissPopup) {
		// keyIndex indexes keyButtons, not the key table.
		KeyButton key = keyButtons[keyIndex];
		if (actionListener == null) {
			return;
		}
		// The pop-up is drawn before the key is reported.
		if (showPopup) {
			actionListener.onDrawPopup(key);
		}
		actionListener.onKey(key);
		// Reshuffled after onKey, so the listener sees the code the user actually pressed.
		if (scrambleKeyboard) {
			reArrangeKey();
		}
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < keyButtons.length; i++) {
			if (keyButtons[i] == view) {
				// Clicks never ask for a pop-up or a reshuffle; the pop-up comes from onTouch on
				// touch-down.
				handleKey(i, intermediateResult, 0, false, false, 0);
				return;
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && actionListener != null) {
			actionListener.onDrawPopup((KeyButton) view);
		}
		// Not consuming the event lets the button still show its pressed state and fire onClick.
		return false;
	}

	public void setKeypadActionListener(IKeypadActionListener listener) {
		this.actionListener = listener;
	}

	/** Gives a key the images of these names (drawables), where they exist. */
	public void setKeyImage(KeyButton key, String normalImageName, String pressedImageName) {
		// getIdentifier returns 0 for an unknown name, and in that case the key keeps its current
		// background.
		int normal = resources.getIdentifier(normalImageName, "drawable", packageName);
		if (normal != 0) {
			// A missing pressed image falls back to the pressed colour.
			key.setBackground(keyBackground(normal, resources.getIdentifier(pressedImageName, "drawable", packageName),
					CHAR_KEY_COLOR));
		}
	}

	public float getScaleRate() {
		return scaleRate;
	}

	public KeyButton getSpaceKey() {
		return findKey(-4);
	}

	public KeyButton getCompleteKey() {
		return findKey(-5);
	}

	public void hideCompleteButton(boolean hide) {
		KeyButton complete = getCompleteKey();
		if (complete != null) {
			// GONE takes the key out of the row, so the other keys in the row share its width by
			// weight.
			complete.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	private KeyButton findKey(int keyCode) {
		for (KeyButton key : keyButtons) {
			// Returns the first match, or null when no key has this code, e.g. getSpaceKey on the
			// digit pad, which has no -4.
			if (key.keyCode == keyCode) {
				return key;
			}
		}
		return null;
	}
}
