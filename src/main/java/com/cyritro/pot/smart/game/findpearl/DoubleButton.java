/*
 * Shows a sprite centered on the screen that holds two optional child buttons, left and right,
 * placed side by side in its lower half. Touches go to whichever child is hit, and press()
 * forwards to that child, so hitTest must run before press for each touch.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class DoubleButton extends ClickableSprite {

	/**
	 * pressed is the child picked by the last hitTest, or null when neither child was hit.
	 */
	private ClickableSprite left, right, pressed;

	// constructor
	public DoubleButton(GameContext engine, Bitmap bitmap, Vector2 dstPos,
			float srcX, float srcY, float srcWidth, float srcHeight, int width,
			int height) {

		super(engine, bitmap, dstPos, srcX, srcY, srcWidth, srcHeight, width,
				height);

		// Centers on the engine's screen size, so the engine must be initialized before this runs.
		setPosition(engine.getWidth() / 2 - getWidth() / 2, engine.getHeight()
				/ 2 - getHeight() / 2); 
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (!isVisible()) return;

		if( left!= null && left.isVisible()) left.draw(canvas);
		if( right != null && right.isVisible()) right.draw(canvas);
	}

	@Override
	public void setListener(ClickListener listener) {

		// dobule 버튼은 별도의 리스너를 지정하지 않고, left/right 별로 다른 리스너를 지정한다
	}

	public void setLeft(ClickableSprite button, ClickListener listener) {

		this.left = button;
		this.left.setListener(listener);
		
		// The child's right edge sits 8 scaled pixels left of center, and its vertical center sits
		// at three quarters of the parent's height: with y 400 and height 200 that is 400 + 100 +
		// 50 = 550.
		this.left.setPosition(Vector2.at(	
				getX()    + (getWidth()/2)  - this.left.getWidth() - 8f * getScaleX(), 
				getY()    + ((getHeight()/2) + (getHeight()/2/2)) - this.left.getHeight()/2 ));
	}

	public void setRight(ClickableSprite button, ClickListener listener) {

		this.right = button;		
		this.right.setListener(listener);
		
		this.right.setPosition(Vector2.at(
					getX()  + (getWidth()/2)  + 8f * getScaleX() , 
					getY()  + ((getHeight()/2) + (getHeight()/2/2)) - this.right.getHeight()/2));
	}

	@Override
	public boolean hitTest( TouchSource.TouchEvent event ){

		pressed = null;

		if ( left!=null && left.hitTest(event)) {
			pressed = left;
		} else if ( right!=null && right.hitTest(event) ) {
			pressed = right;
		} else return false;

		return true;
	}

	@Override
	public boolean press() {
		return pressed!=null && pressed.press();
	}

}
