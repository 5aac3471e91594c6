package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class TransKeyDialog extends Dialog implements View.OnClickListener, IKeypadActionListener{

	/**
	 * Static, so every dialog instance shares it; readIntentExtras overwrites it with the
	 * "mTK_use_dummy_string" extra, which may be null when the extra is absent.
	 */
	protected static String dummyString = "";
	/**
	 * Drawable name for the masked dot, used for dot views, for the cursor placeholder image and,
	 * in input type 3, for each new key image.
	 */
	static String passwordDrawableName = "transkey_input_password";
	private static final String logTag = "TransKeyCtrl";

	/**
	 * Resource-name prefixes picked by character group in addKeyImages: index 0 for lowercase
	 * letters, 1 for uppercase, 2 for digits and numpad-range symbols, 3 for other symbols; index
	 * 4 is not read in this class.
	 */
	static String[] keyGroupPrefixes = {PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ) };
	/**
	 * Set by the showKeypad overloads before show, then read by onCreate to pick the layout and by
	 * onStart to build the keypad; readIntentExtras uses a local of the same name and leaves this
	 * field alone.
	 */
	int keypadType;
	private Context context;
	Resources resources;

	/**
	 * Log tag for onKey and showKeypad debug output.
	 */
	private final String className = getClass().getSimpleName();

	/**
	 * The edit text only shows the hint and supplies the text size and height used to scale
	 * entries; the entered characters themselves are child views of dataLayout.
	 */
	private EditText editText;
	private HorizontalScrollView scrollView;
	/**
	 * Holds one view per entered character, followed by a two-view cursor pair when showCursor is
	 * on; deleteLastChar and addDotView rely on the cursor pair being removed first so the last
	 * child is a character.
	 */
	private LinearLayout dataLayout;

	private KeypadViewDialog keypadView;


	private FrameLayout keypadContainer;

	/**
	 * Holds the secure key and encrypts each 16-byte key block; chosen and keyed in
	 * readIntentExtras, and given a fresh key later if it still has none.
	 */
	private TransKeyCipher cipher;

	private SoundPool soundPool;
	/**
	 * Stays 0 when the sound resource cannot be found, and playKeySound then stays silent.
	 */
	private int soundId;

	private Handler handler = new Handler();
	/**
	 * Posted on handler after a key is shown, and removed before each change to dataLayout so no
	 * earlier pending callback runs after the layout has changed.
	 */
	private Runnable hideRunnable = new HideRunnable(this);
	ITransKeyActionListener actionListener;

	ITransKeyActionListenerEx actionListenerEx;

	ITransKeyCallbackListener callbackListener;
	DialogListener dialogListener;

	String hintText = null;

	String errorText = null;

	String lastMessage = null;

	/**
	 * Per-session input state: cipherData holds inputLength blocks of 16 bytes back to back, and
	 * dummyData has one random character per block, so both lengths move together.
	 */
	private TransKeyViewData state  = null;

	int pendingKeyCount = 0;
	int keypadMargin = 0;

	Toast toast = null;

	private final String emptyString = "";
	/**
	 * With the shift option on, true keeps the uppercase keypad after each key; false makes shift
	 * last for one character only.
	 */
	boolean shiftOn = false;

	boolean clearButtonEnabled = true;

	ImageButton closeButton = null;

	/**
	 * Set before each dismiss; cancelWithMessage only clears the entered data when it is true.
	 */
	private boolean finished = false;
	/**
	 * Captured from the edit text before the hint size override, so character text views scale
	 * from the original size.
	 */
	private float textSize;
	/**
	 * Keypad width in pixels; 0 means the showKeypad overloads derive it from the display width.
	 */
	private int keypadWidth = 0;

	/**
	 * scaledDensity, used to turn the margin extras and the 3-unit right margin into pixels.
	 */
	private float density;


	boolean preventCapture = false;

	/**
	 * Seconds a newly entered key stays visible before hideRunnable runs; multiplied by 1000 for
	 * postDelayed.
	 */
	int hideDelaySeconds = 2;
	boolean rearrangeKeypad = true;

	private View cancelButton = null;
	/**
	 * Only read when onCreate sets the button's visibility, so it must be set before the dialog is
	 * first shown to show the button.
	 */
	private boolean cancelNaviEnabled = false;

	private View completeButton = null;
	private boolean completeNaviEnabled = false;

	/**
	 * Dialog width caps in dp; 300 applies to keypad type 4 and 600 to the others, both as the
	 * default for dialogWidth and as the cap when the width comes from the display.
	 */
	private final int dialogWidthLarge = 600;
	private final int dialogWidthSmall = 300;
	private int dialogWidth = 0;

	/**
	 * When true, bytes 2 to 15 of each key block are random; when false they stay zero, so two
	 * presses of the same key give identical plaintext blocks.
	 */
	boolean sameKeyEncrypt = true;

	/**
	 * When given, the secure key is derived from these bytes with PBKDF2 instead of being taken
	 * from the intent.
	 */
	byte[] secureKeyData = null;

	/**
	 * When non-empty, putCipherExtras also adds an RSA-wrapped copy of the HMAC-prefixed cipher
	 * hex.
	 */
	private String rsaPublicKey = "";
	private String alertTitle = "";

	private View.OnClickListener cancelClickListener = new CancelClickListener(this);

	private View.OnClickListener completeClickListener = new CompleteClickListener(this);

	/**
	 * Only caches the context, resources and density; state stays null until init runs
	 * readIntentExtras.
	 */
	public TransKeyDialog(Context context) {
		super(context);
		this.context = context;
		resources = context.getResources();
		density = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Removes the newest entry from both the display and the encrypted buffer. The cursor pair is
	 * removed first because it sits after the characters; without that, removeViewAt(count - 1)
	 * would remove the cursor image instead of the character. The cursor is re-added after the
	 * removal, or just re-added when the layout was already empty.
	 */
	private void deleteLastChar() {

		if (state.inputType == 0 ||
				state.inputType == 2	||
				state.inputType == 3	||
				state.inputType == 4 )
		{
			handler.removeCallbacks(hideRunnable);
			if (state.showCursor)
				removeDivider(dataLayout);

			int count = dataLayout.getChildCount();
			if (count > 0) {
				dataLayout.removeViewAt(count - 1);
				if (state.showCursor)
					addDivider(dataLayout, context);
				scrollToEnd();
			} else if (count==0) {
				if (state.showCursor)
					addDivider(dataLayout, context);
			}
		} else {
			handler.removeCallbacks(hideRunnable);
			if (state.showCursor)
				removeDivider(dataLayout);

			int count = dataLayout.getChildCount();
			if (count > 0) {
				dataLayout.removeViewAt(count - 1);
				if (state.showCursor)
					addDivider(dataLayout, context);
				scrollToEnd();
			} else if (count==0) {
				if (state.showCursor)
					addDivider(dataLayout, context);
			}

		}

		// Guarded by dummyData, which grows by exactly one character per stored block, so a
		// non-empty dummyData means cipherData has at least one block.
		if (state.dummyData.length() > 0) {
			try {
				// Drops the last 16 bytes: with inputLength 3 the 48-byte buffer is copied into a
				// 32-byte one and inputLength becomes 2; with a single block the buffer becomes
				// null.
				if (state.inputLength > 1) {
					byte[] temp = new byte[(state.inputLength - 1) * 16];
					System.arraycopy(state.cipherData, 0, temp, 0, (state.inputLength - 1) * 16);
					state.cipherData = temp;
					--state.inputLength;
				}
				else {
					state.cipherData = null;
					state.inputLength = 0;
				}
			} catch (Exception ex) {
				// On failure the session ends through the done path with the exception message,
				// and dummyData is left untouched.
				finishWithError(ex.getMessage());
				DebugLog.logDebug(PopupWindows.decodeString( "" ), ex.getStackTrace().toString());
				return;
			}
			state.dummyData = state.dummyData.substring(0, state.dummyData.length() - 1);
		}
	}

	/**
	 * Plays the loaded click only in normal ringer mode, so silent and vibrate modes stay quiet,
	 * and only when a sound was loaded.
	 */
	private void playKeySound(KeyButton key) {

		AudioManager am = (AudioManager) context.getSystemService(KeyedCipherBase.xorDecode( "" ));
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_NORMAL) return;

		if (state.playButtonSound == true && this.soundId != 0)
			soundPool.play(this.soundId, 1, 1, 0, 0, 1);
	}




	/**
	 * Keeps the newest character visible once the entries are wider than the scroll view.
	 */
	final void scrollToEnd() {
		scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	}



	/**
	 * Called from onCreate after findViews, because it reads editText without a null check. It
	 * resets the input, keeps the original text size, applies the hint size in sp, and loads the
	 * sound when enabled.
	 */
	private void applyInputSettings() {

		ClearAllData( );
		textSize = editText.getTextSize();
		if (state.hintTextSize > 0) {
			if (editText != null)
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
		}

		if (state.dummyData.length() > 0) {
			if (state.inputType == 0 ||
					state.inputType == 2	||
					state.inputType == 3	||
					state.inputType == 4 )
				addKeyImages();
			else
				addMaskViews();
		}
		if (this.keypadView != null)
			this.keypadView.setVisibility(View.INVISIBLE);

		if (state.playButtonSound == true)
			loadSound(context);
	}

	/**
	 * Makes the space key unclickable when the input is full, except on keypad type 4, and
	 * clickable otherwise.
	 */
	private void updateKeyClickable( ) {

		if (keypadView == null || state == null)
			return;

		if (keypadView.keyboardType != 4 && state.maxLength == state.inputLength) {
			KeyButton spaceKey = this.keypadView.findSpaceKey();
			if (spaceKey != null)
				spaceKey.setClickable(false);
		} else {
			KeyButton spaceKey = this.keypadView.findSpaceKey();
			if (spaceKey != null)
				spaceKey.setClickable(true);
		}
	}


	/**
	 * Returns a random printable character in the range 33 to 125, since nextInt(93) gives 0 to
	 * 92; returns char 0 when the algorithm is unavailable.
	 */
	private char randomChar(int v) {

		int rand;
		try {
			rand = SecureRandom.getInstance( PopupWindows.decodeString( "" ) ).nextInt( 93 );
		} catch (NoSuchAlgorithmException e) {

			DebugLog.logDebug( KeyedCipherBase.xorDecode( "" ), e.getStackTrace( ).toString( ) );
			return 0;
		}
		// printable ASCII from '!' upwards
		return (char) ( rand + 33 );
	}

	/**
	 * Device hash reported in the password extras when usePasswordOption is 1.
	 */
	private String getPasswordText() {
		return ITranskeyCommon.getDeviceHash(context);
	}

	/**
	 * Shows the hint and hides the clear button when nothing is entered, and does the reverse
	 * otherwise; space key clickability is only refreshed while the input is below its maximum.
	 */
	private void updateHint() {
		if (state.inputLength == 0)
		{
			if (this.editText != null) {
				editText.setHint(state.hint);
				editText.setVisibility(View.VISIBLE);
				editText.setHintTextColor(0xFF888888);
			}
			if (closeButton != null && clearButtonEnabled)
				this.closeButton.setVisibility(View.INVISIBLE);
		}
		else {
			if (editText != null)
				editText.setHint( "" );
			if (closeButton != null && clearButtonEnabled)
				this.closeButton.setVisibility(View.VISIBLE);
		}

		if ( state.maxLength > state.inputLength )
		{
			updateKeyClickable();
		}
	}

	private void showKeypadType( int type ) {
		this.showKeypadLayout( type, keypadWidth );

	}

	/**
	 * Builds a new keypad view for the type and replaces the container's contents with it. A
	 * negative license result cancels the session through actionListener, shows a toast, and
	 * builds nothing.
	 */
	private void showKeypadLayout( int type, int width ) {

		int errorLicense = new LicenseChecker( context, state.licenseData ).checkDefaultOption( );
		if ( errorLicense < 0 )
		{
			Intent intentTransKey = new Intent( );
			intentTransKey.putExtra( "mTK_errorMessage", KeyedCipherBase.xorDecode( "" ) + errorLicense );
			actionListener.cancel( intentTransKey );
			Toast.makeText( context, PopupWindows.decodeString( "" ) + errorLicense, Toast.LENGTH_LONG ).show( );
			return;
		}
		// Applied before the view is built, so the new keypad's layout uses the current rearrange
		// setting.
		KeypadLayoutHelper.setReArrange( context, rearrangeKeypad );
		if ( this.keypadView != null )
			this.keypadView.setVisibility( View.INVISIBLE );
		// Type 4 uses the shorter constructor that takes only the width; types 5 to 9 also take
		// margins, symbol and shift settings. The key text is recorded for types 4 and 5 only.
		if ( type == 4 )
		{
			keypadView = new KeypadViewDialog( context, 4, 2, state.inputLength, state.sequentialKey, width, state.playButtonSound, state.buttonEventListenerType, state.keypadTopMargin, state.keypadHighestTopMargin, state.useTalkBack, state.speakPassword, state.language );
			keypadView.setListener( this );
			state.keyTexts[0] = keypadView.keyText;
		}
		else
		{
			if ( type == 5 )
			{
				keypadView = new KeypadViewDialog( context, 5, 5, state.inputLength, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.keypadOption );
				keypadView.setListener( this );
				state.keyTexts[0] = keypadView.keyText;
			}
			else
				if ( type == 6 )
				{
					keypadView = new KeypadViewDialog( context, 6, 5, state.inputLength, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.keypadOption );
					keypadView.setListener( this );

				}
				else
					if ( type == 7 )
					{
						keypadView = new KeypadViewDialog( context, 7, 5, state.inputLength, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.keypadOption );
						keypadView.setListener( this );

					}
					else
						if ( type == 8 )
						{
							keypadView = new KeypadViewDialog( context, 8, 5, state.inputLength, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.keypadOption );
							keypadView.setListener( this );

						}
						else
							if ( type == 9 )
							{
								keypadView = new KeypadViewDialog( context, 9, 5, state.inputLength, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.keypadOption );
								keypadView.setListener( this );

							}
			// An unlisted type keeps the previous keypadView, which was just made invisible, and
			// shows it again.
			keypadView.setVisibility( View.VISIBLE );
			state.currentKeypadType = keypadView.keyboardType;
		}

		if ( keypadContainer != null )
		{
			// Clearing first keeps exactly one keypad view in the container.
			keypadContainer.removeAllViews( );
			keypadContainer.addView( keypadView );
		}
	}

	private void loadSound( Context context ) {
		// Up to 5 simultaneous streams on the music stream.
		soundPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0 );
		int resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
		if ( resId != 0 )
			soundId = soundPool.load( context, resId, 1 );
	}

	/**
	 * Fills the result intent. With input it adds the cipher hex, an HMAC-prefixed copy, an
	 * optional RSA copy, a copy padded to maxLength, the dummy text, the key, the length and a
	 * combined key and cipher hex. Without input the same keys get empty values or 0, and the
	 * padded and RSA extras are left out.
	 */
	private void putCipherExtras( Intent intent ) {

		if (state.dummyData.length() > 0) {

			String hex = TransKeyCipher.asHexString(state.cipherData);

			intent.putExtra( "mTK_cipherData", hex);

			byte[] key = cipher.getSecureKey( );
			// The HMAC runs over the lowercase hex, keyed with the secure key and a length
			// argument of 16; its hex goes in front of the data in "mTK_cipherDataEx".
			byte[] hmacAsBytes = HmacSelector.hmac(hex.toLowerCase(), key, 16);
			String hmac = TransKeyCipher.asHexString( hmacAsBytes );
			String hexEx = hmac + hex;
			intent.putExtra( "mTK_cipherDataEx", hexEx );

			if (rsaPublicKey != null && ! rsaPublicKey.equals("")) {
				intent.putExtra( "mTK_rsa_data_format", RsaCipher.encryptWithPadding( rsaPublicKey, hexEx, key ));
			}

			// pad with encrypted dummy blocks up to the maximum length
			if (state.inputLength > 0 && state.inputLength < state.maxLength) {
				// Padding blocks start with two zero bytes. Real blocks never do, because byte 0
				// is keyboardType + 1 (5 to 10) or 6 for space. With maxLength 16 and inputLength
				// 4, 12 blocks are added and the hex grows from 128 to 512 characters.
				int paddingCount = state.maxLength - state.inputLength;
				for (int i=0; i<paddingCount; ++i) {
					byte buffer[] = new byte[16];
					buffer[0]=0;
					buffer[1]=0;
					SecureRandomHelper randomHelper = SecureRandomHelper.getInstance();
					byte []rand = new byte[14];
					randomHelper.nextBytes(rand);
					System.arraycopy(rand, 0, buffer, 2, rand.length);
		
					byte []enc = cipher.encryptData(buffer, 16);
					hex += Utils.byteArrayToHex(enc);
				}
			}
			// The HMAC is recomputed over the padded hex; when the input is full no padding is
			// added, so it covers the same hex as "mTK_cipherDataEx".
			hmacAsBytes = HmacSelector.hmac(hex.toLowerCase(), key, 16);
			hmac = TransKeyCipher.asHexString( hmacAsBytes );

			intent.putExtra( "mTK_cipherDataExPadding", hmac+hex);

			intent.putExtra( "mTK_dummyData", state.dummyData );

			intent.putExtra( "mTK_secureKey", cipher.getSecureKey( ) );

			intent.putExtra( "mTK_dataLength", state.inputLength );

			// Key hex followed by the cipher hex, after a fixed prefix.
			String dataToDecrypt = TransKeyCipher.asHexString( cipher.getSecureKey( ) ) + TransKeyCipher.asHexString( state.cipherData );
			intent.putExtra( "mTK_secureData", KeyedCipherBase.xorDecode( "" ) + dataToDecrypt );


			// Only option value 1 adds the device-hash extras, with their HMAC-prefixed variant
			// built the same way as the cipher one.
			boolean isPasswordSet = state.usePasswordOption == 1;
			if ( isPasswordSet )
			{
				String pbText = getPasswordText( );
				byte[] temp = HmacSelector.hmac(pbText.toLowerCase(), key, 16);
				String tempString = TransKeyCipher.asHexString( temp );
				String pbTextEx = tempString + pbText;
				intent.putExtra( "", pbText );
				intent.putExtra( "", pbTextEx );
			}
		}
		else {
			intent.putExtra( "mTK_cipherData", "" );

			intent.putExtra( "mTK_secureKey", cipher.getSecureKey( ) );
			intent.putExtra( "mTK_dummyData", "" );

			intent.putExtra( "mTK_dataLength", 0 );
			intent.putExtra( "mTK_secureData", "" );
			intent.putExtra( "mTK_cipherDataEx", "" );

			boolean isPasswordSet = state.usePasswordOption == 1;
			if ( isPasswordSet )
			{
				byte[] key = cipher.getSecureKey( );

				String pbText = getPasswordText( );
				byte[] passwdHash = HmacSelector.hmac(pbText.toLowerCase(), key, 16);
				String passwdAsHex = TransKeyCipher.asHexString( passwdHash );

				String pbTextEx = passwdAsHex + pbText;

				intent.putExtra( "", pbText );
				intent.putExtra( "", pbTextEx );
			}
		}
	}

	/**
	 * Adds the cursor as a pair: a 2-pixel-wide DividerView at full height, then an invisible
	 * dot-sized image that keeps the row height. removeDivider relies on the two being adjacent.
	 */
	private void addDivider( LinearLayout mainLayout, Context context ) {

		DividerView baseBar = new DividerView( context );
		baseBar.setLayoutParams( new LinearLayout.LayoutParams( 2, LinearLayout.LayoutParams.MATCH_PARENT ) );
		mainLayout.addView( baseBar );

		int drawableId = context.getResources( ).getIdentifier( passwordDrawableName, PopupWindows.decodeString( "" ), context.getPackageName( ) );
		Drawable drawable = context.getResources( ).getDrawable( drawableId );

		ImageView barImage = new ImageView( context );
		barImage.setImageDrawable( drawable );
		if ( state.editCharReduceRate > 0 )
		{
			// Scaling example: intrinsic height 50, reduce rate 40 and ratio 1 give 30; if the
			// edit text is only 24 high, scale is 0.75 × 24 / 30 = 0.6, so the height becomes 18.
			int newWidth = (int) ( ( drawable.getIntrinsicWidth( ) * ( 100 - state.editCharReduceRate ) / 100f ) * keypadView.getScreenRatio( ) );
			int newHeight = (int) ( ( drawable.getIntrinsicHeight( ) * ( 100 - state.editCharReduceRate ) / 100f ) * keypadView.getScreenRatio( ) );

			float height = editText.getHeight( );
			if ( newHeight > height )
			{
				float scale = (float) ( 0.75 * height / newHeight );
				newWidth = (int) ( newWidth * scale );
				newHeight = (int) ( newHeight * scale );
			}
			barImage.setLayoutParams( new LinearLayout.LayoutParams( newWidth, newHeight ) );
		}

		barImage.setVisibility( View.INVISIBLE );
		mainLayout.addView( barImage );
	}

	private void checkSound( KeyButton key ) {

		boolean isSoundOn = state.playButtonSound;

	}

	/**
	 * Shared by normal completion (null message) and crypto failures. The last visible key is
	 * masked before the done intent is built, and the intent always carries the cipher extras.
	 */
	private void finishWithError( String errorMessage ) {

		if ( state.showCursor )
			removeDivider( dataLayout );
		addDotView( );
		handler.removeCallbacks( hideRunnable );
		if (closeButton != null && clearButtonEnabled)
			closeButton.setVisibility(View.INVISIBLE);

		if ( this.actionListener != null ) {
			Intent intentDoneKey = new Intent( );
			if ( errorMessage != null && errorMessage.length( ) > 0 )
			{
				// A non-empty message adds "mTK_error" as 0 and the message; with no listener
				// nothing is reported.
				intentDoneKey.putExtra( "mTK_error", 0 );
				intentDoneKey.putExtra( "mTK_errorMessage", errorMessage );
			}

			putCipherExtras( intentDoneKey );

			this.actionListener.done( intentDoneKey );
		}
	}
	/**
	 * Finds the first DividerView, removes it together with the view right after it (the cursor
	 * placeholder), and reports whether it found one; getChildAt past the end gives null, so a
	 * divider in the last slot is removed alone.
	 */
	private boolean removeDivider( LinearLayout mainLayout ) {

		int childCount = mainLayout.getChildCount( );

		int i = 0;
		while (i < childCount) {
			View baseBar = mainLayout.getChildAt( i );
			i ++;
			View barImage = mainLayout.getChildAt( i );

			if ( baseBar instanceof DividerView ) {
				mainLayout.removeView( baseBar );
				if (barImage != null) mainLayout.removeView( barImage );
				return true;
			}
		}
		return false;

	}

	/**
	 * Stores one character key and returns whether the press was accepted. Codes 0 and up, and -4
	 * for space, are encrypted and appended; other codes only go to the one-shot shift check. A
	 * full input shows the optional max-length toast, 1/10 of the screen height above centre, and
	 * returns false.
	 */
	private boolean handleKeyInput( KeyButton v ) {
		if ( v.keyCode >= 0 || v.keyCode == -4 )
		{
			if ( state.maxLength <= state.inputLength )
			{
				do {

					if ( state.maxLengthMessage == null )
						return false;

					if ( state.maxLengthMessage.length( ) == 0 )
						return false;

					if ( toast != null )
						toast.setText( state.maxLengthMessage );
					else
						toast = Toast.makeText( context, state.maxLengthMessage, Toast.LENGTH_LONG );

					int yOffset = 0 - keypadView.screenInfo.height / 10;
					toast.setGravity( Gravity.CENTER_HORIZONTAL, 0, yOffset );
					toast.show( );

				} while ( false );
				return false;
			}

			byte[] temp = new byte[16];
			// Block layout: byte 0 is keyboardType + 1 and byte 1 is keyCode + 1, so keypad 5 key
			// 10 gives 6 and 11; addKeyImages reverses this.
			temp[0] = (byte) ( keypadView.keyboardType + 1 );
			temp[1] = (byte) ( v.keyCode + 1 );
			if ( sameKeyEncrypt )
			{
				SecureRandomHelper r = SecureRandomHelper.getInstance( );
				byte[] rand = new byte[14];
				r.nextBytes( rand );
				System.arraycopy( rand, 0, temp, 2, rand.length );
			}

			// space is stored with a fixed keypad/key pair
			if (v.keyCode == -4) {
				// Space always decodes as keypad 5, key 36, whatever keypad it was pressed on.
				temp[0] = 6;
				temp[1] = 37;
			}

			try {
				byte[] enc = cipher.encryptData( temp, 16 );
				if ( state.inputLength > 0 )
				{
					// With two stored blocks, a 48-byte array receives the 32 old bytes followed
					// by the new 16.
					byte enCombined[] = new byte[ ( state.inputLength + 1 ) * 16];
					System.arraycopy( state.cipherData, 0, enCombined, 0, state.cipherData.length );
					System.arraycopy( enc, 0, enCombined, state.cipherData.length, enc.length );
					state.cipherData = enCombined;
				}
				else
					state.cipherData = enc;
				++state.inputLength;

			} catch (Exception ex) {

				// The session ends through the done path, and neither the dummy character nor a
				// view is added.
				finishWithError( ex.getMessage( ) );
				DebugLog.logDebug( KeyedCipherBase.xorDecode( "" ), ex.getStackTrace( ).toString( ) );
				return false;
			}

			checkSound( v );


			char c = randomChar(v.keyCode);
			state.dummyData = state.dummyData + c;

			// Image-style input types 0, 2, 3 and 4 show key images; type 1 shows a text view.
			if (state.inputType == 0 ||
					state.inputType == 2			||
					state.inputType == 3		||
					state.inputType == 4 )
				addKeyImage(v);
			else
				addKeyTextView(v);

		}

		// One-shot shift: when the option is on but not locked, one character on uppercase keypad
		// 6 or 8 returns to lowercase 5 or 7.
		if ( state.useShiftOption && !shiftOn )
		{
			if ( keypadView.keyboardType == 6 )
				showKeypadType( 5 );
			else if ( keypadView.keyboardType == 8 )
				showKeypadType( 7 );
		}

		return true;
	}

	/**
	 * For input types 2, 3 and 4, replaces the last entered view with a dot image; types 0 and 1
	 * are left as they are. The cursor is removed first so the last child is the character, and it
	 * is re-added only if one was there.
	 */
	final void addDotView() {
		if (state.inputType == 2
				||	state.inputType == 3
				||	state.inputType == 4 )
		{

			boolean existDivider = false;
			if (state.showCursor) {
				existDivider = removeDivider(dataLayout);
			}

			int count = dataLayout.getChildCount();
			if (count > 0) {
				if (state.inputType != 4 || count >= 1)
					dataLayout.removeViewAt(count - 1);

				int resId = resources.getIdentifier(passwordDrawableName,PopupWindows.decodeString( "" ), context.getPackageName( ) );
				Drawable drawable = resources.getDrawable( resId );

				ImageView imageView = new DotImageView(this, context);

				if (state.editCharReduceRate > 0) {
					int newWidth = (int) ((drawable.getIntrinsicWidth() * (100 - state.editCharReduceRate) / 100.f) * keypadView.getScreenRatio());
					int newHeight = (int) ((drawable.getIntrinsicHeight() * (100 - state.editCharReduceRate) / 100.f) * keypadView.getScreenRatio());

					float height = editText.getHeight();
					if (newHeight > height) {
						float scale = (float) (0.75 * height / newHeight);
						newWidth = (int) (newWidth * scale);
						newHeight = (int) (newHeight * scale);
					}

					imageView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, newHeight));
				}

				// Versions up to API 3 get wrap-content sizing with a 7-pixel top margin.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.topMargin = 7;
					imageView.setLayoutParams(lp);
				}
				imageView.setImageDrawable(drawable);

				if (state.inputType == 4)	{

					if (count >= 1)
						dataLayout.addView(imageView, count - 1);
				} else
					dataLayout.addView(imageView);

				if (state.showCursor) {
					if (existDivider)
						addDivider(dataLayout, context);
				}
			}
		}
	}


	/**
	 * Masks the previous character first, then appends the pressed key's image. Input type 3 uses
	 * the dot drawable at once. The image is masked at once when hideImmediately is set; otherwise
	 * hideRunnable is scheduled, except for type 4.
	 */
	private void addKeyImage(KeyButton key) {
		addDotView();

		int keyCode = key.keyCode;

		// The key label names the drawable for this keypad and key code.
		String keyTag = ITranskeyCommon.getKeyLabel( keypadView.keyboardType, keyCode );

		int resId = context.getResources( ).getIdentifier( keyTag, PopupWindows.decodeString( "" ), context.getPackageName( ) );

		Drawable keydrawable = context.getResources( ).getDrawable( resId );

		if (state.inputType == 3)
		{
			final int passResId = context.getResources( ).getIdentifier(TransKeyDialog.passwordDrawableName,KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
			keydrawable = context.getResources().getDrawable( passResId );
		}
		if (state.showCursor)
			removeDivider(dataLayout);

		KeyImageView keyview = new KeyImageView(this, context);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 7;
			keyview.setLayoutParams( lp );
		}
		if (state.editCharReduceRate > 0) {
			int newWidth = (int) (keydrawable.getIntrinsicWidth() * (100 - state.editCharReduceRate) / 100.f * keypadView.getScreenRatio());
			int newHeight = (int) (keydrawable.getIntrinsicHeight() * (100 - state.editCharReduceRate) / 100.f * keypadView.getScreenRatio());
			float height = editText.getHeight( );
			if (newHeight > height) {
				float scale = (float) (0.75 * height / newHeight);
				newWidth = (int) (newWidth * scale);
				newHeight = (int) (newHeight * scale);
			}

			keyview.setLayoutParams( new LinearLayout.LayoutParams( newWidth, newHeight ) );
		}

		keyview.setImageDrawable(keydrawable);
		dataLayout.addView( keyview);

		if (state.hideImmediately == true)
			addDotView();
		else {
			handler.removeCallbacks(hideRunnable);
			if (state.inputType != 4)
				handler.postDelayed(hideRunnable, hideDelaySeconds * 1000);
		}

		if (state.showCursor)
			addDivider(dataLayout, context);
	}


	/**
	 * Rebuilds one text view per dummy character. Size example: text size 48, reduce rate 40 and
	 * key scale 1 give 28.8.
	 */
	private void addMaskViews() {

		if ( state.dummyData.length( ) > 0 )
		{
			for ( int i = 0; i < state.dummyData.length( ); ++i )
			{
				TextView maskTextView = new MaskTextView( this, context);
				maskTextView.setText( "" );
				maskTextView.setTextColor( 0xFF000000 );

				float textSize = this.textSize;
				if ( state.editCharReduceRate > 0 )
					textSize = ( textSize * ( 100 - state.editCharReduceRate ) / 100.f ) * keypadView.getKeyScale( );

				maskTextView.setTextSize( textSize );

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				params.rightMargin = (int) ( 3 * density );
				maskTextView.setLayoutParams( params );

				dataLayout.addView( maskTextView );
			}

			if ( state.showCursor )
				addDivider( dataLayout, context );
		}
	}

	/**
	 * Returns true without calling super, so no child view text is added to the dialog's
	 * accessibility events.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

		return true;
	}



	/**
	 * Shown when completion is pressed below minLength. Language 2 and language 0 choose the
	 * button label, other languages keep the first one, and a non-empty minLengthMessage replaces
	 * the default text.
	 */
	private void showWarningDialog( ) {

		String buttonStr = KeyedCipherBase.xorDecode( "" );
		switch ( state.language )
		{
			case 2:
				buttonStr = PopupWindows.decodeString( "" );
				break;
			case 0:
				buttonStr = KeyedCipherBase.xorDecode( "" );
				break;
		}

		String msg = state.minLength + PopupWindows.decodeString( "" );
		if ( state.minLengthMessage != null && state.minLengthMessage.length( ) > 0 )
		{
			msg = state.minLengthMessage;
		}

		new AlertDialog.Builder( context ).setTitle( this.alertTitle ).setMessage( msg ).setPositiveButton( buttonStr, new WarningOkListener(this)  ).show();
	}


	/**
	 * Looks up views by resource name in the app package. A disabled clear button is hidden with
	 * GONE, and the scroll view gets 8 dp side margins in its place; all of this is skipped when
	 * the clear button resource does not exist.
	 */
	private void findViews() {

		this.dataLayout = (LinearLayout)findViewById( resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );

		this.editText = (EditText) findViewById( resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );

		this.scrollView = (HorizontalScrollView) findViewById( resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );

		int closeResId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
		this.closeButton = (ImageButton) findViewById( closeResId );
		if (closeResId != 0) {
			if (closeButton != null && clearButtonEnabled)
				closeButton.setOnClickListener( this );

			if (!clearButtonEnabled) {
				if (closeButton != null)
					closeButton.setVisibility(View.GONE);

				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)scrollView.getLayoutParams();

				int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
				params.setMargins(marginInDp, 0, marginInDp, 0);
			}

		}
		keypadContainer = (FrameLayout)findViewById( resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( )) );
	}

	/**
	 * Rebuilds entry images by decrypting the stored blocks. For input types 2 and 3 only the last
	 * block is decrypted and shown as its key, and earlier ones show a dot.
	 */
	@SuppressWarnings( "deprecation" )
	private void addKeyImages() {

		byte[] temp = new byte[16];

		if ( state.inputLength > 0 ) {
			for ( int i = 0; i < state.inputLength; ++i )
			{
				int imageId;
				// for these input types only the last entry shows its key image
				if ((state.inputType != 2 && state.inputType != 3) || i == state.inputLength - 1) {
					System.arraycopy(state.cipherData, ( i * 16 ), temp, 0, 16);
					byte[] plainText = cipher.decryptData(temp, 16);

					// Reverses the +1 encoding from handleKeyInput; a keyboard type outside 4 to 9
					// leaves the code at 0.
					int prevKeyboardType = plainText[0] - 1;
					int prevKeyNum = plainText[1] - 1;

					int decodedIntValue = 0;
					switch (prevKeyboardType) {
						case 4:
							decodedIntValue = TransKeyActivity.numberKeyCodes[prevKeyNum];
							break;
						case 5:
							decodedIntValue = TransKeyActivity.lowerKeyCodes[prevKeyNum];
							break;
						case 6:
							decodedIntValue = TransKeyActivity.upperKeyCodes[prevKeyNum];
							break;
						case 7:
							decodedIntValue = TransKeyActivity.altLowerKeyCodes[prevKeyNum];
							break;
						case 8:
							decodedIntValue = TransKeyActivity.altUpperKeyCodes[prevKeyNum];
							break;
						case 9:
							decodedIntValue = TransKeyActivity.specialKeyCodes[prevKeyNum];
							break;
					}

					// The lookup tables hold encoded values that DEC_WORD turns into the character
					// code.
					decodedIntValue = TransKeyCipher.DEC_WORD(decodedIntValue);
					char pressedChar = (char) decodedIntValue;

					String keyLabel;
					if (Character.isLowerCase(pressedChar)) {
						// Letters use their alphabet offset, so 'c' gives prefix 0 plus 2 and 'B'
						// gives prefix 1 plus 1; digits use the key index.
						keyLabel = keyGroupPrefixes[0] + (pressedChar - 'a');
					} else if (Character.isUpperCase(pressedChar)) {
						keyLabel = keyGroupPrefixes[1] + (pressedChar - 'A');
					} else if (Character.isDigit(pressedChar)) {
						keyLabel = keyGroupPrefixes[2] + prevKeyNum;
					} else if (Character.isSpace(pressedChar)) {
						keyLabel = PopupWindows.decodeString( "" );
					} else {
						final int numpadKeyPrefixStart = 10;
						final int numpadKeyPrefixEnd = 21;
						// Symbols with key index 10 to 20 share the digit prefix; index 21 and up
						// shift down by 11, so 25 gives prefix 3 plus 14.
						if (prevKeyNum >= numpadKeyPrefixStart && prevKeyNum < numpadKeyPrefixEnd) {
							keyLabel = keyGroupPrefixes[2] + prevKeyNum;
						} else if (prevKeyNum >= numpadKeyPrefixEnd) {
							keyLabel = keyGroupPrefixes[3] + (prevKeyNum - 11);
						} else {
							keyLabel = keyGroupPrefixes[3] + prevKeyNum;
						}
					}
					imageId = resources.getIdentifier(keyLabel, KeyedCipherBase.xorDecode( "" ), context.getPackageName());
				} else {
					imageId = resources.getIdentifier(passwordDrawableName, KeyedCipherBase.xorDecode( "" ), context.getPackageName());
				}
				Drawable drawable = resources.getDrawable(imageId);

				ImageView waterMarkView = new KeyCharImageView(this, context);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = 7;
					waterMarkView.setLayoutParams(params);
				}
				if (state.editCharReduceRate > 0) {
					int newWidth = (int) ((drawable.getIntrinsicWidth() * (100 - state.editCharReduceRate) / 100f) * keypadView.getScreenRatio());
					int newHeight = (int) ((drawable.getIntrinsicHeight() * (100 - state.editCharReduceRate) / 100f) * keypadView.getScreenRatio());
					waterMarkView.setLayoutParams(new LinearLayout.LayoutParams(newWidth, newHeight));
				}
				waterMarkView.setImageDrawable(drawable);
				dataLayout.addView(waterMarkView);
			}
		}
	}

	/**
	 * Builds state from the extras and sets up the cipher and its key. cryptType 0 or any unknown
	 * value gets a fresh key. Type 1 uses the intent key, or generates one when there is none.
	 * When secureKeyData is given, the key is derived from it with PBKDF2, falling back to the
	 * intent key when the derivation fails.
	 */
	private void readIntentExtras( Intent intent ) {

		state = new TransKeyViewData(intent.getExtras());

		int cryptType = intent.getIntExtra( "mTK_cryptType", 0 );
		if ( cryptType != 0 && cryptType != 1 )
			cryptType = 0;

		String cryptAlgorithm = intent.getStringExtra( "mTK_cryptAlgorithm" );
		if ( cryptAlgorithm == null )
			cryptAlgorithm = "SEED";

		// The algorithm defaults to "SEED" when the extra is absent.
		this.cipher = new TransKeyCipher( cryptAlgorithm );

		this.secureKeyData = intent.getByteArrayExtra("");

		if ( cryptType != 0 )
		{
			byte key[] = null;
			if ( secureKeyData == null )
			{
				byte[] intentSecureKey = intent.getByteArrayExtra("mTK_secureKey");
				if (intentSecureKey == null) {
					cipher.generateSecureKey();
				} else {
					key = intentSecureKey;
					cipher.setSecureKey(key);
				}
			}
			else {
				try {
					key = generateKey( secureKeyData );
				} catch (Exception e) {
					DebugLog.logDebug( PopupWindows.decodeString( "" ), e.getStackTrace( ).toString( ) );
					key = null;
				}

				if (key == null)
					key = intent.getByteArrayExtra("mTK_secureKey");
				
				cipher.setSecureKey(key);
			}

		}
		else
			cipher.generateSecureKey( );

	    int keypadType = intent.getIntExtra("mTK_keypadType", 5);
	    int inputType = intent.getIntExtra("mTK_inputType", 0 );
	    int maxLen = intent.getIntExtra("mTK_maxLength", 16 );
	    int cbLen = intent.getIntExtra("mTK_minLength", 0 );
	    String label = intent.getStringExtra( "mTK_label" );
	    boolean disableSymbol = intent.getBooleanExtra( "mTK_disableSymbol", false);
	    String dsMessage = intent.getStringExtra( "mTK_disableSymbolMessage" );
	    boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
	    boolean sequencialkey = intent.getBooleanExtra("mTK_sequencialkey", false);
	    boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
		rsaPublicKey = intent.getStringExtra(("mTK_rsa_public_key"));

	    // Clamps: maxLength 0 or less becomes 16, negative minLength becomes 0, an input type
	    // outside 0 to 4 becomes 0, and a missing label becomes empty.
	    if ( maxLen <= 0 )
	    	maxLen = 16;

	    if ( cbLen < 0 )
	    	cbLen = 0;

	    if (inputType != 0 &&
	    		inputType != 1 &&
	    		inputType != 2 &&
	    		inputType != 3 &&
	    		inputType != 4)
	    	inputType = 0;

		if ( label == null )
			label = "";
		
		// Only value 1 enables the password option; anything else becomes 0.
		int usePwdOption = intent.getIntExtra( "", 0 );
		if ( usePwdOption != 1 )
			usePwdOption = 0;

	    String hitString = intent.getStringExtra( "mTK_setHint" );
	    int hintTextSize = intent.getIntExtra( "mTK_setHintTextSize" , 0);
		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

		if ( hitString == null )
			hitString = "\uBCF4\uC548\uC785\uB825\uD544\uB4DC\uC785\uB2C8\uB2E4.";

		 int keypadMargin  = intent.getIntExtra("mTK_SetKeypadMargin" , 0);
		 int keypadTopMargin  = intent.getIntExtra("mTK_SetKeypadTopMargin" , 0);
		 int keypadHighestTopMargin  = intent.getIntExtra("mTK_SetKeypadHighestTopMargin" , 0);
		 // Margins arrive in scaled units and become pixels; 10 at density 2.0 gives 20.
		 keypadMargin = (int) (keypadMargin * density);
		 keypadTopMargin = (int) (keypadTopMargin * density);
		 keypadHighestTopMargin = (int) (keypadHighestTopMargin * density);
		
		int editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
		// The default 40 stays as it is; a value below 30 or above 100 becomes 30.
		if (editCharReduceRate < 30 || editCharReduceRate > 100)
			editCharReduceRate = 30;

		boolean playResButtonSound = intent.getBooleanExtra( "mTK_PlayResButtonSound", false );

		int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);		
		boolean bUseTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
		boolean speakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		boolean bShiftUseOption = intent.getBooleanExtra( "mTK_UseShiftOption", false );

		int iTransKeyLanguageType = intent.getIntExtra("mTK_Language", 0);
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);


		this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		this.hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
		// Defaults to 300 for keypad type 4 and 600 otherwise, based on the keypad type extra;
		// showKeypad(int, int) clamps it later.
		this.dialogWidth = intent.getIntExtra("mTK_Dialog_Keypad_Width", keypadType == 4 ? dialogWidthSmall : dialogWidthLarge);

		this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
		dummyString = intent.getStringExtra("mTK_use_dummy_string");
		alertTitle = intent.getStringExtra(("mTK_alertdialog_title"));
		state.alertTitle = alertTitle;

		state.keypadType = keypadType;
		state.inputType = inputType;
	    state.label = label;
	    state.currentKeypadType = keypadType;
	    state.maxLength = maxLen;
	    state.minLength = cbLen;
	    state.usePasswordOption = usePwdOption;

	    state.disableSymbol = disableSymbol;
	    state.disableSpace = disableSpace;
	    state.sequentialKey = sequencialkey;

		state.hint = hitString;
		state.hintTextSize = hintTextSize;
		state.maxLengthMessage = maxLengthMessage;
		state.minLengthMessage = minLengthMessage;		

		state.keypadMargin = keypadMargin;
		state.keypadTopMargin = keypadTopMargin;
		state.keypadHighestTopMargin = keypadHighestTopMargin;		
		state.editCharReduceRate = editCharReduceRate;		
		state.showCursor = showCursor;
		state.disableSymbolMessage = dsMessage;

		state.playButtonSound = playResButtonSound;

		state.buttonEventListenerType = buttonEventListenerType;
		state.useTalkBack = bUseTalkBack;
		state.speakPassword = speakPassword;
		state.useShiftOption = bShiftUseOption;
		state.language = iTransKeyLanguageType;
		state.useClearButton = useClearButton;


		this.keypadMargin = state.keypadMargin;
		this.clearButtonEnabled = state.useClearButton;

			// Resets the input; before onCreate the views are usually null, hence the null checks
			// around editText and the buttons.
			ClearAllData( );

			if ( editText != null )
			{
				textSize = editText.getTextSize( );
				if ( state.hintTextSize > 0 )
				{
					editText.setTextSize( TypedValue.COMPLEX_UNIT_SP, state.hintTextSize );
				}
			}

			if (state.dummyData.length() > 0) {
				if (state.inputType == 0
					||	state.inputType == 2
					||	state.inputType == 3
					||	state.inputType == 4 )

					addKeyImages();
				else
					addMaskViews();
			}


			if (closeButton != null && clearButtonEnabled)
				closeButton.setOnClickListener( this );

			if (!clearButtonEnabled && closeButton != null)
				closeButton.setVisibility(View.GONE);

			if (keypadView != null)
				keypadView.setVisibility(View.INVISIBLE);

			if ( state.playButtonSound == true )
				loadSound( context );

	}


	/**
	 * Appends a text-view entry for input type 1, sized from the captured text size, with a 3-unit
	 * right margin, and schedules hiding unless hideImmediately is set or the input type is 4.
	 */
	private void addKeyTextView(KeyButton key) {
		if (state.showCursor)
			removeDivider(dataLayout);


		TextView textView = new CharTextView(this, context);


		textView.setText("");
		textView.setTextColor(0xFF000000);
		float textSize = this.textSize;
		if (state.editCharReduceRate > 0)
			textSize = (textSize * (100 - state.editCharReduceRate) / 100.f) * keypadView.getKeyScale();
		textView.setTextSize(textSize);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int) (3 * density);
		textView.setLayoutParams(params);

		
		dataLayout.addView(textView);

		if (state.showCursor)
			addDivider(dataLayout, context);
	
		if (!state.hideImmediately) {
			handler.removeCallbacks(hideRunnable);
			if (state.inputType != 4 )
				handler.postDelayed(hideRunnable,  hideDelaySeconds * 1000);

		}
	}


	/**
	 * Reports cancellation without any cipher extras, adding the error extras only for a non-empty
	 * message; entered data is cleared only when the session was marked finished.
	 */
	private void cancelWithMessage(String errorMessage) {
		if (state.showCursor)
			removeDivider(dataLayout);    
		handler.removeCallbacks(hideRunnable);
		if (closeButton != null && clearButtonEnabled)
			closeButton.setVisibility(View.INVISIBLE);

		if (actionListener != null) {
			Intent intentCancelKey = new Intent();
			if (errorMessage != null && errorMessage.length() > 0) {
				intentCancelKey.putExtra("mTK_error", 0);
				intentCancelKey.putExtra("mTK_errorMessage", errorMessage);
			}
			actionListener.cancel(intentCancelKey);
		}

		if (finished == true)
			ClearAllData();
	}

	/**
	 * Lowercase 5 and 7 go to uppercase 6 and 8. Without the shift option, 6 and 8 go back. With
	 * the option, the first shift on 6 locks uppercase and the second unlocks and returns to 5. On
	 * 8, shiftOn is not changed: it stays on 8 while unlocked and returns to 7 when locked.
	 */
	private void toggleShift( ) {
		switch ( keypadView.keyboardType )
		{
			case 5:
				showKeypadType( 6 );
				break;
			case 6:
				if ( state.useShiftOption )
				{
					if ( !shiftOn )
					{
						shiftOn = true;
						state.shiftOn = true;
						showKeypadType( 6 );
						return;
					}
					shiftOn = false;
					state.shiftOn = false;
					showKeypadType( 5 );
					return;
				}
				showKeypadType( 5 );
				return;
			case 7:
				showKeypadType( 8 );
				return;
			case 8:
				if ( state.useShiftOption )
				{
					if ( !shiftOn )
					{
						showKeypadType( 8 );
						return;
					}
					showKeypadType( 7 );
					return;
				}
				showKeypadType( 7 );
				break;
			default:
				break;
		}
	}

	/**
	 * Empties the display and resets cipherData, inputLength and dummyData together; state must
	 * already exist.
	 */
	public void ClearAllData( ) {
		if ( dataLayout != null )
			if ( dataLayout.getChildCount( ) > 0 )
				dataLayout.removeAllViews( );
		state.cipherData = null;
		state.inputLength = 0;
		state.dummyData = emptyString;

		updateHint( );
	}

	/**
	 * Lets the host end the session: true reports done with the cipher extras, false reports
	 * cancel. finished is set first so the cancel path also clears the data.
	 */
	public void finishTransKey(boolean isFinish) {

		updateHint( );

		this.finished = true;

		dismiss();
		if (isFinish) {
			finishWithError(null);
		} else {
			cancelWithMessage(null);
		}

	}

	/**
	 * PBKDF2 with an empty salt, 1024 iterations and a 16-byte output, using the HMAC algorithm
	 * HmacSelector reports.
	 */
	public byte[] generateKey(byte[] data) throws GeneralSecurityException {

		String algorithm = HmacSelector.getAlgorithm() ;

		byte[] derivedKey = Pbkdf2.pbkdf2(algorithm,
				data,
				new byte[] {},
				1024
				, 16);

		return derivedKey;
	}

	public int getInputLength( ) {
		return state.inputLength;
	}

	public byte[] getSecureKey( )
	{
		return this.cipher.getSecureKey( );
	}

	/**
	 * Must run before showKeypad, since it creates state. With capture prevention on API 14 and
	 * up, both the host activity window and the dialog window get FLAG_SECURE; the context has to
	 * be an Activity for that cast.
	 */
	public void init( Intent intent ) {

		readIntentExtras(intent);


		if (preventCapture){
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity)(this.context)).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	public boolean isShowKeypad() {
		return isShowing();
	}


	/**
	 * Reports whether the keypad view is shown, unlike isShowKeypad, which reports the dialog.
	 */
	public boolean isShown( ) {
		boolean show = false;
		if ( this.keypadView != null )
			show = this.keypadView.isShown( );

		return show;
	}


	/**
	 * Treated as a cancel: the cursor is removed, and the dialog is dismissed before the listener
	 * is told.
	 */
	@Override
	public void onBackPressed( ) {
		super.onBackPressed( );

		if (state.showCursor)
			removeDivider(dataLayout);
		this.finished = true;

		dismiss();
		cancelWithMessage(null);

	}


	/**
	 * Handles only the clear button, and only while actionListener is set: cancels any toast and
	 * pending hide, clears the input, restores the cursor, and reports input(2).
	 */
	@Override
	public void onClick( View v ) {
		if ( this.actionListener != null ) {

			if ( closeButton != null && v.getId( ) == this.closeButton.getId( ) ) {
				if ( toast != null )
					toast.cancel( );


				handler.removeCallbacks( hideRunnable );
				ClearAllData( );
				resumeCursor( );
				updateHint( );

				if (actionListenerEx != null)
					actionListenerEx.input( 2 );
			}
		}
	}

	/**
	 * keypadType, set by showKeypad before show, picks the layout. findViews has to run before
	 * applyInputSettings, which reads editText. The navigation buttons take their visibility from
	 * the flags at this moment, and the bar is hidden when both are off.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );

		if (keypadType == 4) {
			setContentView( resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );
		} else {
            setContentView(resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName()));
        }


        int resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );

        View dialogLayout = findViewById(resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName()));
        dialogLayout.setBackgroundResource(resId);

		findViews();

		applyInputSettings( );

		// Makes sure a key exists even when readIntentExtras ended with none.
		byte[] secureKey = cipher.getSecureKey( );
		if ( secureKey == null || secureKey.length == 0 )
		{
			cipher.generateSecureKey( );
		}
		this.cancelButton = findViewById( resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );
		if (cancelButton != null ) {
			cancelButton.setEnabled(cancelNaviEnabled);
			if (!cancelNaviEnabled) {
				cancelButton.setVisibility(View.INVISIBLE);
			}
			else
				cancelButton.setVisibility(View.VISIBLE);

			cancelButton.setOnClickListener(cancelClickListener);
		}

		this.completeButton = findViewById(resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) ) );
		if (completeButton != null ) {
			completeButton.setEnabled(completeNaviEnabled);
			if (!completeNaviEnabled)
				completeButton.setVisibility(View.INVISIBLE);
			else
				completeButton.setVisibility(View.VISIBLE);

			completeButton.setOnClickListener(completeClickListener);
		}

		if (!completeNaviEnabled && !cancelNaviEnabled) {
			RelativeLayout naviBar = (RelativeLayout) findViewById(
					resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName()));
			if (naviBar != null)
				naviBar.setVisibility(RelativeLayout.GONE);
		}

		// Languages 1 to 7 swap in button backgrounds; other values keep the layout's defaults.
		switch ( state.language )
		{

			case 1:
				if ( this.completeButton != null ) {
					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					completeButton.setBackgroundResource(resId);
				}

				if ( this.cancelButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					cancelButton.setBackgroundResource( resId );
				}
				break;

			case 2:
				if ( this.completeButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					completeButton.setBackgroundResource( resId );
				}

				if ( this.cancelButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					cancelButton.setBackgroundResource( resId );
				}
				break;
			case 3:
				if ( this.completeButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					completeButton.setBackgroundResource( resId );
				}

				if ( this.cancelButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					cancelButton.setBackgroundResource( resId );
				}
				break;
			case 4:
				if ( this.completeButton != null ) {
					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					completeButton.setBackgroundResource(resId);
				}

				if ( this.cancelButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					cancelButton.setBackgroundResource( resId );
				}
				break;
			case 5:
				if (this.completeButton != null) {
					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					completeButton.setBackgroundResource(resId);
				}

				if (this.cancelButton != null) {

					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					cancelButton.setBackgroundResource(resId);
				}
				break;

			case 6:
				if (this.completeButton != null) {
					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					completeButton.setBackgroundResource(resId);
				}

				if (this.cancelButton != null) {

					resId = resources.getIdentifier(PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName());
					cancelButton.setBackgroundResource(resId);
				}
				break;

			case 7:
				if ( this.completeButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					completeButton.setBackgroundResource( resId );
				}

				if ( this.cancelButton != null )
				{

					resId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );
					cancelButton.setBackgroundResource( resId );
				}
				break;
			default:
				break;
		}

		int listenerViewId = resources.getIdentifier( PopupWindows.decodeString( "" ), KeyedCipherBase.xorDecode( "" ), context.getPackageName( ) );

		// Gives the listener the created dialog and one of its views to customise.
		if(this.dialogListener != null)
			this.dialogListener.onDialogCreated(this, findViewById( listenerViewId ));

	}

	@Override
	public void onDrawPopup(KeyButton key) {
		DebugLog.logDebug("TransKeyCtrl", KeyedCipherBase.xorDecode( "" ));

	}

	/**
	 * Dispatches by key code: -8 delete, -6 shift, -5 complete, -10 cancel, -1 switch keypad, -2
	 * symbols, -3 return from symbols, and any other code goes to input, with space blocked by
	 * disableSpace. Branches that do not return end with the key sound and a hint refresh.
	 */
	@Override
	public void onKey(KeyButton key) {


		DebugLog.logDebug(className, PopupWindows.decodeString( "" ));

		if ( key.keyCode == -8 )
		{

				deleteLastChar();

				if (this.actionListenerEx != null)
					actionListenerEx.input( 1 );
		}
		else {
			if ( key.keyCode == -6 )
			{

				toggleShift( );
			}
			else {
				if ( key.keyCode == -5 )
				{

					// Completion below the minimum only shows the warning: with minLength 4 and 3
					// entered, the dialog stays open.
					if ( this.state.minLength > 0 && this.state.inputLength < this.state.minLength )
					{

						showWarningDialog( );
						return;
					}

					if ( state.showCursor )
						removeDivider( dataLayout );
					finished = true;

					dismiss( );
					this.finishWithError( null );

					// Completion plays its sound itself because it returns before the shared sound
					// call; cancel plays none.
					playKeySound( key );
					return;
				}
				else {
					if ( key.keyCode == -10 )
					{

						if ( state.showCursor )
							removeDivider( dataLayout );
						this.finished = true;

						dismiss( );
						cancelWithMessage( null );

						return;
					}
					else {
						if (key.keyCode == -1) {
							// Without sequential keys the same keypad is rebuilt, which reshuffles
							// it when rearranging is on; with them, letter sets 5 and 6 and sets 7
							// and 8 swap.
							if (!state.sequentialKey) {
								showKeypadType(keypadView.keyboardType);
							} else {
								if (keypadView.keyboardType == 5
										|| keypadView.keyboardType == 6) {
									showKeypadType(7);
								} else if (keypadView.keyboardType == 7
										|| keypadView.keyboardType == 8) {
									showKeypadType(5);
								}
							}
						}
					else {
						if ( key.keyCode == -2 )
						{
							if ( state.disableSymbol )
							{
								String buttonStr = KeyedCipherBase.xorDecode( "" );
								switch ( state.language )
								{
									case 2:
										buttonStr = PopupWindows.decodeString( "" );
										break;
									case 0:
										buttonStr = KeyedCipherBase.xorDecode( "" );
										break;
								}

								String msg = PopupWindows.decodeString( "" );
								if ( state.disableSymbolMessage != null && state.disableSymbolMessage.length( ) > 0 )
								{
									msg = state.disableSymbolMessage;
								}

								new AlertDialog.Builder( context ).setTitle( this.alertTitle ).setMessage( msg ).setPositiveButton( buttonStr, new SymbolWarningOkListener(this) ).show();
							}
							else
							{
								if ( keypadView.keyboardType != 9 )
								{
									// Remembers the keypad to return to; -3 falls back to 5 when
									// none was stored.
									state.lastKeypadType = keypadView.keyboardType;
									showKeypadType( 9 );
								}
							}
						}
						else if ( key.keyCode == -3 )
						{

							if ( state.lastKeypadType == 0 )
								state.lastKeypadType = 5;
							showKeypadType( state.lastKeypadType );
						}
						else {
							if ( this.state.disableSpace && key.keyCode == -4 )
							{

								return;
							}
							else {
								if ( handleKeyInput( key ) && this.actionListenerEx != null )
									actionListenerEx.input( 0 );
							}
						}
					}
					}
				}
			}
		}
		playKeySound( key );
		updateHint( );

	}

	/**
	 * Each show starts empty: the input is cleared and a fresh keypad is built. The container
	 * width is the keypad's row width plus a margin dimension on both sides, or keypadWidth when
	 * the row width is 0. The input is cleared again when the keypad reports it is disabled.
	 */
	@Override
	protected void onStart( ) {
		super.onStart( );
		if ( this.keypadView != null )
			this.keypadView.setVisibility( View.VISIBLE );

		this.ClearAllData( );

		showKeypadLayout( keypadType, keypadWidth );

		if ( (int) keypadView.getRowWidth( ) > 0 )
		{
			int rowW_marginId = resources.getIdentifier( KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ), context.getPackageName( ) );
			int rowW_marginPadding = (int) resources.getDimension( rowW_marginId );
			ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams( (int) keypadView.getRowWidth( ) + rowW_marginPadding * 2, ViewGroup.LayoutParams.WRAP_CONTENT );
			findViewById( resources.getIdentifier( KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ), context.getPackageName( ) ) ).setLayoutParams( lp );
		}
		else
		{
			findViewById( resources.getIdentifier( KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ), context.getPackageName( ) ) ).setLayoutParams( new FrameLayout.LayoutParams( keypadWidth, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		}

		TextView dataTextView = (TextView) findViewById( resources.getIdentifier( KeyedCipherBase.xorDecode( "" ), PopupWindows.decodeString( "" ), context.getPackageName( ) ) );
		if (dataTextView != null)
			dataTextView.setText( state.label );

		resumeCursor( );
		this.updateHint( );

		if (keypadView.isKeypadEnabled() == false)
			ClearAllData();
	}

	@Override
	protected void onStop( ) {
		super.onStop( );

	}

	public void pauseCursor( ) {
		if ( state.showCursor )
			removeDivider( dataLayout );
	}

	/**
	 * Adds a cursor pair without checking for one; the callers here call it right after
	 * ClearAllData has emptied the layout.
	 */
	public void resumeCursor( ) {
		if ( state.showCursor )
			addDivider( dataLayout, context );
	}

	/**
	 * After onCreate only the enabled state follows this; visibility is set once in onCreate.
	 */
	public void setCancelNaviBtnEnable( boolean naviBtnEnabled ) {
		this.cancelNaviEnabled = naviBtnEnabled;
		if ( this.cancelButton != null )
			this.cancelButton.setEnabled( naviBtnEnabled );
	}


	public void setCompleteNaviBtnEnable( boolean naviBtnEnabled ) {

		this.completeNaviEnabled = naviBtnEnabled;
		if ( this.completeButton != null )
			this.completeButton.setEnabled( naviBtnEnabled );
	}


	/**
	 * Stored and applied now, and applied again each time showKeypadLayout builds a keypad.
	 */
	public void setReArrangeKeapad( boolean reArrangeKeypad )
	{
		this.rearrangeKeypad = reArrangeKeypad;
		KeypadLayoutHelper.setReArrange( context, reArrangeKeypad );
	}


	public void setSecureKey( byte[] key ) {
		this.cipher.setSecureKey( key );
	}


	public void setTransKeyDialogListener(DialogListener listener) {
		this.dialogListener = listener;
	}


	public void setTransKeyListener( ITransKeyActionListener listener ) {
		this.actionListener = listener;
	}

	public void setTransKeyListenerCallback( ITransKeyCallbackListener listener ) {
		this.callbackListener = listener;
	}

	public void setTransKeyListenerEx( ITransKeyActionListenerEx listener ) {
		this.actionListenerEx = listener;
	}

	/**
	 * Width handling: DIP is converted to pixels, PX is used as given, and any other unit with
	 * keypadWidth 0 uses 90% of the display width capped at 600 dp (300 dp for type 4). A 360 dp
	 * display gives 324 dp, under the cap, converted back to pixels.
	 */
	public void showKeypad( int type, float width, int dimensionType ) {

		int errorLicense = new LicenseChecker( context, state.licenseData ).checkDefaultOption( );
		if ( errorLicense < 0 )
		{
			Intent intentTransKey = new Intent( );
			intentTransKey.putExtra( "mTK_errorMessage", KeyedCipherBase.xorDecode( "" ) + errorLicense );
			actionListener.cancel( intentTransKey );
			Toast.makeText( context, PopupWindows.decodeString( "" ) + errorLicense, Toast.LENGTH_LONG ).show( );
			return;
		}

		byte[] secureKey = cipher.getSecureKey( );
		if ( secureKey == null || secureKey.length == 0 )
			cipher.generateSecureKey( );

		WindowManager wm = (WindowManager) context.getSystemService( KeyedCipherBase.xorDecode( "" ) );
		Display display = wm.getDefaultDisplay( );
		this.keypadType = type;

		if ( dimensionType == TypedValue.COMPLEX_UNIT_DIP )
		{
			width = Utils.convertDpToPixel( width, context );
			this.keypadWidth = (int) width;
		}
		else
		if ( dimensionType == TypedValue.COMPLEX_UNIT_PX )
			this.keypadWidth = (int) width;
		else
		{
			int DIALOG_WIDTH_SMALL_THRESHOLD = dialogWidthLarge;
			if ( this.keypadType == 4 )
				DIALOG_WIDTH_SMALL_THRESHOLD = dialogWidthSmall;
			
	
			if ( this.keypadWidth == 0 )
			{
				width = display.getWidth( );


				width = Utils.convertPixelsToDp( width, context );
				
				width = width * 0.9f;

				if ( width > DIALOG_WIDTH_SMALL_THRESHOLD )
					width = DIALOG_WIDTH_SMALL_THRESHOLD;
				
				width = Utils.convertDpToPixel(width, context);
				this.keypadWidth = (int) width;
			}
		}
				
		this.show( );

		// Cleared after show so later cancels do not clear data until a finishing path sets it
		// again.
		finished = false;

	}
	
	/**
	 * Uses the given pixel width, or 90% of the display width when it is 0, capped by dialogWidth
	 * after clamping. An 800 dp display gives 720 dp, which the default 600 caps to 600 dp.
	 */
	@SuppressLint( "NewApi" )
	public void showKeypad( int type, int width ) {
		int errorLicense = new LicenseChecker( context, state.licenseData ).checkDefaultOption( );
		if ( errorLicense < 0 )
		{
			Intent intentTransKey = new Intent( );
			intentTransKey.putExtra( "mTK_errorMessage", KeyedCipherBase.xorDecode( "" ) + errorLicense );
			actionListener.cancel( intentTransKey );
			Toast.makeText( context, PopupWindows.decodeString( "" ) + errorLicense, Toast.LENGTH_LONG ).show( );
			return;
		}

		byte[] secureKey = cipher.getSecureKey( );
		if ( secureKey == null || secureKey.length == 0 )
			cipher.generateSecureKey( );

		WindowManager wm = (WindowManager) context.getSystemService( KeyedCipherBase.xorDecode( "" ) );
		Display display = wm.getDefaultDisplay( );
		this.keypadType = type;
		this.keypadWidth = width;

		// limit the configured dialog width to the allowed range
		if ( this.keypadType == 4 )
		{
			// Type 4 widths are clamped to 200 to 400 dp and other types to 500 to 1000 dp, so the
			// default 300 and 600 stay as they are.
			if ( this.dialogWidth >= 400 )
			{
				this.dialogWidth = 400;
			}
			else if ( this.dialogWidth <= 200 )
			{
				this.dialogWidth = 200;
			}
		}
		else
		{
			if ( this.dialogWidth >= 1000 )
			{
				this.dialogWidth = 1000;
			}
			else if ( this.dialogWidth <= 500 )
			{
				this.dialogWidth = 500;
			}
		}
		int DIALOG_WIDTH_SMALL_THRESHOLD = this.dialogWidth;
		DebugLog.logDebug( className, PopupWindows.decodeString( "" ) + DIALOG_WIDTH_SMALL_THRESHOLD );
		float w = 0f;
		if ( this.keypadWidth == 0 )
		{

			( (WindowManager) context.getSystemService( KeyedCipherBase.xorDecode( "" ) ) ).getDefaultDisplay( ).getRotation( );


			w = display.getWidth( );

			w = Utils.convertPixelsToDp( w, this.context );
			w = w * 0.9f;
			if ( w > DIALOG_WIDTH_SMALL_THRESHOLD )
				w = DIALOG_WIDTH_SMALL_THRESHOLD;

			resources.getDisplayMetrics( );

			w = Utils.convertDpToPixel(w, context);
			this.keypadWidth = (int) w;

		}

		this.show( );
		finished = false;
	}

	/**
	 * Parses hex pairs, so "0aFF" gives 0x0A and 0xFF. An odd length throws when reading the
	 * missing second digit, and Character.digit returns -1 for a non-hex character.
	 */
	public byte[] toByteArray( String s ) {

		int length = s.length( );
		byte[] bytes = new byte[length / 2];
		for ( int i = 0; i < length; i += 2 )
		{
			bytes[i / 2] = (byte) ( ( Character.digit( s.charAt( i ), 16 ) << 4 ) + Character.digit( s.charAt( i + 1 ), 16 ) );
		}
		return bytes;
	}

}
