/*
 * Collects secure keypad input for a sorted list of fields and returns the encrypted results to
 * the caller. onCreate reads the request JSON, secure key and parameter list from the launching
 * intent, and initViews builds one row per parameter; rows with secure type "P" get their own
 * TransKeyCtrl bound to an edit box, and the others only show a label value. Taps, confirm and
 * automatic advancing go through switchKeypad, which closes the current keypad, shows the target
 * one and pads and scrolls the content so the focused box stays above the keypad. Each
 * TransKeyCtrl reports back through done, cancel and input; done stores a TransKeyResult under the
 * keypad index, and finishWithResults either reopens the first incomplete field after an alert or
 * returns all results in index order with RESULT_OK. The flags switching, confirming and
 * clickFocusing tell done why a keypad closed, so they must be set before the call that closes it.
 */
package com.cyritro.pot.smart.ui.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.ITransKeyActionListenerEx;
import com.quarira.transkey.TransKeyActivity;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyCtrl;
import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.constant.Constants;
import com.cyritro.pot.smart.common.data.TransKeyParam;
import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.util.Logger;
import com.cyritro.pot.smart.ui.SmartPageActivity;
import com.cyritro.smart.common.util.CommonAlertDialog;
import com.cyritro.smart.common.util.Convert;
import com.cyritro.smart.common.util.SystemUtil;
import com.cyritro.smart.common.util.UIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomTransKeyActivity extends SmartPageActivity implements View.OnClickListener, ITransKeyActionListener, ITransKeyActionListenerEx {

    /**
     * Taken from the launching intent and put back unchanged into the result intent.
     */
    private String requestJson;
    /**
     * Given as bytes to every keypad, and also converted with Convert.toByteArray as the PBKDF
     * random key for fields flagged for that encryption.
     */
    private String secureKey;
    /**
     * All rows in sorted order, including display-only rows that get no keypad.
     */
    private ArrayList<TransKeyParam> params;
    /**
     * Keypad index, not a params index, shared by keypadControls, keypadParams, editBoxes,
     * focusableViews and inputLengthViews; it starts at 0.
     */
    private int currentIndex;
    /**
     * One control per "P" row. Its position matches the tag set on that row's views and the
     * position of the same row in the other keypad lists.
     */
    private List<TransKeyCtrl> keypadControls;
    private FrameLayout keypadContainer;
    private ArrayList<TransKeyParam> keypadParams;
    private ScrollView scrollView;
    /**
     * True only while switchKeypad is closing the previous keypad, so that a done callback
     * arriving then does not collapse the spacer.
     */
    private boolean switching;
    private LinearLayout contentLayout;
    /**
     * Spacer whose height grows to the keypad height plus a margin so the content can scroll above
     * the keypad; collapseDummyView sets it back to 0.
     */
    private View dummyView;
    /**
     * Set by confirm so that the next done call goes straight to finishWithResults.
     */
    private boolean confirming;
    private List<View> editBoxes;
    /**
     * Scroll position read just before auto-scrolling, restored by collapseDummyView.
     */
    private int savedScrollY;
    private List<View> focusableViews;
    private List<TextView> inputLengthViews;
    /**
     * True only while onClick moves focus, so done for the keypad being closed neither advances
     * nor finishes.
     */
    private boolean clickFocusing;
    /**
     * Keyed by keypad index. A later done call for the same index replaces the entry, and cancel
     * removes it.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, TransKeyResult> results = new HashMap<Integer, TransKeyResult>();

    /**
     * Builds the option intent that TransKeyCtrl.init reads for one field.
     */
    private Intent buildIntent(TransKeyParam param) {
        Intent intent = new Intent(mContext, TransKeyActivity.class);

        intent.putExtra("mTK_keypadType", getKeypadType(param));
        // Input type 2 or 3 is chosen by the stored text visibility preference.
        intent.putExtra("mTK_inputType", WooriPrefs.getTranskeyInputTextVisibility(mContext) ? 2 : 3);
        intent.putExtra("mTK_maxLength", param.mMaxLength);
        intent.putExtra("mTK_setHint", param.mHint);
        intent.putExtra("mTK_setHintTextSize", 18);
        intent.putExtra("mTK_cryptType", 1);
        // Only flagged fields get the PBKDF random key; done then re-encrypts their cipher data.
        if (param.mTransKeyXecureEncrypted == 1) {
            intent.putExtra("mTK_Pbkdf_randkey", Convert.toByteArray(secureKey));
        }
        intent.putExtra("mTK_secureKey", secureKey.getBytes());
        if (SystemUtil.isTablet(mContext)) {
            intent.putExtra("mTK_SetEditCharReduceRate", 25);
        } else {
            intent.putExtra("mTK_SetEditCharReduceRate", 0);
        }
        intent.putExtra("mTK_UseTalkBack", true);
        // Capture prevention is on only in REAL connect mode.
        if (Constants.getCurrentConnectMode() == Constants.ConnectMode.REAL) {
            intent.putExtra("mTK_Prevent_Capture", true);
        } else {
            intent.putExtra("mTK_Prevent_Capture", false);
        }
        intent.putExtra("mTK_showCursor", true);
        intent.putExtra("mTK_use_custom_cursor", true);
        intent.putExtra("mTK_UseShiftOption", false);

        // Tablets use margin 7; otherwise a display width of 480 or less gives 5 and anything
        // wider gives 2, so a phone 1080 wide gets 2.
        int margin;
        if (SystemUtil.isTablet(mContext)) {
            margin = 7;
        } else if (SystemUtil.getDisplayWidth(mContext) <= 480) {
            margin = 5;
        } else {
            margin = 2;
        }
        intent.putExtra("mTK_SetKeypadMargin", margin);
        // The auto focusing option is passed only to numeric keypads (type 1), taken from the
        // stored preference.
        if (1 == param.mKeypadType) {
            intent.putExtra("mTK_use_auto_focusing", WooriPrefs.getTranskeyAutoFoucs(mContext));
        }

        return intent;
    }

    /**
     * Builds the rows and keypad controls. It must run after params is set, because it reads
     * params and the secure key through buildIntent.
     */
    @SuppressLint("UseSparseArrays")
    private void initViews() {
        switching = false;
        clickFocusing = false;

        scrollView = (ScrollView) findViewById(R.id.sv_scroll_view);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content_view);
        dummyView = findViewById(R.id.dummy_view);
        keypadContainer = (FrameLayout) findViewById(R.id.keypadContainer);
        RelativeLayout keypadBallon = (RelativeLayout) findViewById(R.id.keypadBallon);
        ((Button) findViewById(R.id.btn_confirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_close)).setOnClickListener(this);

        keypadControls = new ArrayList<TransKeyCtrl>();
        editBoxes = new ArrayList<View>();
        focusableViews = new ArrayList<View>();
        inputLengthViews = new ArrayList<TextView>();
        ViewGroup transKeyContainer = (ViewGroup) findViewById(R.id.ll_transkey_container);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Stays true only if every input row is numeric; together with the auto focus preference
        // it hides the confirm and cancel buttons.
        boolean isAutoFocusenabled = true;
        int keypadIdx = 0;
        int count = params.size();
        keypadParams = new ArrayList<TransKeyParam>();
        try {
            for (int i = 0; i < count; i++) {

                // Each row is inserted at position i, so rows keep the sorted parameter order.
                View transKeyView = inflater.inflate(R.layout.item_transkey, null);
                transKeyContainer.addView(transKeyView, i);
                TransKeyParam param = params.get(i);
                final TextView tv_label_value = (TextView) transKeyView.findViewById(R.id.tv_label_value);
                tv_label_value.setContentDescription(param.mLabelName);
                final TextView tv_label_name = (TextView) transKeyView.findViewById(R.id.tv_label_name);
                tv_label_name.setText(param.mLabelName);
                final String text = param.mLabelName;
                // The label is announced 300 ms later, and only on API 16 or newer.
                tv_label_name.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            tv_label_name.announceForAccessibility(text);
                        }
                    }
                }, 300);
                // Numeric fields get a hint built from their minimum length. This overwrites mHint
                // before buildIntent reads it.
                if (param.mKeypadType == 1) {   // 숫자 키패드
                    param.mHint = String.format(getString(R.string.alert_formatted_number_input_hint),
                            param.mMinLength);
                }
                View transKeyPadEditBox = transKeyView.findViewById(R.id.transkey_editbox);
                // keypadIdx counts only "P" rows, so keypad and params indexes can differ: for
                // params [display, P, P] the keypads get indexes 0 and 1 for params 1 and 2.
                if (param.mSecuType.equals("P")) {  // 입력창

                    transKeyPadEditBox.setVisibility(View.VISIBLE);
                    tv_label_value.setVisibility(View.GONE);
                    editBoxes.add(transKeyPadEditBox);

                    TextView inputLength = (TextView) transKeyPadEditBox.findViewById(R.id.tv_input_length);
                    if (param.mIsShowInputLength) {
                        inputLength.setVisibility(View.VISIBLE);
                        inputLength.setText(String.format(getString(R.string.transkey_format_input_length), 0));
                    } else {
                        inputLength.setVisibility(View.GONE);
                    }

                    inputLengthViews.add(inputLength);
                    focusableViews.add(transKeyPadEditBox.findViewById(R.id.focusable_view));

                    EditText mEditText = (EditText) transKeyPadEditBox.findViewById(R.id.editText);
                    LinearLayout mKeyLayout = (LinearLayout) transKeyPadEditBox.findViewById(R.id.keylayout);
                    HorizontalScrollView mKeyScroll = (HorizontalScrollView) transKeyPadEditBox.findViewById(R.id.keyscroll);
                    ImageButton mClearAllBtn = (ImageButton) transKeyPadEditBox.findViewById(R.id.clearall);

                    // The tag lets onClick map a tapped view back to its keypad index.
                    mEditText.setTag(keypadIdx);
                    mKeyLayout.setTag(keypadIdx);
                    mKeyScroll.setTag(keypadIdx);
                    mEditText.setOnClickListener(this);
                    mKeyLayout.setOnClickListener(this);
                    mKeyScroll.setOnClickListener(this);

                    TransKeyCtrl mTransKeyCtrl = new TransKeyCtrl(mContext);
                    mTransKeyCtrl.setTransKeyListener(this);
                    mTransKeyCtrl.setTransKeyListenerEx(this);

                    // The control, its param, edit box, focus view and length view are all added
                    // in the same pass, which keeps the lists aligned by keypad index.
                    keypadControls.add(mTransKeyCtrl);
                    mTransKeyCtrl.init(buildIntent(param), keypadContainer, mEditText,
                            mKeyScroll, mKeyLayout, mClearAllBtn, keypadBallon);
                    keypadIdx++;

                    keypadParams.add(param);
                    if (param.mKeypadType != 1 && isAutoFocusenabled) {
                        isAutoFocusenabled = false;
                    }

                } else {
                    transKeyPadEditBox.setVisibility(View.GONE);
                    tv_label_value.setVisibility(View.VISIBLE);
                    tv_label_value.setText(param.mLabelValue);
                }
            }

            if (isAutoFocusenabled && WooriPrefs.getTranskeyAutoFoucs(mContext)) {
                LinearLayout confirmLayout = (LinearLayout) findViewById(R.id.btn_ok_cancel_set);
                confirmLayout.setVisibility(View.GONE);
            }

            // With exactly one input field, its keypad opens at once, not as a move from another
            // field.
            if (keypadParams.size() == 1) {
                focusKeypad(0, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void focusKeypad(int index, boolean byMove) {
        switchKeypad(index, byMove, true);
    }

    /**
     * Closes the current keypad when another index is requested, then focuses and optionally shows
     * the target and adjusts the spacer and scroll.
     */
    private void switchKeypad(final int index, boolean byMove, boolean isShow) {
        final int savedIndex = currentIndex;

        TransKeyCtrl transKeyCtrl = keypadControls.get(currentIndex);
        if (index != savedIndex) {
            if (transKeyCtrl.isShown()) {
                // currentIndex still points at the old field here, so a done callback fired by
                // finishTransKey stores its result under the old index.
                switching = true;
                transKeyCtrl.finishTransKey(byMove);
            }
        }
        switching = false;

        currentIndex = index;
        final View focusView = focusableViews.get(index);
        focusView.requestFocus();

        transKeyCtrl = keypadControls.get(index);
        TransKeyParam param = keypadParams.get(index);

        // isShow is false on orientation change, where only the spacer and scroll are recomputed.
        if (isShow) {
            transKeyCtrl.showKeypad(getKeypadType(param));
        }
        if (param.mIsShowInputLength) {
            TextView inputLength = inputLengthViews.get(currentIndex);
            if (isShow) {
                // The counter is reset to 0 only when the keypad is shown again.
                inputLength.setText(String.format(getString(R.string.transkey_format_input_length), 0));
            }
        }

        // Runs after 100 ms, so the measured heights can include the keypad just shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads currentIndex when the task runs, not the index passed in.
                final View currentEditBox = editBoxes.get(currentIndex);
                final int viewHeight = scrollView.getHeight();
                int bottomViewHeight = contentLayout.getHeight();
                final int keypadContainerHeight = keypadContainer.getHeight();
                int scrollY = scrollView.getScrollY();

                int focusTop = UIUtil.getViewTop(contentLayout, focusView);
                final int y = focusTop + currentEditBox.getHeight();
                savedScrollY = scrollY;

                // When content plus keypad is taller than the scroll view, the spacer grows by the
                // keypad height plus UIUtil.pixelToDip(mContext, 20).
                if (viewHeight < bottomViewHeight + keypadContainerHeight) {
                    ViewGroup.LayoutParams params = dummyView.getLayoutParams();
                    int dummyHeight = UIUtil.pixelToDip(mContext, 20);
                    params.height = keypadContainerHeight + dummyHeight;
                    dummyView.setLayoutParams(params);
                }

                // Scrolls only when the bottom of the box would sit under the keypad. With a view
                // height of 1000, a keypad of 400, y of 800 and scrollY of 100, 600 < 700 holds,
                // so it scrolls to 200 and the box bottom lands exactly at the keypad top.
                if (viewHeight - keypadContainerHeight < y - scrollY) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, y + keypadContainerHeight - viewHeight);
                        }
                    });
                }
            }
        }, 100);
    }

    /**
     * True only for the current index and only if that control reports it is shown; any other
     * index returns false.
     */
    private boolean isKeypadShown(int index) {
        if (index == currentIndex && index < keypadControls.size()) {
            TransKeyCtrl ctrl = keypadControls.get(index);
            return ctrl.isShown();
        }
        return false;
    }

    /**
     * Maps numeric fields (type 1) to keypad type 4 and all others to 5.
     */
    private int getKeypadType(TransKeyParam param) {
        if (param.mKeypadType == 1) {   // 숫자 키패드
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * Undoes the spacer growth and returns to the scroll position saved before auto-scrolling.
     */
    private void collapseDummyView() {
        ViewGroup.LayoutParams params = dummyView.getLayoutParams();
        params.height = 0;
        dummyView.setLayoutParams(params);
        scrollView.smoothScrollTo(0, savedScrollY);
    }

    /**
     * Does not return results directly: it closes the current keypad, and the resulting done call
     * sees confirming and calls finishWithResults.
     */
    private void confirm() {
        confirming = true;
        TransKeyCtrl transKeyCtrl = keypadControls.get(currentIndex);
        transKeyCtrl.finishTransKey(true);
    }

    private void cancelAndFinish() {
        setResult(android.app.Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transkey);

        Intent intent = getIntent();
        requestJson = intent.getStringExtra("extra_transkey_request_json");
        secureKey = intent.getStringExtra("extra_transkey_secure_key");
        params = intent.getParcelableArrayListExtra("extra_transkey_param_array");
        // Sorting fixes the row order and so the keypad indexes and the order of the returned
        // results.
        Collections.sort(params);

        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // keypadControls is null only if initViews has not yet run.
        if (keypadControls != null) {
            collapseDummyView();

            for (int i = 0; i < keypadControls.size(); i++) {
                TransKeyCtrl ctrl = keypadControls.get(i);
                // Every control is re-laid out, and the shown one then gets its spacer and scroll
                // recomputed without being shown again.
                ctrl.showKeypad_changeOrientation();
            }

            if (currentIndex >= 0 && currentIndex < keypadControls.size()) {
                TransKeyCtrl ctrl = keypadControls.get(currentIndex);
                if (ctrl.isShown()) {
                    switchKeypad(currentIndex, false, false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.btn_cancel:
            case R.id.btn_close:
                cancelAndFinish();
                break;
            case R.id.editText:
            case R.id.keylayout:
            case R.id.keyscroll:
                // The tag set in initViews holds the keypad index.
                int index = (Integer) v.getTag();
                boolean isShown = isKeypadShown(index);
                // Tapping the field whose keypad is already open does nothing.
                if (!isShown) {
                    clickFocusing = true;
                    focusKeypad(index, true);
                    clickFocusing = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * With a single keypad, cancel closes the screen. Otherwise it only clears the current field,
     * drops its stored result and resets its counter.
     */
    @Override
    public void cancel(Intent intent) {
        if (keypadControls.size() == 1) {
            cancelAndFinish();
        } else {
            collapseDummyView();
            keypadControls.get(currentIndex).ClearAllData();
            results.remove(currentIndex);
            if (keypadParams.get(currentIndex).mIsShowInputLength) {
                TextView inputLength = inputLengthViews.get(currentIndex);
                inputLength.setText(String.format(getString(R.string.transkey_format_input_length), 0));
            }
        }
    }

    /**
     * Records the closed keypad's output under currentIndex and then decides whether to finish,
     * stop, or advance.
     */
    @Override
    public void done(Intent intent) {
        Logger.d(TAG, "done, idx=" + currentIndex);

        TransKeyResult result = new TransKeyResult();
        result.mSeqNo = keypadParams.get(currentIndex).mSeqNo;
        String cipherData = intent.getStringExtra("mTK_cipherData");
        if (keypadParams.get(currentIndex).mTransKeyXecureEncrypted == 1) {
            // Flagged fields have their cipher data re-encrypted with a SEED cipher, using the
            // secure key returned by the keypad.
            TransKeyCipher c = new TransKeyCipher("SEED");
            c.setSecureKey(intent.getByteArrayExtra("mTK_secureKey"));
            cipherData = c.getPBKDF2DataEncryptCipherData(cipherData);
        }
        result.mCipherData = cipherData;
        result.mInputLength = intent.getIntExtra("mTK_dataLength", 0);
        result.mDummyText = intent.getStringExtra("mTK_dummyData");
        // mErrorCode defaults to 1 when the keypad sends no error value.
        result.mErrorCode = intent.getIntExtra("mTK_error", 1);
        result.mErrorMessage = intent.getStringExtra("mTK_errorMessage");
        results.put(currentIndex, result);

        // During a switch the spacer stays in place, because switchKeypad recomputes it for the
        // next field.
        if (!switching) {
            collapseDummyView();
        }

        if (confirming) {
            finishWithResults();
        } else {
            if (clickFocusing) {
                return;
            }

            TransKeyParam param = keypadParams.get(currentIndex);
            // A numeric field advances to the next keypad only if that keypad is not yet full.
            // With two numeric fields and the second holding 0 of a maximum of 6, it switches to
            // index 1; if the second is full, or there is none, it finishes.
            if (1 == param.mKeypadType) {   // 숫자 키패드
                if (keypadControls.size() == 1) {
                    finishWithResults();
                    return;
                }

                if (currentIndex + 1 < keypadControls.size()) {
                    TransKeyCtrl ctrl = keypadControls.get(currentIndex + 1);
                    TransKeyParam param2 = keypadParams.get(currentIndex + 1);
                    if (ctrl.getInputLength() != param2.mMaxLength) {
                        switchKeypad(currentIndex + 1, true, true);
                        return;
                    }
                }
                finishWithResults();
                return;
            }

            finishWithResults();
        }
    }

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    /**
     * crntlen is not used; the count shown comes from the control's own input length.
     */
    @Override
    public void input(int crntlen) {
        if (keypadParams.get(currentIndex).mIsShowInputLength) {
            TextView inputLength = inputLengthViews.get(currentIndex);
            int sizeLength = keypadControls.get(currentIndex).getInputLength();
            inputLength.setText(String.format(getString(R.string.transkey_format_input_length),
                    sizeLength));
        }
    }

    /**
     * Checks the current field first, then scans from 0. A field is incomplete if it has no result
     * or fewer characters than mMinLength; the method returns -1 when none is incomplete.
     */
    private int findFirstIncompleteIndex() {
        if (currentIndex < keypadParams.size() && currentIndex >= 0) {
            TransKeyParam param = keypadParams.get(currentIndex);
            TransKeyResult result = results.get(currentIndex);
            if (result == null || result.mInputLength < param.mMinLength) {
                return currentIndex;
            }
        }
        for (int i = 0; i < keypadParams.size(); i++) {
            TransKeyParam param = keypadParams.get(i);
            TransKeyResult result = results.get(i);
            if (result == null || result.mInputLength < param.mMinLength) {
                return i;
            }
        }
        return -1;
    }

    private void finishWithResults() {
        // Reset here so that a later done call, such as the one after reopening a field, does not
        // finish by itself.
        confirming = false;
        final int incompleteIndex = findFirstIncompleteIndex();
        if (incompleteIndex != -1) {
            TransKeyParam param = keypadParams.get(incompleteIndex);
            TransKeyResult result = results.get(incompleteIndex);
            String msg;
            // No result or an empty one gives the "no input" message; otherwise the message quotes
            // the minimum length.
            if (result == null || result.mInputLength == 0) {
                msg = String.format(getString(R.string.alert_formatted_none_input_msg), param.mLabelName);
            } else {
                msg = String.format(getString(R.string.alert_formatted_min_input_msg),
                        param.mLabelName, param.mMinLength);
            }
            CommonAlertDialog alertDialog = new CommonAlertDialog(mContext);
            alertDialog.show(msg, new CommonAlertDialog.Callback() {
                @Override
                public void onClick(int which) {
                    // Any button on the alert reopens the incomplete field.
                    switchKeypad(incompleteIndex, true, true);
                }
            });
            return;
        }
        ArrayList<TransKeyResult> ret = new ArrayList<TransKeyResult>();
        // The Integer keys sort in ascending order, so the results follow keypad order, not the
        // order in which fields were completed.
        Object[] keys = results.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            TransKeyResult result = results.get(key);
            ret.add(result);
        }

        // The launching intent is reused as the result, with the request JSON and the results
        // added.
        Intent intent = getIntent();
        intent.putExtra("extra_transkey_request_json", requestJson);
        intent.putParcelableArrayListExtra("extra_transkey_result_array", ret);
        setResult(android.app.Activity.RESULT_OK, intent);

        finish();
    }
}
