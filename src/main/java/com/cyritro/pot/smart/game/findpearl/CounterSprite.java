/*
 * Draws a sprite with a five-digit number, set through setValue, laid over its right side. One
 * digit sprite holding ten frames is reused for every digit: drawDigits switches its frame and
 * position and draws it once per digit.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CounterSprite extends AnimatedSprite {
	private int value = 0;
	private AnimatedSprite digitSprite;
	private int remaining;
	private float digitSpacing;

	public CounterSprite(GameContext game, Bitmap bitmap, Bitmap digitsBitmap, Vector2 position, float sx, float sy, float swidth, float sheight, int stage) {
		super(game, bitmap, position, sx, sy, swidth, sheight, stage);
		
		this.digitSpacing = 81*game.getScaleX();
		loadDigits(game, digitsBitmap);
	}

	private void loadDigits(GameContext game, Bitmap bitmap) {
		this.digitSprite = AnimatedSprite.create(game, bitmap, Vector2.zero(), 0, 516, 29, 41, 10);
	}
	
	private void drawDigits(Canvas canvas) {
		this.remaining = value;

		// Five digits are drawn, least significant first, each one digit-width further left, so 42
		// draws 2, 4, 0, 0, 0 from right to left; digits past the fifth are dropped.
		for (int i=1; i<6; i++) {
			this.digitSprite.setFrame(this.remaining % 10);
			this.digitSprite.setPosition(this.getX() + (this.getWidth()-digitSpacing-this.digitSprite.getWidth()*i), this.getY() + this.getHeight()/2 - this.digitSprite.getHeight()/2);
			this.digitSprite.draw(canvas);
			
			this.remaining /= 10;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (!isVisible()) {
			return;
		}
		
		drawDigits(canvas);
	}

	public void setValue(int value) {
		this.value = value;
	}
}
