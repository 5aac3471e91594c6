/*
 * Rotates the target the shorter way towards a target angle, ending at an angle equal to it modulo
 * 360.
 */
package com.cyritro.pot.smart.game.findpearl;

public class RotateTween extends ProgressTween {

	private float startRotation;
	private float targetRotation;
	private float remaining;
	
	protected RotateTween(float duration, float rotation, Callback callback) {
		super(duration, callback);
		this.targetRotation = rotation;		
	}
	
	public static RotateTween create(float duration, float rotation) {
		return create(duration, rotation, null);
	}
	
	public static RotateTween create(float duration, float rotation, Callback callback) {
		return new RotateTween(duration, rotation, callback);
	}	

	@Override
	public void setTarget(Actor target) {
		super.setTarget(target);
		this.startRotation = this.target.getRotation();
		// The start is reduced below 360 in magnitude, then the difference is wrapped into the
		// range −180 to 180. From 350 to 10, the raw difference −340 becomes +20, so the actor
		// turns 20 degrees and ends at 370, which draws like 10.
		this.startRotation = (this.startRotation > 0) ? (this.startRotation % 360) : (this.startRotation % -360);
		this.remaining = targetRotation - this.startRotation;
		if (this.remaining > 180) {
			this.remaining -= 360;
		}
		if (this.remaining < -180) {
			this.remaining += 360;
		}
	}

	@Override
	public void onProgress(float progress) {
		// The rotation moves from startRotation by remaining, scaled by progress.
		target.setRotation(this.startRotation + this.remaining * progress);
	}	
	
	
}
