/*
 * Holds shared constants: six int-array fields, thirty-eight int values, a long set of string keys
 * that all begin with mTK_, and five empty strings. The class extends Activity but adds no
 * behaviour of its own, so other code reads these members statically without creating an instance.
 * No member refers to another, and there is no order of use to keep.
 */
package com.quarira.transkey.h;

import android.app.Activity;

/** 키패드 설정 키와 설정 상수 값을 모아 둔 클래스입니다. */
public class KeypadConfigActivity extends Activity {

	/**
	 * This array and the five below are public, static and not final, so any class can replace an
	 * array or write into its elements. Each starts empty, so reading index 0 before something
	 * assigns a longer array throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] ID_LIST_1 = {};
	public static int[] ID_LIST_2 = {};

	public static int[] ID_LIST_3 = {};

	public static int[] ID_LIST_4 = {};

	public static int[] ID_LIST_5 = {};

	public static int[] ID_LIST_6 = {};

    /**
     * These are compile-time constants, so javac copies their values into each class that reads
     * them. A change here reaches a caller only after that caller is recompiled. Many share a
     * value (CONFIG_VALUE_1, _2, _6, _8 and others are all 1), so a value read back cannot show
     * which constant it came from.
     */
    public static final int CONFIG_VALUE_1 = 1;
    public static final int CONFIG_VALUE_2 = 1;
    public static final int CONFIG_VALUE_3 = 2;
    public static final int CONFIG_VALUE_4 = 5;
    public static final int CONFIG_VALUE_5 = 0;
    public static final int CONFIG_VALUE_6 = 1;
    public static final int CONFIG_VALUE_7 = 0;
    public static final int CONFIG_VALUE_8 = 1;
    public static final int CONFIG_VALUE_9 = 0;
    public static final int CONFIG_VALUE_10 = 3;
    public static final int CONFIG_VALUE_11 = 8;
    public static final int CONFIG_VALUE_12 = 0;
    public static final int CONFIG_VALUE_13 = 4;
    public static final int CONFIG_VALUE_14 = 2;
    public static final int CONFIG_VALUE_15 = 2;
    public static final int CONFIG_VALUE_16 = 1;
    public static final int CONFIG_VALUE_17 = 1;
    public static final int CONFIG_VALUE_18 = 1;
    public static final int CONFIG_VALUE_19 = 5;
    public static final int CONFIG_VALUE_20 = 4;
    public static final int CONFIG_VALUE_21 = 0;
    public static final int CONFIG_VALUE_22 = 1;
    public static final int CONFIG_VALUE_23 = 7;
    public static final int CONFIG_VALUE_24 = 9;
    public static final int CONFIG_VALUE_25 = 4;
    public static final int CONFIG_VALUE_26 = 0;
    public static final int CONFIG_VALUE_27 = 0;
    public static final int CONFIG_VALUE_28 = 6;
    public static final int CONFIG_VALUE_29 = 3;
    public static final int CONFIG_VALUE_30 = 2;
    public static final int CONFIG_VALUE_31 = 1;
    public static final int CONFIG_VALUE_32 = 0;
    public static final int CONFIG_VALUE_33 = 0;
    public static final int CONFIG_VALUE_34 = 0;
    public static final int CONFIG_VALUE_35 = 3;
    public static final int CONFIG_VALUE_36 = 1;
    public static final int CONFIG_VALUE_37 = 7;
    public static final int CONFIG_VALUE_38 = 6;

    /**
     * Each key below is a plain string constant, and the string itself is the key. Comparing keys
     * with equals is case-sensitive and exact, so altering or re-spelling any letter produces a
     * different key.
     */
    public static final String CIPHER_DATA = "mTK_cipherData";
    public static final String DUMMY_DATA = "mTK_dummyData";

