/*
 * Steps an AnimatedSprite evenly through its cells over the duration, using the cell count read
 * when the target is bound.
 */
package com.cyritro.pot.smart.game.findpearl;

public class FrameTween extends ProgressTween {

	private int frameCount;

	public FrameTween(float duration) {
		this(duration, null);
	}

	public FrameTween(float duration, Callback callback) {
		super(duration, callback);
	}

	public static FrameTween create(float duration, Callback callback) {
		return new FrameTween(duration, callback);
	}

	public static FrameTween createWithoutCallback(float duration) {
		return new FrameTween(duration);
	}

	@Override
	public void setTarget(Actor target) {
		if (!(target instanceof AnimatedSprite)) return;
		super.setTarget(target);
		frameCount = ((AnimatedSprite) target).getCellCount();
	}

	@Override
	public void onProgress(float progress) {
		// Progress is scaled to a cell index and clamped: with 5 cells, progress 0.5 gives frame
		// 2, and progress 1 gives 5, which is clamped to the last frame, 4.
		int frame = (int) (progress * frameCount);
		if (frame >= frameCount) {
			frame = frameCount - 1;
		}
		((AnimatedSprite) target).setFrame(frame);
	}

}
