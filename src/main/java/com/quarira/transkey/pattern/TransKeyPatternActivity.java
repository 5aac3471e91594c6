/*
 * Hosts the pattern screen. onCreate reads the intent extras and sets up a cipher whose key is
 * supplied, generated or derived from a password with PBKDF2. It then hands that cipher and the
 * view data to the pattern view before any drawing can happen. While the user draws, the view
 * encrypts each cell into that shared view data. When a finished pattern has enough cells and
 * passes isValidPattern, buildResultIntent turns the collected blocks into hex strings with HMAC
 * prefixes and optional dummy padding, delivered to a listener in the view data if one is set,
 * otherwise back to the caller through setResult.
 */
package com.quarira.transkey.pattern;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.quarira.transkey.KeypadFactory;
import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.crypto.Pbkdf2;
import com.quarira.transkey.crypto2.HmacSelector;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.LicenseChecker;
import com.quarira.transkey.k.LicenseOption;
import com.quarira.transkey.k.SecureRandomHelper;
import com.quarira.transkey.pattern.zhanghai.BasePatternActivity;
import com.quarira.transkey.pattern.zhanghai.DisplayMode;
import com.quarira.transkey.pattern.zhanghai.PatternListener;
import com.quarira.transkey.pattern.zhanghai.PatternUtils;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;
import com.quarira.transkey.jce.RsaCipher;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Activity that lets the user draw a pattern and returns the encrypted pattern data.
 */
public class TransKeyPatternActivity extends BasePatternActivity implements PatternListener {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Password bytes from the extras; when non-null the cipher key is derived from them instead of
     * being taken from mTK_secureKey.
     */
    private byte[] password = null;
    TransKeyCipher transKeyCipher;
    TransKeyViewData transKeyViewData;

    /**
     * Has the same value as Activity.RESULT_FIRST_USER, so it does not collide with RESULT_OK (-1)
     * or RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 1;

    /**
     * Build an Intent that contains the result of the user's input.
     */
    private Intent buildResultIntent() {
        // Reads the cipher and view data back from the pattern view, so the result reflects the
        // blocks the view accumulated during the gesture.
        Intent intent = new Intent();
        TransKeyCipher tkc = patternView.getTransKeyCipher();
        TransKeyViewData tkd = patternView.getTransKeyViewData();

        // mTK_dataLength counts real cells only; noise blocks mixed in by the view are in
        // cipherData but not in this count.
        intent.putExtra("mTK_secureKey", tkc.getSecureKey());
        intent.putExtra("mTK_dataLength", tkd.dataLength);
        String cipherData = TransKeyCipher.asHexString(tkd.cipherData);
        intent.putExtra("mTK_cipherData", cipherData);
        byte[] secureKey = tkc.getSecureKey();
        // The HMAC is computed over the lowercased hex text, not the raw bytes, and its hex form
        // is prefixed to the cipher hex to form mTK_cipherDataEx.
        String hmacString = TransKeyCipher.asHexString( 
                HmacSelector.hmac(cipherData.toLowerCase(), secureKey, 16));
        String cipherDataEx = hmacString + cipherData;
        intent.putExtra("mTK_cipherDataEx", cipherDataEx);
        
        // The RSA field is added only when the view data carries a non-empty rsaDataFormat, and it
        // encrypts the unpadded HMAC-prefixed string.
        if(tkd.rsaDataFormat != null && !tkd.rsaDataFormat.equals("")) {
            String rsaDataFormat = RsaCipher.encryptWithPadding(tkd.rsaDataFormat, cipherDataEx, secureKey);
            intent.putExtra("mTK_rsa_data_format", rsaDataFormat);
        }

        // pad up to the padded length with encrypted dummy blocks
        if (tkd.dataLength > 0 && tkd.dataLength < tkd.paddedLength) {
            // Example: dataLength 5 and paddedLength 9 give 4 dummy blocks; because dataLength
            // excludes noise blocks, the total block count can exceed paddedLength when noise was
            // added.
            int dummyCount = tkd.paddedLength - tkd.dataLength;
            for (int i = 0; i < dummyCount; i++) {
                byte[] dummy = new byte[16];
                // Dummy blocks carry 0,0 in their first two bytes, distinct from the 11,index+1
                // marker of real cells and the 0xFF,0xFF of noise blocks written by the view.
                dummy[0] = 0;
                dummy[1] = 0;
                // Bytes 2 to 15 are random when random padding is on, otherwise they stay zero.
                if (tkd.useRandomPadding) {
                    SecureRandomHelper rng = SecureRandomHelper.getInstance();
                    byte[] commaPadBuffer = new byte[14];
                    rng.nextBytes(commaPadBuffer);
                    System.arraycopy(commaPadBuffer, 0, dummy, 2, commaPadBuffer.length);
                } else {
                    byte[] commaPadBuffer = {  };
                    System.arraycopy(commaPadBuffer, 0, dummy, 2, commaPadBuffer.length);
                }
                // Each dummy is encrypted with the same cipher and appended as hex to the local
                // cipherData string only; tkd.cipherData itself is left unchanged.
                String encryptedDummy = Utils.byteArrayToHex(tkc.encryptData(dummy, 16));
                cipherData += encryptedDummy;
            }
        }

        // The HMAC is recomputed over the padded hex, so mTK_cipherDataExPadding differs from
        // mTK_cipherDataEx whenever dummy blocks were added, and equals it otherwise.
        hmacString = TransKeyCipher.asHexString( 
                HmacSelector.hmac(cipherData.toLowerCase(), secureKey, 16));
        cipherDataEx = hmacString + cipherData;
        intent.putExtra("mTK_cipherDataExPadding", cipherDataEx);

        return intent;
    }

