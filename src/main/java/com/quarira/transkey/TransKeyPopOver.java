/*
 * Runs a popover secure keypad tied to an activity's input field. init wires the field views and
 * reads an Intent into a TransKeyViewData, showKeypad builds a KeypadViewPopover inside a
 * QuickAction, and onKey handles each key press. Each entered key becomes a 16-byte block holding
 * its keypad type and key code. The block is encrypted with TransKeyCipher and appended to
 * viewData.encryptedData, a random printable dummy character goes into viewData.inputValue, and an
 * image or mask view goes into the indicator layout. On done or cancel, putResultExtras packs the
 * hex ciphertext, HMAC-prefixed forms, filler blocks and the key into an Intent for the registered
 * listener. init must run before showKeypad, because the indicator views and viewData are used
 * throughout.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.SecureRandomHelper;
import com.quarira.transkey.k.LicenseChecker;
import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.crypto.Pbkdf2;
import com.quarira.transkey.jce.RsaCipher;
import com.quarira.transkey.crypto2.HmacSelector;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Acts as the keypad's action listener, registered with setActionListener(this) in openKeypad, and
 * as the clear button's click listener.
 */
public class TransKeyPopOver implements View.OnClickListener, IKeypadActionListener {
	private static final String TAG = "TransKeyCtrl";
	/**
	 * Drawable name used for masked characters, for the cursor spacer and for restored hidden
	 * characters.
	 */
	static String passwordImageName = "transkey_input_password";
	/**
	 * Five resource-name prefixes. restoreIndicators appends an offset to index 0 for lowercase
	 * letters, 1 for uppercase, 2 for digits and the symbol range 10 to 20, and 3 for other
	 * symbols.
	 */
	static String[] labelPrefixes = { KeyedCipherBase.xorDecode(""),
			PopupWindows.decodeString(""), KeyedCipherBase.xorDecode(""),
			PopupWindows.decodeString(""), KeyedCipherBase.xorDecode("") };
	/**
	 * Static, so a value read from one intent is seen by every instance; readIntent overwrites it
	 * with mTK_use_dummy_string, which may be null.
	 */
	protected static String dummyString = "";
	/**
	 * Pixel text size of the input field, captured in readIntent before any hint size is applied;
	 * masked views scale from it.
	 */
	private float baseTextSize;
	private LinearLayout indicatorLayout;
	private KeypadViewPopover keypadView;
	/**
	 * Stored by showKeypad so that changeOrientation can rebuild the same keypad type.
	 */
	private int keypadKind;
	private int soundId;
	/**
	 * Stored by showKeypad so that changeOrientation can reapply the same popup animation.
	 */
	private int animStyle;
	private SoundPool soundPool;
	private Context context;
	private QuickAction popup;
	private Resources resources;
	ITransKeyActionListener actionListener;
	ITransKeyActionListenerEx actionListenerEx;
	ITransKeyCallbackListener callbackListener;
	private TransKeyCipher cipher;
	private Handler handler = new Handler();
	/**
	 * Posted after each entry when autoHide is off; it is removed before every repost, so at most
	 * one hide is pending.
	 */
	private Runnable hideRunnable = new HideRunnable(this);

	private TransKeyViewData viewData = null;

	private int rowCount = 0;
	/**
	 * Lock state for upper keypad 6. While false and useShiftOption is set, a shift from keypad 5
	 * lasts for one character.
	 */
	private boolean shifted = false;
	private Toast toast = null;
	private ImageButton clearButton = null;
	private boolean clearButtonEnabled = true;
	private boolean preventCapture = false;
	/**
	 * Seconds before hideRunnable runs; multiplied by 1000 for postDelayed, so the default 2 gives
	 * 2000 ms.
	 */
	private int hideDelaySeconds = 2;
	private boolean reArrange = true;
	/**
	 * Set when the popup closes through done, cancel or finishTransKey; cancelInput wipes the
	 * input only when it is true, and showKeypad resets it.
	 */
	boolean finished = false;
	private int keypadWidth = 0;
	private EditText inputField;
	private HorizontalScrollView scrollView;

	/**
	 * When true, bytes 2 to 15 of each key block are random, so the same key encrypts differently
	 * each time; when false they stay zero.
	 */
	private boolean sameKeyEncrypt = true;
	private final String emptyValue = "";
	private boolean hideInputLabel = false;
	private String rsaPublicKey = emptyValue;
	/**
	 * When non-null, readIntent derives the secure key from these bytes with generateKey instead
	 * of taking it from the intent.
	 */
	private byte[] keyBytes = null;
	private String dialogTitle = emptyValue;
	private float density;
	/**
	 * Upper bounds in dp for an automatic keypad width: 700 in general and 200 for the number
	 * keypad, type 4.
	 */
	private final int largeWidth = 700;
	private final int smallWidth = 200;

	public TransKeyPopOver(Context context) {
		this.context = context;
		this.resources = context.getResources();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// scaledDensity, not density, converts the dp margins and spacing below, so the user's
		// font scale also changes them.
		density = metrics.scaledDensity;

		this.popup = new QuickAction(context);

		// The dismiss listener is registered once here and stays with the popup for the life of
		// this object.
		this.popup.setOnDismissListener(new QuickActionDismissListener(this));
	}

	/**
	 * For input types 2, 3 and 4, replaces the last indicator view with the password image. Called
	 * before a new key image is added, it masks the previous character. The cursor is taken off
	 * first so that the last child is a character, then put back. Other input types are left
	 * unchanged.
	 */
	final void updateIndicator() {
		if ((this.viewData.inputType == 2) || (this.viewData.inputType == 3)
				|| (this.viewData.inputType == 4)) {
			boolean hadCursor = false;
			if (this.viewData.showCursor)
				hadCursor = removeCursor(this.indicatorLayout);
			int childCount = this.indicatorLayout.getChildCount();
			if (childCount > 0) {
				int imageId = context
						.getResources()
						.getIdentifier(
								passwordImageName,
								KeyedCipherBase.xorDecode(emptyValue),
								context.getPackageName());
				Drawable drawable = this.context.getResources()
						.getDrawable(imageId);

				if ((this.viewData.inputType != 4) || (childCount >= 1))
					this.indicatorLayout.removeViewAt(childCount - 1);

				ImageView imageView = new IndicatorImageView(this, this.context);
				// Scales by (100 - charReduceRate) percent and the key scale. A 50 x 60 px
				// drawable with rate 40 and key scale 1 becomes 30 x 36.
				if (this.viewData.charReduceRate > 0) {
					int width = (int) (drawable.getIntrinsicWidth()
							* (100 - this.viewData.charReduceRate)
							/ 100.0F * (this.keypadView.getKeyScale()));
					int height = (int) (drawable.getIntrinsicHeight()
							* (100 - this.viewData.charReduceRate)
							/ 100.0F * (this.keypadView.getKeyScale()));

					int fieldHeight = this.inputField.getHeight();
					// Keeps the image inside the field. With height 36 and a 30 px field, scale =
					// 0.75 * 30 / 36 = 0.625, which gives 18 x 22 after truncation.
					if (height > fieldHeight) {
						float scale = (float) (0.75D * fieldHeight / height);
						width = (int) (scale * width);
						height = (int) (scale * height);
					}

					LinearLayout.LayoutParams layoutParams = 
							new LinearLayout.LayoutParams(
							width, height);

					imageView.setLayoutParams(layoutParams);
				}

				// On API level 3 and below, uses wrap-content size with a 7 px top margin,
				// replacing any scaled params set just above.
				if (Build.VERSION.SDK_INT <= 3) {
					LinearLayout.LayoutParams layoutParams = 
							new LinearLayout.LayoutParams(
							-2, -2);

					layoutParams.topMargin = 7;
					imageView.setLayoutParams(layoutParams);
				}

				imageView.setImageDrawable(drawable);
				// For input type 4 the image is inserted at index childCount - 1, which after the
				// removal is the old last position.
				if (this.viewData.inputType == 4) {
					if (childCount >= 1)
						this.indicatorLayout.addView(imageView, childCount - 1);
				} else {
					this.indicatorLayout.addView(imageView);
				}
				// The cursor is restored only if one was actually removed at the start.
				if ((this.viewData.showCursor) && (hadCursor))
					addCursor(this.indicatorLayout, this.context);
			}

		}
	}

