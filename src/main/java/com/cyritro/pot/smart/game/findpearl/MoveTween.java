/*
 * Moves the target in a straight line from where it stands when bound to a fixed end position,
 * snapping exactly onto that position when finished.
 */
package com.cyritro.pot.smart.game.findpearl;

public class MoveTween extends ProgressTween {

	private Vector2 startPosition = Vector2.zero();
	private Vector2 endPosition;
	protected Vector2 delta;
	
	protected MoveTween(float duration, Vector2 pos, Callback callback) {
		super(duration, callback);
		this.endPosition = Vector2.of(pos.x, pos.y);
		this.delta = Vector2.zero();
	}
	
	public static MoveTween create(float duration, Vector2 pos) {
		return create(duration, pos, null);
	}
	
	public static MoveTween create(float duration, Vector2 pos,
			Callback callback) {
		return new MoveTween(duration, pos, callback);
	}
	
	@Override
	public void setTarget(Actor target) {
		super.setTarget(target);
		this.startPosition.set(this.target.getPosition());
		// Delta is fixed at bind time, so any move made to the actor afterwards is overwritten.
		// Starting at (10, 20) with end (110, 20), delta is (100, 0), and progress 0.25 places x
		// at 35.
		this.delta.set(this.endPosition.x - this.startPosition.x, this.endPosition.y - this.startPosition.y);
	}

	@Override
	public void onProgress(float progress) {
        if (isFinished()) {
            target.setPosition(this.endPosition.x, this.endPosition.y);
        } else {
		    target.setPosition(this.startPosition.x + this.delta.x*progress, this.startPosition.y + this.delta.y*progress);
        }
	}
}
