/*
 * Draws one frame of a sprite sheet into a screen rectangle that follows the sprite. The width and
 * height are multiplied by the GameContext scale factors. setFrame picks which inherited cell is
 * drawn. setPosition keeps the destination rectangle in step with the sprite's coordinates. draw
 * adds a canvas scale about the sprite's centre before handing off to the superclass, which ends
 * in drawImage.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * 애니메이션 처리가 되는 Sprite Class
 */
public class AnimatedSprite extends RectSprite {
	
	/**
	 * Destination rectangle in scaled screen units that drawImage stretches the current cell into.
	 */
	private RectF bounds = new RectF(); // 그려질 영역
	private int frameIndex; // 애니에이션 프래임의 인덱스
	
	/**
	 * Passes a column count of 1, so the frames are laid out as a single column.
	 */
	public AnimatedSprite(GameContext context, Bitmap img, Vector2 position, float startX, float startY, float width, float height, int frameCount) {
		this(context, img, position, startX, startY, width, height, 1, frameCount);
	}
	
	public static AnimatedSprite create(GameContext context, Bitmap img, Vector2 position, float startX, float startY, float width, float height, int frameCount) {
		return new AnimatedSprite(context, img, position, startX, startY, width, height, 1, frameCount);
	}
	
	public static AnimatedSprite create(GameContext context, Bitmap img, Vector2 position, float startX, float startY, float width, float height, int columns, int frameCount) {
		return new AnimatedSprite(context, img, position, startX, startY, width, height, columns, frameCount);
	}

	public AnimatedSprite(GameContext context, Bitmap img, Vector2 position, float startX, float startY, float width, float height, int columns, int frameCount) {
		super(context, img, position, startX, startY, width, height, columns, frameCount);
		
		// Example: width 100 at scaleX 1.5 gives a rectangle 150 wide starting at position.x.
		bounds.set(position.x, position.y, position.x + (width * context.getScaleX()), position.y + (height * context.getScaleY()));
		
		frameIndex = 0;
		// Stored sizes are truncated to int, and setPosition rebuilds bounds from these values.
		setWidth((int) (width * context.getScaleX()));
		setHeight((int) (height * context.getScaleY()));
	}
	
	// 애니메이션을 사용하는 스프라이트가 이동을 할때 좌표 경산이 필요하기 때문에 setPosition은 필수적으로 부여한다
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		
		// bounds is still null if setPosition runs during the superclass constructor, because this
		// class's field initializers have not run yet.
		if(bounds != null){
			bounds.set(this.x, this.y, this.x + getWidth(), this.y + getHeight());
		}
	}
	
	// 애니메이션 프레임 세팅
	public void setFrame(int value) {
		frameIndex = value;
	}
	
	@Override
	public void update(long elapsedTime) {
		super.update(elapsedTime);
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		// Only scaleX chooses the branch, and scaleY is applied only inside it.
		if (scaleX != 1) {
			
			// save and restore keep the scale confined to this sprite's drawing.
			canvas.save();
			canvas.scale(scaleX, scaleY, x + getWidth() / 2, y + getHeight() / 2);
			super.draw(canvas);
			canvas.restore();
			
		} else {
			super.draw(canvas);
		}
	}
	
	@Override
	protected void drawImage(Canvas canvas, Bitmap image) {
		
		
		// frameIndex must be a valid index into cells, since it is used here without any
		// adjustment.
		canvas.drawBitmap(image, cells.get(frameIndex), bounds, paint);
	}
}
