/*
 * Runs one keypad input as an activity. onCreate builds a cipher, picks its key, builds a
 * TransKeyView from the Intent's extras and shows it. The activity then listens for the end
 * itself, passes the view's result Intent back to the caller and finishes. The key tables are
 * built once, when the class loads, from one plain character string per keypad type, and several
 * alias names point at the same arrays.
 */
package com.quarira.transkey;

import android.content.Intent;
import android.os.Bundle;

import com.quarira.transkey.h.KeypadConfigActivity;

/**
 * Full-screen secure keypad: shows a {@link TransKeyView} made from the Intent's mTK_* extras and returns its
 * result Intent (RESULT_OK when done, RESULT_CANCELED when cancelled). It also holds the key tables.
 *
 * A typed key travels as a SEED block whose first two bytes are [keypad type + 1, key index + 1]; the tables give the
 * character at each key index of each keypad type, kept encoded with {@link TransKeyCipher#ENC_WORD}. The space key
 * is index 36 of type 5, the cells of the pattern keypad are type 10. The tables have a name for each way the
 * surfaces read them.
 */
public class TransKeyActivity extends KeypadConfigActivity implements ITransKeyActionListener {
	/**
	 * The character at position i is the key with index i. Every table except the number and
	 * pattern ones has 37 entries: ten digits first, then the letters or symbols, then the space
	 * at index 36.
	 */
	static final String NUMBER_CHARS = "0123456789";
	static final String QWERTY_LOWER_CHARS = "1234567890qwertyuiopasdfghjklzxcvbnm ";
	static final String QWERTY_UPPER_CHARS = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM ";
	static final String SEQUENTIAL_LOWER_CHARS = "1234567890abcdefghijklmnopqrstuvwxyz ";
	static final String SEQUENTIAL_UPPER_CHARS = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
	static final String SYMBOL_CHARS = "1234567890!@#$%^&*()-_=+[]{};:'\",./? ";
	static final String PATTERN_CELLS = "123456789";

	/**
	 * encode runs during class initialisation, so TransKeyCipher.ENC_WORD must work from a static
	 * context before any instance exists.
	 */
	public static final int[] encodedKeysRow4 = encode(NUMBER_CHARS);
	public static final int[] encodedKeysRow5 = encode(QWERTY_LOWER_CHARS);
	public static final int[] encodedKeysRow6 = encode(QWERTY_UPPER_CHARS);
	public static final int[] encodedKeysRow7 = encode(SEQUENTIAL_LOWER_CHARS);
	public static final int[] encodedKeysRow8 = encode(SEQUENTIAL_UPPER_CHARS);
	public static final int[] encodedKeysRow9 = encode(SYMBOL_CHARS);
	public static final int[] encodedKeysRow10 = encode(PATTERN_CELLS);

	/**
	 * The aliases are the same array objects, not copies, so writing an element through one name
	 * changes it under every other name. normalLowerKeys and qwertyLowerKeys are both the QWERTY
	 * table.
	 */
	public static final int[] numberKeys = encodedKeysRow4;
	public static final int[] qwertyLowerKeys = encodedKeysRow5;
	public static final int[] qwertyUpperKeys = encodedKeysRow6;
	public static final int[] normalLowerKeys = encodedKeysRow5;
	public static final int[] normalUpperKeys = encodedKeysRow6;
	public static final int[] sequentialLowerKeys = encodedKeysRow7;
	public static final int[] sequentialUpperKeys = encodedKeysRow8;
	public static final int[] symbolKeys = encodedKeysRow9;

	public static final int[] numberKeyCodes = encodedKeysRow4;
	public static final int[] lowerKeyCodes = encodedKeysRow5;
	public static final int[] upperKeyCodes = encodedKeysRow6;
	public static final int[] qwertyKeyCodes = encodedKeysRow5;
	public static final int[] qwertyShiftKeyCodes = encodedKeysRow6;
	public static final int[] altLowerKeyCodes = encodedKeysRow7;
	public static final int[] altUpperKeyCodes = encodedKeysRow8;
	public static final int[] specialKeyCodes = encodedKeysRow9;
	public static final int[] symbolKeyCodes = encodedKeysRow9;

	/** The table of keypad type 4 to 10. */
	static int[] keysOf(int keypadType) {
		switch (keypadType) {
		case 4: return encodedKeysRow4;
		case 5: return encodedKeysRow5;
		case 6: return encodedKeysRow6;
		case 7: return encodedKeysRow7;
		case 8: return encodedKeysRow8;
		case 9: return encodedKeysRow9;
		default: return encodedKeysRow10;
		}
	}

	/**
	 * Example: for "01" the table is {ENC_WORD('0'), ENC_WORD('1')}; the table is always as long
	 * as the string.
	 */
	private static int[] encode(String chars) {
		int[] table = new int[chars.length()];
		for (int i = 0; i < table.length; i++) {
			table[i] = TransKeyCipher.ENC_WORD(chars.charAt(i));
		}
		return table;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");
		// Without a mTK_cryptAlgorithm extra the cipher uses SEED.
		TransKeyCipher cipher = new TransKeyCipher(algorithm == null ? "SEED" : algorithm);
		byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
		// A key from the caller is used only when mTK_cryptType is non-zero and mTK_secureKey is
		// present. Otherwise a fresh key is generated, so a key passed with type 0 is ignored.
		if (intent.getIntExtra("mTK_cryptType", 0) != 0 && secureKey != null) {
			cipher.setSecureKey(secureKey);
		} else {
			cipher.generateSecureKey();
		}
		// getExtras may be null; TransKeyViewData then keeps all of its field defaults.
		TransKeyView keypad = TransKeyView.copyFromData(this, cipher, new TransKeyViewData(intent.getExtras()));
		keypad.setWindow(getWindow());
		// The activity registers itself as the listener, which routes the keypad's end to done or
		// cancel below.
		keypad.setTransKeyListener(this);
		// Passing the same value as flag and as mask turns on only that bit and leaves the
		// window's other flags unchanged.
		if (intent.getBooleanExtra("mTK_Prevent_Capture", false)) {
			getWindow().setFlags(8192, 8192);
		}
		setContentView(keypad);
	}

	@Override
	public void done(Intent data) {
		// The keypad's Intent is passed through as it is, so the caller reads the mTK_* result
		// extras from it.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void cancel(Intent data) {
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
