/*
 * Turns each cell the user adds into an encrypted 16-byte block appended to the shared view data's
 * cipherData, which the activity later hex-encodes into its result. When random padding is
 * enabled, about half of the added cells are preceded by a noise block with its own marker that is
 * not counted in dataLength. The cipher and view data must be set through the setters before
 * drawing starts. Lifting the finger resets the collected data for the next gesture.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.k.DebugLog;
import com.quarira.transkey.k.SecureRandomHelper;
import com.quarira.transkey.pattern.zhanghai.PatternView;
import com.quarira.transkey.pattern.zhanghai.StringDecoder;

/**
 * Pattern view that encrypts every selected cell into the view data, optionally
 * mixing in randomly placed noise blocks.
 */
public class TransKeyPatternView extends PatternView {
    
    // logging
    private final String tag = this.getClass().getSimpleName();
    
    /**
     * Number of blocks in cipherData, real and noise, used to size the next array; zeroed together
     * with the view data in handleActionUp.
     */
    private int cellCount = 0;
    private final int minCells = 5;
    private View patternView;
    
    public TransKeyCipher transKeyCipher;
    public TransKeyViewData transKeyViewData;

    public TransKeyPatternView(Context context) {
        this(context, null);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        patternView = this;
    }
    
    @Override
    public void handleActionUp() {
        super.handleActionUp();
        // After the superclass handling, the view data is reset and cellCount zeroed together,
        // keeping the block count in step with cipherData.
        transKeyViewData.resetData();
        cellCount = 0;
    }

    @Override
    public void addCellToPattern(StringDecoder cell) {

        // nextInt(10) < 5 holds for 5 of the 10 possible values, so a noise block is attempted
        // before the real one about half the time; appendCell drops it unless random padding is
        // on.
        if(SecureRandomHelper.getInstance().nextInt(10) < 5) {
            appendCell(cell, true); 
        }
        
        appendCell(cell, false);
        
        // The superclass adds the cell only after its encrypted block has been stored.
        super.addCellToPattern(cell);
    }

    private void appendCell(StringDecoder cell, Boolean isNoise) {
        if (isNoise && !transKeyViewData.useRandomPadding) {
            return; // skip garbage
        }
        // cells with a negative index are ignored, except -4
        if((cell.index >= 0) || (cell.index == -4)) {
            // Block layout is two marker bytes, then 14 bytes that are random with random padding
            // and zero otherwise; for example index 0 gives marker bytes 11 and 1.
            byte buffer[] = new byte[16];
            if(isNoise) {
                // indicate garbage
                buffer[0] = (byte)0xFF;
                buffer[1] = (byte)0xFF;
            } else {
                // non-garbage
                buffer[0] = (byte)11;
                buffer[1] = (byte)(cell.index + 1);
            }
            
            if (transKeyViewData.useRandomPadding) {
                SecureRandomHelper rng = SecureRandomHelper.getInstance();
                byte[] commaPadBuffer = new byte[14];
                rng.nextBytes(commaPadBuffer);
                System.arraycopy(commaPadBuffer, 0, buffer, 2, commaPadBuffer.length);
            }
            
            try {
                // The growth below assumes encryptData returns exactly 16 bytes, since newData is
                // sized as 16 times the block count; with two blocks stored, a third grows
                // cipherData to 48 bytes.
                buffer = transKeyCipher.encryptData(buffer, 16);
                if (cellCount > 0) {
                    byte[] newData = new byte[16 * (cellCount + 1)];
                    System.arraycopy(transKeyViewData.cipherData, 0, newData, 0, transKeyViewData.cipherData.length);
                    System.arraycopy(buffer, 0, newData, transKeyViewData.cipherData.length, buffer.length);
                    transKeyViewData.cipherData = newData;
                } else {
                    // With no blocks counted, the new block replaces whatever cipherData held, so
                    // each gesture's data starts fresh.
                    transKeyViewData.cipherData = buffer;
                }
                // Only real cells count toward dataLength, which the activity uses for
                // mTK_dataLength and for the dummy padding count.
                if (!isNoise) {
                    transKeyViewData.dataLength++;
                }
                cellCount++;
            } catch(Exception e) {
                DebugLog.logDebug(tag, e.getStackTrace().toString());
            }
            
        }
    }

    public void setTransKeyViewData(TransKeyViewData transKeyViewData) {
        this.transKeyViewData = transKeyViewData;
    }

    public TransKeyViewData getTransKeyViewData() {
        return this.transKeyViewData;
    }

    public void setTransKeyCipher(TransKeyCipher transKeyCipher) {
        this.transKeyCipher = transKeyCipher;
    }

    public TransKeyCipher getTransKeyCipher() {
        return this.transKeyCipher;
    }

    public void setTalkBack(boolean useTalkBack) {
        talkBack = useTalkBack;
    }

    @Override
    public void setInStealthMode(boolean inStealthMode) {
        super.setInStealthMode(inStealthMode);
    }

    /**
     * Set the color of correct line(matched pattern).
     * 
     */
    public void setLineColor(int color) {
        // Sets both the stored default and the current active line color.
        this.defaultActiveColor = color;
        this.activeLineColor = this.defaultActiveColor;
    }

    public void setPatternColor(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
    }

}