    public static final String PARAMS_ARRAY = "mTK_ParamsArray";
    public static final String RESULTS_ARRAY = "mTK_ResultsArray";
    public static final String TOAST_MIN_ALERT = "mTK_toastMinAlert";
    public static final String TOAST_MAX_ALERT = "mTK_toastMaxAlert";
    public static final String DISABLE_SPACE = "mTK_disableSpace";
    public static final String DISABLE_SYMBOL = "mTK_disableSymbol";
    public static final String DISABLE_SYMBOL_MESSAGE = "mTK_disableSymbolMessage";
    public static final String MIN_LENGTH = "mTK_minLength";
    public static final String MAX_LENGTH = "mTK_maxLength";
    public static final String TITLE_LABEL = "mTK_title_label";
    public static final String USE_CLEAR_BUTTON = "mTK_Use_ClearButton";
    public static final String QWERTY_BUTTON_MARGIN = "mTK_qwerty_button_margin";
    public static final String NUMBER_BUTTON_MARGIN = "mTK_number_button_margin";
    public static final String LANGUAGE = "mTK_Language";
    public static final String QWERTY_HEIGHT = "mTK_qwerty_height";
    public static final String NUMBER_HEIGHT = "mTK_number_height";
    /**
     * The spelling of this text and of the next key's text is the key itself, so it must stay
     * letter for letter as written to match existing stored or passed values.
     */
    public static final String SEQUENCIAL_KEY = "mTK_sequencialkey";
    public static final String QWERTY_SWAP_SYMBOL_REARRANGE = "mTK_querty_swap_symbol_rearrage";
    public static final String KEYPAD_TYPE = "mTK_keypadType";
    public static final String NUMBER_SWAP_BACKSPACE_COMPLETE = "mTK_number_swap_backspace_complete";
    public static final String USE_DUMMY_STRING = "mTK_use_dummy_string";
    public static final String MIN_LENGTH_MESSAGE = "mTK_minLengthMessage";
    public static final String MAX_LENGTH_MESSAGE = "mTK_maxLengthMessage";
    public static final String LABEL = "mTK_label";
    public static final String SHOW_COMPLETE = "mTK_showComplete";
    public static final String USE_TALKBACK = "mTK_UseTalkBack";
    public static final String SET_HINT = "mTK_setHint";
    public static final String ERROR = "mTK_error";
    public static final String ERROR_MESSAGE = "mTK_errorMessage";
    public static final String SET_HINT_TEXT_SIZE = "mTK_setHintTextSize";
    public static final String LEFT_RIGHT_MARGIN = "mTK_LeftRightMargin";
    public static final String SET_KEYPAD_MARGIN = "mTK_SetKeypadMargin";
    public static final String CUSTOM_NAVI_IMAGE_PREFIX = "mTK_Custom_NaviImage_Prefix";
    public static final String PREVENT_CAPTURE = "mTK_Prevent_Capture";
    public static final String DIALOG_KEYPAD_WIDTH = "mTK_Dialog_Keypad_Width";
    public static final String INPUT_TYPE = "mTK_inputType";
    public static final String SUPPORT_SPEAK_PASSWORD = "mTK_SupportSpeakPassword";
    public static final String SECURE_KEY = "mTK_secureKey";
    public static final String SECURE_DATA = "mTK_secureData";
    /**
     * Differs from SECURE_DATA only in the case of one letter, so a case-sensitive lookup treats
     * the two as separate keys.
     */
    public static final String SECURE_DATA_ALT = "mTK_securedata";
    public static final String DISABLE_DRAG_EFFECT = "mTK_disable_drag_effect";
    public static final String RSA_PUBLIC_KEY = "mTK_rsa_public_key";
    public static final String RSA_DATA_FORMAT = "mTK_rsa_data_format";
    /**
     * Holds exactly the same text as RSA_DATA_FORMAT, so a value stored under either name is found
     * under the other.
     */
    public static final String RSA_DATA_FORMAT_SECONDARY = "mTK_rsa_data_format";
    public static final String CRYPT_TYPE = "mTK_cryptType";
    public static final String NUMPAD_USE_CANCEL_BTN = "mTK_NumpadUseCancelBtn";
    public static final String CIPHER_DATA_EX = "mTK_cipherDataEx";
    public static final String CIPHER_DATA_EX_PADDING = "mTK_cipherDataExPadding";
    public static final String CRYPT_ALGORITHM = "mTK_cryptAlgorithm";
    public static final String SHOW_CURSOR = "mTK_showCursor";
    public static final String DATA_LENGTH = "mTK_dataLength";
    public static final String USE_CUSTOM_MIN_ALERT = "mTK_use_custom_min_alert";
    public static final String USE_CUSTOM_MAX_ALERT = "mTK_use_custom_max_alert";
    public static final String USE_CUSTOM_DUMMY = "mTK_use_custom_dummy";
    public static final String POPOVER_INPUT_LABEL_HIDE = "mTK_popover_inputLabel_hide";
    public static final String USE_CUSTOM_CURSOR = "mTK_use_custom_cursor";
    public static final String DISABLE_BUTTON_EFFECT = "mTK_DisableButtonEffect";
    public static final String USE_AUTO_FOCUSING = "mTK_use_auto_focusing";
    public static final String HIDE_TIMER_DELAY = "mTK_Hide_Timer_Delay";
    public static final String SET_KEYPAD_TOP_MARGIN = "mTK_SetKeypadTopMargin";
    public static final String SET_KEYPAD_HIGHEST_TOP_MARGIN = "mTK_SetKeypadHighestTopMargin";
    public static final String USE_NAVIBAR = "mTK_Use_Navibar";
    public static final String ALERTDIALOG_TITLE = "mTK_alertdialog_title";
    public static final String USE_RANDOM_NUMPAD_COMPLETE_BUTTON = "mTK_use_random_numpad_complete_button";
    public static final String SUPPORT_ORIENTATION = "mTK_support_orientation";
    public static final String USE_KEYPAD_ANIMATION = "mTK_Use_Keypad_Animation";
    public static final String USE_SHIFT_OPTION = "mTK_UseShiftOption";
    public static final String PLAY_RES_BUTTON_SOUND = "mTK_PlayResButtonSound";
    public static final String BUTTON_EVENT_LISTENER_TYPE = "mTK_ButtonEventListenerType";
    public static final String SAME_KEY_ENCRYPT = "mTK_SameKeyEncrypt";
    public static final String SET_EDIT_CHAR_REDUCE_RATE = "mTK_SetEditCharReduceRate";
    public static final String NOTICE_MESSAGE = "mTK_Notice_Message";
    public static final String INFO_MESSAGE = "mTK_InfoMessage";
    public static final String PBKDF_INITAL_VECTOR = "mTK_Pbkdf_initalVector";

    /**
     * All five hold the same literal. Java interns string literals, so these constants compare
     * equal with both equals and ==.
     */
    public static final String EMPTY_STRING_1 = "";
    public static final String EMPTY_STRING_2 = "";
    public static final String EMPTY_STRING_3 = "";
    public static final String EMPTY_STRING_4 = "";
    public static final String EMPTY_STRING_5 = "";
}