	/**
	 * Masks the previous character, then appends the image found by label name for the current
	 * keypad type and key code; input type 3 shows the password image even for the new key. With
	 * autoHide on, the new image is masked at once. Otherwise hideRunnable is rescheduled, except
	 * for input type 4.
	 */
	private void addKeyImage(KeyButton key) {
		updateIndicator();

		int keyCode = key.code;
		String imageName = ITranskeyCommon
				.getKeyLabel(this.keypadView.keypadType, keyCode);
		String str2 = emptyValue;
		int imageId = this.context.getResources().getIdentifier(imageName,
				KeyedCipherBase.xorDecode(str2), this.context.getPackageName());
		Drawable drawable = this.context.getResources()
				.getDrawable(imageId);

		if (this.viewData.inputType == 3) {
			String resourceType = PopupWindows.decodeString(str2);
			int passwordImageId = this.context.getResources().getIdentifier(
					passwordImageName, resourceType, this.context.getPackageName());
			drawable = this.context.getResources()
					.getDrawable(passwordImageId);
		}
		if (this.viewData.showCursor)
			removeCursor(this.indicatorLayout);
		ImageView imageView = new KeyImageView(this, this.context);
		if (Build.VERSION.SDK_INT <= 3) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					-2, -2);
			layoutParams.topMargin = 7;
			imageView.setLayoutParams(layoutParams);
		}
		// readIntent keeps charReduceRate between 30 and 100, so for intent-driven data this
		// scaled size overrides the API level 3 params above.
		if (this.viewData.charReduceRate > 0) {
			int width = (int) (drawable.getIntrinsicWidth()
					* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
					.getKeyScale()));
			int height = (int) (drawable.getIntrinsicHeight()
					* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
					.getKeyScale()));

			int fieldHeight = this.inputField.getHeight();
			if (height > fieldHeight) {
				float scale = (float) (0.75D * fieldHeight / height);
				width = (int) (scale * width);
				height = (int) (scale * height);
			}

			LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(width, height);

			imageView.setLayoutParams(layoutParams);
		}
		imageView.setImageDrawable(drawable);
		this.indicatorLayout.addView(imageView);
		// With autoHide on, calling updateIndicator again right after adding the image masks the
		// key that was just typed.
		if (this.viewData.autoHide) {
			updateIndicator();
		} else {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.viewData.inputType != 4) {
				this.handler.postDelayed(this.hideRunnable, this.hideDelaySeconds
						* 1000);
			}
		}
		if (this.viewData.showCursor){
			addCursor(this.indicatorLayout, this.context);
		}
	}

	/**
	 * Makes the done key unclickable once inputLength equals maxLength, on every keypad type
	 * except 4, and clickable otherwise. Does nothing until both a keypad and view data exist.
	 */
	private void updateDoneButton() {
		if ((this.keypadView == null) || (this.viewData == null))
			return;
		if ((this.keypadView.keypadType != 4)
				&& (this.viewData.inputLength == this.viewData.maxLength)) {
			KeyButton doneButton = this.keypadView.findDoneButton();
			if (doneButton != null)
				doneButton.setClickable(false);
		} else {
			KeyButton doneButton = this.keypadView.findDoneButton();
			if (doneButton != null)
				doneButton.setClickable(true);
		}
	}

	/**
	 * Keeps the newest indicator view in sight after views are added or removed.
	 */
	final void scrollToEnd() {
		this.scrollView.fullScroll(View.FOCUS_RIGHT);
	}

	// Random printable ASCII character stored as dummy input
	private char randomChar(int keyCode) {
		char c = '\000';
		try {
			String str = emptyValue;
			SecureRandom random = SecureRandom.getInstance(PopupWindows.decodeString(str));
			// nextInt(93) yields 0 to 92, so the character lies between 33 and 125, '!' to '}'. If
			// getInstance throws, the result stays '\000'.
			c = (char) (33 + random.nextInt(93));
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug(KeyedCipherBase.xorDecode(emptyValue),
				e.getStackTrace().toString());
		}
		return c;
	}

	private String deviceHash() {
		return ITranskeyCommon.getDeviceHash(this.context);
	}

	/**
	 * Adds one masked text view per dummy character, then the cursor. readIntent calls it for
	 * input types other than 0, 2, 3 and 4.
	 */
	private void addPlaceholders()
	{
		if (this.viewData.inputValue.length() <= 0)
			return;

		for (int i = 0; i < this.viewData.inputValue.length(); i++) {
			TextView placeholder = new PlaceholderTextView(this,
					this.context);

			placeholder.setText(emptyValue);
			placeholder.setTextColor(Color.BLACK);

			float textSize = this.baseTextSize;

			if (this.viewData.charReduceRate > 0) {
				// For example, a base size of 40 with rate 40 and layout scale 1 gives 24;
				// setTextSize(float) reads the value in sp.
				textSize = textSize * (100 - this.viewData.charReduceRate) / 100.0F * this.keypadView.getLayoutScale();
			}

			placeholder.setTextSize(textSize);

			LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(
					-2, -2);

			layoutParams.rightMargin = (int) (2.0F * this.density);
			layoutParams.leftMargin = (int) (2.0F * this.density);
			// Gravity 17 is Gravity.CENTER.
			layoutParams.gravity = 17;

			placeholder.setLayoutParams(layoutParams);

			this.indicatorLayout.addView(placeholder);
		}

		if (this.viewData.showCursor)
			addCursor(this.indicatorLayout, this.context);
	}

	/**
	 * Rebuilds the keypad at the width last stored by showKeypad or changeOrientation.
	 */
	private void switchKeypad(int keypadType) {
		openKeypad(keypadType, this.keypadWidth);
	}

	/**
	 * Creates a new KeypadViewPopover for types 4 to 9 and makes it the popup's only item, after
	 * hiding the old view. Types 5 to 9 share one argument list, including rowCount and shifted;
	 * type 4 takes a shorter list. keyBufferRef[0] is refreshed only for types 4 and 5.
	 */
	private void openKeypad(int keypadType, int width) {
		// The rearrange flag is set before any keypad is constructed.
		KeypadLayoutHelper.setReArrange(this.context, this.reArrange);
		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.INVISIBLE);
		}
		if (keypadType == 4) {
			this.keypadView = new KeypadViewPopover(this.context, 4, 2, this.viewData.inputLength,
					this.viewData.sequentialKey, width, this.viewData.playSound, this.viewData.buttonEventType,
					this.viewData.keypadMarginY, this.viewData.keypadHighestMarginY, this.viewData.useTalkBack,
					this.viewData.speakPassword, this.viewData.language);

			this.keypadView.setActionListener(this);

			this.viewData.keyBufferRef[0] = this.keypadView.keyBuffer;
		} else {
			if (keypadType == 5) {
				this.keypadView = new KeypadViewPopover(this.context, 5, 5, this.viewData.inputLength,
						this.viewData.sequentialKey, this.rowCount, this.viewData.keypadMarginY,
						this.viewData.keypadHighestMarginY, this.viewData.disableSymbol, width, this.viewData.playSound,
						this.viewData.buttonEventType, this.viewData.useTalkBack, this.viewData.speakPassword,
						this.shifted, this.viewData.language, this.viewData.numpadGap);

				this.keypadView.setActionListener(this);

				this.viewData.keyBufferRef[0] = this.keypadView.keyBuffer;
			} else if (keypadType == 6) {
				this.keypadView = new KeypadViewPopover(this.context, 6, 5, this.viewData.inputLength,
						this.viewData.sequentialKey, this.rowCount, this.viewData.keypadMarginY,
						this.viewData.keypadHighestMarginY, this.viewData.disableSymbol, width, this.viewData.playSound,
						this.viewData.buttonEventType, this.viewData.useTalkBack, this.viewData.speakPassword,
						this.shifted, this.viewData.language, this.viewData.numpadGap);

				this.keypadView.setActionListener(this);
			} else if (keypadType == 7) {
				this.keypadView = new KeypadViewPopover(this.context, 7, 5, this.viewData.inputLength,
						this.viewData.sequentialKey, this.rowCount, this.viewData.keypadMarginY,
						this.viewData.keypadHighestMarginY, this.viewData.disableSymbol, width, this.viewData.playSound,
						this.viewData.buttonEventType, this.viewData.useTalkBack, this.viewData.speakPassword,
						this.shifted, this.viewData.language, this.viewData.numpadGap);

				this.keypadView.setActionListener(this);
			} else if (keypadType == 8) {
				this.keypadView = new KeypadViewPopover(this.context, 8, 5, this.viewData.inputLength,
						this.viewData.sequentialKey, this.rowCount, this.viewData.keypadMarginY,
						this.viewData.keypadHighestMarginY, this.viewData.disableSymbol, width, this.viewData.playSound,
						this.viewData.buttonEventType, this.viewData.useTalkBack, this.viewData.speakPassword,
						this.shifted, this.viewData.language, this.viewData.numpadGap);

				this.keypadView.setActionListener(this);
			} else if (keypadType == 9) {
				this.keypadView = new KeypadViewPopover(this.context, 9, 5, this.viewData.inputLength,
						this.viewData.sequentialKey, this.rowCount, this.viewData.keypadMarginY,
						this.viewData.keypadHighestMarginY, this.viewData.disableSymbol, width, this.viewData.playSound,
						this.viewData.buttonEventType, this.viewData.useTalkBack, this.viewData.speakPassword,
						this.shifted, this.viewData.language, this.viewData.numpadGap);

				this.keypadView.setActionListener(this);
			}

			// Only the branch for types 5 to 9 forces visibility and updates currentKeypadType;
			// type 4 leaves both as they were.
			this.keypadView.setVisibility(View.VISIBLE);
			this.viewData.currentKeypadType = this.keypadView.keypadType;
		}
		this.popup.removeAllActionItem();
		this.popup.addActionItem(this.keypadView);
	}

	private void loadSounds(Context context) {
		// Pool of up to 5 streams on stream type 3, AudioManager.STREAM_MUSIC.
		this.soundPool = new SoundPool(5, 3, 0);

		String soundName = KeyedCipherBase.xorDecode(emptyValue);
		String resourceType = PopupWindows.decodeString(emptyValue);
		int soundResId = context.getResources().getIdentifier(soundName, resourceType,
				context.getPackageName());

		// soundId stays 0 when the resource is not found, and playKeySound treats 0 as no sound.
		if (soundResId != 0) {
			this.soundId = this.soundPool.load(context, soundResId, 1);
		}
	}

	/**
	 * Fills the result intent. With input, mTK_cipherData is the hex of all key blocks and
	 * mTK_cipherDataEx prefixes that hex with an HMAC over its lowercase form.
	 * mTK_cipherDataExPadding does the same after filler blocks extend the data to maxLength. The
	 * secure key, dummy string, length and combined key-and-data hex are added as well.
	 */
	private void putResultExtras(Intent intent) {
		if (this.viewData.inputValue.length() > 0) {
			String cipherData = TransKeyCipher.asHexString(this.viewData.encryptedData);

			intent.putExtra("mTK_cipherData", cipherData);

			byte[] secureKey = this.cipher.getSecureKey();

			// The HMAC is keyed with the same secure key that encrypts the blocks, and its hex
			// comes before the unchanged cipher hex.
			String keypad_hmac_padding = TransKeyCipher.asHexString(HmacSelector.hmac(cipherData.toLowerCase(),
					secureKey, 16)) + cipherData;

			intent.putExtra("mTK_cipherDataEx", keypad_hmac_padding);

			// The RSA form is added only when a non-empty mTK_rsa_public_key came with the intent.
			if ((this.rsaPublicKey != null) && (!this.rsaPublicKey.equals(""))) {
				intent.putExtra("mTK_rsa_data_format", RsaCipher.encryptWithPadding(this.rsaPublicKey,
						keypad_hmac_padding, secureKey));
			}

			// Pad the cipher data with random blocks up to the maximum length
			if ((this.viewData.inputLength > 0)
					&& (this.viewData.inputLength < this.viewData.maxLength)) {
				// For example, maxLength 16 with inputLength 4 adds 12 blocks, so the padded data
				// spans 16 blocks whatever the input length.
				int paddingCount = this.viewData.maxLength - this.viewData.inputLength;

				for (int j = 0; j < paddingCount; j++) {
					byte[] block = new byte[16];

					// Filler blocks start with two zero bytes, while real key blocks carry keypad
					// type + 1 and key code + 1 there, so the two kinds can be told apart.
					block[0] = 0;
					block[1] = 0;

					SecureRandomHelper randomHelper = SecureRandomHelper
							.getInstance();

					byte[] randomBytes = new byte[14];
					randomHelper.nextBytes(randomBytes);

					System.arraycopy(randomBytes, 0, block, 2,
							randomBytes.length);

					byte[] encryptedBlock = this.cipher.encryptData(block, 16);

					String keypad_hmac = Utils.byteArrayToHex(encryptedBlock);

					cipherData = cipherData + keypad_hmac;
				}
			}

			// Recomputed over the padded hex; when no filler was added, it matches cipherDataEx.
			String keypadPadding_hmac_padding = TransKeyCipher.asHexString(HmacSelector.hmac(
					cipherData.toLowerCase(), secureKey, 16)) + cipherData;

			intent.putExtra("mTK_cipherDataExPadding",
					keypadPadding_hmac_padding);

			intent.putExtra("mTK_dummyData", this.viewData.inputValue);
			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
			intent.putExtra("mTK_dataLength", this.viewData.inputLength);
			
			String mTK_secureData = KeyedCipherBase.xorDecode(emptyValue);
			// The key hex comes before the data hex, both after the prefix from xorDecode.
			mTK_secureData += TransKeyCipher.asHexString(this.cipher.getSecureKey());
			mTK_secureData += TransKeyCipher.asHexString(this.viewData.encryptedData);
			
			intent.putExtra("mTK_secureData", mTK_secureData);

			// readIntent forces sendPlainInput to 0 or 1; 1 adds the device hash and its
			// HMAC-prefixed form.
			if (this.viewData.sendPlainInput == 1) {
				String device_hid_hash = deviceHash();

				String extended_hid_hash = TransKeyCipher.asHexString(HmacSelector.hmac(
						device_hid_hash.toLowerCase(), secureKey, 16))
						+ device_hid_hash;

				intent.putExtra("", device_hid_hash);
				intent.putExtra("", extended_hid_hash);
			}
		} else {
			intent.putExtra("mTK_cipherData", "");
			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
			intent.putExtra("mTK_dummyData", emptyValue);
			intent.putExtra("mTK_dataLength", 0);
			intent.putExtra("mTK_secureData", emptyValue);
			intent.putExtra("mTK_cipherDataEx", emptyValue);

			if (this.viewData.sendPlainInput == 1) {
				byte[] secureKey = this.cipher.getSecureKey();

				String device_hid_hash = deviceHash();

				String extended_hid_hash = TransKeyCipher.asHexString(HmacSelector.hmac(
						device_hid_hash.toLowerCase(), secureKey, 16))
						+ device_hid_hash;

				intent.putExtra("", device_hid_hash);
				intent.putExtra("", extended_hid_hash);
			}
		}
	}

	/**
	 * Appends a 2 px wide, full-height CursorView followed by an invisible password image sized
	 * like a character, which keeps a character's space after the cursor. removeCursor takes both
	 * views out together.
	 */
	private void addCursor(LinearLayout layout, Context context) {
		String str1 = emptyValue;

		CursorView cursorView = new CursorView(context);

		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(
				2, -1);

		cursorView.setLayoutParams(layoutParams);

		layout.addView(cursorView);

		int imageId = context.getResources().getIdentifier(
				passwordImageName, PopupWindows.decodeString(str1),
				context.getPackageName());

		Drawable drawable = context.getResources().getDrawable(imageId);

		ImageView imageView = new ImageView(context);

		imageView.setImageDrawable(drawable);

		if (this.viewData.charReduceRate > 0) {
			int width = (int) (drawable.getIntrinsicWidth()
					* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
					.getKeyScale()));
			int height = (int) (drawable.getIntrinsicHeight()
					* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
					.getKeyScale()));

			int fieldHeight = this.inputField.getHeight();
			if (height > fieldHeight) {
				float scale = (float) (0.75D * fieldHeight / height);
				width = (int) (scale * width);
				height = (int) (scale * height);
			}

			LinearLayout.LayoutParams imageLayoutParams = 
					new LinearLayout.LayoutParams(
					width, height);

			imageView.setLayoutParams(imageLayoutParams);
		}

		imageView.setVisibility(View.INVISIBLE);

		layout.addView(imageView);
	}

	/**
	 * Plays only in normal ringer mode, with playSound on and a sound loaded: full left and right
	 * volume, no loop, rate 1.
	 */
	private void playKeySound(KeyButton key) {
		String serviceName = PopupWindows.decodeString(emptyValue);
		AudioManager audioManager = (AudioManager) this.context
				.getSystemService(serviceName);
		if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				&& (this.viewData.playSound) && (this.soundId != 0)) {
			this.soundPool.play(this.soundId, 1.0F, 1.0F, 0, 0, 1.0F);
		}
	}

	/**
	 * Reports cancellation. It builds the same extras as completion, adds mTK_error 0 and the
	 * message when one is given, and calls the listener's cancel. The input is wiped only when
	 * finished is set, and only after the listener has been called.
	 */
	private void cancelInput(String errorMessage) {
		if (this.viewData.showCursor)
			removeCursor(this.indicatorLayout);
		this.handler.removeCallbacks(this.hideRunnable);

		if (this.actionListener != null) {
			Intent intent = new Intent();
			if ((errorMessage != null) && (errorMessage.length() > 0)) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}
			putResultExtras(intent);
			this.actionListener.cancel(intent);
		}

		if ((this.clearButton != null) && (this.clearButtonEnabled)) {
			this.clearButton.setVisibility(View.INVISIBLE);
		}

		if (this.finished)
			ClearAllData();
	}

	/**
	 * Removes the first CursorView and the view right after it, which is the spacer from
	 * addCursor. getChildAt returns null past the end, so a cursor in the last position is removed
	 * alone. Returns whether a cursor was found.
	 */
	private boolean removeCursor(LinearLayout layout) {
		boolean removed = false;
		int childCount = layout.getChildCount();

		for (int j = 0; j < childCount; j++) {
			View child = layout.getChildAt(j);
			View nextChild = layout.getChildAt(j + 1);

			if (child instanceof CursorView) {
				layout.removeView(child);
				if (nextChild != null) {
					layout.removeView(nextChild);
				}

				removed = true;

				break;
			}
		}

		return removed;
	}

	/**
	 * Handles a character key, meaning codes 0 and above plus the space code -4. Returns false
	 * when the input is full or encryption fails, and true otherwise; onKey reports input(0) on
	 * true.
	 */
	private boolean handleKeyInput(KeyButton key) {
		if ((key.code >= 0) || (key.code == -4)) {
			// At maxLength a toast is shown only for a non-empty maxLengthMessage, and the Toast
			// object is reused. The offset is minus one tenth of the screen height, e.g. -192 px
			// on a 1920 px screen; gravity 1 is CENTER_HORIZONTAL.
			if (this.viewData.maxLength <= this.viewData.inputLength) {
				if (this.viewData.maxLengthMessage == null)
					return false;
				if (this.viewData.maxLengthMessage.length() == 0) {
					return false;
				}
				if (this.toast != null)
					this.toast.setText(this.viewData.maxLengthMessage);
				else {
					this.toast = Toast.makeText(this.context,
							this.viewData.maxLengthMessage, Toast.LENGTH_LONG);
				}

				int toastOffsetY = 0 - this.keypadView.screenInfo.height / 10;
				this.toast.setGravity(1, 0, toastOffsetY);
				this.toast.show();
				return false;
			}

			// Block layout is byte 0 = keypad type + 1, byte 1 = key code + 1, and bytes 2 to 15
			// random or zero. Key code 12 on keypad 5 gives 6 and 13.
			byte[] block = new byte[16];
			block[0] = (byte) (this.keypadView.keypadType + 1);
			block[1] = (byte) (key.code + 1);

			if (this.sameKeyEncrypt) {
				SecureRandomHelper randomHelper = SecureRandomHelper
						.getInstance();
				byte[] randomBytes = new byte[14];
				randomHelper.nextBytes(randomBytes);

				System.arraycopy(randomBytes, 0, block, 2,
						randomBytes.length);
			}

			// Space key is stored with a fixed keypad/key pair
			if (key.code == -4) {
				// This fixed pair decodes in restoreIndicators as keypad type 5 with key index 36.
				block[0] = 6;
				block[1] = 37;
			}

			try {
				byte[] encryptedBlock = this.cipher.encryptData(block, 16);

				// Grows encryptedData by one block. With 3 blocks of 48 bytes, a 64-byte array is
				// built. inputLength counts blocks, so with 16-byte cipher output
				// encryptedData.length stays 16 * inputLength.
				if (this.viewData.inputLength > 0) {
					byte[] allBlocks = new byte[16 * (this.viewData.inputLength + 1)];
					System.arraycopy(this.viewData.encryptedData, 0,
							allBlocks, 0, this.viewData.encryptedData.length);

					System.arraycopy(encryptedBlock, 0, allBlocks,
							this.viewData.encryptedData.length,
							encryptedBlock.length);

					this.viewData.encryptedData = allBlocks;
				} else {
					this.viewData.encryptedData = encryptedBlock;
				}

				this.viewData.inputLength += 1;
			} catch (Exception e) {
				// A failure ends the session through completeInput, with the exception message
				// sent as mTK_errorMessage.
				completeInput(e.getMessage());

				DebugLog.logDebug(KeyedCipherBase.xorDecode(emptyValue),
						e.getStackTrace().toString());

				return false;
			}

			markKeyPressed(key);

			// The dummy character keeps inputValue at one character per stored block; its value is
			// random, not taken from the key.
			char c = randomChar(key.code);

			this.viewData.inputValue = (this.viewData.inputValue + c);

			// Input types 0, 2, 3 and 4 show key images; any other type shows masked text views.
			if ((this.viewData.inputType == 0)
					|| (this.viewData.inputType == 2)
					|| (this.viewData.inputType == 3)
					|| (this.viewData.inputType == 4))
				addKeyImage(key);
			else {
				addMaskedImage(key);
			}
		}

		// One-shot shift: with useShiftOption on and no lock, typing on upper keypad 6 or 8
		// returns to keypad 5 or 7.
		if ((this.viewData.useShiftOption) && (!this.shifted)) {
			if (this.keypadView.keypadType == 6) {
				switchKeypad(5);
			} else if (this.keypadView.keypadType == 8) {
				switchKeypad(7);
			}
		}

		return true;
	}

	/**
	 * Removes the last indicator view, taking the cursor off first and putting it back after, then
	 * drops the last 16-byte block and dummy character. Both input-type branches do the same view
	 * work.
	 */
	private void deleteLastInput() {
		int childCount;
		if ((this.viewData.inputType != 0) && (this.viewData.inputType != 2)
				&& (this.viewData.inputType != 3)
				&& (this.viewData.inputType != 4)) {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.viewData.showCursor)
				removeCursor(this.indicatorLayout);
			childCount = this.indicatorLayout.getChildCount();
			if (childCount > 0) {
				this.indicatorLayout.removeViewAt(childCount - 1);
				if (this.viewData.showCursor)
					addCursor(this.indicatorLayout, this.context);
				scrollToEnd();
			} else if ((childCount == 0) && (this.viewData.showCursor))
				addCursor(this.indicatorLayout, this.context);
		} else {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.viewData.showCursor)
				removeCursor(this.indicatorLayout);
			childCount = this.indicatorLayout.getChildCount();
			if (childCount > 0) {
				this.indicatorLayout.removeViewAt(childCount - 1);
				if (this.viewData.showCursor)
					addCursor(this.indicatorLayout, this.context);
				scrollToEnd();
			} else if ((childCount == 0) && (this.viewData.showCursor)) {
				addCursor(this.indicatorLayout, this.context);
			}
		}
		// Nothing is truncated when inputValue is empty. With inputLength 3, the first 32 bytes
		// are kept and inputLength becomes 2; with inputLength 1, the data becomes null.
		if (this.viewData.inputValue.length() > 0) {
			try {
				if (this.viewData.inputLength > 1) {
					byte[] remainingBlocks = new byte[(this.viewData.inputLength - 1) * 16];
					System.arraycopy(this.viewData.encryptedData, 0,
							remainingBlocks, 0,
							16 * (this.viewData.inputLength - 1));

					this.viewData.encryptedData = remainingBlocks;
					this.viewData.inputLength -= 1;
				} else {
					this.viewData.encryptedData = null;
					this.viewData.inputLength = 0;
				}
			} catch (Exception e) {
				completeInput(e.getMessage());
				DebugLog.logDebug(PopupWindows.decodeString(emptyValue),
						e.getStackTrace().toString());
				return;
			}
			this.viewData.inputValue = this.viewData.inputValue.substring(0, this.viewData.inputValue.length() - 1);
		}
	}

	/**
	 * Appends a masked text view for the pressed key, then the cursor. With autoHide off,
	 * hideRunnable is rescheduled, except for input type 4.
	 */
	private void addMaskedImage(KeyButton key) {
		if (this.viewData.showCursor)
			removeCursor(this.indicatorLayout);
		TextView maskView = new MaskTextView(this,
				this.context);
		maskView.setText(emptyValue);
		maskView.setTextColor(Color.BLACK);
		float textSize = this.baseTextSize;
		if (this.viewData.charReduceRate > 0) {
			textSize = textSize * (100 - this.viewData.charReduceRate) / 100.0F * this.keypadView.getLayoutScale();
		}
		maskView.setTextSize(textSize);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				-2, -2);
		layoutParams.rightMargin = (int) (2.0F * this.density);
		layoutParams.leftMargin = (int) (2.0F * this.density);
		layoutParams.gravity = 17;
		maskView.setLayoutParams(layoutParams);

		this.indicatorLayout.addView(maskView);
		if (this.viewData.showCursor) {
			addCursor(this.indicatorLayout, this.context);
		}
		if (!this.viewData.autoHide) {
			this.handler.removeCallbacks(this.hideRunnable);
			if (this.viewData.inputType != 4) {
				this.handler.postDelayed(this.hideRunnable, this.hideDelaySeconds * 1000);
			}
		} 
	}

	// Rebuilds the input images by decrypting the stored key blocks
	private void restoreIndicators()
	{
		byte[] block = new byte[16];
		if (this.viewData.inputLength <= 0) 
			return;

		for (int j = 0; j < this.viewData.inputLength; j++) {
			Drawable drawable;
			int k;

			int i;

			// For input types 2 and 3, only the last block is decrypted and drawn as its key, and
			// earlier ones get the password image; other types decrypt every block.
			if (((this.viewData.inputType != 2) && (this.viewData.inputType != 3)) || (j == this.viewData.inputLength - 1))
			{
				System.arraycopy(this.viewData.encryptedData, 16 * j,
						block, 0, 16);

				byte[] decrypted = this.cipher.decryptData(block, 16);

				// Reverses the +1 offsets written by handleKeyInput. Filler blocks never reach
				// this loop, because they are added only to the local hex in putResultExtras.
				int keypadType = decrypted[0] - 1;
				int keyIndex = decrypted[1] - 1;

				// Picks the key-code table for keypad types 9 down to 4; any other type yields
				// code 0.
				if (keypadType == 9)
					i = TransKeyActivity.symbolKeyCodes[keyIndex];
				else if (keypadType == 8)
					i = TransKeyActivity.altUpperKeyCodes[keyIndex];
				else if (keypadType == 7)
					i = TransKeyActivity.altLowerKeyCodes[keyIndex];
				else if (keypadType == 6)
					i = TransKeyActivity.upperKeyCodes[keyIndex];
				else if (keypadType == 5)
					i = TransKeyActivity.lowerKeyCodes[keyIndex];
				else if (keypadType == 4) {
					i = TransKeyActivity.numberKeyCodes[keyIndex];
				} else
					i = 0;

				// The table value passes through DEC_WORD and is then tested as a char.
				i = (char) TransKeyCipher.DEC_WORD(i);

				// Lowercase letters use prefix 0 plus their offset from 'a', so 'c' gives 2;
				// uppercase letters use prefix 1 with the offset from 'A'.
				if (Character.isLowerCase((char) i)) {
					k = i - 97;
					i = this.resources.getIdentifier(
							labelPrefixes[0] + k,
							KeyedCipherBase.xorDecode(emptyValue),
							this.context.getPackageName());
				} else if (Character.isUpperCase((char) i)) {
					k = i - 65;
					i = this.resources.getIdentifier(
							labelPrefixes[1] + k,
							KeyedCipherBase.xorDecode(emptyValue),
							this.context.getPackageName());
				} else if (Character.isDigit((char) i)) {
					// Digits use prefix 2 with the key index, not the character.
					i = this.resources.getIdentifier(
							labelPrefixes[2] + keyIndex,
							KeyedCipherBase.xorDecode(emptyValue),
							this.context.getPackageName());
				} else if (Character.isSpace((char) i)) {
					i = this.resources.getIdentifier(
							PopupWindows.decodeString(emptyValue),
							KeyedCipherBase.xorDecode(emptyValue),
							this.context.getPackageName());
				} else {
					// For other characters, key indexes 10 to 20 reuse prefix 2. From 21 up, 11 is
					// subtracted and prefix 3 is used, so index 25 gives 14. Indexes below 10 use
					// prefix 3 unchanged.
					if ((keyIndex >= 10) && (keyIndex < 21))
						i = this.resources.getIdentifier(
								labelPrefixes[2] + keyIndex,
								KeyedCipherBase.xorDecode(emptyValue), this.context.getPackageName());
					else {
						if (keyIndex >= 21) {
							keyIndex -= 11;
						}
						i = this.resources.getIdentifier(
								labelPrefixes[3] + keyIndex,
								KeyedCipherBase.xorDecode(emptyValue), this.context.getPackageName());
					}
				}

			} else {
				String str = emptyValue;
				i = this.context.getResources().getIdentifier(
						passwordImageName,
						KeyedCipherBase.xorDecode(str),
						this.context.getPackageName());
			}
			drawable = this.context.getResources().getDrawable(i);
			ImageView imageView = new DigitImageView(this, this.context);

			if (Build.VERSION.SDK_INT <= 3) {
				LinearLayout.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(
						-2, -2);
				layoutParams.topMargin = 7;
				imageView.setLayoutParams(layoutParams);
			}
			// Same size reduction as updateIndicator, but without the cap at the field's height.
			if (this.viewData.charReduceRate > 0) {
				k = (int) (drawable.getIntrinsicWidth()
						* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
						.getKeyScale()));
				int height = (int) (drawable.getIntrinsicHeight()
						* (100 - this.viewData.charReduceRate) / 100.0F * (this.keypadView
						.getKeyScale()));

				LinearLayout.LayoutParams layoutParams = 
						new LinearLayout.LayoutParams(k, height);

				imageView.setLayoutParams(layoutParams);
			}
			imageView.setImageDrawable(drawable);
			this.indicatorLayout.addView(imageView);
		}
	}

	/**
	 * With no input, shows the hint in gray and hides the clear button; otherwise blanks the hint
	 * and shows the clear button when enabled. The done key state is refreshed only while input is
	 * below maxLength.
	 */
	private void updateHint() {
		if (this.viewData.inputLength == 0) {
			if (this.inputField != null) {
				this.inputField.setHint(this.viewData.hint);
				this.inputField.setVisibility(View.VISIBLE);

				this.inputField.setHintTextColor(Color.GRAY);
			}
			if ((this.clearButton != null) && (this.clearButtonEnabled))
				this.clearButton.setVisibility(View.INVISIBLE);
		} else {
			if (this.inputField != null) {
				this.inputField.setHint(emptyValue);
			}
			if ((this.clearButton != null) && (this.clearButtonEnabled)) {
				this.clearButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.viewData.maxLength <= this.viewData.inputLength) {
			return;
		}
		updateDoneButton();
	}

	/**
	 * Shown when done is pressed below minLength. Button text depends on language 0 or 2, with a
	 * default otherwise. The message is minLength followed by decoded text unless minLengthMessage
	 * is set. With a dialog title the message goes in the body; without one it becomes the title.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = null;
		Object buttonText = PopupWindows.decodeString(emptyValue);

		if (this.viewData.language == 0)
			buttonText = PopupWindows.decodeString(emptyValue);
		else if (this.viewData.language == 2) {
			buttonText = KeyedCipherBase.xorDecode(emptyValue);
		}

		String str1 = emptyValue;
		String message = this.viewData.minLength + KeyedCipherBase.xorDecode(str1);
		if ((this.viewData.minLengthMessage != null)
				&& (this.viewData.minLengthMessage.length() > 0)) {
			message = this.viewData.minLengthMessage;
		}
		if ((this.dialogTitle != null) && (this.dialogTitle.length() > 0)) {
			builder = new AlertDialog.Builder(
					this.context).setTitle(this.dialogTitle).setMessage(
					message);

			builder.setPositiveButton((CharSequence) buttonText,
					new TitledConfirmListener(this));

			builder.show();
		} else {
			builder = new AlertDialog.Builder(
					this.context).setTitle(message);

			builder.setPositiveButton((CharSequence) buttonText,
					new ConfirmListener(this));

			builder.show();
		}
	}

	/**
	 * Keypad 5 goes to 6 and 7 goes to 8. On 6 with useShiftOption, the first press locks shift
	 * and reloads 6, and the next clears the lock and goes to 5; without the option, 6 goes to 5.
	 * On 8 with the option, an unlocked state reloads 8 and a locked one goes to 7; without it, 8
	 * goes to 7.
	 */
	private void toggleShift() {
		switch (this.keypadView.keypadType) {
		case 6:
			if (this.viewData.useShiftOption) {
				if (!this.shifted) {
					this.shifted = true;
					this.viewData.shiftActive = true;
					switchKeypad(6);
				} else {
					this.shifted = false;
					this.viewData.shiftActive = false;
					switchKeypad(5);
				}
			} else
				switchKeypad(5);
			break;
		case 5:
			switchKeypad(6);

			break;
		case 7:
			switchKeypad(8);
			break;
		case 8:

			if (this.viewData.useShiftOption) {
				if (!this.shifted) {
					switchKeypad(8);
				} else
					switchKeypad(7);
			} else
				switchKeypad(7);
			break;
		}
	}

	/**
	 * Builds viewData from the extras, sets up the cipher and key, and normalizes each option. It
	 * then clears the field and applies the hint size, clear-button layout and sounds. It needs
	 * inputField, indicatorLayout and scrollView, which both init overloads assign first.
	 */
	private void readIntent(Intent intent) {
		this.viewData = new TransKeyViewData(intent.getExtras());

		int cryptType = intent.getIntExtra("mTK_cryptType", 0);

		// A crypt type other than 0 or 1 falls back to 0. Type 0 generates a new key; type 1 uses
		// a derived, supplied or generated one.
		if ((cryptType != 0) && (cryptType != 1))
			cryptType = 0;
		String algorithm = intent
				.getStringExtra("mTK_cryptAlgorithm");
		if (null == algorithm) {
			// The algorithm name defaults to SEED when absent.
			algorithm = "SEED";
		}
		this.cipher = new TransKeyCipher(algorithm);

		if (cryptType != 0) {
			byte[] secureKey;
			if (this.keyBytes == null) {
				secureKey = intent.getByteArrayExtra("mTK_secureKey");
				if (null == secureKey) { 
					this.cipher.generateSecureKey();
				} else {
					this.cipher.setSecureKey(secureKey);
				}
			} else {
				// A derived key takes precedence. If derivation throws, the key from mTK_secureKey
				// is used instead, and getByteArrayExtra returns null when that extra is absent.
				try {
					secureKey = generateKey(this.keyBytes);
				} catch (Exception e) {
					DebugLog.logDebug(KeyedCipherBase
							.xorDecode(emptyValue), 
							e.getStackTrace().toString());

					secureKey = null;
				}

				if (secureKey == null)
					secureKey = intent.getByteArrayExtra("mTK_secureKey");
				this.cipher.setSecureKey(secureKey);
			}
		} else {
			this.cipher.generateSecureKey();
		}
		int j = intent.getIntExtra("mTK_keypadType", 5);

		int inputType = intent.getIntExtra("mTK_inputType", 0);

		int maxLength = intent.getIntExtra("mTK_maxLength", 16);

		int minLength = intent.getIntExtra("mTK_minLength", 0);

		String label = intent.getStringExtra("mTK_label");

		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);

		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");

		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);

		boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);

		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);

		// Non-positive maxLength becomes 16 and negative minLength becomes 0; an input type
		// outside 0 to 4 becomes 0.
		if (maxLength <= 0) {
			maxLength = 0x10;
		}
		if (minLength < 0) {
			minLength = 0;
		}
		if ((inputType != 0) && (inputType != 1) && (inputType != 2) && (inputType != 3) && (inputType != 4)) {
			inputType = 0;
		}
		if (label == null) {
			label = emptyValue;
		}
		int sendPlainInput = intent.getIntExtra("", 0);

		if (sendPlainInput != 1)
			sendPlainInput = 0;
		String hint = intent.getStringExtra("mTK_setHint");

		int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);

		String maxLengthMessage = intent
				.getStringExtra("mTK_maxLengthMessage");

		String minLengthMessage = intent
				.getStringExtra("mTK_minLengthMessage");

		if (hint == null) {
			// The default hint is Korean for "this is a secure input field".
			hint = "보안입력필드입니다.";
		}
		int marginX = intent.getIntExtra("mTK_SetKeypadMargin",
				0);

		int marginY = intent.getIntExtra(
				"mTK_SetKeypadTopMargin", 0);

		int highestMarginY = intent.getIntExtra(
				"mTK_SetKeypadHighestTopMargin", 0);

		// Margins arrive in dp and are converted with scaledDensity, so 10 at 3.0 gives 30 px.
		marginX = (int) (marginX * this.density);
		marginY = (int) (marginY * this.density);
		highestMarginY = (int) (highestMarginY * this.density);

		int charReduceRate = intent.getIntExtra(
				"mTK_SetEditCharReduceRate", 40);

		// Rates below 30 or above 100 fall back to 30, not to the default of 40.
		if ((charReduceRate < 30) || (charReduceRate > 100)) {
			charReduceRate = 30;
		}

		boolean playSound = intent.getBooleanExtra("mTK_PlayResButtonSound",
				false);

		int buttonEventType = intent.getIntExtra(
				"mTK_ButtonEventListenerType", 0);

		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);

		boolean speakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword",
				false);

		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption",
				false);

		int language = intent.getIntExtra("mTK_Language", 0);

		this.clearButtonEnabled = intent.getBooleanExtra("mTK_Use_ClearButton",
				true);

		this.hideInputLabel = intent.getBooleanExtra("mTK_popover_inputLabel_hide",
				false);

		this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture",
				false);

		this.hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay",2);

		this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt",
				true);

		this.dialogTitle = intent.getStringExtra("mTK_alertdialog_title");

		dummyString = intent.getStringExtra("mTK_use_dummy_string");

		this.rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");
		this.viewData.keypadType = j;
		this.viewData.inputType = inputType;
		this.viewData.label = label;
		this.viewData.currentKeypadType = j;
		this.viewData.maxLength = maxLength;
		this.viewData.minLength = minLength;
		this.viewData.sendPlainInput = sendPlainInput;
		this.viewData.disableSymbol = disableSymbol;
		this.viewData.disableSpace = disableSpace;
		this.viewData.sequentialKey = sequentialKey;
		this.viewData.hint = hint;
		this.viewData.hintTextSize = hintTextSize;
		this.viewData.maxLengthMessage = maxLengthMessage;
		this.viewData.minLengthMessage = minLengthMessage;
		this.viewData.keypadMarginX = marginX;
		this.viewData.keypadMarginY = marginY;
		this.viewData.keypadHighestMarginY = highestMarginY;
		this.viewData.charReduceRate = charReduceRate;
		this.viewData.showCursor = showCursor;
		this.viewData.disableSymbolMessage = disableSymbolMessage;
		this.viewData.playSound = playSound;
		this.viewData.buttonEventType = buttonEventType;
		this.viewData.useTalkBack = useTalkBack;
		this.viewData.speakPassword = speakPassword;
		this.viewData.useShiftOption = useShiftOption;
		this.viewData.alertTitle = this.dialogTitle;
		this.viewData.language = language;
		this.viewData.useClearButton =  this.clearButtonEnabled;
		j = this.viewData.keypadMarginX;
		// Resets indicators, length, data and dummy string, and refreshes hint and buttons, before
		// the field is measured and restyled.
		ClearAllData();
		// baseTextSize is read before the hint size is applied, so masked views keep the field's
		// own size; unit 2 in setTextSize is sp.
		this.baseTextSize = this.inputField.getTextSize();
		if (this.viewData.hintTextSize > 0) {
			this.inputField.setTextSize(2, this.viewData.hintTextSize);
		}

		if (this.viewData.inputValue.length() > 0)
			if ((this.viewData.inputType == 0)
					|| (this.viewData.inputType == 2)
					|| (this.viewData.inputType == 3)
					|| (this.viewData.inputType == 4))
				restoreIndicators();
			else
				addPlaceholders();
		if ((this.clearButton != null) && (this.clearButtonEnabled)) {
			this.clearButton.setOnClickListener(this);
		}
		// Without the clear button, the scroll view gets an 8 dp margin on each side; unit 1 in
		// applyDimension is dip.
		if (!this.clearButtonEnabled) {
			if (this.clearButton != null)
				this.clearButton.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) this.scrollView
					.getLayoutParams();
			int margin = (int) TypedValue.applyDimension(1, 8.0F, this.context
					.getResources().getDisplayMetrics());
			marginParams.setMargins(margin, 0, margin, 0);
		}

		if (this.keypadView != null)
			this.keypadView.setVisibility(View.INVISIBLE);
		if (this.viewData.playSound){
			loadSounds(this.context);
		}
	}

	private void markKeyPressed(KeyButton key) {
		boolean bool = this.viewData.playSound;
	}

	/**
	 * Masks the last character, stops the hide timer, hides the clear button and passes
	 * done(intent) with the result extras to the listener. The input itself is not cleared here.
	 */
	private void completeInput(String errorMessage) {
		if (this.viewData.showCursor)
			removeCursor(this.indicatorLayout);
		updateIndicator();
		this.handler.removeCallbacks(this.hideRunnable);

		if ((this.clearButton != null) && (this.clearButtonEnabled)) {
			this.clearButton.setVisibility(View.INVISIBLE);
		}

		if (this.actionListener != null) {
			Intent intent = new Intent();
			if ((errorMessage != null) && (errorMessage.length() > 0)) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}
			putResultExtras(intent);
			this.actionListener.done(intent);
		}
	}

	/**
	 * Empties the indicator layout, drops the encrypted data and dummy string, and sets the length
	 * to 0, then updates hint, clear button and done key. The secure key is kept.
	 */
	public void ClearAllData() {
		if (this.indicatorLayout.getChildCount() > 0) {
			this.indicatorLayout.removeAllViews();
		}
		this.viewData.encryptedData = null;
		this.viewData.inputLength = 0;
		this.viewData.inputValue = emptyValue;
		updateHint();
	}

	/**
	 * Rebuilds and reshows the keypad with the kind and animation stored by showKeypad, keeping
	 * the entered data. Width 0 means 90% of the display width in dp, capped at 700 dp (200 dp for
	 * type 4), then converted back to px. A 400 dp display gives 360 dp, and a 900 dp one gives
	 * 700 dp.
	 */
	public void changeOrientation(View anchor, int yOffset, int width) {
		String serviceName = PopupWindows.decodeString(emptyValue);
		WindowManager windowManager = (WindowManager) this.context.getSystemService(serviceName);

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		DebugLog.logDebug(KeyedCipherBase.xorDecode(emptyValue),
				new StringBuilder().insert(0, PopupWindows.decodeString(emptyValue))
				.append(screenWidth).append(KeyedCipherBase.xorDecode(emptyValue)).append(screenHeight).toString());

		byte[] secureKey = this.cipher.getSecureKey();
		if ((secureKey == null) || (secureKey.length == 0)) {
			this.cipher.generateSecureKey();
		}
		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.VISIBLE);
		}

		Display display = ((WindowManager) this.context.getSystemService(serviceName)).getDefaultDisplay();

		int maxWidth = this.largeWidth;
		if (this.keypadKind == 4) {
			maxWidth = this.smallWidth;
		}
		if (width == 0) {
			width = (int) (0.9F * Utils.convertPixelsToDp(display.getWidth(), this.context));
			width = (int) Utils.convertDpToPixel(width > maxWidth ? maxWidth : width, this.context);
		}
		openKeypad(this.keypadKind, width);
		this.keypadWidth = width;
		resumeCursor();
		updateHint();

		if ((this.animStyle >= 1) && (this.animStyle <= 5)) {
			this.popup.setAnimStyle(this.animStyle);
		}
		// If the new keypad reports itself disabled, the input is cleared and the popup is not
		// shown.
		if (!this.keypadView.isKeypadEnabled()) {
			ClearAllData();
			return;
		}

		int labelId = this.resources.getIdentifier(
				KeyedCipherBase.xorDecode(emptyValue), PopupWindows.decodeString(emptyValue),
				this.context.getPackageName());

		TextView labelView = (TextView) this.popup.getRootView().findViewById(labelId);

		labelView.setText(this.viewData.label);
		
		this.popup.show(anchor, yOffset, width);

		this.finished = false;
	}

	/**
	 * Closes the popup from outside and reports done or cancel. finished is set first, so a cancel
	 * also wipes the input after the listener call.
	 */
	public void finishTransKey(boolean complete) {
		updateHint();
		this.finished = true;
		this.popup.dismiss();
		if (complete)
			completeInput(null);
		else
			cancelInput(null);
	}

	public byte[] generateKey(byte[] password) throws GeneralSecurityException {
		// PBKDF2 over the given bytes with an empty salt, 1024 iterations and a length of 16,
		// using the algorithm from HmacSelector.
		return Pbkdf2.pbkdf2(HmacSelector.getAlgorithm(), password, new byte[0], 1024, 16);
	}

	public int getInputLength() {
		return this.viewData.inputLength;
	}

	public byte[] getSecureKey() {
		return this.cipher.getSecureKey();
	}

	/**
	 * Looks the views up in the context, which must be an Activity, before reading the intent.
	 * FLAG_SECURE is set on API 14 and up when mTK_Prevent_Capture is true.
	 */
	public void init(Intent intent, int editTextId, int scrollViewId, int indicatorLayoutId, int clearButtonId, int paramInt5) {
		this.inputField = ((EditText) ((Activity) this.context).findViewById(editTextId));

		this.indicatorLayout = ((LinearLayout) ((Activity) this.context).findViewById(indicatorLayoutId));

		this.scrollView = ((HorizontalScrollView) ((Activity) this.context).findViewById(scrollViewId));

		this.clearButton = ((ImageButton) ((Activity) this.context).findViewById(clearButtonId));

		readIntent(intent);

		if ((this.preventCapture) && (Build.VERSION.SDK_INT >= 14))
			((Activity) this.context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Same as the id-based variant but with the views passed in; the Activity cast happens only
	 * when capture prevention applies.
	 */
	public void init(Intent intent, EditText editText, HorizontalScrollView scrollView, LinearLayout indicatorLayout, ImageButton clearButton) {
		this.inputField = editText;

		this.indicatorLayout = indicatorLayout;

		this.scrollView = scrollView;

		this.clearButton = clearButton;

		readIntent(intent);

		if ((this.preventCapture) && (Build.VERSION.SDK_INT >= 14))
			((Activity) this.context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	/**
	 * Reports the popup window's state, while isShown reports the keypad view's.
	 */
	public boolean isShowKeypad() {
		return this.popup.isShowing();
	}

	public boolean isShown() {
		if (this.keypadView != null) {
			return this.keypadView.isShown();
		}

		return false;
	}

	/**
	 * For the clear button, cancels any toast and the hide timer, wipes the input, restores cursor
	 * and hint, and reports input(2). Clicks are ignored while no action listener is set.
	 */
	@Override
	public void onClick(View view) {
		if ((this.actionListener != null) && (this.clearButton != null)
				&& (view.getId() == this.clearButton.getId())) {
			if (this.toast != null) {
				this.toast.cancel();
			}
			this.handler.removeCallbacks(this.hideRunnable);

			ClearAllData();
			resumeCursor();
			updateHint();

			if (this.actionListenerEx != null)
				this.actionListenerEx.input(2);
		}
	}

	@Override
	public void onDrawPopup(KeyButton key) {
		DebugLog.logDebug("TransKeyCtrl", PopupWindows.decodeString(""));
	}

	/**
	 * Dispatches by key code: -8 deletes and reports input(1), -6 shifts, -5 is done, -10 cancels,
	 * -1 switches keypad family, -2 opens symbols, -3 returns from symbols, and anything else is
	 * typed. Done, cancel and a blocked space return early; every other path ends with the key
	 * sound and a hint refresh.
	 */
	@Override
	public void onKey(KeyButton key) {
		int i = 1;
		if (key.code == -8) {
			deleteLastInput();
			if (this.actionListenerEx != null)
				this.actionListenerEx.input(i);
		} else if (key.code == -6) {
			toggleShift();
		} else {if (key.code == -5) {
				// Done below minLength keeps the keypad open and shows the dialog: with minLength
				// 6 and 4 keys entered, the dialog appears.
				if ((this.viewData.minLength > 0)
						&& (this.viewData.inputLength < this.viewData.minLength)) {
					showConfirmDialog();
				} else
				{
					if (this.viewData.showCursor) {
						removeCursor(this.indicatorLayout);
					}
					this.finished = true;
					this.popup.dismiss();
					completeInput(null);

					// Done plays its sound here because it returns before the common sound call.
					playKeySound(key);
				}

				return;
			}
			if (key.code == -10) {
				if (this.viewData.showCursor) {
					removeCursor(this.indicatorLayout);
				}
				// finished makes cancelInput wipe the data once the listener has its intent.
				this.finished = true;
				this.popup.dismiss();
				cancelInput(null);

				return;
			}

			if (key.code == -1)	{
				// Without sequentialKey, -1 rebuilds the current keypad type; with it, the letter
				// families 5/6 and 7/8 alternate.
				if (!this.viewData.sequentialKey) {
					switchKeypad(this.keypadView.keypadType);
				} else if ((this.keypadView.keypadType == 5)
						|| (this.keypadView.keypadType == 6)) {
					switchKeypad(7);
				} else if ((this.keypadView.keypadType == 7)  || (this.keypadView.keypadType == 8)) {
					switchKeypad(5);
				}

			} else if (key.code == -2)
			{
				// With symbols disabled, an alert is shown instead. It uses disableSymbolMessage
				// when set and the same title rule as showConfirmDialog.
				if (this.viewData.disableSymbol) {
					String str1 = emptyValue;
					String buttonText = PopupWindows.decodeString(str1);
					if (this.viewData.language == 0)
						buttonText = PopupWindows.decodeString(str1);
					else if (this.viewData.language == 2)
						buttonText = KeyedCipherBase.xorDecode(str1);
					String message = KeyedCipherBase.xorDecode(str1);
					if ((this.viewData.disableSymbolMessage != null)
							&& (this.viewData.disableSymbolMessage.length() > 0))
						message = this.viewData.disableSymbolMessage;
					AlertDialog.Builder builder = null;
					if ((this.dialogTitle != null) && (this.dialogTitle.length() > 0)) {
						builder = new AlertDialog.Builder(
								this.context).setTitle(this.dialogTitle).setMessage(
								message);
						builder.setPositiveButton(buttonText, new TitledAlertListener(this));
						builder.show();
					} else {
						builder = new AlertDialog.Builder(
								this.context).setTitle(message);

						builder.setPositiveButton(buttonText, new AlertListener(this));

						builder.show();
					}
				} else {
					// Remembers the keypad to return to, unless symbols are already open, so that
					// -3 can restore it.
					if (this.keypadView.keypadType != 9) {
						this.viewData.previousKeypadType = this.keypadView.keypadType;

						switchKeypad(9);
					}
				}
			} else if (key.code == -3)
			{
				// previousKeypadType 0 means none was stored, so keypad 5 is used.
				if (this.viewData.previousKeypadType == 0) {
					this.viewData.previousKeypadType = 5;
				}

				switchKeypad(this.viewData.previousKeypadType);
			} else
			{
				// With disableSpace, the space key returns at once, so it plays no sound and the
				// hint is not refreshed.
				if (this.viewData.disableSpace) {
					if (key.code == -4) {
						return;
					}

				}

				if (handleKeyInput(key)) {
					if (this.actionListenerEx != null) {
						this.actionListenerEx.input(0);
					}
				}
			}

		}

		playKeySound(key);
		updateHint();
	}

	/**
	 * Removes the cursor. resumeCursor adds one without checking for an existing cursor, so the
	 * two calls should be paired.
	 */
	public void pauseCursor() {
		if (this.viewData.showCursor)
			removeCursor(this.indicatorLayout);
	}

	public void resumeCursor() {
		if (this.viewData.showCursor)
			addCursor(this.indicatorLayout, this.context);
	}

	/**
	 * Stores the flag for later openKeypad calls and applies it at once.
	 */
	public void setReArrangeKeapad(boolean reArrange) {
		this.reArrange = reArrange;

		KeypadLayoutHelper.setReArrange(this.context, reArrange);
	}

	/**
	 * Replaces the cipher key; blocks already stored were encrypted under the previous key.
	 */
	public void setSecureKey(byte[] secureKey) {
		this.cipher.setSecureKey(secureKey);
	}

	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.actionListener = listener;
	}

	public void setTransKeyListenerCallback(ITransKeyCallbackListener listener) {
		this.callbackListener = listener;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
		this.actionListenerEx = listener;
	}

	/**
	 * Shows the popup keypad at anchor. A negative license result cancels through actionListener,
	 * which must be set, with an error message and a toast, and nothing opens. Otherwise a key is
	 * ensured, the data is optionally cleared, and kind and animation are stored for
	 * changeOrientation. The width is computed as in changeOrientation, and the keypad is built
	 * and shown. Animation values outside 1 to 5 leave the popup's style unchanged.
	 */
	public void showKeypad(int keypadType, int width, View anchor,
			int yOffset, int anim, boolean clearData) {
		int i = new LicenseChecker(this.context, this.viewData.licenseMode).checkDefaultOption();

		if (i < 0) {
			Intent localIntent = new Intent();

			localIntent.putExtra(
					"mTK_errorMessage",
					new StringBuilder().insert(0, PopupWindows.decodeString(emptyValue)).append(i).toString());

			this.actionListener.cancel(localIntent);
			Toast.makeText(
					this.context,
					new StringBuilder().insert(0, KeyedCipherBase.xorDecode(emptyValue))
							.append(i).toString(), 1).show();

			return;
		}

		byte[] secureKey = this.cipher.getSecureKey();
		if ((secureKey == null) || (secureKey.length == 0)) {
			this.cipher.generateSecureKey();
		}
		if (this.keypadView != null) {
			this.keypadView.setVisibility(View.VISIBLE);
		}

		if (clearData) {
			ClearAllData();
		}
		this.keypadKind = keypadType;
		this.animStyle = anim;

		Display display = ((WindowManager) this.context.getSystemService(PopupWindows.decodeString(""))).getDefaultDisplay();

		int maxWidth = this.largeWidth;
		if (keypadType == 4) {
			maxWidth = this.smallWidth;
		}
		if (width == 0) {
			width = (int) (0.9F * Utils.convertPixelsToDp(display.getWidth(), this.context));
			width = (int) Utils.convertDpToPixel(width > maxWidth ? maxWidth : width, this.context);
		}
		this.keypadWidth = width;
		openKeypad(keypadType, width);
		resumeCursor();
		updateHint();

		if ((anim >= 1) && (anim <= 5)) {
			this.popup.setAnimStyle(anim);
		}
		if (!this.keypadView.isKeypadEnabled()) {
			ClearAllData();
			return;
		}

		int labelId = this.resources.getIdentifier(
				KeyedCipherBase.xorDecode(emptyValue), PopupWindows.decodeString(emptyValue),
				this.context.getPackageName());

		TextView labelView = (TextView) this.popup.getRootView().findViewById(labelId);

		// With hideInputLabel set, the text is still assigned but the label view is hidden.
		if (this.hideInputLabel){
			if (labelView != null) {
				labelView.setText(this.viewData.label);
				labelView.setVisibility(View.GONE);
			}
		}else{
			if (labelView != null) {
				labelView.setText(this.viewData.label);
			}
		}
		
		this.popup.show(anchor, yOffset, width);

		this.finished = false;
	}

	/**
	 * Converts hex pairs to bytes, high digit first, so "0aff" gives {0x0A, (byte) 0xFF}. The
	 * string must have an even length.
	 */
	public byte[] toByteArray(String hex) {
		int length = hex.length();
		byte[] bytes = new byte[length / 2];
		for (int j = 0; j < length; j += 2) {
			bytes[(j / 2)] = ((byte) ((Character.digit(
					hex.charAt(j), 16) << 4) + Character
					.digit(hex.charAt(j + 1), 16)));
		}

		return bytes;
	}

}
