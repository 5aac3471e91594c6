/*
 * Drives a secure on-screen keypad shown inside an activity's FrameLayout, with key popups drawn
 * in a RelativeLayout overlay. Each character key press is packed into a 16-byte block, encrypted
 * with TransKeyCipher and appended to settings.cipherData, while one random printable character
 * per key is appended to settings.dummyData as the visible placeholder. init must run first: it
 * stores the two views and builds settings and the cipher from intent extras. showKeypad then
 * clears the input and builds a KeypadView through showKeypadType, and KeypadView reports presses
 * back through onKey and onDrawPopup. On completion or cancel, putCipherExtras packs hex
 * ciphertext, HMAC-prefixed and padded variants and the secure key into an Intent for the
 * ITransKeyActionListener.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.SecureRandomHelper;
import com.quarira.transkey.k.LicenseChecker;
import com.quarira.transkey.crypto.Pbkdf2;
import com.quarira.transkey.pattern.zhanghai.StringTable;
import com.quarira.transkey.crypto2.HmacSelector;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

@Deprecated
public class TransKeyWebCtrl implements IKeypadActionListener {

	/**
	 * Tag for the debug lines logged when a keypad is shown, finished or cancelled.
	 */
	private static final String LOG_TAG = "TransKeyCtrl";

	private final String emptyString = "";

	/**
	 * Drawable name prefixes used by refreshDisplay: index 0 for lowercase letters, 1 for
	 * uppercase, 2 for digits and for symbols with table index 10 to 20, and 3 for the remaining
	 * symbols.
	 */
	static String[] resPrefixes = { StringTable.decode(""), CipherState.decode(""), StringTable.decode(""),
			CipherState.decode(""), StringTable.decode("") };
	/**
	 * Looked up by refreshDisplay for every character except the last one when inputType is 1, 2,
	 * 3 or 4.
	 */
	static String inputPasswordResName = "transkey_input_password";
	static String cursorResName = "transkey_cursor";

	/**
	 * Static, so it is shared by every instance. When true, the done key (-5) clears the input
	 * instead of finishing, and reaching maxLength finishes the keypad automatically at the end of
	 * onKey.
	 */
	protected static boolean clearAllMode = false;

	/**
	 * The keypad currently placed in keypadContainer. showKeypadType replaces it with a new
	 * instance unless needsRebuild is set.
	 */
	private KeypadView keypadView;

	private Context context;

	/**
	 * Used as the debug tag for key handling and popup logs.
	 */
	private final String className = getClass().getSimpleName();

	private Handler handler = new Handler();

	/**
	 * Counter exposed by getCurrentIdx. It rises with each input(0) or input(2) notification and
	 * falls only in BackSpace, and only while actionListenerEx is set.
	 */
	private int currentIdx = 0;

	/**
	 * Top of the window's visible display frame, subtracted from popup top margins. It is filled
	 * once by captureVisibleTop, which is guarded by visibleTopCaptured.
	 */
	int visibleTop = 0;

	boolean visibleTopCaptured = false;

	/**
	 * Set by setCustomNaviImagePrefix; stays empty when the prefix passed in is null or empty.
	 */
	String naviImagePrefix = emptyString;

	/**
	 * Drawable name of the most recently entered or previewed key, written by updateImageName,
	 * onDrawPopup and refreshDisplay.
	 */
	String currentImageName = emptyString;

	/**
	 * Read from the "mTK_Hide_Timer_Delay" extra, with a default of 2.
	 */
	int hideTimerDelay = 2;

	/**
	 * Set by the -1 key so that the next showKeypadType calls reArrangeKey on the existing view
	 * instead of building a new one. showKeypadType clears it at the end of every call that passes
	 * the license check.
	 */
	boolean needsRebuild = false;

	int delayCounter = 0;

	boolean unusedFlag = true;

	Resources resources;

	ITransKeyActionListener actionListener;

	ITransKeyCallbackListener callbackListener;

	ITransKeyActionListenerEx actionListenerEx;

	/**
	 * Per-session configuration and input state: cipherData, inputLength and dummyData.
	 * readIntentExtras replaces it, so most public methods dereference it and need init to have
	 * run.
	 */
	TransKeyViewData settings;

	/**
	 * Stays 0 until loadSounds finds and loads the click sound; playKeySound plays only when it is
	 * non-zero.
	 */
	private int clickSoundId;

	Window window = null;

	/**
	 * Created by readIntentExtras from the "mTK_cryptAlgorithm" extra, or "SEED" when that extra
	 * is absent. It holds the session key that every block and HMAC uses.
	 */
	private TransKeyCipher cipher;

	/**
	 * The display's scaledDensity, used to turn the margin extras into pixels.
	 */
	private float density;

	Toast toast = null;

	/**
	 * Overlay for the key popups: a child tagged 0 is the background button and a child tagged 1
	 * is the key image button.
	 */
	RelativeLayout keypadLayer = null;

	private KeypadView[] keypadCache;

	/**
	 * Every entry is set to true by setAllFlags, from readIntentExtras and
	 * showKeypad_changeOrientation.
	 */
	private boolean[] keypadReady;

	/**
	 * Host view; after each showKeypadType its only child is keypadView.
	 */
	private FrameLayout keypadContainer;

	/**
	 * Popup background for keys with alignment 0. defaultDrawable is used for alignment 10,
	 * secondaryDrawable for other alignments, and backgroundDrawable for keypad type 4.
	 * loadButtonDrawables reloads all four.
	 */
	private Drawable primaryDrawable;

	private Drawable secondaryDrawable;

	private Drawable backgroundDrawable;

	private Drawable defaultDrawable;

	private SoundPool soundPool;

	/**
	 * Passed to KeypadLayoutHelper.setReArrange before every keypad build, and reset to true there
	 * by finishTransKey.
	 */
	boolean reArrangeKeypad;

	private LinearLayout.LayoutParams layoutParams;
	/**
	 * Shift lock state. With useShiftOption, false while an uppercase layout is shown means a
	 * one-shot shift that handleCharKey undoes after the next character.
	 */
	boolean shiftToggled;
	/**
	 * Taken from the keypad after each build, and multiplied into the intrinsic drawable sizes
	 * when sizing popups.
	 */
	float scaleRate;
	/**
	 * Copied from preventCapture; init uses it to set FLAG_SECURE on the window.
	 */
	boolean secureWindow;
	/**
	 * animateIn and animateOut run only when this is true and animationsDisabled is false.
	 */
	boolean animateKeypad;
	private boolean useKeypadAnimation;
	boolean animationsDisabled;
	boolean unusedFlagB;
	/**
	 * When empty, alert dialogs show their message as the title and have no separate message.
	 */
	String dialogTitle;
	boolean unusedFlagNa;
	/**
	 * When true, a full input calls callbackListener.maxTextSizeCallback instead of showing a
	 * toast; useCustomMinAlert does the same for the minimum-length check.
	 */
	boolean useCustomMaxAlert;
	boolean useCustomMinAlert;
	private boolean unusedFlagBb;
	/**
	 * Last requested keypad type, reused by showKeypad_changeOrientation to rebuild the same
	 * layout.
	 */
	int keypadType;

	private float unusedFloat;

	/**
	 * Pixels added to each popup's top margin. While it is non-zero, popups are skipped entirely
	 * on keypad type 4.
	 */
	private int heightOnKeypress;

	private int unusedCounter;


	/**
	 * Needs an Activity context, because the cast to Activity is how the window is obtained.
	 * Margins are later scaled by scaledDensity rather than density.
	 */
	@Deprecated
	public TransKeyWebCtrl(Context articleContext) {
        keypadCache = new KeypadView[5];
        keypadReady = new boolean[5];
		this.resources = null;
		this.reArrangeKeypad = true;
		this.layoutParams = null;
		this.shiftToggled = false;
		this.scaleRate = 0.0f;
		this.secureWindow = false;
		this.animateKeypad = false;
		this.useKeypadAnimation = true;
		this.animationsDisabled = false;
		this.unusedFlagB = false;
		this.dialogTitle = this.emptyString;
		this.unusedFlagNa = false;
		this.useCustomMaxAlert = false;
		this.useCustomMinAlert = false;
		this.unusedFlagBb = false;
		this.unusedFloat = 0.0f;
		this.heightOnKeypress = 0;
		this.unusedCounter = 0;
		this.context = articleContext;
		this.resources = this.context.getResources();
		this.window = ((Activity) this.context).getWindow();
		
		float heightPixels = this.context.getResources().getDisplayMetrics().scaledDensity;
		this.density = heightPixels;
	}

	/**
	 * Picks a placeholder character for dummyData: nextInt(93) gives 0 to 92, and adding 33 gives
	 * codes 33 to 125, so '!' through '}'. The result does not depend on charCode. It returns '\0'
	 * when the SecureRandom algorithm is unavailable.
	 */
	private char randomChar(int charCode) {
		try {
			SecureRandom rand = SecureRandom.getInstance(StringTable.decode(""));
			int randInt = rand.nextInt(93);
			int asChar = randInt + 33;
			return (char) asChar;
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug(CipherState.decode(""),
					e.getStackTrace().toString());
		}
		return '\000';
	}

	/**
	 * Each position is independently a letter a to z (97 plus 0 to 25) or a digit 0 to 9, chosen
	 * by a coin flip. A zero or negative length gives an empty string because the loop never runs.
	 */
	private String randomString(int valLen) {
		SecureRandomHelper secureRandomHelper = SecureRandomHelper.getInstance();

		StringBuffer str = new StringBuffer();

		int num;
		for (int i = 0; i < valLen; i++) {
			if (secureRandomHelper.nextBoolean()) {
				num = secureRandomHelper.nextInt(26) + 97;
				str.append((char) num);
			} else {
				str.append(secureRandomHelper.nextInt(10)); // 0~9
			}
		}

		return str.toString();
	}

	/**
	 * Builds the RSA-format result. The session key is encrypted with the base64 X.509 public key
	 * from settings, base64-encoded, formatted and stripped. It is then laid out as key-length
	 * field, encoded key, random padding, data-length field and the data string itself. Any
	 * exception, such as a malformed key, makes the method return null.
	 */
	private String encryptWithRsa(String cipherDataExPadding, byte[] secureKey) {
		try {
			// 1. base64 convert public key string to public key
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
					Base64.decode(settings.rsaPublicKey, Base64.DEFAULT));
			KeyFactory kf = KeyFactory.getInstance(CipherState.decode(""));
			PublicKey publicKey = kf.generatePublic(publicKeySpec);

			// 2. encrypt session key(secureKey) with public key
			Cipher cipher = Cipher.getInstance(StringTable.decode(""));
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			byte[] encrypted = cipher.doFinal(secureKey);
			String encodedKey = Base64.encodeToString(encrypted, Base64.DEFAULT);
			encodedKey = String.format(CipherState.decode(""), encodedKey);

			// Removes every occurrence of a fixed string, so the length measured next is that of
			// the stripped text.
			encodedKey = encodedKey.replace(StringTable.decode(""), "");

			// add pad
			final int bufferSize = 256;
			// The pad brings the encoded key plus padding to 256 characters. For example, a
			// 172-character key gets 84 random characters.
			String buffer = randomString(bufferSize - encodedKey.length());

			// sessionKeyLength + sessionKey + pad + dataLength + data
			String sessionKeyLength = String.valueOf(encodedKey.length());
			String dataLength = String.valueOf(cipherDataExPadding.length());

			int sessionKeyLengthLength = sessionKeyLength.length();
			int dataLengthLength = dataLength.length();

			// Prepends one copy of a fixed string for each digit short of four. For example, a
			// length of 172 has three digits, so one copy is added.
			for (int i = 0; i < 4 - sessionKeyLengthLength; i++) {
				sessionKeyLength = CipherState.decode("") + sessionKeyLength;
			}
			for (int i = 0; i < 4 - dataLengthLength; i++) {
				dataLength = StringTable.decode("") + dataLength;
			}

			// The data argument here is the unpadded HMAC-prefixed string built by
			// putCipherExtras.
			return sessionKeyLength + encodedKey + buffer + dataLength
					+ cipherDataExPadding;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shift handling for the letter layouts. Type 5 is lowercase qwerty, 6 uppercase qwerty, 7
	 * lowercase sequential and 8 uppercase sequential, as decoded in refreshDisplay. With
	 * useShiftOption, the first shift goes to uppercase with shiftToggled false (one-shot), the
	 * second locks it, and the third returns to lowercase. Without it, shift simply toggles the
	 * pair. Other types are unchanged.
	 */
	private void onKeyTypeChanged() {
		switch (this.keypadView.keyPadType) {
		case 5: {
			showKeypadType(6);
			break;
		}

		case 6: {
			// Only this 5/6 branch mirrors the state into settings.shiftOn; the 7/8 branch updates
			// shiftToggled alone.
			if (this.settings.useShiftOption) {
				if (!this.shiftToggled) {
					TransKeyViewData tempSettings = this.settings;
					this.shiftToggled = true;
					tempSettings.shiftOn = true;
					this.showKeypadType(6);
					break;
				}
				TransKeyViewData tempSettings = this.settings;
				this.shiftToggled = false;
				tempSettings.shiftOn = false;
				this.showKeypadType(5);
				break;
			}
			this.showKeypadType(5);
			break;
		}

		case 7: {
			this.showKeypadType(8);
			break;
		}
		case 8: {
			if (this.settings.useShiftOption) {
				if (this.shiftToggled) {
					this.shiftToggled = false;
					this.showKeypadType(7);
					break;
				}
				this.shiftToggled = true;
				this.showKeypadType(8);
				break;
			}
			this.showKeypadType(7);
			break;
		}
		}
	}

	/**
	 * Rebuilds the keypad for the given type. A license check runs on every call, and a negative
	 * result shows the code in a long toast and leaves the current keypad untouched. Otherwise
	 * drawables are reloaded, because orientation may have changed. The old view is hidden, and it
	 * is either re-arranged in place or recycled and replaced by a new KeypadView that reports
	 * back to this object. The view then becomes the container's only child and is made visible.
	 */
	private void showKeypadType(int keypadType) {
		LicenseChecker checker = new LicenseChecker(this.context, this.settings.licenseKey);
		int result = checker.checkDefaultOption();

		if (result < 0) {
			Toast.makeText(this.context, StringTable.decode("") + result, 1).show();

			return;
		}

		// Stored in both places, so showKeypad_changeOrientation and KeypadView see the same type.
		this.keypadType = keypadType;
		settings.keypadType = keypadType;

		loadButtonDrawables();

		if (this.keypadView != null) {
			this.keypadView.setVisibility(4);
		}

		KeypadLayoutHelper.setReArrange(this.context, this.reArrangeKeypad);

		if (this.needsRebuild) {
			if (this.keypadView != null) {
				this.keypadView.reArrangeKey();
			}
		} else {
			recycleView(this.keypadView);
			this.keypadView = new KeypadView(this.context, this.settings,
					this.needsRebuild, null);
			this.keypadView.setKeypadActionListener(this);
		}
		// The scale is read after the build because placeKeyButtons sizes popups with it.
		this.scaleRate = this.keypadView.getScaleRate();
		this.keypadContainer.removeAllViews();
		this.keypadContainer.addView(this.keypadView);
		this.needsRebuild = false;
		this.keypadView.setVisibility(0);

		DebugLog.logDebug(this.LOG_TAG,
				new StringBuilder().insert(0, CipherState.decode("")).append(keypadType).append(StringTable.decode(""))
						.append(this.keypadView).toString());
	}

	/**
	 * Resolves the four popup backgrounds by resource name in the app's own package; getIdentifier
	 * returns 0 for a missing name.
	 */
	private void loadButtonDrawables() {
		String str = this.context.getPackageName();
		
		int backgroundResId = this.resources.getIdentifier(StringTable.decode(""),
				CipherState.decode(""), str);
		this.backgroundDrawable = this.resources.getDrawable(backgroundResId);

		Configuration config = this.resources.getConfiguration();
		int orientation = config.orientation;
		// The background is stretched vertically by numberHeight only when not in landscape
		// (orientation 2) and only when numberHeight was supplied as non-zero.
		if (orientation != 2 && this.settings.numberHeight != 0.0f) {
			this.backgroundDrawable = scaleDrawable(this.backgroundDrawable);
		}

		int primaryResId = this.resources.getIdentifier(StringTable.decode(""),
				CipherState.decode(""), str);
		
		this.primaryDrawable = this.resources.getDrawable(primaryResId);

		int secondaryResId = this.resources.getIdentifier(StringTable.decode(""),
				CipherState.decode(""), str);
		// Falls back to a second resource name when the first secondary background does not exist.
		if (secondaryResId == 0) {
			secondaryResId = this.resources.getIdentifier(StringTable.decode(""),
					CipherState.decode(""), str);
		}

		this.secondaryDrawable = this.resources.getDrawable(secondaryResId);

		int defaultResId = this.resources.getIdentifier(StringTable.decode(""),
				CipherState.decode(""), str);
		
		this.defaultDrawable = this.resources.getDrawable(defaultResId);
	}

	/**
	 * Normal completion path, and also the path taken with an exception message when encryption
	 * fails. It does nothing while no keypad exists. It hides the container and, when
	 * actionListener is set, sends the result Intent through done().
	 */
	private void finishWithError(String message) {
		if (keypadView == null)
			return;
		else {
			DebugLog.logDebug(
					LOG_TAG,
					new StringBuilder()
							.insert(0, CipherState.decode(""))
							.append(this.keypadView.keyPadType)
							.append(StringTable.decode(""))
							.append(this.keypadView)
							.toString());
			animateOut(this.keypadContainer);

			if (!this.animationsDisabled) {
				this.keypadContainer.setVisibility(8);
			}

			if (this.actionListener != null) {
				Intent intent = new Intent();

				if ((message != null) && (message.length() > 0)) {
					// A non-empty message marks the Intent with mTK_error 0 and the message text.
					// A null or empty message adds neither.
					intent.putExtra("mTK_error", 0);

					intent.putExtra("mTK_errorMessage", message);
				}

				putCipherExtras(intent);

				this.actionListener.done(intent);
			}
		}
	}

    /**
     * Sets all five readiness flags, matching the array size allocated in the constructor.
     */
    private void setAllFlags(boolean value) {
        for (int i = 0; i < 5; i += 1) {
            this.keypadReady[i] = value;
        }
    }

	/**
	 * Slides the container up from one full height of its own below into place over 300 ms. This
	 * runs only when animateKeypad is on and animations are not disabled.
	 */
	@SuppressLint("NewApi")
	private void animateIn(ViewGroup container) {
		if (this.animateKeypad && !this.animationsDisabled) {
			AnimationSet animationSet = new AnimationSet(true);

			TranslateAnimation animation;
            animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F);

					animation.setDuration(300L);

			animationSet.addAnimation(animation);
			container.startAnimation(animationSet);
		}
	}

	private int getHeightOnKeypress() {
		return this.heightOnKeypress;
	}

	/**
	 * Handles every key that onKey did not intercept. It returns false when the input is already
	 * full or encryption failed. It returns true when a character was stored, and also for
	 * negative codes other than -4, which are passed through without any change. A stored key
	 * becomes one encrypted 16-byte block plus one placeholder character.
	 */
	private boolean handleCharKey(KeyButton keyButton) {
		DebugLog.logDebug(this.className,
				new StringBuilder().insert(0, CipherState.decode("")).append(keyButton.keyCode).toString());
		DebugLog.logDebug(this.className, StringTable.decode("")
				+ this.settings.maxLength + CipherState.decode("")
				+ settings.inputLength);

		if (keyButton.keyCode >= 0 || keyButton.keyCode == -4) {
			hideKeyButtons();

			// At the limit, a null or empty maxLengthMessage rejects the key silently. Otherwise
			// it shows a reused toast, centred horizontally and shifted by a tenth of the keypad
			// height, or fires the custom callback.
			if (this.settings.maxLength <= this.settings.inputLength) {
				if (this.settings.maxLengthMessage == null)
					return false;
				else {
					if (this.settings.maxLengthMessage.length() == 0) {
						return false;
					}

					if (!useCustomMaxAlert)

					{
						if (toast != null)
							toast.setText(settings.maxLengthMessage);
						else {
							toast = Toast.makeText(context,
									settings.maxLengthMessage, 1);
						}

						toast.setGravity(1, 0, 0
								- keypadView.layoutInfo.keypadHeight
								/ 10);
						toast.show();
					} else if (this.callbackListener != null) {
						this.callbackListener.maxTextSizeCallback();
					}
					return false;
				}
			}
			else {
				// Block layout: byte 0 is the keypad type plus 1 and byte 1 is the key code plus
				// 1. For example, code 3 on type 4 gives 5 and 4. refreshDisplay subtracts both
				// offsets again.
				byte[] idata = new byte[16];
				idata[0] = (byte) (keypadView.keyPadType + 1);
				idata[1] = (byte) (keyButton.keyCode + 1);

				// The 14 trailing bytes are random only when sameKeyEncrypt is set. Otherwise they
				// stay zero, so the same key on the same keypad always produces the same plaintext
				// block.
				if (this.settings.sameKeyEncrypt) {
					SecureRandomHelper secureRandomHelper = SecureRandomHelper
							.getInstance();
					byte[] randomData = new byte[14];
					secureRandomHelper.nextBytes(randomData);
					System.arraycopy(randomData, 0, idata, 2, randomData.length);
				}

				// Space overrides both bytes, so refreshDisplay always decodes it through
				// qwertyLowerKeys at index 36, whatever keypad it was typed on.
				if (keyButton.keyCode == -4) {
					idata[0] = 6;
					idata[1] = 37;
				}

				try {
					byte[] encData = this.cipher.encryptData(idata, 16);

					if (this.settings.inputLength > 0) {
						// Grows the buffer by one block. It copies the old inputLength times 16
						// bytes and appends the new 16, so cipherData must hold exactly
						// inputLength blocks.
						byte[] combinedData = new byte[(this.settings.inputLength + 1) * 16];
						System.arraycopy(this.settings.cipherData, 0,
								combinedData, 0, this.settings.cipherData.length);
						System.arraycopy(encData, 0, combinedData,
								this.settings.cipherData.length, encData.length);

						this.settings.cipherData = combinedData;
					} else {
						this.settings.cipherData = encData;
					}

					settings.inputLength += 1;
				} catch (Exception e) {
					finishWithError(e.getMessage());
					DebugLog.logDebug(StringTable.decode(""), e.getStackTrace()
							.toString());
					return false;
				}

				playKeyFeedback(keyButton);

				char dummyChar = randomChar(keyButton.keyCode);
                this.settings.dummyData += dummyChar;

                // Input types 0, 2, 3 and 4 record the key's image name; any other type, which
                // after validation can only be 1, just hides the popups.
                if (this.settings.inputType != 0
                        && this.settings.inputType != 2
                        && this.settings.inputType != 4
                        && this.settings.inputType != 3) {
					onKeyIgnored(keyButton);
					
				} else {
					updateImageName(keyButton);
				}

				// Shift 값이 매번 바뀌어야 할때
				if (this.settings.useShiftOption && !this.shiftToggled) {
					if (this.keypadView.keyPadType == 6) {
						showKeypadType(5);
						return true;
					}

					if (this.keypadView.keyPadType != 8)
						return true;
					showKeypadType(7);
				}
			}
		}
		return true;
	}

	/**
	 * Shows the key preview as two overlay buttons that are reused by tag. Tag 0 is the
	 * background, sized from its intrinsic size times scaleRate. Tag 1 is the key image at 1.5
	 * times its intrinsic size times scaleRate, positioned inside the background. Both are made
	 * visible again after hideKeyButtons hid them. Keypad type 4 gets only the background, placed
	 * at the key's own left and top.
	 */
	private void placeKeyButtons(int resourceId, KeyButton keyButton) {
		if ((getHeightOnKeypress() != 0) && (this.keypadView.keyPadType == 4))
			return;

		int x = keyButton.centerX;

		int y = keyButton.topY;

		int row = keyButton.alignment;

		Drawable background;
		if (this.keypadView.keyPadType == 4)
			background = this.backgroundDrawable;
		else if (row == 0) {
			background = this.primaryDrawable;
		} else {
			if (row == 10) {
				background = this.defaultDrawable;
			} else {
				background = this.secondaryDrawable;
			}

		}

		int childCount = this.keypadLayer.getChildCount();
		Button button = null;

		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View child = this.keypadLayer.getChildAt(i);
				Object childTag = child.getTag();

				if ((childTag != null) && (((Integer) childTag).intValue() == 0)) {
					button = (Button) child;
					button.setVisibility(0);
				}
			}
		}

		if (button == null) {
			button = new Button(this.context);
			button.setTag(Integer.valueOf(0));
		}

		if (background == null) {
			return;
		}

		button.setBackgroundDrawable(background);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);

		int intrinsicWidth = background.getIntrinsicWidth();
		int intrinsicHeight = background.getIntrinsicHeight();

		int width = (int) (intrinsicWidth * this.scaleRate);
		int height = (int) (intrinsicHeight * this.scaleRate);

		// Raises the popup by 80 percent of its height above the key. For example, with topY 500,
		// height 100, visibleTop 50 and no extra offset, this gives 500 - 80 - 50 = 370.
		int topMargin = y - (int) (height * 0.8D) - this.visibleTop + getHeightOnKeypress();

		int keySpecial;

		// Alignment 0 pins the popup's left edge to the key's left, alignment 10 pins its right
		// edge to the key's right, and any other alignment centres it on the key.
		if (row == 0)
			keySpecial = keyButton.leftX;
		else if (row == 10)
			keySpecial = keyButton.rightX - width;
		else {
			keySpecial = x - width / 2;
		}

		if (this.keypadView.keyPadType == 4) {
			keySpecial = keyButton.leftX;
			topMargin = y - this.visibleTop;
			buttonLayoutParams.width = width;
			buttonLayoutParams.height = height;
			buttonLayoutParams.setMargins(keySpecial, topMargin, 0, 0);

			// A button is added only when the layer was empty; otherwise the existing tag-0 button
			// just gets the new layout.
			if (childCount == 0)
				this.keypadLayer.addView(button, buttonLayoutParams);
			else {
				button.setLayoutParams(buttonLayoutParams);
			}
			return;
		}

		// Shifts left by the visible frame's left inset so that the margin matches the overlay's
		// coordinates.
		keySpecial -= getLeftInset();

		buttonLayoutParams.width = width;
		buttonLayoutParams.height = height;
		buttonLayoutParams.setMargins(keySpecial, topMargin, 0, 0);

		if (childCount == 0)
			this.keypadLayer.addView(button, buttonLayoutParams);
		else {
			button.setLayoutParams(buttonLayoutParams);
		}

		childCount = this.keypadLayer.getChildCount();
		button = null;

		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View child = this.keypadLayer.getChildAt(i);
				Object childTag = child.getTag();

				if ((childTag != null) && (((Integer) childTag).intValue() == 1)) {
					button = (Button) child;
					button.setVisibility(0);
				}
			}
		}

		if (button == null) {
			button = new Button(this.context);
			button.setTag(Integer.valueOf(1));
		}

		buttonLayoutParams = new RelativeLayout.LayoutParams(-2, -2);

		Drawable dummyDrawable = this.resources.getDrawable(resourceId);

		button.setBackgroundDrawable(dummyDrawable);

		double dummyIntrinsicWidth = dummyDrawable.getIntrinsicWidth();
		double dummyIntrinsicHeight = 1.0D * dummyDrawable.getIntrinsicHeight();

		dummyIntrinsicWidth *= 1.5D;
		dummyIntrinsicHeight *= 1.5D;

		// The intrinsic sizes are truncated to int before scaling. After this,
		// dummyIntrinsicHeight is reused as a vertical spacing factor: 1.1 in landscape and 1.5 in
		// portrait.
		int newWidth = (int) ((int) dummyIntrinsicWidth * this.scaleRate);
		int newHeight = (int) ((int) dummyIntrinsicHeight * this.scaleRate);

		buttonLayoutParams.width = newWidth;
		buttonLayoutParams.height = newHeight;

		double dummyRateX;
		double dummyRateY;
		if (this.context.getResources().getConfiguration().orientation == 2) {
			dummyRateX = 0.7D;
			dummyRateY = 0.3D;

			dummyIntrinsicHeight = 1.1D;
		} else {
			dummyRateX = 0.65D;
			dummyRateY = 0.38D;

			dummyIntrinsicHeight = 1.5D;
		}

		int dummyMargin;

		// For the edge-aligned backgrounds, the image is centred within a fraction of the width.
		// For example, with width 120 and image width 60 in portrait, (78 - 60) / 2 = 9. The
		// right-aligned default background then adds (int)(120 * 0.38) = 45, giving 54.
		if ((background == this.primaryDrawable)
				|| (background == this.defaultDrawable))

			dummyMargin = (int) (width * dummyRateX - newWidth) / 2;
		else {
			dummyMargin = (width - newWidth) / 2;
		}

		int dummyMargin2 = (width - newWidth) / 2;

		if (background == this.defaultDrawable)
			dummyMargin += (int) (width * dummyRateY);

		// Vertical offset is half the width difference times the factor, so (120 - 60) / 2 = 30
		// becomes 45 in portrait or 33 in landscape.
		dummyMargin2 = (int) (dummyMargin2 * dummyIntrinsicHeight);

		buttonLayoutParams.setMargins(keySpecial + dummyMargin, topMargin
				+ dummyMargin2, 0, 0);

		// The image button is added only when the layer held exactly one child before this step,
		// which is the background button.
		if (childCount == 1)
			this.keypadLayer.addView(button, buttonLayoutParams);
		else
			button.setLayoutParams(buttonLayoutParams);
	}

	/**
	 * Left edge of the window's visible display frame, in pixels.
	 */
	private int getLeftInset() {
		Rect visibleFrame = new Rect();
		this.window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		return visibleFrame.left;
	}

	/**
	 * A pool of 5 streams on stream type 3 (STREAM_MUSIC). The click sound is loaded only when its
	 * resource exists, so clickSoundId otherwise stays 0.
	 */
	private void loadSounds(Context context) {
		this.soundPool = new SoundPool(5, 3, 0);

		int clickResId = this.context.getResources().getIdentifier(StringTable.decode(""),
				CipherState.decode(""), context.getPackageName());

		if (clickResId != 0)
			this.clickSoundId = this.soundPool.load(context, clickResId, 1);
	}

	private void playKeyFeedback(KeyButton keyButton) {
		if (!this.settings.playButtonSound) {
			DebugLog.logDebug(CipherState.decode(""),
					StringTable.decode(""));
		}
	}

	/**
	 * Plays the click only when the ringer mode is 2 (RINGER_MODE_NORMAL), the playButtonSound
	 * option is on and a sound was loaded.
	 */
	private void playKeySound(KeyButton keyButton) {
		AudioManager audioManager = (AudioManager) this.context
				.getSystemService(CipherState.decode(""));

		if ((audioManager.getRingerMode() != 2) || (!this.settings.playButtonSound)) {
			return;
		}

		DebugLog.logDebug(
				StringTable.decode(""),
				CipherState.decode(""));

		if (this.clickSoundId != 0)
			this.soundPool.play(this.clickSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
	}

	/**
	 * Replaces settings and the cipher with fresh ones built from the intent. This discards any
	 * earlier input and clamps out-of-range extras to defaults. It finishes by hiding the keypad
	 * and its container, so a later showKeypad call is needed to display anything.
	 */
	private void readIntentExtras(Intent intent) {
		this.settings = new TransKeyViewData();

		if (this.keypadLayer != null) {
			this.keypadLayer.setBackground(null);
		}

		int cryptoType = intent.getIntExtra("mTK_cryptType", 0);

		String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");

		if (algorithm == null) {
			algorithm = "SEED";
		}

		this.cipher = new TransKeyCipher(algorithm);

		byte[] keyMaterial = intent.getByteArrayExtra("");
		byte[] salt = intent.getByteArrayExtra("");
		// This value is passed as the PBKDF2 iteration count in generateKey.
		int iterations = intent.getIntExtra("mTK_Pbkdf_initalVector", 0);

		// Key choice: crypt type 0 always generates a random key. Otherwise, with no key material,
		// the key comes from mTK_secureKey or is generated when that extra is absent. With key
		// material, a PBKDF2 key is derived, using the salt and count only when the salt is
		// non-empty.
		if (cryptoType != 0)
			if (keyMaterial == null) {
				byte[] generalKey = intent.getByteArrayExtra("mTK_secureKey");
				if (generalKey == null)
					this.cipher.generateSecureKey();
				else
					this.cipher.setSecureKey(generalKey);
			} else {
				byte[] secureKey = null;
				try {
					if ((salt != null) && (salt.length != 0))
						secureKey = generateKey(keyMaterial, salt, iterations);
					else
						secureKey = generateKey(keyMaterial);
				} catch (NoSuchAlgorithmException e) {
					DebugLog.logDebug(
							CipherState.decode(""),
							e.getStackTrace()
									.toString());
				} catch (InvalidKeySpecException e) {
					DebugLog.logDebug(
							CipherState.decode(""),
							e.getStackTrace()
									.toString());
				} catch (Exception e) {
					DebugLog.logDebug(StringTable.decode(""),
							e.getStackTrace().toString());
				}

				// If derivation threw, the key falls back to the mTK_secureKey extra, which may
				// itself be null.
				if (secureKey != null)
					this.cipher.setSecureKey(secureKey);
				else {
					secureKey = intent.getByteArrayExtra("mTK_secureKey");
					this.cipher.setSecureKey(secureKey);
				}
			}
		else {
			this.cipher.generateSecureKey();
		}

		this.settings.keypadType = intent.getIntExtra("mTK_keypadType",
				5);
		this.settings.inputType = intent.getIntExtra("mTK_inputType", 0);
		this.settings.maxLength = intent.getIntExtra("mTK_maxLength", 16);
		this.settings.minLength = intent.getIntExtra("mTK_minLength", 0);
		this.settings.label = intent.getStringExtra("mTK_label");
		this.settings.disableSymbol = intent.getBooleanExtra(
				"mTK_disableSymbol", false);
		this.settings.disableSymbolMessage = intent
				.getStringExtra("mTK_disableSymbolMessage");
		this.settings.disableSpace = intent.getBooleanExtra(
				"mTK_disableSpace", false);
		this.settings.useSequentialKey = intent.getBooleanExtra(
				"mTK_sequencialkey", false);
		this.settings.showCursor = intent.getBooleanExtra(
				"mTK_showCursor", false);
		this.settings.useAutoFocusing = intent.getBooleanExtra(
				"mTK_use_auto_focusing", false);
		this.settings.useCustomCursor = intent.getBooleanExtra(
				"mTK_use_custom_cursor", false);
		this.settings.qwertyButtonMargin = intent
				.getFloatExtra("mTK_qwerty_button_margin", 1.0F);
		this.settings.numberButtonMargin = intent
				.getFloatExtra("mTK_number_button_margin", 1.0F);
		this.settings.randomNumpad = intent.getBooleanExtra(
				"mTK_random_numpad", false);

		this.hideTimerDelay = intent.getIntExtra(
				"mTK_Hide_Timer_Delay", 2);

		this.useCustomMaxAlert = intent.getBooleanExtra(
				"mTK_use_custom_max_alert", false);
		this.useCustomMinAlert = intent.getBooleanExtra(
				"mTK_use_custom_min_alert", false);
		setAllFlags(true);

		// Clamps: a maxLength of zero or below becomes 16, a negative minLength becomes 0, and an
		// inputType outside 0 to 4 becomes 0.
		if (this.settings.maxLength <= 0) {
			this.settings.maxLength = 16;
		}

		if (this.settings.minLength < 0) {
			this.settings.minLength = 0;
		}

		if ((this.settings.inputType != 0) && (this.settings.inputType != 1)
				&& (this.settings.inputType != 2) && (this.settings.inputType != 3)
				&& (this.settings.inputType != 4)) {
			this.settings.inputType = 0;
		}

		if (this.settings.label == null) {
			this.settings.label = this.emptyString;
		}

		this.settings.deviceHashMode = intent.getIntExtra("", 0);

		// Device hash mode is either 1 or forced to 0; putCipherExtras adds the device-hash
		// entries only for 1.
		if (this.settings.deviceHashMode != 1)
			this.settings.deviceHashMode = 0;

		this.settings.hint = intent.getStringExtra("mTK_setHint");

		this.settings.hintTextSize = intent.getIntExtra(
				"mTK_setHintTextSize", 0);

		this.settings.maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		this.settings.minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

		this.settings.keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		this.settings.keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		this.settings.keypadHighestTopMargin = intent.getIntExtra(
				"mTK_SetKeypadHighestTopMargin", 0);

		// Margin extras are given in scaled units; for example, 10 with a scaledDensity of 2.0
		// becomes 20 pixels.
		this.settings.keypadMargin = ((int) (this.settings.keypadMargin * this.density));
		this.settings.keypadTopMargin = ((int) (this.settings.keypadTopMargin * this.density));
		this.settings.keypadHighestTopMargin = ((int) (this.settings.keypadHighestTopMargin * this.density));

		this.settings.editCharReduceRate = intent.getIntExtra(
				"mTK_SetEditCharReduceRate", 40);
		// Values outside 30 to 100 fall back to 30, not to the default of 40.
		if ((this.settings.editCharReduceRate < 30) || (this.settings.editCharReduceRate > 100)) {
			this.settings.editCharReduceRate = 30;
		}

		this.settings.playButtonSound = intent.getBooleanExtra(
				"mTK_PlayResButtonSound", false);

		this.settings.leftRightMargin = intent.getIntExtra(
				"mTK_LeftRightMargin", 0);

		this.settings.useTalkBack = intent.getBooleanExtra(
				"mTK_UseTalkBack", false);

		this.settings.buttonEventListenerType = intent.getIntExtra(
				"mTK_ButtonEventListenerType", 0);

		this.settings.supportSpeakPassword = intent.getBooleanExtra(
				"mTK_SupportSpeakPassword", false);

		this.settings.additionalOption = intent
				.getBooleanExtra("", false);

		this.settings.language = intent
				.getIntExtra("mTK_Language", 0);

		this.settings.useClearButton = intent.getBooleanExtra(
				"mTK_Use_ClearButton", true);

		this.settings.preventCapture = intent.getBooleanExtra(
				"mTK_Prevent_Capture", false);
		this.secureWindow = this.settings.preventCapture;

		this.settings.useKeypadAnimation = intent.getBooleanExtra(
				"mTK_Use_Keypad_Animation", false);

		this.settings.sameKeyEncrypt = intent.getBooleanExtra(
				"mTK_SameKeyEncrypt", true);

		this.settings.numpadUseCancelBtn = intent
				.getBooleanExtra("mTK_NumpadUseCancelBtn", false);

		this.settings.alertDialogTitle = intent.getStringExtra("mTK_alertdialog_title");

		this.settings.disableButtonEffect = intent
				.getBooleanExtra("mTK_DisableButtonEffect", false);
		this.settings.rsaPublicKey = intent
				.getStringExtra("mTK_rsa_public_key");
		this.settings.qwertyHeight = intent.getFloatExtra(
				"mTK_qwerty_height", 0.0F);
		this.settings.numberHeight = intent.getFloatExtra(
				"mTK_number_height", 0.0F);
		this.settings.useCustomDummy = intent.getBooleanExtra(
				"mTK_use_custom_dummy", false);
		this.settings.disableDragEffect = intent.getBooleanExtra(
				"mTK_disable_drag_effect", false);

		this.settings.useShiftOption = intent.getBooleanExtra(
				"mTK_UseShiftOption", false);

		this.settings.dummyString = intent.getStringExtra("mTK_use_dummy_string");

		if (this.keypadView != null) {
			this.keypadView.setVisibility(4);
		}
		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(4);
		}
		if (this.settings.playButtonSound)
			loadSounds(this.context);
	}

	/**
	 * Recursively releases the view tree's resources, then requests a garbage collection.
	 */
	private void recycleView(View view) {
		RecycleUtils.recursiveRecycle(view);
		System.gc();
	}

	/**
	 * Requires a BitmapDrawable. The width is kept and the height is multiplied by numberHeight;
	 * for example, 200 pixels at 1.2 become 240.
	 */
	private Drawable scaleDrawable(Drawable drawable) {
		Bitmap originBitmap = ((BitmapDrawable) drawable).getBitmap();
		int widthTemp = originBitmap.getWidth();
		int heightTemp = originBitmap.getHeight();

		int newHeight = Math.round(heightTemp * this.settings.numberHeight);

		Bitmap newBitmap = Bitmap.createScaledBitmap(originBitmap, widthTemp,
				newHeight, false);
		
		return new BitmapDrawable(this.resources, newBitmap);
	}

	/**
	 * Used for input types that show no key image: it only logs and hides the popups.
	 */
	private void onKeyIgnored(KeyButton keyButton) {
		DebugLog.logDebug(this.className, StringTable.decode(""));

		hideKeyButtons();
	}

	/**
	 * Drops the last 16-byte block and the last placeholder character. For example, with
	 * inputLength 3 the first 32 bytes are kept. A single block clears cipherData to null. An
	 * empty input is a no-op because of the dummyData check.
	 */
	private void deleteLastChar() {
		if (this.settings.dummyData.length() > 0) {
			try {
				if (this.settings.inputLength > 1) {
					byte[] tempData = new byte[(this.settings.inputLength - 1) * 16];
					System.arraycopy(this.settings.cipherData, 0,
							tempData, 0, (this.settings.inputLength - 1) * 16);
					this.settings.cipherData = tempData;
					this.settings.inputLength -= 1;
				} else {
					this.settings.cipherData = null;
					this.settings.inputLength = 0;
				}
			} catch (Exception e) {
				finishWithError(e.getMessage());
				DebugLog.logDebug(CipherState.decode(""),
						e.getStackTrace().toString());
				return;
			}

			this.settings.dummyData = this.settings.dummyData.substring(0,
					this.settings.dummyData.length() - 1);
		}
	}

	/**
	 * Below maxLength it refreshes the complete key's clickable state; at or above maxLength it
	 * leaves that state unchanged.
	 */
	@SuppressLint({"InlinedApi", "NewApi"})
	private void updateCompleteState() {
        if (this.settings.maxLength <= this.settings.inputLength) {
            return;
        }
        updateKeyClickable();
	}

	/**
	 * The complete key is disabled only when the input is exactly at maxLength on a keypad other
	 * than type 4, and enabled in every other case.
	 */
	private void updateKeyClickable() {
		if ((keypadView == null) || (settings == null))
			return;
		if ((keypadView.keyPadType != 4)
				&& (settings.maxLength == settings.inputLength)) {
			KeyButton completeKey = keypadView.getCompleteKey();
			if (completeKey != null)
				completeKey.setClickable(false);
		} else {
			KeyButton completeKey = keypadView.getCompleteKey();
			if (completeKey != null)
				completeKey.setClickable(true);
		}
	}

	/**
	 * Same teardown as finishWithError, but it reports through actionListener.cancel. It also runs
	 * with no keypad, because the log line tolerates a null view, though it still needs
	 * keypadContainer.
	 */
	private void cancelWithMessage(String message) {
		DebugLog.logDebug(
				LOG_TAG,
				new StringBuilder().insert(0, CipherState.decode(""))
						.append(this.keypadView != null ? this.keypadView.keyPadType : null).append(StringTable.decode(""))
						.append(this.keypadView).toString());
		animateOut(this.keypadContainer);

		if (!this.animationsDisabled) {
			this.keypadContainer.setVisibility(8);
		}

		if (this.actionListener != null) {
			Intent intent = new Intent();

			if ((message != null) && (message.length() > 0)) {
				intent.putExtra("mTK_error", 0);

				intent.putExtra("mTK_errorMessage", message);
			}

			putCipherExtras(intent);

			this.actionListener.cancel(intent);
		}
	}

	/**
	 * Fills the result Intent. With input present, it adds: hex ciphertext; an HMAC-prefixed form;
	 * an RSA form when a public key is set; a form padded with encrypted filler blocks up to
	 * maxLength with its own HMAC; the placeholders, key and length; and secureData as a fixed
	 * prefix plus the hex key plus the hex ciphertext. Without input, the string entries are empty
	 * and the key is still included.
	 */
	private void putCipherExtras(Intent intent) {
		if (this.settings.dummyData.length() > 0) {
			String encryptedData = TransKeyCipher
					.asHexString(this.settings.cipherData);

			intent.putExtra("mTK_cipherData", encryptedData);

			byte[] secureKey = this.cipher.getSecureKey();

			// The HMAC is taken over the lowercase hex text, not over the raw bytes, with the
			// session key. Its hex form is placed in front of the data.
			byte[] dummyHmac = HmacSelector.hmac(
					encryptedData.toLowerCase(), secureKey, 16);

			String hmac = TransKeyCipher.asHexString(dummyHmac);

			hmac = new StringBuilder().insert(0, hmac).append(encryptedData)
					.toString();

			intent.putExtra("mTK_cipherDataEx", hmac);

			if (settings.rsaPublicKey != null
					&& !settings.rsaPublicKey.equals(emptyString))
				intent.putExtra("mTK_rsa_data_format", encryptWithRsa(hmac,
						secureKey));

			String dataLengthAndHmac;
			// pad with encrypted dummy blocks up to maxLength
			if ((this.settings.inputLength > 0) && (this.settings.inputLength < this.settings.maxLength)) {
				int dummyDataLength = this.settings.maxLength
						- this.settings.inputLength;

				while (dummyDataLength-- > 0) {
					byte[] dummyData = new byte[16];
					dummyData[0] = 0;
					dummyData[1] = 0;
					// Without sameKeyEncrypt, bytes 2 to 15 of each filler block stay zero, so
					// every filler block has the same plaintext.
					if (this.settings.sameKeyEncrypt) {
						SecureRandomHelper secureRandomHelper = SecureRandomHelper
								.getInstance();
						byte[] dummyDataLength2 = new byte[14];
						secureRandomHelper.nextBytes(dummyDataLength2);
						System.arraycopy(dummyDataLength2, 0, dummyData, 2,
								dummyDataLength2.length);
					} else {
						byte[] dummyDataLength2 = {};
						System.arraycopy(dummyDataLength2, 0, dummyData, 2,
								dummyDataLength2.length);
					}

					byte[] encryptPadData = this.cipher.encryptData(dummyData,
							16);
					encryptedData = encryptedData
							+ Utils.byteArrayToHex(encryptPadData);
				}
			}

			dummyHmac = HmacSelector.hmac(encryptedData.toLowerCase(),
					secureKey, 16);
			hmac = TransKeyCipher.asHexString(dummyHmac);
			hmac = hmac + encryptedData;
			intent.putExtra("mTK_cipherDataExPadding", hmac);

			intent.putExtra("mTK_dummyData", this.settings.dummyData);

			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());

			intent.putExtra("mTK_dataLength", this.settings.inputLength);

			dataLengthAndHmac = new StringBuilder()
					.insert(0, StringTable.decode(""))
					.append(TransKeyCipher.asHexString(this.cipher
							.getSecureKey()))
					.append(TransKeyCipher.asHexString(this.settings.cipherData))
					.toString();

			intent.putExtra("mTK_secureData", dataLengthAndHmac);

			// Device-hash mode adds the device hash string and an HMAC-prefixed copy of it, keyed
			// with the same session key.
			if (this.settings.deviceHashMode == 1) {
				dataLengthAndHmac = getKeyboardId();
				dummyHmac = HmacSelector.hmac(dataLengthAndHmac.toLowerCase(),
						secureKey, 16);
				String inputLength = TransKeyCipher
						.asHexString(dummyHmac);
				inputLength = inputLength + dataLengthAndHmac;

				intent.putExtra("", dataLengthAndHmac);

				intent.putExtra("", inputLength);
			}

		} else {
			intent.putExtra("mTK_cipherData", emptyString);
			intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
			intent.putExtra("mTK_dummyData", emptyString);
			intent.putExtra("mTK_dataLength", 0);
			intent.putExtra("mTK_secureData", emptyString);

			intent.putExtra("mTK_cipherDataEx", emptyString);

			if (this.settings.deviceHashMode == 1) {
				byte[] secureKey = this.cipher.getSecureKey();
				String hardwareSerialNum = getKeyboardId();
				byte[] encryptionKey = HmacSelector.hmac(
						hardwareSerialNum.toLowerCase(), secureKey, 16);
				String encryptionKeyHex = TransKeyCipher
						.asHexString(encryptionKey);
				encryptionKeyHex = encryptionKeyHex + hardwareSerialNum;

				intent.putExtra("", hardwareSerialNum);
				intent.putExtra("", encryptionKeyHex);
			}
		}
	}

	/**
	 * Both overloads call Pbkdf2.pbkdf2 with "HmacSHA1" and 16. The one-argument form passes an
	 * empty salt and 1024 in place of the caller's count.
	 */
	public byte[] generateKey(byte[] keyMaterial, byte[] base64Salt,
			int maxSize) throws GeneralSecurityException {
		return Pbkdf2.pbkdf2("HmacSHA1", keyMaterial, base64Salt, maxSize, 16);
	}

	public byte[] generateKey(byte[] key) throws GeneralSecurityException {
		byte[] idata = new byte[] {};
		return Pbkdf2.pbkdf2("HmacSHA1", key, idata, 1024, 16);
	}

	private void updateImageName(KeyButton keyButton) {
		this.currentImageName = ITranskeyCommon.getKeyLabel(
				keypadView.keyPadType, keyButton.keyCode);
	}

	/**
	 * The message is minLength plus a fixed suffix unless minLengthMessage is non-empty. The
	 * button label is chosen for languages 0 and 2, and other languages keep the default label.
	 * Without dialogTitle, the message itself becomes the dialog title.
	 */
	private void showMinLengthAlert() {
		String message = settings.minLength + CipherState.decode("");

		if (settings.minLengthMessage != null && settings.minLengthMessage.length() > 0)
			message = settings.minLengthMessage;

		String positiveButton = StringTable.decode("");

		switch (settings.language) {
		case 0:
			positiveButton = StringTable.decode("");

			break;
		case 2:
			positiveButton = CipherState.decode("");
		}

		if (dialogTitle != null && dialogTitle.length() > 0)
			new AlertDialog.Builder(context).setTitle(dialogTitle)
					.setMessage(message)
					.setPositiveButton(positiveButton, new MinLengthAlertListener(this)).show();
		else
			new AlertDialog.Builder(context).setTitle(message)
					.setPositiveButton(positiveButton, new MinLengthTitleAlertListener(this)).show();
	}

	private String getKeyboardId() {
		return ITranskeyCommon.getDeviceHash(this.context);
	}

	/**
	 * Sets every overlay child to GONE; placeKeyButtons makes the reused buttons visible again.
	 */
	private void hideKeyButtons() {
		int childCount = this.keypadLayer.getChildCount();

		DebugLog.logDebug(this.className,
				new StringBuilder().insert(0, StringTable.decode("")).append(childCount).toString());

		for (int i = 0; i < childCount; i++) {
			DebugLog.logDebug(this.className, CipherState.decode(""));

			View child = this.keypadLayer.getChildAt(i);
			child.setVisibility(8);
		}
	}

	/**
	 * Walks the stored blocks and resolves a drawable name for each one. For input types 1 to 4,
	 * every block except the last uses the masked password image. Other blocks are decrypted, and
	 * byte 0 minus 1 selects the key table: 4 number, 5 and 6 qwerty, 7 and 8 sequential, 9
	 * symbol. Byte 1 minus 1 is the table index.
	 */
	private void refreshDisplay() {
		byte[] buffer = new byte[16];

		String leg = null;

		if (this.settings.inputLength > 0) {
			for (int i = 0; i < this.settings.inputLength; i++) {
				if (((this.settings.inputType == 2) || (this.settings.inputType == 3)
						|| (this.settings.inputType == 4) || (this.settings.inputType == 1))
						&& (i != this.settings.inputLength - 1)) {
					leg = inputPasswordResName;

					int resourceId = context.getResources().getIdentifier(leg,
							CipherState.decode(""), context.getPackageName());

					this.context.getResources().getDrawable(resourceId);
				} else {
					int index = i * 16;
					System.arraycopy(this.settings.cipherData, index, buffer, 0, 16);
					byte[] decryptedBuffer = this.cipher.decryptData(buffer, 16);

					int mapCode = decryptedBuffer[0];
					int charData = decryptedBuffer[1] - 1;

					int charCode = 0;

					switch (mapCode - 1) {
					case 4:
						charCode = TransKeyActivity.numberKeys[charData];

						break;
					case 5:
						charCode = TransKeyActivity.qwertyLowerKeys[charData];

						break;
					case 6:
						charCode = TransKeyActivity.qwertyUpperKeys[charData];

						break;
					case 7:
						charCode = TransKeyActivity.sequentialLowerKeys[charData];

						break;
					case 8:
						charCode = TransKeyActivity.sequentialUpperKeys[charData];

						break;
					case 9:
						charCode = TransKeyActivity.symbolKeys[charData];
					}

					charCode = (char) TransKeyCipher.DEC_WORD(charCode);

					char c = (char) charCode;

					// For example, 'c' (99) gives prefix 0 plus 2 and 'C' gives prefix 1 plus 2.
					// Symbols at index 10 to 20 share the digit prefix, index 21 or above is
					// shifted down by 11 (25 becomes 14), and lower indexes are used as they are.
					if (Character.isLowerCase(c))
						leg = resPrefixes[0] + (charCode - 97);
					else if (Character.isUpperCase(c))
						leg = resPrefixes[1] + (charCode - 65);
					else if (Character.isDigit(c))
						leg = resPrefixes[2] + charData;
					else if (Character.isWhitespace(c))
						leg = StringTable.decode("");
					else {
						if ((charData >= 10) && (charData < 21))
							leg = resPrefixes[2] + charData;
						else {
							if (charData >= 21)
								charData -= 11;
							leg = resPrefixes[3] + charData;
						}
					}

					this.currentImageName = leg;
					int resourceId = this.context.getResources().getIdentifier(
							leg, CipherState.decode(""),
							this.context.getPackageName());

					this.context.getResources().getDrawable(resourceId);
				}
			}
		}
	}

	/**
	 * Public backspace. Unlike the -8 key in onKey, it also decrements currentIdx before notifying
	 * input(1).
	 */
	public void BackSpace() {
		deleteLastChar();

		if (this.actionListenerEx != null) {
			this.currentIdx -= 1;

			this.actionListenerEx.input(1);
		}
	}

	/**
	 * Resets only the typed input; the session key and the settings remain.
	 */
	public void ClearAllData() {
		this.settings.cipherData = null;
		this.settings.inputLength = 0;
		this.settings.dummyData = "";

		updateCompleteState();
	}

	public void cancel() {
		cancelWithMessage((String) null);
	}

	public void clearKeypad() {
		recycleView(this.keypadView);
	}

	/**
	 * Public equivalent of the done key. Below minLength it alerts or calls back, and otherwise it
	 * finishes through finishWithError. It always plays the click using a synthetic -5 key.
	 */
	public void done() {
		if ((this.settings.minLength > 0)
				&& (this.settings.inputLength < this.settings.minLength)) {
			if (!this.useCustomMinAlert) {
				showMinLengthAlert();
			} else if (this.callbackListener != null) {
				this.callbackListener.minTextSizeCallback();
			}

		} else {
			animateOut(this.keypadContainer);
			finishWithError((String) null);
		}

		playKeySound(new KeyButton(this.context, -5));
	}

	/**
	 * true reports the input as done and false reports a cancel. Both paths reset shift and
	 * restore re-arranging for the next keypad.
	 */
	public void finishTransKey(boolean hasError) {
		this.shiftToggled = false;
		updateCompleteState();

		if (hasError)
			finishWithError((String) null);
		else {
			cancelWithMessage((String) null);
		}

		KeypadLayoutHelper.setReArrange(this.context, true);
	}

	/**
	 * Returns null when nothing has been typed.
	 */
	public String getCipherData() {
		String data = null;

		if (this.settings.dummyData.length() > 0) {
			data = TransKeyCipher.asHexString(this.settings.cipherData);
		}

		return data;
	}

	/**
	 * Same value as the mTK_cipherDataEx extra; returns null when nothing has been typed.
	 */
	public String getCipherDataEx() {
		StringBuffer dataBuffer = null;

		if (this.settings.dummyData.length() > 0) {
			String encryptedData = TransKeyCipher
					.asHexString(this.settings.cipherData);
			byte[] secureKey = this.cipher.getSecureKey();
			byte[] dummyHmac = HmacSelector.hmac(encryptedData
					.toLowerCase(), secureKey, 16);
			String cipherDataEx = TransKeyCipher.asHexString(dummyHmac);
			dataBuffer = new StringBuffer();
			dataBuffer.append(cipherDataEx);
			dataBuffer.append(encryptedData);
		}

		if (dataBuffer != null)
			return dataBuffer.toString();
		return null;
	}

	/**
	 * Unlike putCipherExtras, the filler blocks here always get random bytes regardless of
	 * sameKeyEncrypt. Each call therefore returns a different string. With no input it returns an
	 * empty string, not null.
	 */
	public String getCipherDataExWithPadding() {
		StringBuffer result = new StringBuffer();

		if (this.settings.dummyData.length() > 0) {
			StringBuffer dataBuffer = new StringBuffer();
			dataBuffer.append(TransKeyCipher.asHexString(this.settings.cipherData));

			byte[] secureKey = this.cipher.getSecureKey();
			if ((this.settings.inputLength > 0)
					&& (this.settings.inputLength < this.settings.maxLength)) {
				int dummyDataLength = this.settings.maxLength
						- this.settings.inputLength;

				while (dummyDataLength-- > 0) {
					byte[] dummyData = new byte[16];
					dummyData[0] = 0;
					dummyData[1] = 0;
					SecureRandomHelper secureRandomHelper = SecureRandomHelper
							.getInstance();
					byte[] dummyRandomData = new byte[14];
					secureRandomHelper.nextBytes(dummyRandomData);
					System.arraycopy(dummyRandomData, 0, dummyData, 2,
							dummyRandomData.length);

					byte[] encryptPadData = this.cipher.encryptData(dummyData,
							16);
					dataBuffer.append(Utils.byteArrayToHex(encryptPadData));
				}
			}

			byte[] dummyHmac = HmacSelector.hmac(dataBuffer.toString()
					.toLowerCase(), secureKey, 16);

			String cipherDataEx = TransKeyCipher.asHexString(dummyHmac);

			result.append(cipherDataEx);
			result.append(dataBuffer);

		}

		return result.toString();
	}

	public int getCurrentIdx() {
		return this.currentIdx;
	}

	public int getCurrentKeypadHeight() {
		// Measures with both specs 0 (UNSPECIFIED), giving the keypad layout's natural height. A
		// keypad must already exist.
		this.keypadView.measure(0, 0);

		int height = this.keypadView.keypadLayout.getMeasuredHeight();

		return height;
	}

	public int getInputLength() {
		return this.settings.inputLength;
	}

	public byte[] getSecureKey() {
		return this.cipher.getSecureKey();
	}

	/**
	 * Must be called before any other method that touches settings or the cipher. On API 14 and
	 * above it sets FLAG_SECURE (8192) when capture prevention was requested.
	 */
	@Deprecated
	public void init(Intent intent, FrameLayout keypadContainer,
			RelativeLayout keypadLayer) {
		this.keypadContainer = keypadContainer;
		this.keypadLayer = keypadLayer;

		readIntentExtras(intent);

		if (this.secureWindow) {
			if (Build.VERSION.SDK_INT >= 14)
				((Activity) this.context).getWindow().setFlags(8192, 8192);
			DebugLog.logInfo(this.LOG_TAG, StringTable.decode(""));
		} else {
			DebugLog.logInfo(this.LOG_TAG, CipherState.decode(""));
		}
	}

	public boolean isShown() {
		if (this.keypadView != null) {
			return this.keypadView.isShown();
		}
		return false;
	}

	/**
	 * Preview callback. It records the visible-frame top the first time, clears old popups, and
	 * then shows the pressed key's image unless the key is null or the input is full.
	 */
	@Override
	public void onDrawPopup(KeyButton keyButton) {
		captureVisibleTop();

		hideKeyButtons();

		if (keyButton == null) {
			return;
		}

		if (this.settings.maxLength <= this.settings.inputLength) {
			return;
		}

		int keyCode = keyButton.keyCode;

		String keyLabel = ITranskeyCommon.getKeyLabel(
				keypadView.keyPadType, keyCode);
		this.currentImageName = keyLabel;
		int resId = resources.getIdentifier(keyLabel, StringTable.decode(""),
				context.getPackageName());

		placeKeyButtons(resId, keyButton);
	}

	/**
	 * Dispatches by key code: -9 is ignored; -8 deletes a character; -6 is shift; -5 is done; -10
	 * cancels; -1 re-arranges or switches layout family; -2 opens symbols; -3 returns from
	 * symbols; -4 is space. Everything else goes to handleCharKey. The -5 and -10 branches and a
	 * disabled space return early. Every other branch ends with the click, the complete-key
	 * refresh and the clear-all auto-finish.
	 */
	@Override
	public void onKey(KeyButton keyButton) {
		if (keyButton.keyCode == -9)
			return;

		if (keyButton.keyCode == -8) {
			deleteLastChar();

			if (this.actionListenerEx != null) {
				this.actionListenerEx.input(1);
			}
		}
		// shift
		else if (keyButton.keyCode == -6) {
			onKeyTypeChanged();

		}
		// done
		else if (keyButton.keyCode == -5) {
			if (clearAllMode) {
				if (toast != null) {
					toast.cancel();
				}
				ClearAllData();
				updateCompleteState();
				if (actionListenerEx != null) {
					this.currentIdx += 1;
					this.actionListenerEx.input(2);
				}
			} else if ((this.settings.minLength > 0)
					&& (this.settings.inputLength < this.settings.minLength)) {
				if (!this.useCustomMinAlert) {
					showMinLengthAlert();
				} else if (this.callbackListener != null) {
					this.callbackListener.minTextSizeCallback();
				}

			} else {
				animateOut(this.keypadContainer);
				finishWithError((String) null);
			}

			playKeySound(keyButton);

			return;
		} else if (keyButton.keyCode == -10) {
			cancelWithMessage((String) null);
			return;

		} else if (keyButton.keyCode == -1) {
			// With sequential keys enabled, -1 swaps between the qwerty pair (5, 6) and the
			// sequential pair (7, 8) and builds a new keypad for it. Otherwise it re-arranges the
			// current layout in place, because needsRebuild is set.
			this.needsRebuild = true;

			if (!this.settings.useSequentialKey) {
				showKeypadType(this.keypadView.keyPadType);
			} else if ((this.keypadView.keyPadType == 5)
					|| (this.keypadView.keyPadType == 6)) {
				showKeypadType(7);
			} else if ((this.keypadView.keyPadType == 7)
					|| (this.keypadView.keyPadType == 8)) {
				showKeypadType(5);
			}

		} else if (keyButton.keyCode == -2) {
			// When symbols are disabled, an alert is shown instead, using disableSymbolMessage
			// when it is non-empty. The button label follows the same language rule as
			// showMinLengthAlert.
			if (this.settings.disableSymbol) {
				String disabledSymbols = CipherState.decode("");

				if ((this.settings.disableSymbolMessage != null)
						&& (this.settings.disableSymbolMessage.length() > 0)) {
					disabledSymbols = this.settings.disableSymbolMessage;
				}
				
				String localeConfirmButton = StringTable.decode("");
				switch(this.settings.language){
				case 0 : localeConfirmButton = StringTable.decode(""); break;
				case 2 : localeConfirmButton = CipherState.decode(""); break;
				}

				if (this.dialogTitle.length() > 0)
					new AlertDialog.Builder(this.context)
							.setTitle(this.dialogTitle)
							.setMessage(disabledSymbols)
							.setPositiveButton(localeConfirmButton, new SymbolAlertListener(this))
							.show();
				else
					new AlertDialog.Builder(this.context)
							.setTitle(disabledSymbols)
							.setPositiveButton(localeConfirmButton, new SymbolTitleAlertListener(this))
							.show();
			} else {
				// Remembers the layout to return to, but only when the symbol keypad (type 9) is
				// not already showing.
				if (this.keypadView.keyPadType != 9) {
					this.settings.previousKeypadType = this.keypadView.keyPadType;
					showKeypadType(9);
				}
			}
		} else if (keyButton.keyCode == -3) {
			// With no remembered layout, -3 falls back to type 5.
			if (this.settings.previousKeypadType == 0) {
				this.settings.previousKeypadType = 5;
			}

			showKeypadType(this.settings.previousKeypadType);

		} else if (this.settings.disableSpace && keyButton.keyCode == -4) {
			return;
		} else {
			if (handleCharKey(keyButton)) {

				if (this.actionListenerEx != null) {
					this.currentIdx += 1;
					this.actionListenerEx.input(0);
				}
			}
		}
		playKeySound(keyButton);

		updateCompleteState();

		// In clear-all mode, filling the input to maxLength finishes the keypad automatically.
		if ((clearAllMode) && (this.settings.maxLength == this.settings.inputLength)) {
			animateOut(this.keypadContainer);
			finishWithError((String) null);
		}
	}

	/**
	 * Needs an existing keypad.
	 */
	public void setCompleteBtnHide(boolean isHide) {
		this.keypadView.hideCompleteButton(isHide);
	}

	/**
	 * A non-empty prefix gets a fixed suffix appended; a null or empty prefix resets the field to
	 * empty.
	 */
	public void setCustomNaviImagePrefix(String prefix) {
		if ((prefix != null) && (prefix.length() != 0))
			this.naviImagePrefix = new StringBuilder().insert(0, prefix)
					.append(CipherState.decode("")).toString();
		else
			this.naviImagePrefix = emptyString;
	}

	public void setCustumNaviImagePrefix(String prefix) {
		setCustomNaviImagePrefix(prefix);
	}

	/**
	 * The value is applied to popups drawn afterwards; see placeKeyButtons.
	 */
	public void setHeightOnKeypress(int pixels) {
		DebugLog.logDebug(CipherState.decode(""),
				new StringBuilder().insert(0, StringTable.decode("")).append(pixels)
						.append(CipherState.decode("")).append(this)
						.toString());
		this.heightOnKeypress = pixels;
	}

	public void setOption(String hintMessage, String maxLengthMessage) {
		this.settings.hint = hintMessage;
		this.settings.maxLengthMessage = maxLengthMessage;

		updateCompleteState();
	}

	/**
	 * Applies to the helper immediately and to every later showKeypadType call.
	 */
	public void setReArrangeKeapad(boolean reArrangeKeypad) {
		this.reArrangeKeypad = reArrangeKeypad;
		KeypadLayoutHelper
				.setReArrange(this.context, this.reArrangeKeypad);
	}

	public void setSecureKey(byte[] secureKey) {
		this.cipher.setSecureKey(secureKey);
	}

	public void setTransKeyListener(ITransKeyActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setTransKeyListenerCallback(
			ITransKeyCallbackListener callbackListener) {
		this.callbackListener = callbackListener;
	}

	public void setTransKeyListenerEx(
			ITransKeyActionListenerEx actionListenerEx) {
		this.actionListenerEx = actionListenerEx;
	}

	/**
	 * Makes sure a session key exists, shows the container, clears any previous input and builds
	 * the requested layout.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType) {
		this.keypadType = keypadType;

		byte[] secureKey = this.cipher.getSecureKey();

		if ((secureKey == null) || (secureKey.length == 0)) {
			this.cipher.generateSecureKey();
		}

		animateIn(this.keypadContainer);

		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(0);
		}

		if (this.keypadView != null) {
			this.keypadView.setVisibility(0);
		}

		ClearAllData();

		showKeypadType(keypadType);

		updateCompleteState();
	}

	/**
	 * Same as showKeypad(int), but also resets currentIdx to the caller's value.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType, int currentIdx) {

		DebugLog.logDebug(this.LOG_TAG,
				((this.keypadView != null && this.keypadView.keyPadType == 4)
						? CipherState.decode("")
						: StringTable.decode(""))
								+ this.keypadView);

		this.keypadType = keypadType;
		this.currentIdx = currentIdx;

		byte[] secureKey = this.cipher.getSecureKey();

		if ((secureKey == null) || (secureKey.length == 0)) {
			this.cipher.generateSecureKey();
		}

		animateIn(this.keypadContainer);

		if (this.keypadContainer != null) {
			this.keypadContainer.setVisibility(0);
		}

		if (this.keypadView != null) {
			this.keypadView.setVisibility(0);
		}

		ClearAllData();

		showKeypadType(keypadType);

		updateCompleteState();
	}

	/**
	 * Rebuilds the current layout after a configuration change, but only while the keypad is
	 * shown. Typed input is kept, because ClearAllData is not called here.
	 */
	@SuppressLint("NewApi")
	public void showKeypad_changeOrientation() {
		setAllFlags(true);

		if (isShown()) {
			byte[] secureKey = this.cipher.getSecureKey();
			if ((secureKey == null) || (secureKey.length == 0)) {
				this.cipher.generateSecureKey();
			}

			if (this.keypadContainer != null) {
				this.keypadContainer.setVisibility(0);
			}

			showKeypadType(this.keypadType);

			updateCompleteState();
		}
	}

	/**
	 * Hex to bytes, two characters per byte: for example, "a3" gives (10 << 4) + 3 = 0xA3. An odd
	 * length makes the final charAt(i + 1) throw StringIndexOutOfBoundsException.
	 */
	public byte[] toByteArray(String string) {
		int len = string.length();
		byte[] temp = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			temp[(i / 2)] = ((byte) ((Character.digit(string.charAt(i), 16) << 4) + Character
					.digit(string.charAt(i + 1), 16)));
		}
		return temp;
	}

	// Records the top of the visible window frame once; used as the popup offset.
	private void captureVisibleTop() {
		if (this.visibleTopCaptured) {
			return;
		}
		this.visibleTopCaptured = true;
		Rect visibleFrame = new Rect();
		this.window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		this.visibleTop = visibleFrame.top;
	}

	/**
	 * Slides the container down by its own height over 300 ms; the constant 1 is RELATIVE_TO_SELF.
	 * It has the same guard as animateIn.
	 */
	@SuppressLint("NewApi")
	private void animateOut(ViewGroup viewGroup) {
		if (this.animateKeypad && !this.animationsDisabled) {
			AnimationSet animationSet = new AnimationSet(true);

			TranslateAnimation slideDown = new TranslateAnimation(
					1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);

			slideDown.setDuration(300L);

			animationSet.addAnimation(slideDown);

			viewGroup.startAnimation(animationSet);
		}
	}
}
