/*
 * Blinks a cursor by flipping barShown from a Runnable that reposts itself every BLINK_MS, started
 * when the view is attached; each flip also sets the background to full or zero alpha and redraws.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/** The blinking input cursor of a keypad's input area: a bar that shows and hides every half second. */
public class CursorView extends View {
	private static final long BLINK_MS = 500;
	boolean barShown = true;

	private final Runnable blink = new Runnable() {
		@Override
		public void run() {
			barShown = !barShown;
			if (getBackground() != null) {
				getBackground().setAlpha(barShown ? 255 : 0);
			}
			invalidate();
			postDelayed(this, BLINK_MS);
		}
	};

	public CursorView(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(blink, BLINK_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the self-reposting loop; otherwise it would keep running after the view leaves the
		// window.
		removeCallbacks(blink);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawsBar lets a subclass blink only its background and skip the black fill.
		if (barShown && drawsBar()) {
			canvas.drawColor(Color.BLACK);
		}
	}

	boolean drawsBar() {
		return true;
	}
}
