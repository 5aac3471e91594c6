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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.crypto2.Sha1Digest;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.pattern.zhanghai.StringTable;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This is the main virtual keypad. It handles the keys
 * primarily drawn by {@link KeyButton} objects.
 * 
 * 
 */ 
public class KeypadViewDialog extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

	public final static int KEY_DONE = -1;
	public final static int KEY_DELETE = -2;
	public final static int KEY_CLOSE = -3;
	public final static int KEY_SPACE = -4;
	public final static int KEY_CLEAR = -5;
	public final static int KEY_SHIFT = -6;
	public final static int KEY_CAPS = -7;
	public final static int KEY_BACKSPACE = -8;
	public final static int KEY_BLANK = -9;
	public final static int KEY_SEPARATOR = -10;

	/**
	 * Listener that handles key presses and key specific events
	 */
	IKeypadActionListener listener;
		
	/**
	 * Map of keycode-to-keybutton object
	 */
	Map<Integer, Object> keysById = new HashMap<>();


	/** 
	 * Individual key dimensions to keep them consistent
	 */
	int keyWidth = 0;
	int keyHeight = 0;

	/**
	 *  Width of the first bottom-row key as calculated during the drawing phase
	 */
	int spaceWidth = 0;

	/**
	 *  Coordinates of the last touch event
	 */
	int touchX = 0;
	int touchY = 0;


	private static int[] digitKeyCodes = {};

	private static int[] upperKeyCodes = {};

	private static int[] lowerKeyCodes = {};

	private static int[] symbolKeyCodes = {};

	private static int[] altKeyCodes = {};

	private static int[] specialKeyCodes = {};

	/**
	 * Resource names of the key rows.
	 */
	static final String rowIds[] = { StringTable.decode(""), Sha1Digest.xorChars(""),
			StringTable.decode(""), Sha1Digest.xorChars(""), StringTable.decode("") };

	static String specialKeyId = "";

	static String blankKeyId = "";

	/**
	 * Simple indexes for obtaining the requested key prefix.
	 */
	static int lowerPrefixIndex = 0;
	static int upperPrefixIndex = 1;
	static int digitPrefixIndex = 2;
	static int symbolPrefixIndex = 3;
	static int numberPrefixIndex = 4;
	static int specialPrefixIndex = 5;
	static int altPrefixIndex = 6;

	static String[] idPrefixes = { 
				Sha1Digest.xorChars(""),
				StringTable.decode(""),
				Sha1Digest.xorChars(""),
				StringTable.decode(""),
				Sha1Digest.xorChars(""),
				StringTable.decode(""),
				Sha1Digest.xorChars("") };

	
	/**
	 * Number of key codes of each key set.
	 */
	static int keyboardSizes[] = { upperKeyCodes.length, lowerKeyCodes.length, symbolKeyCodes.length,
			altKeyCodes.length, specialKeyCodes.length };
	
	
	
	static final int[][] defaultLayout = {
	};

	static final int[][] symbolLayout = {
			};

	static final int[][] pinLayout = {
	};

	protected KeyButton pressedKey;

	protected boolean keyMoved;

	/**
	 * Number of keys per row.
	 */
	private final int keysPerRow = 11;

	/**
	 * Number of rows in the digit-only layouts.
	 */
	private final int rowsInGrid = 4;

	/**
	 * Number of columns in the digit-only layouts.
	 */
	private final int columnsInGrid = 4;

	/**
	 * Base gap between keys before scaling.
	 */
	private final int paddingUnits = 4;

	/**
	 * Keys with an index below this use the normal key background.
	 */
	private final int numericKeyLimit = 10;

	/**
	 * Screen and key dimensions used for scaling because of different touch 
	 * screen sizes.
	 */
	private final float referenceWidth = 480.0f;

	private final float referenceHeight = 800.0f;

	/**
	 * Map of the horizontal positions for columns
	 */
	Map<Integer, Integer> columnBounds;
	
	/**
	 * Context and inflation objects needed by the Android API.
	 */
	Context context;
	LayoutInflater inflater;

	/**
	 * StringBuffer containing all keycodes used by the layout, equal to the type of
	 *  layout for which we are currently generating the keys.
	 */
	StringBuffer keyText;

	/**
	 * Android resources
	 */
	Resources resources;
	String packageName;

	/**
	 * Possible background images to use for the generated buttons.
	 */
	private int normalKeyBg;

	private int specialKeyBg;

	private int pressedKeyBg;

	private int functionKeyBg;  
	
	private int functionKeyPressedBg;

	View rootView;

	ScreenInfo screenInfo;

	private String allowedChars = "";

	private int rowHitCounts[] = new int[4];

	int rowCount = 4;

	/**
	 * Screen dimensions used for scaling because of different 
	 * touch screen sizes.
	 */
	int screenWidth = 0;

	int screenDpi = 0;

	float screenDensity = 0.0f;

	float screenScale = 1.0f;

	float keyScale = 0.0f;

	private float screenRatio = 0.0f;

	private float rowWidth = 0.0f;

	/**
	 * Additional margins 
	 */
	int topOffset = 0;

	// vertical distance applied above and below keys
	int keyMarginV = 0;

	// horizontal distance applied left of the first key in a row
	int keyMarginLeft = 0;

	// horizontal distance between keys
	int keyGap = 0;

	// horizontal distance between keys of the PIN layout
	int keyGapLeftAlt = 0;

	// horizontal distance between the image keys of a row
	int keyGapRight = 0;

	/**
	 * Password state
	 */
	int maxLength = 0;

	boolean masked = false;

	/**
	 * Mode flag indicating whether the keyboard is in silent mode.
	 */
	boolean silent = false;

	/**
	 * Additional spacing to apply to the last row.
	 */   
	int extraBottomMargin = 0;

	/**
	 * Number of pixels by which to separate each successive row.
	 */
	private int rowSpacing = 0;

	/**
	 * Extra top margin of the first row.
	 */
	private int firstRowOffset = 0;

	/**
	 * Set to use accessible labels.
	 */
	private boolean accessibleLabels = false;

	/**
	 * Randomization flag given by the caller.
	 */
	private boolean randomized = false;

	/**
	 * Set to leave out the pressed image of the delete key.
	 */
	boolean hideBackspace = false;

	/**
	 * Desired keypad width in pixels.
	 */
	int keyboardWidth = 0;

	/**
	 * Selects the alternate image of the first bottom-row key.
	 */
	boolean altLabels = false;

	int layoutVariant = 0;

	/**
	 * Set to build the last row from a generated layout map.
	 */
	private boolean shuffledLayout = false;
		
	public int keyboardType;

	private boolean enabled = true;
	
    
	   /**
	    * Creates a keyboard of the requested type.
	    * 
	    * @param context Typically the parent activity
	    * @param keyboardType Specifies the layout properties
	    * @param rowCount Number of blank keys to insert
	    * @param maxLength Expected PIN length
	    * @param masked Set the PIN to appear masked
	    * @param marginBottom Special case bottom margin
	    * @param rowSpacing Number of pixels by which to separate successive rows
	    * @param firstRowOffset Extra top margin of the first row
	    * @param hideBackspace Leave out the pressed image of the delete key.
	    * @param keyboardWidth The desired width of the keyboard in pixels.
	    * @param silent Silence beep and other noises.
	    * @param interceptMode Specify the keyboard event interception mode
	    * @param accessibleLabels Set to use accessible labels.
	    * @param randomized Randomization flag
	    * @param altLabels Use the alternate image of the first bottom-row key
	    * @param layoutVariant Variant of the last row images
	    * @param shuffledLayout Build the last row from a generated layout map
	    */
	   public KeypadViewDialog(
	      Context context, 
	      int keyboardType,
	      int rowCount,
	      int maxLength,
	      boolean masked,
	      int marginBottom,
	      int rowSpacing,
	      int firstRowOffset,
	      boolean hideBackspace,
	      int keyboardWidth,
	      boolean silent,
	      int interceptMode,
	      boolean accessibleLabels,
	      boolean randomized,
	      boolean altLabels,
	      int layoutVariant,
	      boolean shuffledLayout)
	   {
	      super(context);
	      	      
	      // Configure this keyboard with the specified parameters.
	      this.extraBottomMargin = marginBottom;
	      this.hideBackspace = hideBackspace;
	      this.rowSpacing = rowSpacing;
	      this.firstRowOffset = firstRowOffset;
	      this.accessibleLabels = accessibleLabels;
	      this.randomized = randomized;
	      this.layoutVariant = layoutVariant;
	      this.altLabels = altLabels;
	      this.keyboardWidth = keyboardWidth;
	      this.shuffledLayout = shuffledLayout;
	      
	      // Begin building the keyboard.
	      initKeyboard(keyboardType, rowCount, null /* no style */, maxLength, masked, silent, interceptMode);
	   }

	   /**
	    * Creates a keyboard of the requested type.
	    * 
	    * @param context Typically the parent activity
	    * @param keyboardType Specifies the layout properties
	    * @param rowCount Number of blank keys to insert
	    * @param maxLength Expected PIN length
	    * @param masked Set the PIN to appear masked
	    * @param keyboardWidth Desired keypad width in pixels
	    * @param silent Mute the keyboard interface
	    * @param interceptMode Specify the keyboard event interception mode
	    * @param rowSpacing Number of pixels by which to separate successive rows
	    * @param firstRowOffset Extra top margin of the first row
	    * @param accessibleLabels Set to use accessible labels.
	    * @param randomized Randomization flag
	    * @param layoutVariant Variant of the last row images
	    */
	   public KeypadViewDialog(
	      Context context, 
	      int keyboardType,
	      int rowCount,
	      int maxLength,
	      boolean masked,
	      int keyboardWidth,
	      boolean silent,
	      int interceptMode,
	      int rowSpacing,
	      int firstRowOffset,
	      boolean accessibleLabels,
	      boolean randomized,
	      int layoutVariant)
	   {
	      super(context);
	      	      
	      // Configure this keyboard with the specified parameters.
	      this.keyboardWidth = keyboardWidth;
	      this.rowSpacing = rowSpacing;
	      this.firstRowOffset = firstRowOffset;
	      this.firstRowOffset = firstRowOffset;
	      this.accessibleLabels = accessibleLabels;
	      this.randomized = randomized;
	      this.layoutVariant = layoutVariant;
	      
	      // Begin building the keyboard.
	      initKeyboard(keyboardType, rowCount, null /* no style */, maxLength, masked, silent, interceptMode);
	   }

	   /**
	    * Creates a keyboard of the requested type, copying the blank key positions of a given key text.
	    * 
	    * @param context Typically the parent activity
	    * @param keyboardType Specifies the layout properties
	    * @param rowCount Number of blank keys to insert
	    * @param stringMask Key text whose blank positions are copied
	    * @param maxLength Expected PIN length
	    * @param masked Set the PIN to appear masked
	    * @param marginBottom Special case bottom margin
	    * @param rowSpacing Number of pixels by which to separate successive rows
	    * @param hideBackspace Leave out the pressed image of the delete key.
	    * @param keyboardWidth Desired keypad width in pixels
	    * @param silent Silence beep and other noises.
	    * @param interceptMode Specify the keyboard event interception mode
	    * @param shuffledLayout Build the last row from a generated layout map
	    */
	   public KeypadViewDialog(
	         Context context, 
	         int keyboardType,
	         int rowCount,
	         StringBuffer stringMask,
	         int maxLength,
	         boolean masked,
	         int marginBottom,
	         int rowSpacing,
	         boolean hideBackspace,
	         int keyboardWidth,
	         boolean silent,
	         int interceptMode,
	         boolean shuffledLayout)
	   {
	      super(context);
	      	      
	      // Configure this keyboard with the specified parameters.
	      this.extraBottomMargin = marginBottom;
	      this.hideBackspace = hideBackspace;
	      this.rowSpacing = rowSpacing;
	      this.keyboardWidth = keyboardWidth;
	      this.shuffledLayout = shuffledLayout;
	      
	      // Begin building the keyboard.
	      initKeyboard(keyboardType, rowCount, stringMask, maxLength, masked, silent, interceptMode);
	   }

	   /**
	    * Creates a keyboard of the requested type.
	    * 
	    * @param context Typically the parent activity
	    * @param keyboardType Specifies the layout properties
	    * @param rowCount Number of blank keys to insert
	    * @param stringMask Key text whose blank positions are copied
	    * @param maxLength Expected PIN length
	    * @param masked Set the PIN to appear masked
	    * @param keyboardWidth Desired keypad width in pixels
	    * @param silent Mute the keyboard interface
	    * @param interceptMode Specify the keyboard event interception mode
	    * @param shuffledLayout Build the last row from a generated layout map
	    */
	   public KeypadViewDialog(
	      Context context, 
	      int keyboardType,
	      int rowCount,
	      StringBuffer stringMask,
	      int maxLength,
	      boolean masked,
	      int keyboardWidth,
	      boolean silent,
	      int interceptMode,
	      boolean shuffledLayout)
	   {
	      super(context);
	      	      
	      // Configure this keyboard with the specified parameters.
	      this.keyboardWidth = keyboardWidth;
	      this.shuffledLayout = shuffledLayout;
	      
	      // Begin building the keyboard.
	      initKeyboard(keyboardType, rowCount, stringMask, maxLength, masked, silent, interceptMode);
	   }

	
	
	
	
	
	private int snapToColumn(int targetPosition)
	{
		int prevDiff = 0;

		if (columnBounds == null) {
			return targetPosition;
		}

		for (int i = 1; i < columnBounds.size(); i++) {
			if (columnBounds.get(i) == null) {
				continue;
			}

			int columnDiff = columnBounds.get(i).intValue() - targetPosition;

			if (columnDiff >= 0) {
				if (i == 1) {
					return columnBounds.get(i).intValue();
				}

				// Compare the distance to both columns on this side of the key. 
				// If closer to the previous column, move in that direction.               
				prevDiff = targetPosition - columnBounds.get(i - 1).intValue();
				if (columnDiff < prevDiff) {
					return columnBounds.get(i).intValue();
				} else {
					return columnBounds.get(i - 1).intValue();
				}
			}
		}

		return targetPosition;
	}

	
	
	
	   /**
	    * Draws a bitmap with round corners.
	    * 
	    * @param input Source bitmap
	    * @param pixels Corner radius
	    * @return New bitmap with round corners
	    */
	   public static Bitmap roundCorners(Bitmap input, float pixels) {
	      // Determine bounds of the input bitmap.
	      final int width = input.getWidth();
	      final int height = input.getHeight();
	      
	      // Create alias points for round corners and create output bitmap.
	      final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	      final Canvas canvas = new Canvas(output);
	 
	      final Paint paint = new Paint();
	      final Rect rect = new Rect(0, 0, width, height);
	      final RectF rectF = new RectF(rect);
	 
	      // Create round corners.
	      paint.setAntiAlias(true);
	      canvas.drawARGB(0, 0, 0, 0);
	      paint.setColor(0xff424242);
	      canvas.drawRoundRect(rectF, pixels, pixels, paint);
	      
	      // Overlay the matching source image for either side.
	      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	      canvas.drawBitmap(input, rect, rect, paint);
	      return output;
	 }

	 
	 // Setup the key drawable, and determine its intrinsic dimensions.
	 private Rect applyKeyBackground(KeyButton button, String strId, String pressedStrId)
	 {
		 if (strId.equals(blankKeyId)) {
			 pressedStrId = strId;
		 }

		 try {
			 int intId = resources.getIdentifier(strId, Sha1Digest.xorChars(""), packageName);
			 Drawable drawable = resources.getDrawable(intId);
			 if (drawable == null) {
				 return null;
			 }

			 if (button.keyCode < 0 || strId.equals(blankKeyId)) {

				 // This is a special key including space.
				 // Lookup the icon and configure the drawable state.
				 StateListDrawable bg = new StateListDrawable();
                 int pressedIntId = resources.getIdentifier(pressedStrId, StringTable.decode(""), packageName);
                 Drawable pressedDrawable = resources.getDrawable(pressedIntId);
                 
                 if (drawable != null) {
                    bg.addState(new int[] { -android.R.attr.state_pressed }, drawable);
                 }
                 
                 if (!hideBackspace || button.keyCode != KEY_DELETE) {
                    if (pressedDrawable != null) {
                       bg.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
                    }
                 }
                 
                 // Set the icon.
                 button.setBackgroundDrawable(bg);
				 
			 } else {

			     // Apply the key background.
				 if (interceptMode == 1) {
				    applyPressedBackground(button);
				 } else {
				    setKeyHighlight(button, false);
				 }
				 
				 button.setImageDrawable(drawable);
			 }

			 return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		 } catch (Exception e) {
			 DebugLog.logError("", Sha1Digest.xorChars("") + e.toString());
			 return new Rect(0, 0, 0, 0);
		 }
	 }
	    
	    /**
	      * <p>Inflate the specified drawable and round the corners.</p>
	      * 
	      * @param resources Object which loads the drawable.
	      * @param drawableId ID of the drawable.
	      * @return Drawable object.  
	      */
	    public static Drawable loadRoundedDrawable(
          Resources resources,
          int drawableId) {
	       
	       // Load the image specified by the drawable ID.
	       Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
	       
	       // Round the corners of the image.
	       Bitmap bmPretty = roundCorners(bitmap, 12);
	       
	       // Extract a drawable from the image.
          Drawable d = new BitmapDrawable(resources, bmPretty);
	       
	       // Recycle the bitmap.
	       bitmap.recycle();
	       
	       //Return the rounded drawable.
	       return d;
	    }

	 
	 
	   // Returns whether the character is listed in allowedChars. This only applies
	   // to keyboard type 9; listed characters are drawn as blank keys.
	   private Boolean isRestrictedChar(char c)
	   {
	      if (allowedChars == null) {
	         return false;
	      }

	      if (keyboardType != 9) {
	         return false;
	      }

	      if (allowedChars.contains(Character.toString(c)))
	         return true;
	      else
	         return false;
	   }

	
	   private String mapKeyLabel(String label) {
	      
	      if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");	         
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      } else if (label.equals(StringTable.decode(""))) {
	         return Sha1Digest.xorChars("");
	      }
	      return label;
	   }

	 
	private void insertRandomSpaces() {

		int length = keyText.length();
		int maxLength = length + rowCount;

		try {
			SecureRandom rand = SecureRandom.getInstance(StringTable.decode(""));

			// Insert blank keys at random positions of the key text.
			int n;

			switch (keyboardType) {

			case 5:
			case 6:

				n = rand.nextInt(keysPerRow);
				keyText.insert(n + 0, ' ');

				n = rand.nextInt(keysPerRow);
				keyText.insert(n + keysPerRow, ' ');

				n = rand.nextInt(numericKeyLimit);
				keyText.insert(n + 2 * keysPerRow, ' ');

				n = rand.nextInt(keysPerRow);
				keyText.insert(n + 2 * keysPerRow, ' ');

				n = rand.nextInt(keysPerRow - 3);
				keyText.insert(n + 3 * keysPerRow, ' ');

				break;

			case 7:
			case 8:

				n = rand.nextInt(keysPerRow);
				keyText.insert(n + 0, ' ');

				int range = length - keysPerRow;
				while (length < maxLength) {
					n = rand.nextInt(range);
					keyText.insert(n + keysPerRow, ' ');
					n = keyText.length();
					if (length < n) {
						length = n;
					}
				}

				break;

			default:
				while (length < maxLength) {
					n = rand.nextInt(length);
					keyText.insert(n, ' ');
					n = keyText.length();
					if (length < n) {
						length = n;
					}
				}
				break;
			}

		} catch (NoSuchAlgorithmException e) {
			DebugLog.logDebug(Sha1Digest.xorChars(""), e
				.getStackTrace().toString());
		}
			
		if (keyboardType == 9) {
			keyText.append(StringTable.decode(""));
		}

	} // insertRandomSpaces
	
	private void initKeyboard(
	   int keyboardType, 
	   int rowCount,
	   StringBuffer keyStyle,
	   int maxLength, 
	   boolean masked, 
	   boolean silent, 
	   int interceptMode) {

		this.keyboardType = keyboardType;
		this.rowCount = rowCount;
		keyText = new StringBuffer(50);

		// Stored but not used here.
		this.maxLength = maxLength;
		this.masked = masked;

		this.silent = silent;
		this.interceptMode = interceptMode;

		// Fill the key text with the key codes of the requested keyboard type.
		switch (keyboardType) {

		case 4:
			for (int i = 0; i < digitKeyCodes.length; i++) {
				keyText.append((char) digitKeyCodes[i]);
			}
			break;

		case 5:
			for (int i = 0; i < upperKeyCodes.length; i++) {
				keyText.append((char) upperKeyCodes[i]);
			}
			break;

		case 6:
			for (int i = 0; i < lowerKeyCodes.length; i++) {
				keyText.append((char) lowerKeyCodes[i]);
			}
			break;

		case 7:
			for (int i = 0; i < symbolKeyCodes.length; i++) {
				keyText.append((char) symbolKeyCodes[i]);
			}
			break;

		case 8:
			for (int i = 0; i < altKeyCodes.length; i++) {
				keyText.append((char) altKeyCodes[i]);
			}
			break;

		case 9:
			for (int i = 0; i < specialKeyCodes.length; i++) {
				keyText.append((char) specialKeyCodes[i]);
			}
			break;

		default:
			break;
		}

		context = getContext();
		resources = getResources();
		packageName = context.getPackageName();

		if (keyStyle == null) {
			insertRandomSpaces();
		} else {
			copySpaces(keyStyle, keyText);
		}

		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int rootId = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
		inflater = (LayoutInflater) context.getSystemService(StringTable.decode(""));
		rootView = inflater.inflate(rootId, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(rootView, params);

		computeKeyMetrics();
		buildKeyboard();
		setOnTouchListener(this);
	}

	   protected int computeKeyMetrics() {

	      screenInfo = new ScreenInfo();
	      screenInfo.init(context);
	      screenInfo.measure();
	      
	      // DPI
	      screenDpi = screenInfo.getDpi();

	      // Width
	      screenWidth = screenInfo.getWidth();

	      screenDensity = screenInfo.getDensity();
	      
	      screenScale = screenInfo.getScale();
	      
	      // Compare the screen width with the reference width of the orientation.
	      if (screenInfo.isPortrait()) {
	         screenRatio = (float)screenWidth / (float)referenceWidth;
	      } else {
	         screenRatio = (float)screenWidth / (float)referenceHeight;
	      }
	      
	      int specialKeyWidthFactor = screenInfo.widthFactor;
	      
	      int dx = 0;

	      int keysPerRow;
	      
	      keysPerRow = this.keysPerRow;

	      if (keyboardType == 4) {
	         keysPerRow = columnsInGrid;
	      }

	      this.keyGap = (int) ((screenScale * paddingUnits) / 1.5f);
	      this.keyMarginLeft = paddingUnits;
	      
	      keyboardWidth = (keyboardWidth == 0 || keyboardWidth > screenWidth) ? screenWidth : keyboardWidth;

	      // Assume some initial dimensions for computing metrics before 
	      // scaling is applied to the button images.
	      this.keyGap = paddingUnits;
	      int keyId;
	      
	      if (keyboardType == 4) {
	         keyId = resources.getIdentifier(idPrefixes[numberPrefixIndex] + StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
	      } else {
	         keyId = resources.getIdentifier(idPrefixes[digitPrefixIndex] + StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
	      }
	      Drawable drawable = resources.getDrawable(keyId);

	      // Physical width of the average key.
	      dx = drawable.getIntrinsicWidth();

	      // Stretch the keys and the gaps between them to the available width of the row.
	      float availableWidth = keyboardWidth - screenScale * 10.0f * 2.0f - keyMarginLeft * 2;
	      keyScale = availableWidth / (dx * keysPerRow + keyGap * (keysPerRow - 1));

	      keyGap = Math.round(paddingUnits * keyScale);
	      keyMarginV = keyGap;
	      keyGapRight = keyGap;
	      keyGapLeftAlt = keyGap;

	      // Update the new dimensions based on that factor.
	      dx = Math.round(dx * keyScale);

	      // Right edge of each column, keyed by column number starting at 1.
	      columnBounds = new HashMap<>();
	      for (int i = 0; i < keysPerRow; i++) {
	         columnBounds.put(i + 1, Math.round(dx * (i + 1) + keyGap * i));
	      }

	      // Compute the final width of this row.
	      rowWidth = dx * keysPerRow + keyGap * (keysPerRow - 1) + keyMarginLeft * 2;

	      return screenWidth;
	   }

	/**
	 * Inserts a space into keyText wherever oldStyle has one.
	 */
	private void copySpaces(StringBuffer oldStyle, StringBuffer keyText) {

		int length = oldStyle.length();
		for (int i = 0; i < length; i++) {
			if (oldStyle.charAt(i) == ' ') {
				keyText.insert(i, ' ');
			}
		}
	}

	// Load the ids for the normal, special, pressed, function and function pressed background drawables.
	private void loadDrawableIds() {
		normalKeyBg = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
		
		specialKeyBg = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
		
		pressedKeyBg = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
		
		functionKeyBg = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
		
		functionKeyPressedBg = resources.getIdentifier(StringTable.decode(""), Sha1Digest.xorChars(""), packageName);
				
	}

	
	/**
	 * @return Ratio of the screen width to the reference width of the orientation.
	 */
	public float getScreenRatio() {
		return screenRatio;
	}
	
	public Rect getKeyBounds(String keyDrawableId) {
		
		 int intId = resources.getIdentifier(keyDrawableId, Sha1Digest.xorChars(""), getContext().getPackageName());
		
		try {
			Drawable drawable = resources.getDrawable(intId);
			if (drawable == null) {
				return null;
			}
			Rect keyRect = new Rect();
			keyRect.left = 0;
			keyRect.right = drawable.getIntrinsicWidth();
			keyRect.top = 0;
			keyRect.bottom = drawable.getIntrinsicHeight();
			return keyRect;
		} catch (Exception e) {
			return new Rect(0, 0, 0, 0);
		}
	}
	
	protected KeyButton findSpaceKey() {
		
	    LinearLayout row;
		KeyButton keyButton;

		// Scan the last row for the space key.
		row = (LinearLayout) findViewById(resources.getIdentifier(rowIds[4], Sha1Digest.xorChars(""), packageName));

		// Get the number of keys in this row.
		int count = row.getChildCount();
		for (int keyId = 0; keyId < count; keyId++) {
			keyButton = (KeyButton) row.getChildAt(keyId);

			// Exit when the space key has been located.
			if (keyButton.keyCode == KEY_SPACE) {
				return keyButton;
			}
		}

		return null;
	}

	// Use the screen coordinates of a key action to compute the
	// associated key.  Cycle through all placed keys to match the 
	// touch coordinates with key positions.
	public KeyButton getKeyAt(int xCoord, int yCoord) {
	   
	   KeyButton currentKey;
      Set keySet;
      Map.Entry entry;
      
      keySet = keysById.entrySet();
      Iterator entries = keySet.iterator();
      while (entries.hasNext()) {
         
         // Read next entry.
         entry = (Map.Entry) entries.next();
         currentKey = (KeyButton) entry.getValue();
         
         // Test for a hit on this key based on the key's left and right bounds. 
         if ((xCoord >= currentKey.keyLeft) && (xCoord <= currentKey.keyRight)) {
            
            // Test for a hit on this key based on the key's top and bottom bounds. 
            if ((yCoord >= currentKey.keyTop) && (yCoord <= currentKey.keyBottom)) {
               return currentKey;
            }
         }
      }
      return null;
	}

	/**
	 * Registers the listener that will handle the keyboard input.
	 * 
	 * @param listener Implementation of the key action handler.
	 */
	public void setListener(IKeypadActionListener listener) {
		this.listener = listener;
	}
	
	void placeKey(KeyButton key, int newKeyCode, String drawableId, int rowId, int columnId) {

		int left;
		int top;

		// Determine the key dimensions from the drawable once, scaled by the key scale.
		if (keyWidth == 0 || keyHeight == 0) {
			Rect rcKey = getKeyBounds(drawableId);
			keyWidth = rcKey.right - rcKey.left;
			keyHeight = rcKey.bottom - rcKey.top;
			keyWidth = Math.round(keyWidth * keyScale);
			keyHeight = Math.round(keyHeight * keyScale);
		}

		// The bottom row starts after its first key, so adjust the key 
		// origins accordingly.
		if (rowId == 3) {
			columnId++;
			if (((float) spaceWidth) > (1.50f * keyWidth)) {
				columnId++;
			}
		}
		
		left = keyMarginLeft + keyWidth * columnId + ((keyboardType == 4) ? keyGapLeftAlt
		   * columnId : keyGap * columnId);
		top = topOffset + keyMarginV + keyHeight * rowId + keyMarginV * rowId + rowSpacing * (rowId + 1);

		if (rowId > 3) {
			top += extraBottomMargin;
		}

		top += firstRowOffset;
		
		key.setGeometry(newKeyCode, left, top, keyWidth, keyHeight, rowId, columnId, drawableId);

		keysById.put(new Integer(newKeyCode), key);
	}


	public boolean isKeypadEnabled() {
		return enabled;
	}

	public float getRowWidth() {
		return rowWidth;
	}

	public float getKeyScale() {
		return keyScale;
	}
	
	public int getKeyboardType() {
	   return keyboardType;
	}
	   
	private void applyRowMargins(LinearLayout.LayoutParams params, 
	      LinearLayout.LayoutParams textParams, int columnIndex, int rowIndex) {

		  // Default top margin for all buttons.
		  textParams.topMargin = keyMarginV + rowSpacing;
		  textParams.bottomMargin = 0;

		  // Apply the margin to the image as well as the text.
		  params.topMargin = keyMarginV + rowSpacing;
		  params.bottomMargin = 0;

		  // Apply a top offset to the first row only.
		  if (rowIndex == 0) {
			 textParams.topMargin += firstRowOffset;
		  }

		  if (columnIndex == 0) {
			 // First key in row
			 params.leftMargin = keyMarginLeft;
			 params.rightMargin = 0;
			 textParams.leftMargin = (rowIndex == 3 && keyboardType != 4) ? keyGap : keyMarginLeft;
			 textParams.rightMargin = 0;

		  } else {
			 // Source alternative gap value based on the 
			 // current keyboard type.
			 textParams.leftMargin = ((keyboardType == 4) ? keyGapLeftAlt : keyGap);
			 textParams.rightMargin = 0;
			 params.leftMargin = keyGapRight;
			 params.rightMargin = 0;
		  }

		  if (rowIndex == 3) {

			 DebugLog.logDebug("", StringTable.decode("") + screenWidth + Sha1Digest.xorChars("") + screenDpi + StringTable.decode("") + extraBottomMargin);

			 if ((screenDpi != 0) && (screenWidth != 0) && (extraBottomMargin >= 1)) {

				// The bottom margin is capped at 50.
				if (extraBottomMargin >= 50) {
				   extraBottomMargin = 50;
				   DebugLog.logDebug("", Sha1Digest.xorChars("") + extraBottomMargin);
						textParams.bottomMargin = extraBottomMargin;
						params.bottomMargin = extraBottomMargin;
						return;
					} else {
					   DebugLog.logDebug("", StringTable.decode("") + extraBottomMargin);
						textParams.bottomMargin = extraBottomMargin;
						params.bottomMargin = extraBottomMargin;
					}
				} // if dpi & width
			} // if row 3
	   }

	/**
	 * Scales all buttons and builds the keyboard layout.
	 * 
	 * This method can only be called AFTER the initial configuration
	 * including the type of keyboard and the respective key codes
	 */
	protected void buildKeyboard() {

		LinearLayout keyRow;
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams textParams;
		KeyButton keyButton;
		int limit;
		char letter;
		Rect imageRect;
		char newKeyCode;
		int k;
		int keysPerRow;
		int[][] style;
		int[][] defaultStyle = defaultLayout;
		int[][] symbolStyle = symbolLayout;

                // The keypad is only built when the activation state allows it.
                if (KeypadView.activationState != 2) {
                   Toast.makeText(context, StringTable.decode(""), Toast.LENGTH_LONG).show();
                   enabled = false;
                   return;                   
                }
		String drawableId = null;
		String jDrawableId = null;

		allowedChars = TransKeyDialog.dummyString;

		// Set of last row keys
		if (shuffledLayout) {
			LinkedHashMap<Integer, Integer> layoutMap = new LinkedHashMap<>();
			layoutMap.put(1, KEY_SHIFT);
			layoutMap.put(0, KEY_BACKSPACE);
			layoutMap.put(2, KEY_DELETE);
			layoutMap.put(3, KEY_DONE);
			layoutMap.put(4, KEY_SPACE);
			layoutMap.put(9, KEY_SEPARATOR);
			layoutMap.put(5, KEY_CLEAR);
			style = Utils.convertMapToArray(layoutMap);
		} else {
			style = defaultStyle;
		}

		if (keyboardType == 4) {
			style = pinLayout;

			resources.getIdentifier(specialKeyId, Sha1Digest.xorChars(""), packageName);
			keysPerRow = columnsInGrid;

		} else {

			if (keyboardType == 9) {
				if (shuffledLayout) {
					
				    LinkedHashMap<Integer, Integer> layoutMap = new LinkedHashMap<>();
					layoutMap.put(1, KEY_SHIFT);
					layoutMap.put(0, KEY_BACKSPACE);
					layoutMap.put(2, KEY_CLOSE);
					layoutMap.put(3, KEY_DONE);
					layoutMap.put(4, KEY_SPACE);
					layoutMap.put(9, KEY_SEPARATOR);
					layoutMap.put(5, KEY_CLEAR);

					// Convert the modified map into a styles array.
					style = Utils.convertMapToArray(layoutMap);
				} else {
					
					style = symbolStyle;
				}
			}

			resources.getIdentifier(blankKeyId, StringTable.decode(""), packageName);
			keysPerRow = this.keysPerRow;
		}

		// Number of key codes of the current keyboard type.
		switch (keyboardType) {

		case 4:
			limit = digitKeyCodes.length;
			break;

		case 5:
			limit = upperKeyCodes.length;
			break;

		case 6:
			limit = lowerKeyCodes.length;
			break;

		case 7:
			limit = symbolKeyCodes.length;
			break;

		case 8:
			limit = altKeyCodes.length;
			break;

		case 9:
			limit = specialKeyCodes.length;
			break;

		default:
			limit = 0;
			break;
		}

		// Load the background drawable ids.
		loadDrawableIds();

		// Index into the last row style, advanced by the special keys of the bottom key row.
		int styleIndex = 0;
		int keyIndex = 0;
		int codeIndex = 0;

		// The PIN layout has no bottom key row.
		for (int rowIndex = 0; rowIndex < 4 && (keyboardType != 4 || rowIndex != 3); rowIndex++) {

			// Find the linear layout that will display this row of keys.
			keyRow = (LinearLayout) findViewById(resources.getIdentifier(rowIds[rowIndex], Sha1Digest.xorChars(""), packageName));

			for (int columnIndex = 0; columnIndex < keysPerRow; columnIndex++) {

				// Default start with no margins.
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// Apply the requested margins to the key.
				applyRowMargins(params, textParams, columnIndex, rowIndex);

				// Render the special keys of the bottom row.
				if (rowIndex == 3) {

					if (columnIndex == 0) {
						
						if (keyboardType != 6 && keyboardType != 8) {
							drawableId = idPrefixes[specialPrefixIndex] + Sha1Digest.xorChars("");
						} else if (altLabels) {
							drawableId = idPrefixes[specialPrefixIndex] + StringTable.decode("");
						} else {
							drawableId = idPrefixes[specialPrefixIndex] + "";
						}
						
						keyButton = new KeyButton(context, defaultLayout[0][1]);
						
						imageRect = applyKeyBackground(keyButton, drawableId,
								drawableId + StringTable.decode(""));
						keyButton.setOnClickListener(this);

						// Apply the new size to the parameters.
						params.width = snapToColumn(Math.round(imageRect.right * keyScale));
						params.height = Math.round(imageRect.bottom * keyScale);
						keyButton.setLayoutParams(params);
						keyButton.setFocusable(false);
						keyButton.setContentDescription((keyboardType != 6 && keyboardType != 8)
							? StringTable.decode("") : Sha1Digest.xorChars(""));
						
						// Add the keyboard view to the key row.
						keyRow.addView(keyButton);

						// Silence the keyboard.
						if (silent) {
							keyButton.setSoundEffectsEnabled(false);
						}

						styleIndex++;
						spaceWidth = Math.round((((float) imageRect.right) - (float) imageRect.left) * keyScale);
					}
					if (columnIndex == 8) {

						drawableId = idPrefixes[specialPrefixIndex] + defaultLayout[1][0];
						keyButton = new KeyButton(context, defaultLayout[1][1]);

						imageRect = applyKeyBackground(keyButton, drawableId, drawableId + Sha1Digest.xorChars(""));
						keyButton.setOnClickListener(this);

						// Apply the new size to the parameters.
						params.width = snapToColumn(Math.round(imageRect.right * keyScale));
						params.height = Math.round(imageRect.bottom * keyScale);
						keyButton.setLayoutParams(params);
						keyButton.setFocusable(false);
						keyButton.setContentDescription((accessibleLabels) ? StringTable.decode("") : Sha1Digest.xorChars(""));
						// Add the keyboard view to the key row.
						keyRow.addView(keyButton);

						// Silence the keyboard.
						if (silent) {
							keyButton.setSoundEffectsEnabled(false);
						}

						styleIndex++;
						break;
					}
				}

				// Stop when all characters of the key text have been placed.
				if (codeIndex >= keyText.length()) {
					break;
				}

				letter = keyText.charAt(codeIndex++);

				// A space in the key text becomes a blank key.
				if (letter == ' ') {
					keyButton = new KeyButton(context, KEY_BLANK);

					if (keyboardType == 4) {
						drawableId = specialKeyId;
					} else {
						drawableId = blankKeyId;
					}
					
					imageRect = applyKeyBackground(keyButton, drawableId, drawableId);

					keyButton.setOnTouchListener(this);

					// Apply the size to the parameters.
					textParams.width = snapToColumn(Math.round(imageRect.right * keyScale));
					textParams.height = Math.round(imageRect.bottom * keyScale);
					keyButton.setLayoutParams(textParams);
					keyButton.setContentDescription("");

					// Add the blank key to the key row.
					keyRow.addView(keyButton);
					continue;
				}

				// Stop when all key codes of this keyboard type have been placed.
				if (limit <= keyIndex) { 
					break;
				}

				// Key codes are kept encoded in the key text.
				newKeyCode = (char) TransKeyCipher.DEC_WORD(letter);

				// Derive the drawable name for this key code.
				if (Character.isLowerCase(newKeyCode)) {
					drawableId = idPrefixes[lowerPrefixIndex] + (newKeyCode - 'a');
				} else if (Character.isUpperCase(newKeyCode)) {
					drawableId = idPrefixes[upperPrefixIndex] + (newKeyCode - 'A');
				} else if (Character.isDigit(newKeyCode)) {
					if (keyboardType == 4) {
						drawableId = idPrefixes[numberPrefixIndex] + keyIndex;
					} else {
						drawableId = idPrefixes[digitPrefixIndex] + keyIndex;
					}
				} else if (Character.isSpace(newKeyCode)) {
					// A space keeps the previous drawable name.
				} else {
					if ((keyIndex >= numericKeyLimit) && (keyIndex < 21)) {
						drawableId = idPrefixes[digitPrefixIndex] + keyIndex;
					} else {
						k = keyIndex;
						if (keyIndex >= 21) {
							k -= 11;
						}
						drawableId = idPrefixes[symbolPrefixIndex] + k;
					}
				}

				// New key button object.
				keyButton = new KeyButton(context, keyIndex);
				keyButton.setContentDescription((accessibleLabels) ? mapKeyLabel(String.valueOf(newKeyCode)) : StringTable.decode(""));

				// Determine if this symbol has been restricted.
				if (isRestrictedChar(newKeyCode) == false) {
					keyButton.setClickable(true);
					keyButton.setOnTouchListener(this);
					keyButton.setOnClickListener(this);
				} else {
					drawableId = blankKeyId;
					// This key is restricted so render as blank
					if (keyButton.keyCode <= 8) {
						rowHitCounts[0]++;
					} else if (keyButton.keyCode <= 18) {
						rowHitCounts[1]++;
					} else if (keyButton.keyCode <= 27) {
						rowHitCounts[2]++;
					} else if (keyButton.keyCode <= 31) {
						rowHitCounts[3]++;
					}
					
					keyButton.keyCode = KEY_BLANK;
				}
				imageRect = applyKeyBackground(keyButton, drawableId, drawableId + Sha1Digest.xorChars(""));

				// Size and add this alphanumeric key.
				textParams.width = Math.round(imageRect.right * keyScale);
				textParams.height = Math.round(imageRect.bottom * keyScale);
				keyButton.setLayoutParams(textParams);
				keyButton.setFocusable(false);
				keyRow.addView(keyButton);

				keyIndex++;

				// Record the position of this key for touch handling.
				placeKey(keyButton, newKeyCode, drawableId, rowIndex, columnIndex);

				// Silence the keyboard.
				if (silent) {
					keyButton.setSoundEffectsEnabled(false);
				}

			} // for all character
		}

		// Parse the style array, and insert the last row of keys after the others 
		// have already been added.
		keyRow = (LinearLayout) findViewById(resources.getIdentifier(rowIds[4], StringTable.decode(""), packageName));
		int column = 0;

		for (; styleIndex < style.length; styleIndex++) {
			// A separator entry is passed over to the entry after it.
			if (style[styleIndex][1] == KEY_SEPARATOR) {
				styleIndex++;
			}

			// Create a key button, and set the vertical margins.
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = keyMarginV;
			params.bottomMargin = keyMarginV;

			// Default set the left/right margins as standard, else apply a 
			// gap between keys in the last row.
			if (column == 0) {
				column++;
				params.leftMargin = keyMarginLeft;
				params.rightMargin = 0;
			} else {

				// Source alternative gap value based on the current 
				// keyboard type.
				params.leftMargin = ((keyboardType == 4) ? keyGapLeftAlt : keyGapRight);
				params.rightMargin = 0;
				column++;
			}

			if (keyboardType == 4) {
				jDrawableId = idPrefixes[altPrefixIndex] + style[styleIndex][0];
			} else {
				jDrawableId = idPrefixes[specialPrefixIndex] + style[styleIndex][0];
			}
			

			keyButton = new KeyButton(context, style[styleIndex][1]);

			if (jDrawableId.equals(Sha1Digest.xorChars(""))
					|| jDrawableId.equals(StringTable.decode(""))
					|| jDrawableId.equals(Sha1Digest.xorChars(""))
					|| jDrawableId.equals(StringTable.decode(""))
					|| jDrawableId.equals(Sha1Digest.xorChars(""))
					|| jDrawableId.equals(StringTable.decode(""))
					|| jDrawableId.equals(Sha1Digest.xorChars(""))
					|| jDrawableId.equals(StringTable.decode(""))
					|| jDrawableId.equals(Sha1Digest.xorChars(""))
					|| jDrawableId.equals(StringTable.decode("")))
		     {
				// These keys have an image per layout variant.
				switch (layoutVariant) {
				case 1:
					jDrawableId += Sha1Digest.xorChars("");
					break;
				case 2:
					jDrawableId += StringTable.decode("");
					break;
				case 3:
					jDrawableId += Sha1Digest.xorChars("");
					break;
				case 4:
				   jDrawableId += Sha1Digest.xorChars("");
					break;
				case 5:
				    jDrawableId += Sha1Digest.xorChars("");
					break;
				case 6:
					jDrawableId += StringTable.decode("");
					break;
				case 7:
					jDrawableId += StringTable.decode("");
					break;
				default:
					break;
				}
			}

			// Add one more button to the row.
			imageRect = applyKeyBackground(keyButton, jDrawableId, jDrawableId + StringTable.decode(""));
			keyButton.setOnClickListener(this);
			if (styleIndex == (style.length - 1)) {
				params.rightMargin = keyMarginLeft;
			}

			// Apply the scaled button size.
			params.width = snapToColumn(Math.round(imageRect.right * keyScale));
			params.height = Math.round(imageRect.bottom * keyScale);

			keyButton.setLayoutParams(params);
			keyButton.setFocusable(false);

			if(keyButton.keyCode == KEY_DONE){
				keyButton.setContentDescription(Sha1Digest.xorChars(""));
			}else if(keyButton.keyCode == KEY_DELETE){
				keyButton.setContentDescription(StringTable.decode(""));
			}else if(keyButton.keyCode == KEY_CLOSE){
				keyButton.setContentDescription(Sha1Digest.xorChars(""));
			}else if(keyButton.keyCode == KEY_CLEAR){
				keyButton.setContentDescription(StringTable.decode(""));
			}else if(keyButton.keyCode == KEY_SEPARATOR){
				keyButton.setContentDescription(Sha1Digest.xorChars(""));
			}else if(keyButton.keyCode == KEY_BACKSPACE){
				keyButton.setContentDescription(StringTable.decode(""));
			}
			if(accessibleLabels){
				if (keyButton.keyCode == KEY_SPACE) {
					keyButton.setContentDescription(Sha1Digest.xorChars(""));
				}
			}else{
				if (keyButton.keyCode != KEY_DONE && keyButton.keyCode != KEY_DELETE && keyButton.keyCode != KEY_CLOSE 
						&& keyButton.keyCode != KEY_CLEAR && keyButton.keyCode != KEY_SEPARATOR && keyButton.keyCode != KEY_BACKSPACE) {
					keyButton.setContentDescription(Sha1Digest.xorChars(""));
				}
			}

			// Add the keyboard view to the key row.
			keyRow.addView(keyButton);

			if (style[styleIndex][1] == KEY_BACKSPACE) {
				keyButton.setLongClickable(true);
			}

			// Silence the keyboard.
			if (silent) {
				keyButton.setSoundEffectsEnabled(false);
			}
		}

	} // buildKeyboard

	

	@Override
	public void onClick(View v) {

		if (listener != null) {

			if (v instanceof KeyButton) {
				KeyButton kb = (KeyButton) v;
				setKeyHighlight(kb, false);
				pendingKey = null;
				currentKeyCode = 0;
				hitKeyCode = 0;

				listener.onKey(kb);
			}
		}
	}

	int currentKeyCode = 0;
	int hitKeyCode = 0;
	private KeyButton pendingKey;
	int interceptMode = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		DebugLog.logInfo("", StringTable.decode("") + ev);

		// Apply default touch handling if this mode is set.
		if (interceptMode == 1) {
			return super.onInterceptTouchEvent(ev);
		}

		touchX = (int) ev.getX();
		touchY = (int) ev.getY();

		KeyButton currentKey = getKeyAt(touchX, touchY);

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:

			pressedKey = currentKey;
			keyMoved = false;

		case MotionEvent.ACTION_MOVE:

			if (pressedKey != currentKey) {
				keyMoved = true;
			}

			if (currentKey != null && currentKey.keyCode == KEY_BLANK) {
				// Unhighlight the current key.
				setKeyHighlight(pendingKey, false);
				return false;
			}

			if (currentKey != null) {
				hitKeyCode = currentKey.charCode;
				// If the currentKeyCode code is not the same as
				// the key we were previously on...
				if (currentKeyCode != hitKeyCode) {

					// Set the new keycode.
					currentKeyCode = hitKeyCode;

					// Unhighlight the current key.
					setKeyHighlight(pendingKey, false);

					// Highlight this key.
					setKeyHighlight(currentKey, true);
					pendingKey = currentKey;

				}
			} else {

				// No key under the touch point: reset the key codes.
				currentKeyCode = 0;
				hitKeyCode = 0;

				// The move has taken us off the key so unhighlight it.
				setKeyHighlight(pendingKey, false);
				pendingKey = null;
			}
			break;

		case MotionEvent.ACTION_UP:

			if (currentKey == pressedKey && !keyMoved) {
				return false;
			}

			touchX = (int) ev.getX();
			touchY = (int) ev.getY();

			currentKey = getKeyAt(touchX, touchY);
			if (currentKey != null) {
				listener.onKey(currentKey);
			} else {
				currentKey = pendingKey;
			}

			setKeyHighlight(currentKey, false);
			pendingKey = null;
			currentKeyCode = 0;
			hitKeyCode = 0;

			break;

		default:
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}


	// Sets the normal or highlighted background of a regular key.
	private void setKeyHighlight(KeyButton pkey, boolean hilighted) {

		if (pkey == null) {
			return;
		}

		if (pkey.keyCode >= 0) {

			// Map the keyboard type for the pin 
			if (hilighted) {
				pkey.setBackgroundResource((keyboardType == 4) ? functionKeyPressedBg : pressedKeyBg);
			} else {
				if (keyboardType == 4) {
					pkey.setBackgroundResource(functionKeyBg);
				} else {
					int bgId = (keyboardType != 9 && pkey.keyCode < numericKeyLimit) ? normalKeyBg : specialKeyBg;
					pkey.setBackgroundResource(bgId);
				}
			}
		}
	}
	
	
	/**
	 * Applies a background with normal and pressed states to a regular key.
	 * @param pkey Key to update
	 */
	private void applyPressedBackground(KeyButton pkey) {
		
		if (pkey == null) {
			return;
		}
		
		if (pkey.keyCode >= 0) {

			if (keyboardType == 4) {
			   
				Drawable normal = resources.getDrawable(functionKeyBg);
			   Drawable pressed = resources.getDrawable(functionKeyPressedBg);
				
				StateListDrawable bg = new StateListDrawable();  
				bg.addState(new int[] { -android.R.attr.state_pressed }, normal);
				bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
				pkey.setBackgroundDrawable(bg);
				return;
				
			}
	         
	            int keyId = (keyboardType != 9 && pkey.keyCode < numericKeyLimit) ? normalKeyBg : specialKeyBg;
			   Drawable normal = resources.getDrawable(keyId);
			   Drawable pressed = resources.getDrawable(pressedKeyBg);
	            
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[] { -android.R.attr.state_pressed }, normal);
				bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
				pkey.setBackgroundDrawable(bg);
		}
		
	}

}
