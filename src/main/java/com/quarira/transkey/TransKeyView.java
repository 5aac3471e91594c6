/*
 * Runs a secure on-screen keypad: it inflates a layout, shows one of several keypad views, and
 * turns every key press into a 16-byte record that TransKeyCipher encrypts and appends to the
 * encryptedData buffer of the shared KeypadLayout. The input field never holds the real
 * characters; it shows key images, password images or placeholder text views, while dummyText
 * carries one random character per stored record. Key events arrive through onKey from the keypads
 * and button taps through onClick, and both route to handlers that change inputLength,
 * encryptedData and dummyText together, so that backspace can trim 16 bytes per character. On done
 * or cancel, setIntentData packs hex ciphertext, HMAC-prefixed copies, optional RSA and ECC
 * wrapped copies and padding records into an Intent for the listener. A Handler task posted after
 * each typed character, plus the zoom popup drawn in TouchZoomDown, make up the visual feedback.
 */
package com.quarira.transkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.jce.RsaCipher;
import com.quarira.transkey.jce.RsaEncryptionHelper;
import com.quarira.transkey.crypto2.HmacSelector;
import com.quarira.transkey.pattern.zhanghai.StringTable;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.SecureRandomHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Acts both as the click listener for the done, cancel and clear buttons and as the action
 * listener that every keypad created here reports key presses and popup requests to.
 */
public class TransKeyView extends LinearLayout implements View.OnClickListener,IKeypadActionListener {

	private final static String TAG = "";
	private final static String LOG_TAG = "";
	
	/**
	 * Popup backgrounds loaded by getPopupRes; TouchZoomDown uses the number popup on keypad type
	 * 4 and otherwise picks left, right or middle by key column (0, 10, anything else).
	 */
	private Drawable m_dNumberPopup;
	private Drawable m_dLeftQuertyPopup;
	private Drawable m_dMidQuertyPopup;
	private Drawable m_dRightQuertyPopup;
	
	
	/**
	 * curKeyPad is the keypad on screen; normalKeypad caches one keypad per mode, indexed by mode
	 * minus 5, so modes 5 to 9 map to slots 0 to 4 and each slot stays null until showKeypad first
	 * visits it.
	 */
	private BaseKeypad curKeyPad;
	private BaseKeypad normalKeypad[];

	/**
	 * Hidden in init when useClearButton is false; FetchComplete toggles its visibility with the
	 * input length.
	 */
	private ImageButton					m_btnClearAll = null;
	ImageButton 						m_buttonDone = null;
	ImageButton						    m_buttonCancel = null;
	
	
	/**
	 * Window given through setWindow; getStatusBarHeight and getLeftSoftBarSize read its decor
	 * view without a null check, so setWindow has to be called before popups are drawn.
	 */
	Window kWindow = null;
	int m_iStatusBarHeight = 0;
	boolean m_isGetStatusBar = false;	
	/**
	 * Scaled density used to turn layout values into pixels, for example a line3Padding of 10 with
	 * a density of 2.0 becomes 20 px.
	 */
	private float m_iScale;
	/**
	 * Image-name prefixes indexed as DisplayImage uses them: 0 for lowercase letters, 1 for
	 * uppercase, 2 for digits and part of the specials, 3 for the remaining specials.
	 */
	static String[] KEY_PRE_STRING_INPUT = {StringTable.decode(""),StringTable.decode(""),StringTable.decode(""),StringTable.decode(""),StringTable.decode("")};
	static String KEY_PRE_STRING_INPUT_PASSWORD = "";
	static String COMMON_INPUT_CURSOR = "";
	/**
	 * Prepended to key image names to look up the image shown in the last-input view;
	 * setCustomNaviImagePrefix sets it with a separator appended.
	 */
	String m_CustomNaviLastInputImage_Prefix = "";
	/**
	 * Caps-lock state toggled in handleShift; while true, handleCharacter does not fall back from
	 * an upper keypad to its lower one.
	 */
	public boolean m_isUpperFixMode = false;
	boolean m_useClearButton = true;
	protected String  lastImageStr = null;
	/**
	 * Seconds before threadTask runs after a typed character; multiplied by 1000 for postDelayed,
	 * so 2 gives 2000 ms.
	 */
	protected int m_hideTimerDelay=2;
	private final String passwordChar= "";
	/**
	 * When true, bytes 2 to 15 of each key record and of each padding record are filled with
	 * random bytes, so pressing the same key twice yields different ciphertext.
	 */
	boolean m_SameKeyEncryptEnable = true;
	boolean m_UseNumpadCancelBtn = false;
	String popupTitleMsg="";
	boolean bDisableButtonEffect=false;

	private boolean m_useCustomCursor = false; 
	private String cipherPadding="";
	/**
	 * True until the first addCursorView call; only that first custom cursor gets WRAP_CONTENT by
	 * MATCH_PARENT layout parameters.
	 */
	private boolean bFirstCursor = true;
	private String rsaPubKey = "";
	private String eccPubKey = "";

	private EditText   editText = null;
	/**
	 * Pixel text size read from the edit text in init before any configured size is applied;
	 * addText and displayText scale their placeholders from it.
	 */
	private float 		inputTextSize = 0.0f; 
	private LinearLayout imageKeyContainer;
	private ImageView m_lastInputView = null;
	KeypadLayout transKeyViewData = null;
	Context context = null;
	Resources resources = null;
	private FrameLayout   	keypadContainer;
	private RelativeLayout 	m_containerZoom = null;
	private int m_line3Padding=0;
	int m_topPadding = 0;
	int m_highestTopPadding =0;

	/**
	 * One toast reused for length messages, so a new message replaces the previous one, and
	 * cancelled whenever intent data is built or input is cleared.
	 */
	Toast m_toast = null;
	
	TransKeyCipher transKeyCipher;
	private HorizontalScrollView keyscrollView ;
	/**
	 * Receives done and cancel Intents; while it is null, handleClose, handleCancel and onClick do
	 * nothing.
	 */
	ITransKeyActionListener listener;
	
	private SoundPool sound_pool;
	/**
	 * Stays 0 when the sound resource is missing or sound is off, and playBtnEffectOnlyResSound
	 * skips playing in that case.
	 */
	private int soundid;

	/**
	 * Created on the thread that builds the view, so the delayed task runs on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();


	/**
	 * Posted after each typed character with m_hideTimerDelay seconds of delay; every post is
	 * preceded by removeCallbacks, so at most one is pending, and backspace and clear cancel it.
	 */
	private Runnable threadTask = new HideLastInputTask(this);
	/**
	 * Stays 1.0 unless showKeypad sets 0.8 in landscape with scaleInLandscape; TouchZoomDown
	 * multiplies the qwerty popup size by it.
	 */
	private float landKeypadScale = 1.0F;

	/**
	 * Copies keypadType into lastKeypadType before init, because init restores the keypad from
	 * lastKeypadType; no key buffer is passed here.
	 */
	TransKeyView(Context context, TransKeyCipher transKeyCipher, KeypadLayout transKeyViewData) {
		super(context);
		transKeyViewData.lastKeypadType = transKeyViewData.keypadType;
		init(transKeyCipher, transKeyViewData,null);
	}
	/**
	 * Builds the whole view in a fixed order: layout first, because every later findViewById
	 * depends on the inflated children, then keypads, buttons, the edit text, restored input,
	 * cursor and sound.
	 */
	private void init(TransKeyCipher transKeyCipher, KeypadLayout transKeyViewData,StringBuffer tmkey) {
		this.transKeyViewData = transKeyViewData;
		this.transKeyCipher = transKeyCipher;
		m_isUpperFixMode = transKeyViewData.upperFixMode;
		m_hideTimerDelay = transKeyViewData.hideTimerDelay;
		this.context = getContext();
		this.resources = getResources();

		String packageName = context.getPackageName();

		//1. set background image
		int imgId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		// getIdentifier returns 0 for a missing resource, so the background is only set when it
		// exists.
		if(imgId > 0) setBackgroundResource(imgId);
		
		// 2. add transkey-parent view
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(StringTable.decode(""));
		int layoutId, themeId;
		ScreenInfo screenInfo = new ScreenInfo();
		screenInfo.load(context);

		// ScreenInfo chooses between two layout variants, one for large screens.
		if (screenInfo.isLargeScreen()) {
			layoutId = resources.getIdentifier(StringTable.decode(""),StringTable.decode(""), packageName);
		} else {
			layoutId = resources.getIdentifier(StringTable.decode(""),StringTable.decode(""), packageName);
		}
		addView(inflater.inflate(layoutId, null));
		m_useClearButton = this.transKeyViewData.useClearButton;
		// Paddings below are given in scaled pixels and converted once here with the same density.
		m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;
		m_line3Padding =(int) (this.transKeyViewData.line3Padding * m_iScale);
		m_topPadding =(int) (this.transKeyViewData.topPadding *m_iScale);

		m_highestTopPadding = (int) (this.transKeyViewData.highestTopPadding * m_iScale);

		m_UseNumpadCancelBtn = transKeyViewData.useNumpadCancelButton;
		m_SameKeyEncryptEnable = transKeyViewData.sameKeyEncryptEnable;

		// 3. add keypad into FrameLayout
		int keypadContainerId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		keypadContainer = (FrameLayout)findViewById(keypadContainerId);
		// The array is sized by keypadStyle but its entries stay empty until showKeypad creates
		// them.
		normalKeypad = KeypadLayoutHelper.createKeypadArray(this.transKeyViewData.keypadStyle);	
		popupTitleMsg = transKeyViewData.popupTitle;
		bDisableButtonEffect = transKeyViewData.disableButtonEffect;
		m_useCustomCursor = transKeyViewData.useCustomCursor;
		rsaPubKey = transKeyViewData.rsaPublicKey;
		eccPubKey = transKeyViewData.eccPublicKey;
		
		// The theme id comes from a reflected call and is 0 on failure, which matches none of the
		// fullscreen themes below.
		themeId = getThemeId();
 
		if (themeId == android.R.style.Theme_Black_NoTitleBar_Fullscreen
				|| themeId == android.R.style.Theme_NoTitleBar_Fullscreen
				|| themeId == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
				|| themeId == android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen
				|| themeId == android.R.style.Theme_Light_NoTitleBar_Fullscreen)   {
			// Marking fullscreen makes getStatusBarHeight return early, leaving the status bar
			// offset at 0 for popup placement.
			this.transKeyViewData.fullScreen = true;
		}
		
		// Keypad type 4 builds a single number keypad directly into curKeyPad, passing tmkey, and
		// skips the normalKeypad cache; getPopupRes runs first because TouchZoomDown needs the
		// number popup drawable.
		if(this.transKeyViewData.keypadType == 4) { // only numpad mode
			getPopupRes();
			curKeyPad = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,tmkey);
			curKeyPad.setKeypadActionListener(this);
			this.transKeyViewData.keyLayouts[0] = curKeyPad.keyLayout;
			keypadContainer.addView(curKeyPad);
		}else{
			showKeypad(this.transKeyViewData.lastKeypadType);
		}		