    protected void cancel() {
        // Relies on transKeyViewData, which onCreate sets only when the intent has extras; a
        // listener takes over the cancel and the activity is not finished here, while without one
        // the caller gets RESULT_CANCELED.
        if (transKeyViewData.listener != null) {
            transKeyViewData.listener.cancel(null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected void submitResult() {
        Intent returnIntent = buildResultIntent();
        // With a listener the activity stays open and the listener gets the result Intent through
        // done; otherwise the caller receives it through setResult.
        if (transKeyViewData.listener != null) {
            transKeyViewData.listener.done(buildResultIntent());
        } else {
            // return the result to the calling activity
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    protected void finishWithError() {
        // Ends the screen with RESULT_ERROR and no data Intent.
        setResult(RESULT_ERROR);
        finish();
    }

    @Override
    public void onPatternCellAdded(List<StringDecoder> pattern) {
    }

    @Override
    public void onPatternCleared() {
        // Clearing resets the base activity's pattern state, the same step onPatternStart takes.
        resetPattern();
    }

    @Override
    public void onPatternDetected(List<StringDecoder> pattern) {
        // Patterns shorter than minCells, which onCreate copies from the view data, are not
        // submitted; isValidPattern is still called with an empty list before returning.
        if (pattern.size() < minCells) {
            KeypadFactory.applyKeypad(patternView, KeyedCipherBase.xorDecode(""));
            DebugLog.logDebug(tag, PopupWindows.decodeString(""));
            isValidPattern(PatternUtils.EMPTY_LIST);
            return;
        }
        KeypadFactory.applyKeypad(patternView, KeyedCipherBase.xorDecode(""));
        // Submission happens only when the hook accepts; the default accepts every pattern, so any
        // pattern with at least minCells cells is submitted.
        if (isValidPattern(pattern)) {
            submitResult();
        }
    }

    /**
     * Allow for subclasses to enable/disable stealth mode
     */
    protected boolean useStealthMode() {
        // app specific implementation
        return false;
    }

    /**
     * Hook for subclasses to evaluate the entered pattern; the default accepts any pattern.
     */
    protected boolean isValidPattern(List<StringDecoder> pattern) {
        return true;
    }

    /**
     * Fixed-parameter derivation with an empty salt, 1024 iterations and length argument 16, used
     * when the extras supply no salt.
     */
    public byte[] generateKey(byte[] password) throws GeneralSecurityException {
        return Pbkdf2.pbkdf2(HmacSelector.getAlgorithm(), password, new byte[]{}, 1024, 16);
    }
    
    /**
     * Derivation with a caller-supplied salt and iteration count; the count comes from
     * mTK_Pbkdf_initalVector and is 0 when that extra is absent.
     */
    public byte[] generateKey(byte[] password, byte[] salt, int initialIteration) throws GeneralSecurityException {
        return Pbkdf2.pbkdf2(HmacSelector.getAlgorithm(), password, salt, initialIteration, 16);
    }

    @Override
    public void onPatternStart() {
        // A new gesture clears the previous pattern and returns the display mode to NORMAL.
        resetPattern();
        patternView.setDisplayMode(DisplayMode.NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock the screen in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Turn on or off stealth mode based on the implemented intention
        patternView.setInStealthMode(useStealthMode());
        patternView.setOnPatternListener(this);

        cancelButton.setContentDescription(PopupWindows.decodeString(""));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        // get input parameters
        Bundle extras = getIntent().getExtras();
        // Without extras no cipher or view data is created and the view keeps no references to
        // them; all remaining setup, including the license check, happens only inside this branch.
        if (extras != null) {
            DebugLog.logDebug(tag, KeyedCipherBase.xorDecode(""));
            extras.getInt("mTK_cryptType", 0);

            DebugLog.logDebug(tag, PopupWindows.decodeString(""));
            String cryptAlgorithm = extras.getString("mTK_cryptAlgorithm");
            
            if (cryptAlgorithm == null) {
                // The cipher algorithm defaults to SEED when the caller does not name one.
                cryptAlgorithm = "SEED";
            }
            DebugLog.logDebug(tag, KeyedCipherBase.xorDecode(""));

            transKeyCipher = new TransKeyCipher(cryptAlgorithm);
            byte[] secureKey = null;
            password = extras.getByteArray("");

            byte[] extraSalt = extras.getByteArray("");
            int initialIteration = extras.getInt("mTK_Pbkdf_initalVector", 
                    0);

            // Key selection: without a password, use mTK_secureKey if supplied or let the cipher
            // generate a fresh key; with a password, derive the key with PBKDF2.
            if (password == null) {
                secureKey = extras.getByteArray("mTK_secureKey");
                DebugLog.logDebug(tag, PopupWindows.decodeString("") + secureKey);
                if(secureKey != null) {
                    DebugLog.logDebug(tag, KeyedCipherBase.xorDecode(""));
                }
                if (secureKey == null) {
                    transKeyCipher.generateSecureKey();
                } else { 
                    transKeyCipher.setSecureKey(secureKey);
                }
            } else { // handle password based key creation
                try {
                    // A non-empty salt selects the salted overload with the caller's iteration
                    // count; a null or empty salt falls back to the fixed-parameter overload.
                    if(extraSalt != null && extraSalt.length != 0) {
                        secureKey = generateKey(password, extraSalt, initialIteration);
                    } else {
                        secureKey = generateKey(password);
                    }
                } catch (Exception e) {
                    DebugLog.logDebug(tag, PopupWindows.decodeString("") + e.getMessage());
                }
                // If derivation produced no key, the key supplied in mTK_secureKey is used
                // instead, which may itself be null.
                if(secureKey == null) {
                    secureKey = extras.getByteArray("mTK_secureKey");
                }
                transKeyCipher.setSecureKey(secureKey);
            }
            // process the input data
            transKeyViewData = new TransKeyViewData(extras);

            // set up the view
            patternView.setTransKeyViewData(transKeyViewData);
            patternView.setTalkBack(transKeyViewData.talkBack);
            // The view encrypts every drawn cell with this cipher into the view data set above, so
            // both must be in place before the user draws.
            patternView.setTransKeyCipher(transKeyCipher);

            patternView.setPatternColor(transKeyViewData.patternColor, transKeyViewData.patternColorSecondary);
            patternView.setLineColor(transKeyViewData.lineColor);
            // Overrides the earlier useStealthMode setting whenever extras are present, so the
            // intent's value decides.
            patternView.setInStealthMode(transKeyViewData.stealthMode);
            patternView.setDotSizeRatio(transKeyViewData.dotSizeRatio);
            patternView.setLineSizeRatio(transKeyViewData.lineSizeRatio);

            // correctLineColor goes to the base activity's lineColor field, which is separate from
            // the line color already given to the view.
            lineColor = transKeyViewData.correctLineColor;
            
            // This is the threshold onPatternDetected checks before submitting.
            minCells = transKeyViewData.minCells;
            title = transKeyViewData.title;
            hintText = transKeyViewData.hintText;
            titleColor = transKeyViewData.titleColor;
            subtitleColor = transKeyViewData.subtitleColor;
            
            titleView.setText(title);
            titleView.setTextColor(titleColor);

            // With animation on, the background resource must be an AnimationDrawable for the cast
            // to succeed; otherwise a drawable is looked up by name in the app package.
            if (transKeyViewData.useAnimation) {
                backgroundView.setBackgroundResource(animationResId);
                AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
                frameAnimation.start();
            } else {
                // getIdentifier returns 0 when no such resource exists, and
                // setBackgroundResource(0) removes the background.
                int id = context.getResources().getIdentifier(
                    KeyedCipherBase.xorDecode(""),
                    PopupWindows.decodeString(""),
                     context.getPackageName());
                backgroundView.setBackgroundResource(id);
            }
            
            LicenseChecker checker = new LicenseChecker(context, transKeyViewData.licenseKey);
            // The license check runs after the view is fully set up; a negative result ends the
            // screen as RESULT_CANCELED, with the code appended to mTK_errorMessage and shown in a
            // toast.
            int result = checker.checkOption(LicenseOption.PATTERN);
            if(result < 0) {
                Intent intent = new Intent();
                intent.putExtra("mTK_errorMessage", 
                        KeyedCipherBase.xorDecode("") + result);
                setResult(TransKeyPatternActivity.RESULT_CANCELED, intent);
                Toast.makeText(context, PopupWindows.decodeString("") + result, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved; onCreate rebuilds the cipher and view data from the intent
        // extras each time the activity is created.
        super.onSaveInstanceState(outState);
    }
}
