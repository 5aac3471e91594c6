/*
 * Builds the pattern screen's views once in onCreate and exposes them to subclasses through
 * protected fields, next to option fields that onCreate leaves at their defaults.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.quarira.transkey.pattern.TransKeyPatternView;

/** Screen of the pattern keypad: a title, the pattern view on a background, and a cancel button. */
public class BasePatternActivity extends Activity {
    protected Context context;
    protected TransKeyPatternView patternView;
    protected TextView titleView;
    protected View backgroundView;
    protected Button cancelButton;
    protected String title;
    protected String hintText;
    protected int titleColor;
    protected int subtitleColor;
    protected int lineColor;
    /** Fewest cells a pattern must have. */
    protected int minCells = 4;
    /** Frame animation shown as background when the caller asks for one; 0 when there is none. */
    protected int animationResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The layout must hold the four ids below with matching view types; a missing id leaves
        // its field null and a wrong type throws ClassCastException.
        setContentView(R.layout.transkey_pattern);
        backgroundView = findViewById(R.id.transkey_pattern_background);
        titleView = (TextView) findViewById(R.id.transkey_pattern_title);
        patternView = (TransKeyPatternView) findViewById(R.id.transkey_pattern_view);
        cancelButton = (Button) findViewById(R.id.transkey_pattern_cancel);
    }

    /**
     * Reads patternView, so it must run after onCreate; before that the field is null.
     */
    protected void resetPattern() {
        patternView.clearPattern();
    }
}