		TextView textInfo = (TextView)findViewById(resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName));	

		textInfo.setText(this.transKeyViewData.infoText);

		// 5-1. set button done
		int btnDoneId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);


		// The done button background is a base image name plus a suffix for languages 1 to 7;
		// language 0 or any other value keeps the base name.
		if (btnDoneId != 0) {
			m_buttonDone = (ImageButton) findViewById(btnDoneId);
			String keyString = StringTable.decode("");
			switch(this.transKeyViewData.language){
			case 1: keyString += StringTable.decode(""); break;
			case 2:keyString += StringTable.decode(""); break;
			case 3:keyString += StringTable.decode(""); break;
			case 4:keyString += StringTable.decode(""); break;
			case 5:keyString += StringTable.decode(""); break;	
			case 6:keyString += StringTable.decode(""); break;	
			case 7:keyString += StringTable.decode(""); break;	
			default:
				break;
			}
			int doneBtnId =resources.getIdentifier((keyString), StringTable.decode(""), packageName);
			if (m_buttonDone != null) {
				m_buttonDone.setBackgroundResource(doneBtnId);
				m_buttonDone.setOnClickListener(this);
			}
		}

		// 5-2. set button cancel
		int cancelBtnId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);

		// Same language suffix scheme as the done button, applied to the cancel button image.
		if (cancelBtnId != 0) {
			m_buttonCancel = (ImageButton) findViewById(cancelBtnId);
			String keyString = StringTable.decode("");
			switch(this.transKeyViewData.language){
			case 1: keyString += StringTable.decode(""); break;
			case 2:keyString += StringTable.decode(""); break;
			case 3:keyString += StringTable.decode(""); break;
			case 4:keyString += StringTable.decode(""); break;
			case 5:keyString += StringTable.decode(""); break;	
			case 6:keyString += StringTable.decode(""); break;	
			case 7:keyString += StringTable.decode(""); break;		
			default:
				break;
			}
			int cancelBtnResourceId = resources.getIdentifier(keyString, StringTable.decode(""), packageName);
			if(m_buttonCancel != null){
				m_buttonCancel.setBackgroundResource(cancelBtnResourceId);
				m_buttonCancel.setOnClickListener(this);
			}
			
		}

		// A configured notice text goes into a text view; otherwise an image notice is shown, with
		// the language suffix added for any language other than 0.
		if (this.transKeyViewData.noticeText != null && !this.transKeyViewData.noticeText.equals("")) {
			TextView infoMessage = (TextView)findViewById(resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName));
			infoMessage.setText(this.transKeyViewData.noticeText);
		}else{
			// 6. add notice view
			int noticeId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
			String keyString = StringTable.decode("");
			if (this.transKeyViewData.language != 0) {
				keyString += StringTable.decode("");
			}

			int noticeResourceId = resources.getIdentifier(keyString, StringTable.decode(""), packageName);
			ImageView infoMessage = (ImageView)findViewById(noticeId);
			if(infoMessage != null)infoMessage.setBackgroundResource(noticeResourceId);
			WindowManager manage=(WindowManager)context.getSystemService(StringTable.decode(""));
			Display display=manage.getDefaultDisplay();
			int width=display.getWidth();

			// Integer division truncates before multiplying: a width of 1080 gives 10 * 12 = 120
			// px in portrait, and a width of 1920 in landscape gives 19 * 7 = 133 px.
			int height = width / 100 * 12;
			int _layout = context.getResources().getConfiguration().orientation;

			if (Configuration.ORIENTATION_LANDSCAPE == _layout) {
				height = width / 100 * 7;
			}
			
			FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(width,height);
			infoMessage.setLayoutParams(layParams);
		}

		// 7. set button clear all

		int btnClearAllId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		m_btnClearAll = (ImageButton) findViewById(btnClearAllId);
		// Only a resolved id is handled; without a clear button the view is removed from layout
		// rather than just hidden.
		if (btnClearAllId != 0) {
			if(m_useClearButton){
				m_btnClearAll.setOnClickListener(this);
			}else{
				m_btnClearAll.setVisibility(View.GONE);
			}
		}
		// 8. set edittext
		int editTextId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		editText = (EditText)findViewById(editTextId);
		// Captured before the configured textSize is applied, so placeholder text keeps the
		// layout's own size as its base.
		inputTextSize = editText.getTextSize();
		
		if(transKeyViewData.textSize > 0 ){
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, transKeyViewData.textSize);
		}
	
		editText.setHintTextColor(Color.GRAY);

		// 9. set last input image view
		int lastinputPictureViewId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		m_lastInputView = (ImageView) findViewById(lastinputPictureViewId);


		int imageLinearLayoutId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		imageKeyContainer = (LinearLayout)findViewById(imageLinearLayoutId);

		int keyscrollViewId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);	
		keyscrollView = (HorizontalScrollView) findViewById(keyscrollViewId);

		// Without a clear button the scroll view gets 8 dp side margins instead, for example 16 px
		// each side at density 2.
		if(!m_useClearButton)	{
			MarginLayoutParams mp = (MarginLayoutParams) keyscrollView.getLayoutParams();
			int paddingDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8 , getResources()
					.getDisplayMetrics());
			mp.setMargins(paddingDips ,0 , paddingDips ,0);
		}
		
		DebugLog.logDebug(LOG_TAG, StringTable.decode("")+this.transKeyViewData.displayType);

		// A non-empty dummyText means input is being restored: display types 0, 2, 3 and 4 rebuild
		// key images by decrypting the stored records, other types rebuild placeholder text views.
		if (this.transKeyViewData.dummyText.length() > 0){

			if (this.transKeyViewData.displayType == 0 || this.transKeyViewData.displayType == 2 || this.transKeyViewData.displayType ==3   || this.transKeyViewData.displayType ==4 ) {
				DisplayImage();
			} else {
				displayText();
			}
		}
		
		// Removes a cursor that the restore path may have left before adding one at the end, so
		// the row does not carry two cursors.
		removeCursorView(imageKeyContainer);
		resumeCursor();
		
		// Brings the hint, clear button and space key in line with the current inputLength.
		FetchComplete();
		
		if( this.transKeyViewData.useSound ) 
			loadSound(context);
	}
	private void loadSound(Context context) {
		// Pool of 5 streams on the music stream; soundid stays 0 if the raw resource cannot be
		// found.
		sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		int rawresourcesId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), context.getPackageName());
		if (rawresourcesId != 0) {
			soundid = sound_pool.load(context, rawresourcesId, 1);
		}
	}

	/**
	 * Rebuilds the input row from encryptedData, one 16-byte record per character, decrypting each
	 * to recover the keypad type and key index written by handleCharacter.
	 */
	private void DisplayImage(){
		
		byte[] key = new byte[16]; 

		if (transKeyViewData.inputLength > 0) {			
			String filename = null;
			for (int i = 0; i < transKeyViewData.inputLength; i++) {	
				int identifier;

				// For display types 2 and 3 the condition holds for every position, so all
				// restored characters show the password image; for type 4 only the last position
				// is decrypted and shown as its key image.
				if(
						(   transKeyViewData.displayType == 2 || transKeyViewData.displayType == 3) && i != transKeyViewData.inputLength ||
						(	transKeyViewData.displayType == 4 && i != (transKeyViewData.inputLength -1) ) 
				  ) {
					identifier = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, StringTable.decode(""), getContext().getPackageName());
				} else {

					// Record i starts at byte i * 16; the shared 16-byte key buffer is overwritten
					// for each record.
					System.arraycopy(transKeyViewData.encryptedData, (i * 16), key, 0, 16);
					byte [] buttonData = transKeyCipher.decryptData(key, 16);
					// Bytes 0 and 1 were stored plus one, so a record starting 8, 3 gives keypad
					// type 7 and index 2, which reads qwertyLowerKeys[2].
					int keyPadType = (int)buttonData[0] - 1;
					int idx = (int)buttonData[1] - 1; 
					int encodedChar;

					switch (keyPadType) {
					case 4:
						encodedChar = TransKeyActivity.numberKeys[idx];
						break;
					case 5:
						encodedChar = TransKeyActivity.normalLowerKeys[idx];
						break;
					case 6:
						encodedChar = TransKeyActivity.normalUpperKeys[idx];
						break;
					case 7:
						encodedChar = TransKeyActivity.qwertyLowerKeys[idx];
						break;
					case 8:
						encodedChar = TransKeyActivity.qwertyUpperKeys[idx];
						break;
					case 9:
						encodedChar = TransKeyActivity.symbolKeys[idx];
						break;
					default:
						encodedChar = 0;
						break;
					}

					// The table entry is decoded into the character, whose class picks the image
					// prefix.
					char charaterIdx = (char) TransKeyCipher.DEC_WORD(encodedChar);
					// small characters
					if (Character.isLowerCase(charaterIdx) == true) {
						// Letters use their alphabet offset, so 'c' becomes prefix 0 followed by
						// 2; digits below use the key index instead of the character.
						filename = KEY_PRE_STRING_INPUT[0] + (charaterIdx - 'a');
					}
					// large characters
					else if (Character.isUpperCase(charaterIdx) == true) {
						filename = KEY_PRE_STRING_INPUT[1] + (charaterIdx - 'A');
					}
					else if (Character.isDigit(charaterIdx) == true) {         	
						filename = KEY_PRE_STRING_INPUT[2] + (idx);
					} 
					else if (Character.isWhitespace(charaterIdx) == true) {         	
						filename = StringTable.decode("") ;
					}
					// special characters
					else {
						// Specials at indexes 10 to 20 share the digit prefix with their index;
						// from 21 up the index is shifted down by 11, so index 25 becomes prefix 3
						// followed by 14, and indexes below 10 keep their value.
						if (idx >= 10 && idx < 21) {
							filename = KEY_PRE_STRING_INPUT[2] + (idx);
						} else { 
							if (idx >= 21)   
								idx -= 11; 

							filename = KEY_PRE_STRING_INPUT[3] + (idx);
						}
					}

					identifier = resources.getIdentifier(filename, StringTable.decode(""), context.getPackageName());
				}

				Drawable d = resources.getDrawable(identifier);					
				lastImageStr = filename;  				
				ImageView imageView = new RestoredKeyImageView(this,getContext());
				// On SDK level 3 or lower each image gets a 7 px top margin.
				if(Build.VERSION.SDK_INT <= 3){					
					LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
					vlp.setMargins(0,7,0,0);
					imageView.setLayoutParams(vlp);
				}
				// Shrinks by the reduce percent, then applies the keypad scale: 60 x 80 with 25
				// percent and scale 1.5 gives 67 x 90.
				if(transKeyViewData.imageReducePercent > 0 ){
					int dw = d.getIntrinsicWidth();
					int dh = d.getIntrinsicHeight();
					int re_width = (int)((dw * (100-transKeyViewData.imageReducePercent)/100f) * curKeyPad.getScaleRate());
					int re_height =(int)((dh * (100-transKeyViewData.imageReducePercent)/100f)  * curKeyPad.getScaleRate());
					imageView.setLayoutParams(new LinearLayout.LayoutParams(re_width, re_height));	


				}
				imageView.setImageDrawable(d);			
				imageKeyContainer.addView(imageView);

				// The last-input view shows the prefixed variant of the restored key's image.
				if (m_lastInputView != null) {					
					Drawable d_Custom = null;
					int imageFileID = resources.getIdentifier(m_CustomNaviLastInputImage_Prefix+filename, StringTable.decode(""), context.getPackageName());
					if (filename != null) {
						d_Custom = resources.getDrawable(imageFileID);				
						m_lastInputView.setImageDrawable(d_Custom);
					}
				}
			}		
			// The cursor goes after all restored images.
			resumeCursor();			
		}		
	}
	
	/**
	 * Only display types 2, 3 and 4 mask anything; the cursor is removed first so the last child
	 * is the newest key image, which is then swapped for the password image.
	 */
	final void ReplaceLastCharToAsterisk(){ 
		if(transKeyViewData.displayType == 2 || transKeyViewData.displayType == 3 || transKeyViewData.displayType == 4) { 			
			if (transKeyViewData.showCursor) {			
				removeCursorView(imageKeyContainer);				
			}

			int childIndex = imageKeyContainer.getChildCount();

			if (childIndex > 0) {
				// Type 4 puts the password image back at the same index it removed; the other
				// types append it at the end.
				if (transKeyViewData.displayType == 4) {
					if (childIndex >= 1 ) {
						imageKeyContainer.removeViewAt(childIndex-1);
					}
				} else {
					imageKeyContainer.removeViewAt(childIndex- 1);
				}
				int identifier = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, StringTable.decode(""), getContext().getPackageName());
								
				Drawable d = resources.getDrawable(identifier);
				
				ImageView imageView;
				
				imageView = new AsteriskImageView(this,getContext());	
				
				if (Build.VERSION.SDK_INT <= 3) {
					LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					vlp.setMargins(0,7,0,0);
					imageView.setLayoutParams(vlp);
				}		
			 
				DebugLog.logDebug(LOG_TAG, StringTable.decode("")+transKeyViewData.imageReducePercent);
				if(transKeyViewData.imageReducePercent > 0 ){
					int dw = d.getIntrinsicWidth();
					int dh = d.getIntrinsicHeight();
					int re_width = (int)((dw * (100-transKeyViewData.imageReducePercent)/100f) * curKeyPad.getScaleRate());
					int re_height =(int)((dh * (100-transKeyViewData.imageReducePercent)/100f)  * curKeyPad.getScaleRate());
					imageView.setLayoutParams(new LinearLayout.LayoutParams(re_width, re_height));	
				}
				
				imageView.setImageDrawable(d);
				
				if(transKeyViewData.displayType == 4)
				{

					if (childIndex >= 1) {
						imageKeyContainer.addView(imageView, childIndex - 1);
					}
				}
				else
					imageKeyContainer.addView(imageView);	
				
				resumeCursor(); 
			}

		} 
		// Runs for every display type, so each call also hides any open key popup.
		TouchZoomUp();
		DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
	}

	/**
	 * A cursor is a DividerView, followed in the non-custom case by an invisible ImageView sized
	 * like the password image so the row keeps its height; removeCursorView removes the divider
	 * and the child right after it.
	 */
	private void addCursorView(LinearLayout view) {

		DividerView tv = new DividerView(context);
		ImageView nv = new ImageView(context);
		LinearLayout.LayoutParams dl = null;	

		if ( bFirstCursor &&  m_useCustomCursor) {
			dl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);	
			tv.setLayoutParams(dl);
		} else if (!m_useCustomCursor) {
			// A non-custom cursor is 2 px wide and as tall as its parent until the reduce branch
			// below resizes it.
			dl = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);	
			tv.setLayoutParams(dl);		 		
		}	

		if(m_useCustomCursor) {

			tv.isCustomCursor = true;
			int id_foucus = context.getResources().getIdentifier(COMMON_INPUT_CURSOR, StringTable.decode(""), context.getPackageName());
			Drawable d = context.getResources().getDrawable(id_foucus);
			tv.setBackgroundDrawable(d);
			
			if(transKeyViewData.imageReducePercent > 0 ){
				
				int dw = d.getIntrinsicWidth();
				int dh = d.getIntrinsicHeight();
				int re_width = (int)((dw * (100-transKeyViewData.imageReducePercent)/100f) * curKeyPad.getScaleRate());
				int re_height =(int)((dh * (100-transKeyViewData.imageReducePercent)/100f)  * curKeyPad.getScaleRate());

				float editTextHeight = editText.getHeight();
				// A cursor taller than the edit text is scaled to 75 percent of that height: an
				// edit text of 40 and a cursor of 80 give a factor of 0.375, so 80 becomes 30; the
				// compound assignment truncates back to int.
				if(re_height > editTextHeight && editTextHeight != 0 ){
					float myScale = (float)(((double)editTextHeight*0.75d)/(double)re_height);
					re_height *= myScale;
					re_width *= myScale;
				}	

				tv.setLayoutParams(new LinearLayout.LayoutParams(re_width, re_height));	
			}


		} else {
			tv.isCustomCursor = false;
			int id_foucus = context.getResources().getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, StringTable.decode(""), context.getPackageName());
			Drawable d = context.getResources().getDrawable(id_foucus);
			nv.setImageDrawable(d);
			if(transKeyViewData.imageReducePercent > 0 ){
				
				int dw = d.getIntrinsicWidth();
				int dh = d.getIntrinsicHeight();
				int re_width = (int)((dw * (100-transKeyViewData.imageReducePercent)/100f) * curKeyPad.getScaleRate());
				int re_height =(int)((dh * (100-transKeyViewData.imageReducePercent)/100f)  * curKeyPad.getScaleRate());
								

				float editTextHeight = editText.getHeight();
				if(re_height > editTextHeight && editTextHeight != 0 ){
					float myScale = (float)(((double)editTextHeight*0.75d)/(double)re_height);
					re_height *= myScale;
				}	

				// The width stays 2 px here, and both the divider and the invisible placeholder
				// share the reduced height.
				dl = new LinearLayout.LayoutParams(2, re_height);
				tv.setLayoutParams(dl);
				nv.setLayoutParams(dl);
			}

			nv.setVisibility(View.INVISIBLE);
		}

		view.addView(tv);		

		// The placeholder is only added for the non-custom cursor, so a custom cursor is a single
		// child.
		if(!m_useCustomCursor) view.addView(nv);

		bFirstCursor = false;
	}
	/**
	 * Masks the previous character first, then appends the image for the pressed key, named from
	 * the keypad type and key code; display type 3 shows the password image straight away.
	 */
	private void addImage(KeyButton v) {
		ReplaceLastCharToAsterisk();
		int keyData = v.keyCode;
		String imageName = ITranskeyCommon.getKeyLabel(curKeyPad.keyPadType, keyData);
		int id = resources.getIdentifier(imageName, StringTable.decode(""), this.getContext().getPackageName());
		Drawable d = resources.getDrawable(id);
		
		if (transKeyViewData.displayType == 3) {
			id = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, StringTable.decode(""), this.getContext().getPackageName());
			d = resources.getDrawable(id);		
		}
	
		if (transKeyViewData.showCursor) { 
			removeCursorView(imageKeyContainer);
		}
		
		ImageView imageView =new KeyImageView(this,this.getContext());

		if (Build.VERSION.SDK_INT <= 3) {
			LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			vlp.setMargins(0,7,0,0);
			imageView.setLayoutParams(vlp);
		}

		
		if(transKeyViewData.imageReducePercent > 0 ){
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			int re_width = (int)((dw * (100-transKeyViewData.imageReducePercent)/100f) * curKeyPad.getScaleRate());
			int re_height =(int)((dh * (100-transKeyViewData.imageReducePercent)/100f)  * curKeyPad.getScaleRate());
			
			imageView.setLayoutParams(new LinearLayout.LayoutParams(re_width, re_height));	

		}	
		

		imageView.setImageDrawable(d);

		imageKeyContainer.addView(imageView);
		lastImageStr = imageName; 

		if (m_lastInputView != null) {	
			Drawable custumimage = null;
			// A missing prefixed image leaves the last-input view unchanged.
			int imageFileID = resources.getIdentifier( m_CustomNaviLastInputImage_Prefix+imageName, StringTable.decode(""), this.getContext().getPackageName());
			if(imageFileID != 0) {
				custumimage = resources.getDrawable(imageFileID);			
			}

			if (custumimage != null) m_lastInputView.setImageDrawable(custumimage);
		}

		// With hideImmediately the new image is masked at once; otherwise the mask timer restarts,
		// and display type 4 never posts it.
		if (transKeyViewData.hideImmediately) {
			ReplaceLastCharToAsterisk();
		} else { 			
			handler.removeCallbacks(threadTask);
			if (transKeyViewData.displayType != 4) 
				handler.postDelayed(threadTask, m_hideTimerDelay*1000);
		}

		resumeCursor();
	}
	/**
	 * The Serializable must be a KeypadLayout, or the cast throws ClassCastException.
	 */
	public static TransKeyView  copyFromData(Context context,TransKeyCipher transKeyCipher, Serializable data) {  
		return new TransKeyView(context, transKeyCipher, (KeypadLayout)data); 
	}
	/**
	 * Returns a printable ASCII character from 33 to 125 (nextInt(93) is 0 to 92); when the
	 * algorithm is unavailable it returns char 0, which still counts as one character since only
	 * the length of dummyText is used.
	 */
	private char createDummy() {
		try {
			return  (char)(SecureRandom.getInstance(StringTable.decode("")).nextInt(93) + 33);
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug(StringTable.decode(""), e.getStackTrace().toString());		
		}
		return 0;
	}
	private Drawable resize(Drawable image) {
		// Stretches only the height by popupHeightScale, so a 100 x 200 bitmap with 1.2 becomes
		// 100 x 240; the drawable must be a BitmapDrawable for the cast.
		Bitmap b = ((BitmapDrawable)image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(b, b.getWidth(),Math.round(b.getHeight()*transKeyViewData.popupHeightScale), false);
		return new BitmapDrawable(getResources(), bitmapResized);		
	}

	/**
	 * Error extras are added only for a non-empty message, and the full input data is always
	 * attached before listener.done is called.
	 */
	private void handleClose(String errMsg) {
		if (listener == null)return;
		Intent intent = new Intent();
		if(errMsg != null && errMsg.length() > 0) {
			intent.putExtra("", 0);
			intent.putExtra("", errMsg);
		}
		setIntentData(intent);
		listener.done(intent);
	}
	/**
	 * Removes the last child of the row, then trims the encrypted buffer and dummyText by one
	 * character so all three stay in step.
	 */
	private void handleBackspace() {
		if (transKeyViewData.displayType == 0 || transKeyViewData.displayType == 2 || transKeyViewData.displayType ==3  || transKeyViewData.displayType ==4  ) {
		
			// Cancelling the pending task first keeps it from acting on a row that is being
			// shortened.
			handler.removeCallbacks(threadTask);
			if (transKeyViewData.showCursor) {
				removeCursorView(imageKeyContainer);
			}
			
			int childIndex = imageKeyContainer.getChildCount();			
			if (childIndex > 0) {			
				imageKeyContainer.removeViewAt(childIndex - 1);
				resumeCursor();
				setScroll();
			} else if (childIndex == 0) {
				resumeCursor();
			}
			
			
		} else { 
	
			handler.removeCallbacks(threadTask);
			if (transKeyViewData.showCursor) {
				removeCursorView(imageKeyContainer);
			}

			int childIndex = imageKeyContainer.getChildCount();			
			if (childIndex > 0) {			
				imageKeyContainer.removeViewAt(childIndex - 1);
				// The text branch re-adds the cursor directly when showCursor is set, which is
				// what resumeCursor does.
				if (transKeyViewData.showCursor) {
					addCursorView(imageKeyContainer);
				}
				setScroll();
			} else if (childIndex == 0) {
				resumeCursor();
			}
	
		}




		// Nothing is trimmed when dummyText is already empty, so backspace on an empty field does
		// not underflow inputLength.
		if (transKeyViewData.dummyText.length() > 0) {
			try {
				if (transKeyViewData.inputLength > 1) { 
					// Keeps the first (n - 1) * 16 bytes: with inputLength 3, the first 32 bytes
					// are copied and inputLength becomes 2; a single record resets the buffer to
					// null.
					byte [] tempValue = new byte [(transKeyViewData.inputLength-1)*16];
					System.arraycopy(transKeyViewData.encryptedData,0,tempValue,0,(transKeyViewData.inputLength-1)*16);
					transKeyViewData.encryptedData = tempValue;
					transKeyViewData.inputLength--;
				} else {
					transKeyViewData.encryptedData = null;
					transKeyViewData.inputLength = 0;
				}
			} catch(Exception e){
				handleClose(e.getMessage());
				DebugLog.logDebug(StringTable.decode(""), e.getStackTrace().toString());
				return;
			}
			transKeyViewData.dummyText = transKeyViewData.dummyText.substring(0,transKeyViewData.dummyText.length()-1);

		}

		if (m_lastInputView != null) {
			m_lastInputView.setImageDrawable(null);
		}	

	}

	/**
	 * Builds the result extras; for non-empty input it hex-encodes the buffer, prefixes a 16-byte
	 * HMAC made with the cipher's secure key over the lowercase hex, and adds RSA and ECC wrapped
	 * copies when those public keys are set.
	 */
	public void setIntentData(Intent intent) {

		if(m_toast != null) {
			m_toast.cancel();		
		}
		
		if (transKeyViewData.dummyText.length() > 0) {
			String length_enkey =  TransKeyCipher.asHexString(transKeyViewData.encryptedData);

			intent.putExtra("", length_enkey);

			byte [] secretKey = transKeyCipher.getSecureKey();
			String length_enc_hmac = TransKeyCipher.asHexString(HmacSelector.hmac(length_enkey.toLowerCase(),secretKey,16));

			String hmac_enkey = length_enc_hmac + length_enkey;

			intent.putExtra("", hmac_enkey);

			if(rsaPubKey != null && !rsaPubKey.equals("")){
				String enk_rsa = RsaCipher.encryptWithPadding(rsaPubKey, hmac_enkey, secretKey);
				intent.putExtra("", enk_rsa);
			}
			
			if(eccPubKey != null && !eccPubKey.equals("")){
				String enk_ecc = RsaEncryptionHelper.encrypt(eccPubKey,hmac_enkey,secretKey);
				intent.putExtra("", enk_ecc);
			}

			// fill the remaining positions up to the maximum length with encrypted empty keys
			if(transKeyViewData.inputLength > 0 && transKeyViewData.inputLength < transKeyViewData.maxLength  ) {

				int reamainLength = transKeyViewData.maxLength-transKeyViewData.inputLength;

				for(int i=0;i<reamainLength;i++) { 
					byte[] en_data = new byte [16];
					en_data[0] = 0; 
					en_data[1] = 0; 
		
					if(this.m_SameKeyEncryptEnable) {
						SecureRandomHelper sr =SecureRandomHelper.getInstance();
						byte []_iv = new byte [14];
						sr.nextBytes(_iv);
						System.arraycopy(_iv, 0, en_data, 2, _iv.length);
					} else {
						// Copying an empty array changes nothing, so without same-key protection
						// bytes 2 to 15 stay zero and all padding records are identical.
						byte []_iv = {};
						System.arraycopy(_iv, 0, en_data, 2, _iv.length);
					}
				
					byte[] en_data2 = transKeyCipher.encryptData(en_data,16);
					length_enkey = length_enkey + Utils.byteArrayToHex(en_data2);
				}
			}

			// The padded hex gets its own HMAC prefix, separate from the unpadded one added
			// earlier.
			String fill_hmac = TransKeyCipher.asHexString(HmacSelector.hmac(length_enkey.toLowerCase(),secretKey,16));

			length_enkey = fill_hmac + length_enkey;

			intent.putExtra("", length_enkey);

			StringBuffer buf = new StringBuffer();

			// The masked display string has one character per entry in dummyText.
			for (int i=0; i < transKeyViewData.dummyText.length(); i++) {
				buf.append(StringTable.decode(""));
			}

			String str = (buf.length() != 0) ? buf.toString() : "";
			intent.putExtra("", str);
			intent.putExtra("", transKeyCipher.getSecureKey());
			intent.putExtra("", transKeyViewData.inputLength);

			intent.putExtra("", StringTable.decode("")+TransKeyCipher.asHexString(transKeyCipher.getSecureKey())+TransKeyCipher.asHexString(transKeyViewData.encryptedData));

			// uniqueIdMode 1 adds the device hash and an HMAC-prefixed copy of it, in both the
			// filled and the empty branch.
			if (transKeyViewData.uniqueIdMode == 1){
				String udid = getUniqueID();
				String	udidString = TransKeyCipher.asHexString(HmacSelector.hmac(udid.toLowerCase(),secretKey,16));
				String udidString2 = udidString+udid;
				intent.putExtra("",udid);
				intent.putExtra("",udidString2);
			}

		} else {
			// Empty input still carries the secure key and a length of 0, with empty strings for
			// the other values.
			intent.putExtra("","");
			intent.putExtra("", transKeyCipher.getSecureKey());
			intent.putExtra("", "");
			intent.putExtra("", 0);

			intent.putExtra("", "");
			intent.putExtra("", "");

			if (transKeyViewData.uniqueIdMode == 1){
				byte [] secretKey = transKeyCipher.getSecureKey();
				String udid = getUniqueID();
				String	udidString = TransKeyCipher.asHexString(HmacSelector.hmac(udid.toLowerCase(),secretKey,16));

				String udidString2 = udidString+udid;
				intent.putExtra("",udid);
				intent.putExtra("",udidString2);
			}
		} 
	}   	

	final void setScroll() {
		// Scrolls to the right end so the newest character stays visible.
		keyscrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT); 
	}

	/**
	 * Calls a Context method found by reflection; any failure returns 0.
	 */
	private int getThemeId() {
		Method getThemeRes_M = null;

		try {
			getThemeRes_M = Context.class.getMethod(StringTable.decode(""));
			getThemeRes_M.setAccessible(true);

			return  (Integer)getThemeRes_M.invoke(context);
		} catch (Exception ei) {
			ei.printStackTrace();
			return 0;
		}
	}

	/**
	 * Shows a toast when maxLengthToast is set, otherwise an alert dialog; the toast needs a
	 * non-empty configured message to override the default text, while the dialog accepts any
	 * non-null one.
	 */
	private void showMaxMessage() {

		String messageString = transKeyViewData.minLength + StringTable.decode("");

		if(transKeyViewData.maxLengthToast) { 
				if (transKeyViewData.maxLengthMessage != null && transKeyViewData.maxLengthMessage.length() > 0)  messageString = transKeyViewData.maxLengthMessage;
				if (m_toast != null) {
					m_toast.setText(messageString);
				} else {
					m_toast = Toast.makeText(context, messageString, Toast.LENGTH_LONG);
				}

				// Lifts the toast by a tenth of the keypad height, for example -60 for a 600 px
				// keypad.
				int offSetY = 0 - curKeyPad.keypadInfo.height/10;

				m_toast.setGravity(Gravity.CENTER_HORIZONTAL,0,offSetY);	

				m_toast.show();

		} else {

			if (transKeyViewData.maxLengthMessage != null)  messageString = transKeyViewData.maxLengthMessage;

			String okString = StringTable.decode("");


			// Button text has entries only for languages 0 and 2; other languages keep the
			// default.
			switch(transKeyViewData.language){
			case 0:okString=StringTable.decode("");break;
			case 2:okString=StringTable.decode("");break;		
			default:
				break;
			}

			// With a popup title the message goes in the body; otherwise the message itself
			// becomes the dialog title.
			if(popupTitleMsg != null && popupTitleMsg.length() > 0) {
				new AlertDialog.Builder(context)
				.setTitle(popupTitleMsg)
				.setMessage(messageString )					
				.setPositiveButton(okString,new MaxLengthTitledListener(this)).show();
			} else {
				new AlertDialog.Builder(context)
				.setTitle(messageString)

				.setPositiveButton(okString, new MaxLengthDefaultListener(this)).show();
			}

		}
	}

	/**
	 * Same toast-or-dialog scheme as showMaxMessage, driven by minLengthToast and
	 * minLengthMessage.
	 */
	private void showMinMessageDialog() {

		String messageString = transKeyViewData.minLength + StringTable.decode("");

		if(transKeyViewData.minLengthToast) { 

				if (transKeyViewData.minLengthMessage != null && transKeyViewData.minLengthMessage.length() > 0)  messageString = transKeyViewData.minLengthMessage;
				if (m_toast != null) {
					m_toast.setText(messageString);
				} else {
					m_toast = Toast.makeText(context, messageString, Toast.LENGTH_LONG);
				}

				int offSetY = 0 - curKeyPad.keypadInfo.height/10;

				m_toast.setGravity(Gravity.CENTER_HORIZONTAL,0,offSetY);	

				m_toast.show();

		} else {  

			if (transKeyViewData.minLengthMessage != null && transKeyViewData.minLengthMessage.length() > 0)  messageString = transKeyViewData.minLengthMessage;	    	

			String okString = StringTable.decode("");


			switch(transKeyViewData.language){
			case 0:okString=StringTable.decode("");break;
			case 2:okString=StringTable.decode("");break;		
			default:
				break;
			}

			if(popupTitleMsg != null && popupTitleMsg.length() > 0) {
				new AlertDialog.Builder(context)
				.setTitle(popupTitleMsg)
				.setMessage(messageString )					
				.setPositiveButton(okString,new MinLengthTitledListener(this)).show();
			} else {
				new AlertDialog.Builder(context)
				.setTitle(messageString)

				.setPositiveButton(okString, new MinLengthDefaultListener(this)).show();
			}

		}  	    

	}
	
	/**
	 * Handles key codes 0 and above plus -4; the -4 key is stored as a fixed record and skips the
	 * per-key sound.
	 */
	private void handleCharacter(KeyButton v) {
		
		DebugLog.logDebug(LOG_TAG, StringTable.decode(""));

		if(v.keyCode >= 0 || v.keyCode == -4) {

			// A full field ignores the key; the notice is only shown when a message is configured.
			if(transKeyViewData.maxLength  <=   transKeyViewData.inputLength  ) {
				// the max length notice is only shown when a message is configured
				if (transKeyViewData.maxLengthMessage == null) return;
				if (transKeyViewData.maxLengthMessage.length() == 0) return;
				showMaxMessage();
				TouchZoomUp();
				return ;
			}
			
			byte []keyValue = new byte [16];

			// Type and code are stored plus one, so zero can mark the padding records built in
			// setIntentData; keypad 7 with key code 0 is stored as 8, 1.
			keyValue[0] = (byte) (curKeyPad.keyPadType + 1); 
			
			keyValue[1] = (byte) (v.keyCode + 1);
			
			if(this.m_SameKeyEncryptEnable) { 
				SecureRandomHelper sr =SecureRandomHelper.getInstance();
				byte []_iv = new byte [14];
				sr.nextBytes(_iv);			
				System.arraycopy(_iv, 0, keyValue, 2, _iv.length);
			}
			
			if ( v.keyCode == -4 ) {
				// Fixed record 6, 37, which DisplayImage reads back as keypad type 5, index 36.
				keyValue[0] = 6; 
				keyValue[1] = 37; 
			}		
			
			try {
				byte [] en_data = transKeyCipher.encryptData(keyValue, 16);	 
			
				// Grows the buffer by one record: with inputLength 2, the 32 existing bytes are
				// copied into a new array followed by the new ciphertext; an encryption failure
				// closes the keypad with the error before any state changes.
				if (transKeyViewData.inputLength > 0) {
					byte [] tempValue = new byte [(transKeyViewData.inputLength + 1)*16];
					System.arraycopy(transKeyViewData.encryptedData,0,tempValue,0,transKeyViewData.encryptedData.length);
					System.arraycopy(en_data,0,tempValue,transKeyViewData.encryptedData.length,en_data.length);
					transKeyViewData.encryptedData = tempValue;
				} else {
					transKeyViewData.encryptedData = en_data;
				}
				transKeyViewData.inputLength++;	
				
			} catch (Exception e) {
				handleClose(e.getMessage());
				DebugLog.logDebug(StringTable.decode(""), e.getStackTrace().toString());
				return;
			}

			DebugLog.logDebug(LOG_TAG, StringTable.decode(""));

			if(v.keyCode != -4)	playBtnEffectOnlyInternalSound(v);

			// One random character per stored record keeps dummyText's length equal to
			// inputLength.
			char dummy = createDummy();
			transKeyViewData.dummyText += dummy;
			
			if (transKeyViewData.displayType == 0 
				|| transKeyViewData.displayType == 2
				|| transKeyViewData.displayType == 3
				|| transKeyViewData.displayType == 4
			) 
			{ 
				addImage(v); 
			} else { 
				addText();
			}
		}	   	

		// With autoReleaseShift and no caps lock, a character typed on upper keypad 6 or 8
		// switches back to lower keypad 5 or 7.
		if(transKeyViewData.autoReleaseShift && !m_isUpperFixMode) {
			if(curKeyPad.keyPadType == 6) {
				showKeypad(5);
			} else if(curKeyPad.keyPadType == 8) {
				showKeypad(7);
			}
		}
	}
	/**
	 * Adds one placeholder text view per typed character instead of a key image, for display types
	 * other than 0, 2, 3 and 4.
	 */
	private void addText() {
		DebugLog.logDebug(LOG_TAG, StringTable.decode(""));

		if (transKeyViewData.showCursor) {
			removeCursorView(imageKeyContainer);	
		}
		TextView tv = new TextInputView(this, getContext());

		tv.setText("");
		tv.setTextColor(Color.BLACK); 
  
		float textSize = inputTextSize;	

		if(this.transKeyViewData.imageReducePercent > 0 ) {
			// Scales the base size, then takes 75 percent: 48 with 25 percent reduce and scale 1.0
			// gives 36, then 27.
			double scaledSize = textSize * (100-transKeyViewData.imageReducePercent) / 100f * curKeyPad.getScaleRate();
			textSize = (float)(scaledSize*0.75d);
		}

		tv.setTextSize(textSize);	
		
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Margins of 2 scaled pixels on each side, 4 px at density 2.
		vlp.rightMargin = (int)(m_iScale * 2);
		vlp.leftMargin = (int)(m_iScale * 2);
		
		tv.setLayoutParams(vlp);
		
		imageKeyContainer.addView(tv);
		
		int resId = context.getResources().getIdentifier("", StringTable.decode(""), context.getPackageName());
		Drawable custumimage = context.getResources().getDrawable(resId);

		if(m_lastInputView != null)	 {
			m_lastInputView.setImageDrawable(custumimage);
		}
	
		resumeCursor();
		TouchZoomUp();
		
		// The timer is restarted only when characters are not hidden immediately, and display type
		// 4 never posts it.
		if (!transKeyViewData.hideImmediately) { 
			handler.removeCallbacks(threadTask);
			if( transKeyViewData.displayType != 4) 
				handler.postDelayed(threadTask, m_hideTimerDelay*1000);
		}
	}
	
	/**
	 * Restores one placeholder text view per dummyText character, then adds a single cursor at the
	 * end.
	 */
	private void displayText() {
		
		int asterisk_length = transKeyViewData.dummyText.length();

		if(asterisk_length > 0 ) {			
			for (int i=0; i < asterisk_length; i++) {

				TextView tv = new DummyTextView(this, getContext());

				tv.setText("");
				tv.setTextColor(Color.BLACK); 	 

				float textSize = inputTextSize;		
				if(transKeyViewData.imageReducePercent > 0 ) {
					double scaledSize = textSize * (100-transKeyViewData.imageReducePercent) / 100f * curKeyPad.getScaleRate();
					textSize = (float)(scaledSize*0.75d);
				}

				tv.setTextSize(textSize);
 
				LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				vlp.rightMargin = (int)(m_iScale * 2);
				vlp.leftMargin = (int)(m_iScale * 2);
				
				tv.setLayoutParams(vlp);

				imageKeyContainer.addView(tv);			

				int resId = context.getResources().getIdentifier("", StringTable.decode(""), context.getPackageName());
				Drawable custumimage = context.getResources().getDrawable(resId);

				if (m_lastInputView != null) {
					m_lastInputView.setImageDrawable(custumimage);
				}
			}
			resumeCursor();
		}
	}

	/**
	 * Appends a cursor only when showCursor is set, so callers can call it unconditionally after
	 * changing the row.
	 */
	public void resumeCursor() {
		if (transKeyViewData.showCursor) {
			addCursorView(imageKeyContainer);
		} 
	}

	/**
	 * Removes the first DividerView and the child right after it, which is the invisible
	 * placeholder of a non-custom cursor; getChildAt returns null past the end, so a trailing
	 * custom cursor is removed alone.
	 */
	private boolean removeCursorView(LinearLayout linearlayout) {
		final int count = linearlayout.getChildCount(); 

		for (int i = 0; i < count; i++) {

			View view = linearlayout.getChildAt(i);			
			View subview = linearlayout.getChildAt(i+1);	

			if ( view instanceof DividerView) {	
				linearlayout.removeView(view);
				if(subview != null) { 
					linearlayout.removeView(subview); 

				} 
				return true;
			}
		}

		return false;
	}

	/**
	 * Reports whether any DividerView is present, without changing the row; a null layout gives
	 * false.
	 */
	private boolean existCursorView(LinearLayout linearlayout) {
		if (linearlayout == null) return false;
		int count = linearlayout.getChildCount();

		for (int i = 0; i < count; i++) {
			View view = linearlayout.getChildAt(i);

			if ( view instanceof DividerView) {	
				return true;
			}
		}

		return false;
	}

	/**
	 * Dispatches by key code: -9 is ignored without sound, every other key plays the click first,
	 * negative codes are control keys and the rest are typed characters.
	 */
	@Override
	public void onKey(KeyButton v) {		
		if(v.keyCode == -9) return;
		
		playBtnEffectOnlyResSound();

		if (v.keyCode == -8) {
			handleBackspace();
		}
		else if (v.keyCode == -6) {
			handleShift();
		}
		else if (v.keyCode == -5) {
			// With autoFinish the enter key acts as a reset: it clears the row, buffer and dummy
			// text and returns without closing.
			if (transKeyViewData.autoFinish) {
				if (m_lastInputView != null) 	m_lastInputView.setImageDrawable(null);

				// 2. remove all key image
				imageKeyContainer.removeAllViews();
				transKeyViewData.encryptedData = null;
				transKeyViewData.inputLength = 0;
				transKeyViewData.dummyText = "";
				if(m_toast != null) {
					m_toast.cancel();		
				}
				handler.removeCallbacks(threadTask);
				resumeCursor(); 
				FetchComplete();
				return;
			} else {
				// Without autoFinish, enter closes only once minLength is met; a minLength of 0
				// means no minimum.
				if (transKeyViewData.minLength > 0 && transKeyViewData.inputLength < transKeyViewData.minLength ) {
					showMinMessageDialog();
				} else {
					this.handleClose(null);
				}
			}

			DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
			return;
		}
		else if (v.keyCode == -10) {
			handleCancel(null);
			return;
		}
		else if (v.keyCode == -1) {
			// Without family toggling the current type is shown again, which rearranges its keys;
			// with it, keypads 5 and 6 switch to 7 and 7 and 8 switch to 5.
			if (!transKeyViewData.toggleKeypadFamily) {
				showKeypad(curKeyPad.keyPadType);
			} else {
				if ((curKeyPad.keyPadType == 5) || (curKeyPad.keyPadType == 6)) {
					showKeypad(7);
				} else if (curKeyPad.keyPadType == 7 || curKeyPad.keyPadType == 8) {
					showKeypad(5);
				}
			}
		}
		else if (v.keyCode == -2) { 
			// A disabled symbol key shows a notice instead of switching; otherwise the current
			// type is saved so -3 can return to it.
			if (transKeyViewData.disableSymbolKey) {
				String noticeMessage = StringTable.decode("");
				switch(transKeyViewData.language){
				case 0:noticeMessage=StringTable.decode("");break;
				case 2:noticeMessage=StringTable.decode("");break;	
				default:
					break;
				}

				String message = StringTable.decode("");
				if (transKeyViewData.symbolDisabledMessage != null && transKeyViewData.symbolDisabledMessage.length() > 0)  message = transKeyViewData.symbolDisabledMessage;

				if(popupTitleMsg != null && popupTitleMsg.length() > 0) {
					new AlertDialog.Builder(context)
					.setTitle(popupTitleMsg)
					.setMessage(message )					
					.setPositiveButton(noticeMessage,new ErrorTitledListener(this)).show();
				} else {
					new AlertDialog.Builder(context)
					.setTitle(message)

					.setPositiveButton(noticeMessage, new ErrorDefaultListener(this)).show();
				}
			} else {
				DebugLog.logDebug(LOG_TAG, StringTable.decode("")+transKeyViewData.disableSymbolKey);
				if (curKeyPad.keyPadType != 9) {
					transKeyViewData.prevKeypadType = curKeyPad.keyPadType;
					showKeypad(9);
				}
			}
		}
		else if (v.keyCode == -3) {
			if (!transKeyViewData.disableSymbolKey) {
				// A saved type of 0 means none was recorded, so the return falls back to keypad 5.
				if (transKeyViewData.prevKeypadType == 0) {
					transKeyViewData.prevKeypadType = 5;
				}
				showKeypad(transKeyViewData.prevKeypadType);
			}
		}
		else {
			// With ignoreNonEnglishKey set, the -4 key returns before any state or UI update.
			if (transKeyViewData.ignoreNonEnglishKey && v.keyCode == -4) return;

			handleCharacter(v);
		} 

		DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
		// Not reached by enter or cancel, which return earlier.
		FetchComplete();

		// With autoFinish, typing up to exactly maxLength closes the keypad, after the minLength
		// check.
		if (transKeyViewData.autoFinish && transKeyViewData.maxLength == transKeyViewData.inputLength) {
			if (transKeyViewData.minLength > 0 && transKeyViewData.inputLength < transKeyViewData.minLength ) {
				showMinMessageDialog();
			} else {
				this.handleClose(null);
			}

			DebugLog.logDebug(LOG_TAG, StringTable.decode(""));

		}
	}

	/**
	 * Finds the zoom container and clears its background, then loads the popup drawables; the
	 * number popup depends on keypadStyle 0, 1 or 2 and is stretched only in portrait when
	 * popupHeightScale is non-zero.
	 */
	private void getPopupRes() {
		String packageName = this.context.getPackageName();
		int drawableId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		m_containerZoom = (RelativeLayout)findViewById(drawableId);
		if (m_containerZoom != null)
			m_containerZoom.setBackground(null);

		switch(transKeyViewData.keypadStyle) {
		case 0:
			drawableId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""),packageName);
			break;
		case 1:
			drawableId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""),packageName);
			break;
		case 2:
			drawableId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""),packageName);
			break;
		default:
			break;
		}

		this.m_dNumberPopup = this.resources.getDrawable(drawableId);
		
		if(!(this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ){
			if (this.transKeyViewData.popupHeightScale != 0 )
				this.m_dNumberPopup = resize(m_dNumberPopup);
		}

		int drawableId2 = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		this.m_dLeftQuertyPopup = this.resources.getDrawable(drawableId2);

		int drawableId3 = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		// The middle popup falls back to a second name when the first cannot be resolved.
		if (drawableId3 == 0) {
			drawableId3 = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		}

		this.m_dMidQuertyPopup = this.resources.getDrawable(drawableId3);

		int drawableId4 = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
		this.m_dRightQuertyPopup = this.resources.getDrawable(drawableId4);
	}
	/**
	 * keypadType is set before the mode check, so a mode outside 5 to 9 only updates it and
	 * returns without changing the keypad shown.
	 */
	private void showKeypad(int mode) {
		
		DebugLog.logDebug(LOG_TAG, StringTable.decode("")+mode);

		getPopupRes();

		int prevKeyMode = transKeyViewData.keypadStyle;

		transKeyViewData.keypadType = mode;

		if (mode == 5) {
			// The first visit creates and registers the keypad; later visits call reArrangeKey on
			// the cached one. Only slot 0 stores its layout into keyLayouts.
			if (normalKeypad[0] == null) {
				normalKeypad[0] = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,null);
				normalKeypad[0].setKeypadActionListener(this);
				this.transKeyViewData.keyLayouts[0] = normalKeypad[0].keyLayout;
			} else {
				normalKeypad[0].reArrangeKey();
			}
			keypadContainer.removeAllViews();
			keypadContainer.addView(normalKeypad[0]);
		}else if (mode == 6) {

			if (normalKeypad[1] == null) {
				normalKeypad[1] = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,null);
				normalKeypad[1].setKeypadActionListener(this);
			} else {
				normalKeypad[1].reArrangeKey();
			}
			keypadContainer.removeAllViews();
			keypadContainer.addView(normalKeypad[1]);
		}else if (mode == 7) {

			if (normalKeypad[2] == null) {
				normalKeypad[2] = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,null);
				normalKeypad[2].setKeypadActionListener(this);
			} else {
				normalKeypad[2].reArrangeKey();
			}
			keypadContainer.removeAllViews();
			keypadContainer.addView(normalKeypad[2]);
		}else if (mode == 8) {

			if (normalKeypad[3] == null) {
				normalKeypad[3] = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,null);
				normalKeypad[3].setKeypadActionListener(this);
			} else {
				normalKeypad[3].reArrangeKey();
			}
			keypadContainer.removeAllViews();
			keypadContainer.addView(normalKeypad[3]);
		}else if (mode == 9) {

			if (normalKeypad[4] == null) {
				normalKeypad[4] = KeypadLayoutHelper.createKeypad(this.transKeyViewData.keypadStyle,context,this.transKeyViewData,false,null);
				normalKeypad[4].setKeypadActionListener(this);
			} else {
				normalKeypad[4].reArrangeKey();
			}
			// The symbol keypad's key at index 33 gets a content description each time it is
			// shown.
			KeyButton NormalEnglishBtn = normalKeypad[4].keyButtons[33];
			NormalEnglishBtn.setContentDescription(StringTable.decode(""));
			keypadContainer.removeAllViews();
			keypadContainer.addView(normalKeypad[4]);
		}else{
			return;
		}
		
		if (curKeyPad != null) curKeyPad.setVisibility(View.INVISIBLE);
		
		curKeyPad = normalKeypad[mode - 5];
		curKeyPad.setVisibility(View.VISIBLE);

		// In landscape with scaleInLandscape the keypad is drawn at 80 percent size.
		if (transKeyViewData.scaleInLandscape && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landKeypadScale =0.8f;
			setKeypadScale();
		}
		// Recorded so the constructor can restore this keypad type when the data is reused.
		transKeyViewData.lastKeypadType = curKeyPad.keyPadType;
		FetchComplete();
	}

	/**
	 * Scaling works around the view's center and leaves equal gaps above and below, so the keypad
	 * is shifted down by half the lost height: a height of 500 at 0.8 loses 100 and moves down 50,
	 * keeping its bottom edge in place.
	 */
	private void setKeypadScale() {
		curKeyPad.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		float height = curKeyPad.getMeasuredHeight();
		curKeyPad.setScaleX(landKeypadScale);
		curKeyPad.setScaleY(landKeypadScale);

		// Only applied while Y is 0, so repeated calls do not push the keypad further down.
		if (curKeyPad.getY() == 0) {
			curKeyPad.setY(curKeyPad.getY() + ((height - (height * landKeypadScale))/ 2));

			if(transKeyViewData.scaleButtonContainer){
				int button_container_id = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), context.getPackageName());
				View buttonContainer = findViewById(button_container_id);
				buttonContainer.setScaleX(landKeypadScale);
				buttonContainer.setScaleY(landKeypadScale);
				// The button container is scaled too and moved down by the full lost height, 100
				// in the example, and aligned to the keypad's X.
				buttonContainer.setY(buttonContainer.getY() + (height - (height * landKeypadScale)));
				buttonContainer.setX(curKeyPad.getX());
			}
		}
	}	
	
	public void setWindow(Window kWindow) {
		this.kWindow = kWindow;
	}
	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.listener = listener;
	}
	/**
	 * The space key stops accepting clicks once inputLength equals maxLength, except on the number
	 * keypad; in every other case it is made clickable.
	 */
	private void setSpaceKeyClickable() {
		if(curKeyPad != null && transKeyViewData != null) {			
			if(curKeyPad.keyPadType != 4 && transKeyViewData.maxLength == transKeyViewData.inputLength){
				KeyButton spaceButton = curKeyPad.getSpaceKey();
				if(spaceButton != null ) spaceButton.setClickable(false);
			} else {
				KeyButton spaceButton = curKeyPad.getSpaceKey();
				if(spaceButton != null ) spaceButton.setClickable(true);
			}

		}
	}

	/**
	 * Draws up to two Buttons in the zoom container, found again by tag: tag 0 holds the popup
	 * background and tag 1 the enlarged key image, which only the non-number keypads use.
	 */
	public void TouchZoomDown(int imageId,KeyButton v) {

		int[] loc = new int[2];
		v.getLocationOnScreen(loc);

		int keyLeftX = loc[0];
		
		Rect outRect = new Rect();
		v.getGlobalVisibleRect(outRect);
		
		int keyTopY = outRect.top;

		Drawable rd = null;
		float height = 0;
		float width = 0;		

		int keyColumn = v.column;

		if (curKeyPad.keyPadType == 4) {
			rd = m_dNumberPopup;
		} else { 

			switch(keyColumn) {
			case 0:rd=m_dLeftQuertyPopup; break;
			case 10:rd=m_dRightQuertyPopup; break;
			default:
				rd=m_dMidQuertyPopup;
				break;
			}
		}

		// Without a zoom container nothing is drawn.
		if (m_containerZoom == null) {
			return;
		}	

		int totalchild = m_containerZoom.getChildCount();

		Button i = null;
		if(totalchild > 0) { 
			for(int k=0;k<totalchild;k++) {
				View vri = m_containerZoom.getChildAt(k);
				Object obj = vri.getTag();
				if(obj != null) {
					if (((Integer)obj).intValue() == 0) {
						i = (Button)vri;
						i.setVisibility(View.VISIBLE);
					}
				}
			}
		} 

		if (i == null) { 
			i = new Button(context);
			i.setTag(0);
		}
		
		// With no popup drawable it returns before the button is added or shown.
		if (rd == null) return;

		i.setBackgroundDrawable(rd);

		RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int drawableWidth = rd.getIntrinsicWidth();
		int drawableHeight = rd.getIntrinsicHeight();

		width = (int)( drawableWidth * curKeyPad.getScaleRate());
		height =(int) (drawableHeight * curKeyPad.getScaleRate());

		if( curKeyPad.keyPadType == 4 ){

			// The number popup uses the key's own popupX and the key top minus the status bar
			// height.
			keyLeftX =  v.popupX;		
			keyTopY = keyTopY - m_iStatusBarHeight;
			
			ip.width = (int)width;
			ip.height = (int)height;
			ip.setMargins(keyLeftX, keyTopY, 0, 0);
		
			// The child count taken before this button was handled decides whether to add it or
			// only update its layout.
			if (totalchild == 0) {
				m_containerZoom.addView(i, ip);				
			} else {		
				i.setLayoutParams(ip);		 
			}
		} else {
			width = (int)( width * landKeypadScale);
			height = (int)( height * landKeypadScale);
			int popupWidth = (int)width;

			// The qwerty popup is raised by the status bar height plus 70 percent of its own
			// height.
			keyTopY = (int)((double)keyTopY - ( m_iStatusBarHeight +((double)height*0.7d)));

			// Column 0 aligns left, column 10 aligns right and other columns center: a 120 px
			// popup over an 80 px key gives centerSpace 40, so a middle key at x 200 gets its
			// popup at 180.
			int centerSpace = (int)width - (int)(v.keyWidth * landKeypadScale) ;

			int centerX = 0;

			int keyLeftXOrig = keyLeftX;
			switch(keyColumn) {
			case 0:keyLeftX=keyLeftXOrig;centerX=0;break;
			case 10:keyLeftX=keyLeftXOrig-centerSpace;centerX=0;break;
			default:
				keyLeftX=keyLeftXOrig-(centerSpace/2);centerX=0;
				break;
			}
			
			DebugLog.logDebug(LOG_TAG, StringTable.decode("")+getLeftSoftBarSize());			
			// Screen coordinates are shifted by the left inset of the visible frame so they match
			// the container.
			keyLeftX -= getLeftSoftBarSize();

			ip.width = (int)width;
			ip.height = (int)height;
			ip.setMargins( keyLeftX, keyTopY, 0, 0);
		
			if (totalchild == 0) {
				m_containerZoom.addView(i, ip);	
			} else {
				i.setLayoutParams(ip);		 
			}		

			// second button shows the image of the pressed key
			totalchild = m_containerZoom.getChildCount();
			i = null;
			if (totalchild > 0) { 
				for(int k=0;k<totalchild;k++) {
					View vri = m_containerZoom.getChildAt(k);
					Object obj = vri.getTag();

					if(obj != null) {

						if (((Integer)obj).intValue() == 1) {
							i = (Button)vri;
							i.setVisibility(View.VISIBLE);
						}
					} 
				}
			}

			if (i == null) { 
				i = new Button(context);
				i.setTag(1); 
			}

			ip = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);			

			Drawable indivisualDrawable = resources.getDrawable(imageId);
			i.setBackgroundDrawable(indivisualDrawable);

			drawableWidth = indivisualDrawable.getIntrinsicWidth();
			drawableHeight = indivisualDrawable.getIntrinsicHeight();

			// The key image uses the keypad scale but not the landscape scale.
			width = (int)( drawableWidth * 1 * curKeyPad.getScaleRate());
			height =(int) (drawableHeight * 1 * curKeyPad.getScaleRate());

			ip.width = (int)width;
			ip.height = (int)height;

			double offsetpadding = 1.5d;

			int _layout = context.getResources().getConfiguration().orientation;

			if ( Configuration.ORIENTATION_LANDSCAPE == _layout ) {
				offsetpadding = 1.1d;
			}

			// Places the key image inside the popup: a 120 px popup with a 60 px image gives a
			// left offset of 30 and a top offset of 30 * 1.5 = 45 in portrait, or 33 in landscape.
			double top_offset = (double) ((popupWidth - ip.width)/ 2) * offsetpadding;

			if (rd == m_dLeftQuertyPopup || rd == m_dRightQuertyPopup) {			
				centerX = (int)((double)popupWidth*1d-(double)ip.width) / 2;
			} else {
				centerX = (popupWidth - ip.width)/ 2;
			}

			ip.setMargins(keyLeftX + centerX, keyTopY + (int) top_offset, 0, 0);

			// A count of 1 means only the background exists yet, so the image button is added now.
			if(totalchild == 1) {
				m_containerZoom.addView(i, ip);
			} else {
				i.setLayoutParams(ip);		
			}
		}
	}

	/**
	 * Hides every popup child without removing it, so TouchZoomDown can reuse the buttons by tag.
	 */
	public void TouchZoomUp() {

		if (m_containerZoom == null) {
			return;
		}

		int sum = m_containerZoom.getChildCount();

		for (int i=0; i < sum; i++) {
			View v = m_containerZoom.getChildAt(i);
			v.setVisibility(View.INVISIBLE);
		}
	}

	public int getInputLength(){
		return this.transKeyViewData.inputLength;
	}
	/**
	 * With no input the hint and configured text size return and the clear button is hidden; with
	 * input the hint is blanked and the clear button shown. The space key is only updated while
	 * the field is not full.
	 */
	public void FetchComplete() {

		if((transKeyViewData.inputLength==0)) {
			if(editText != null) {				

				if(transKeyViewData.textSize > 0 ){
					editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, transKeyViewData.textSize);
				}
	
				editText.setHintTextColor(Color.GRAY);				
				editText.setHint(transKeyViewData.hintText);
			}			

			if (m_btnClearAll != null && m_useClearButton) {
				m_btnClearAll.setVisibility(View.INVISIBLE);
			}

		} else {
			if (editText != null){ 
				editText.setHint("");			}
			if (m_btnClearAll != null  && m_useClearButton) {
				m_btnClearAll.setVisibility(View.VISIBLE);
			}

		}

		if(transKeyViewData.maxLength <= transKeyViewData.inputLength ) { 
			return;
		} else {
			setSpaceKeyClickable();
		}
	}


	/**
	 * Uses the top of the window's visible frame as the status bar height; fullscreen skips this
	 * and keeps the previous value.
	 */
	public void getStatusBarHeight() {
		if(transKeyViewData.fullScreen) return;

		Rect rectangle= new Rect();
		Window window= kWindow;

		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		m_iStatusBarHeight = rectangle.top;
	}
	
	/**
	 * A null or empty prefix clears it; otherwise a separator is appended to the given prefix.
	 */
	public void setCustomNaviImagePrefix(String prefix){
		if (prefix == null || prefix.length() == 0) 
			this.m_CustomNaviLastInputImage_Prefix = "";
		else 								
			this.m_CustomNaviLastInputImage_Prefix = prefix + StringTable.decode("");
	}	
	/**
	 * Shows the prefixed image for the given key name in the last-input view, which must be
	 * present.
	 */
	public void reloadLastInput(String imageName){
		if (imageName == null ) return ;

		this.lastImageStr = imageName; 

				int imageFileID = resources.getIdentifier(m_CustomNaviLastInputImage_Prefix+this.lastImageStr, StringTable.decode(""), context.getPackageName());
				
				if (this.lastImageStr != null) {
					Drawable custumimage = resources.getDrawable(imageFileID);
					m_lastInputView.setImageDrawable(custumimage);
				}

	}

	/**
	 * Both directions check minLength first; true then closes through done and false through
	 * cancel, and the view is refreshed afterwards either way.
	 */
	public void finishTransKey(boolean  moveNext) {

		if (moveNext) {		

			if (transKeyViewData.minLength > 0 && transKeyViewData.inputLength < transKeyViewData.minLength ) {
				showMinMessageDialog();
			} else {
				this.handleClose(null);
			}

		} else {		

			if (transKeyViewData.minLength > 0 && transKeyViewData.inputLength < transKeyViewData.minLength ) {
				showMinMessageDialog();
			} else {
				this.handleCancel(null);
			}

		}

		FetchComplete();
	}
	
	public String getUniqueID() {
		return ITranskeyCommon.getDeviceHash(context);
	}
	
	/**
	 * Plays the loaded click only in normal ringer mode, so silent and vibrate modes stay quiet.
	 */
	public void playBtnEffectOnlyResSound() {
		if(transKeyViewData.useSound == false) return;
		AudioManager audioManager = (AudioManager) context.getSystemService(StringTable.decode(""));
		int ringerMode = audioManager.getRingerMode();

		if(ringerMode == AudioManager.RINGER_MODE_NORMAL)	{
			DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
			if ( soundid != 0 ) { 
				sound_pool.play(soundid, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		} 
	}

	/**
	 * Only logs when sound is off; it plays nothing.
	 */
	private void playBtnEffectOnlyInternalSound(KeyButton v) {
		if(transKeyViewData.useSound == false) {
			DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
		}
	}
	
	
	/**
	 * Alternate spelling that forwards to setCustomNaviImagePrefix.
	 */
	public void setCustumNaviImagePrefix (String string) {
		this.setCustomNaviImagePrefix(string);
	}
	/**
	 * Sets the info text only when its view exists in the inflated layout.
	 */
	public void setInfoMessage(String string) {
		
		String packageName = this.context.getPackageName();

		int textViewId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""),packageName);
		TextView txtView = (TextView)findViewById(textViewId);

		if(txtView != null){
			txtView.setText(string);
		}
	}
	public void setNoticeMessage(String string) {
		
		String packageName = this.context.getPackageName();
		
		int textViewId = this.resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), packageName);
	    TextView txtView = (TextView)findViewById(textViewId);

		if(txtView != null){
			txtView.setText(string);
		}
	}
	
	/**
	 * Returns the left inset of the window's visible frame when the looked-up system dimension
	 * exists, otherwise 0; TouchZoomDown subtracts it from screen X.
	 */
	private int getLeftSoftBarSize() {
		
		Rect rectangle = new Rect();
		Window window = kWindow;
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);		
		
	    Resources resources = context.getResources();
	    int softinputId = resources.getIdentifier(StringTable.decode(""), StringTable.decode(""), StringTable.decode(""));
	      
	    if (softinputId > 0) {
	        DebugLog.logDebug(LOG_TAG, StringTable.decode("")+resources.getDimensionPixelSize(softinputId)+StringTable.decode("")+rectangle.left );
	        return rectangle.left;
	    }
		
		return 0;
	}

	/**
	 * With no listener every button is ignored, including clear.
	 */
	@Override
	public void onClick(View view) {
		if(this.listener == null) return;
		if(m_btnClearAll != null) {			
			// Clear resets the row, buffer, dummy text, toast and pending task, then re-adds the
			// cursor and refreshes the view.
			if(view.getId() == m_btnClearAll.getId()){
				if (m_lastInputView != null) {
					m_lastInputView.setImageDrawable(null);			
				}
				
				imageKeyContainer.removeAllViews();
				transKeyViewData.encryptedData = null;
				transKeyViewData.inputLength = 0;
				transKeyViewData.dummyText = "";
				if(m_toast != null) {
					m_toast.cancel();		
				}
				handler.removeCallbacks(threadTask);	
				resumeCursor(); 
				FetchComplete();
				
				return; 
			}
		}
		// Done enforces minLength before sending the data; cancel sends the same data without that
		// check.
		if(view.getId() == m_buttonDone.getId()){	

			if(transKeyViewData.minLength > 0 && transKeyViewData.inputLength < transKeyViewData.minLength ) {
				showMinMessageDialog();
				return;
			}

			if (m_lastInputView != null) {
				m_lastInputView.setImageDrawable(null);			
			}

			Intent intent = new Intent();			
			setIntentData(intent);
			
			listener.done(intent);
			return;
		} else if (view.getId() == m_buttonCancel.getId()){
			if (m_lastInputView != null) {
				m_lastInputView.setImageDrawable(null);			
			}

			Intent intent = new Intent();			
			setIntentData(intent);
			
			listener.cancel(intent);
			return;
		}
		
	}
	/**
	 * Refreshes the status bar offset and hides the previous popup before drawing a new one; no
	 * popup is drawn for a null key or a full field.
	 */
	@Override
    public void onDrawPopup(KeyButton keyButton){	
		this.getStatusBarHeight();

		DebugLog.logDebug(LOG_TAG, StringTable.decode("")+m_iStatusBarHeight);
		this.TouchZoomUp();
	
		if(keyButton == null) return;

		if(transKeyViewData.maxLength <= transKeyViewData.inputLength ) {  
			return;
		}
		
		int keyData = keyButton.keyCode;
		
		String fileName = ITranskeyCommon.getKeyLabel(curKeyPad.keyPadType, keyData);		
		int identifier = resources.getIdentifier(fileName, StringTable.decode(""), getContext().getPackageName());		

		this.TouchZoomDown(identifier,keyButton);
	}
    /**
     * Lower keypads 5 and 7 go to their upper keypads 6 and 8. On an upper keypad with
     * autoReleaseShift, the first press turns on caps lock and stays upper, the next turns it off
     * and returns to lower; without autoReleaseShift it simply returns to lower.
     */
    private void handleShift() {
		DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
		
		switch (curKeyPad.keyPadType){
		case 5: 
			showKeypad(6);
			break;
		case 6:
			if (transKeyViewData.autoReleaseShift) {   	
				if (!m_isUpperFixMode) {       		
					transKeyViewData.upperFixMode = true;
					m_isUpperFixMode = true;
					String preString = StringTable.decode("");
					// Key 33 of the current keypad gets its new image and description before the
					// keypad is shown again.
					KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
					NormalEnglishBtn.setContentDescription(StringTable.decode(""));
					DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
					curKeyPad.setKeyImage(NormalEnglishBtn, preString, preString + StringTable.decode(""));
					showKeypad(6);
				}else{
					transKeyViewData.upperFixMode = false;
					m_isUpperFixMode = false;    	
					String preString = StringTable.decode("");
					KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
					NormalEnglishBtn.setContentDescription(StringTable.decode(""));
					DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
					curKeyPad.setKeyImage(NormalEnglishBtn, preString, preString + StringTable.decode(""));
					showKeypad(5);
				}
			}else{
				KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
				NormalEnglishBtn.setContentDescription(StringTable.decode(""));
				showKeypad(5);
			}
			break;
		case 7:
			showKeypad(8);
			break;
		case 8:
			if(transKeyViewData.autoReleaseShift){
				if(!m_isUpperFixMode){	
					transKeyViewData.upperFixMode = true;
					m_isUpperFixMode = true;
					String preString = StringTable.decode("");
					KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
					NormalEnglishBtn.setContentDescription(StringTable.decode(""));
					DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
					curKeyPad.setKeyImage(NormalEnglishBtn, preString, preString + StringTable.decode(""));
					showKeypad(8);
				}else{	
					transKeyViewData.upperFixMode = false;
					m_isUpperFixMode = false;
					String preString = StringTable.decode("");
					KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
					NormalEnglishBtn.setContentDescription(StringTable.decode(""));
					DebugLog.logDebug(LOG_TAG, StringTable.decode(""));
					curKeyPad.setKeyImage(NormalEnglishBtn, preString, preString + StringTable.decode(""));
					showKeypad(7);
				}

			}else{
				KeyButton NormalEnglishBtn = curKeyPad.keyButtons[33];
				NormalEnglishBtn.setContentDescription(StringTable.decode(""));
				showKeypad(7);
			}
			break;
		default:	
			break;
		}
	}
	/**
	 * Mirrors handleClose but reports through listener.cancel.
	 */
	private void handleCancel(String errMsg) {
  
		if (listener == null) return;

		Intent intent = new Intent();
		if(errMsg != null && errMsg.length() > 0) {
			intent.putExtra("", 0);
			intent.putExtra("", errMsg);
		}

		setIntentData(intent);
		listener.cancel(intent);
	}
}
