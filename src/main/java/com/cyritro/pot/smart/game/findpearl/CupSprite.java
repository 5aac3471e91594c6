/*
 * A cup sprite whose own frame tracks its status and which carries a badge sprite, cut from the
 * same bitmap, held at its lower right corner. The badge frame shows the index and is drawn only
 * while the index is zero or more; setStatus(1) also sets the index to 0, and status 0 is what
 * isFinished reports as done.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CupSprite extends AnimatedSprite {
	private int index = -1;
	private AnimatedSprite badge;
	private int status = 3;

	public CupSprite(GameContext context, Bitmap bitmap, Vector2 position, float sx, float sy, float swidth, float sheight, int stage) {
		super(context, bitmap, position, sx, sy, swidth, sheight, stage);
		
		loadBadge(context, bitmap);
	}

	private void loadBadge(GameContext game, Bitmap bitmap) {
		// Frame 3 matches the initial status of 3.
		setFrame(3);
		this.badge = AnimatedSprite.create(game, bitmap, Vector2.zero(), 900, 464, 22, 32, 5);
	}

	public static CupSprite createCup(GameContext context, Bitmap bitmap, Vector2 position, float sx, float sy, float swidth, float sheight, int stage) {
		return new CupSprite(context, bitmap, position, sx, sy, swidth, sheight, stage);
	}

	public int getPearlIndex() {
		return this.index;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		
		// badge stays null until loadBadge runs in the constructor, so a setPosition call before
		// that moves only the cup.
		if (this.badge != null) {
			this.badge.setPosition(Vector2.at(x+this.getWidth()-this.badge.getWidth(), y+this.getHeight()-this.badge.getHeight()));
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (this.badge != null && this.badge.isVisible()) {
			if (this.index > -1) {
				this.badge.draw(canvas);
			}
		}	
	}

	public void setIndex(int index) {
		this.index = index;
		this.badge.setFrame(index);
	}

	public boolean isFinished() {
		return this.status == 0;
	}

	public void setStatus(int status) {
		this.status = status;
		setFrame(status);

		if (status == 1) {
			setIndex(0);
		}
	}
}
