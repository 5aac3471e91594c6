/*
 * Holds an actor's position, size, rotation, visibility, tag and Paint, and draws its bitmap at
 * (x, y) rotated about its centre. Size is taken from the bitmap, so an actor built with a null
 * bitmap has zero width and height, draws nothing and never passes hitTest. Alpha is applied
 * through the Paint that drawImage uses. addTween hands tweens to the TweenManager singleton,
 * which later calls back into setters such as setPosition, setRotation and setAlpha.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/*
	Base class for everything placed in a Scene. It holds the common properties
	such as position, dimensions, rotation, scale, alpha and visibility.
	Subclasses override update() and draw().
 */
public class Actor {
	protected float x, y;
	private GameContext game;
	private Bitmap bitmap;
	private int width;
	private int height;
	private boolean visible = true;
	protected float scaleX = 1;
	protected float scaleY = 1;
	protected float rotation = 0;
	protected Paint paint;
	private Object tag;

	public Actor(GameContext game, Bitmap bitmap, float x, float y) {
		this.game = game;
		this.bitmap = bitmap;

		if (this.bitmap != null) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
		this.x = x;
		this.y = y;

		this.paint = new Paint();
	}
	
	public Actor(GameContext game, Bitmap bitmap, Vector2 pos) {
		this(game, bitmap, pos.x, pos.y);
	}

	/**
	 * Only strictly interior points hit: for x 10 and width 20, touch x values 11 to 28 match,
	 * while 10 and 29 do not.
	 */
	private boolean hitTest(TouchSource.TouchEvent event, float x, float y, int w, int h) {
		return ((event.x > x) && (event.x < x + w - 1) &&
				(event.y > y) && (event.y < y + h - 1));
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setPosition(Vector2 pos) {
		setPosition(pos.x, pos.y);
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	/**
	 * Uses equals, so only a stored tag equal to the given string matches, and a null stored tag
	 * never matches.
	 */
	public boolean hasTag(String tag) {
		return this.tag != null && this.tag.equals(tag);
	}

	public Vector2 getPosition() {
		return Vector2.at(x, y);
	}

	/**
	 * Passes paused as false, which only takes effect when this actor has no tweens in the manager
	 * yet.
	 */
	public void addTween(Tween tween) {
		TweenManager.getInstance().addTween(tween, this, false);
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotate) {
		this.rotation = rotate;
	}

	public boolean isActive() {
		return true;
	}

	public boolean hitTest(TouchSource.TouchEvent event) {
		return hitTest(event, this.x, this.y, this.width, this.height);
	}

	public void update(long elapsedTime) {
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void draw(Canvas canvas) {
		if(!isVisible())	return;

		if (bitmap != null) {
			canvas.save();
			// The pivot is the centre computed from getWidth and getHeight, so changing width or
			// height moves the pivot but does not resize the drawn bitmap.
			canvas.rotate(rotation, x + getWidth() / 2, y + getHeight() / 2);
			drawImage(canvas, this.bitmap);
			canvas.restore();
		}
	}

	protected void drawImage(Canvas canvas, Bitmap bitmap) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}


	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isVisible() {
		return visible;
	}

	public void show() {
		this.visible = true;
	}

	public void hide() {
		this.visible = false;
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
}
