/*
 * Moves the target along repeated arches in y while drifting linearly by an offset, both measured
 * from the position captured when the tween is bound.
 */
package com.cyritro.pot.smart.game.findpearl;

public class SineTween extends ProgressTween {

	protected Vector2 startPosition = Vector2.of(0, 0);
	protected int cycles;
	protected float amplitude;	
	protected Vector2 offset;
	
	protected SineTween(float duration, Vector2 offset, float amplitude, int cycles, Callback callback) {
		super(duration, callback);
		this.offset = Vector2.of(offset.x, offset.y);
		this.amplitude = amplitude;
		this.cycles = cycles;
	}
	
	@Override
	public void setTarget(Actor target) {
		super.setTarget(target);
		Vector2 pos = target.getPosition();
		this.startPosition = Vector2.of(pos.x, pos.y);
	}

	@Override
	public void onProgress(float progress) {
		// wrapProgress is the fractional part of progress times cycles, and 4·amplitude·w·(1−w) is
		// an arch peaking at amplitude when w is 0.5. With amplitude 20 and 2 cycles, progress
		// 0.25 gives 20 and progress 0.5 gives 0.
		float wrapProgress = progress*cycles%1;
		float sineDelta = this.amplitude*4*wrapProgress*(1-wrapProgress);	
		sineDelta += this.offset.y*progress;
		float xDelta = this.offset.x*progress;
				
		target.setPosition(startPosition.x + xDelta, startPosition.y + sineDelta);
	}
	
}
