/*
 * Treats the offset it is given as a destination point. Once the tween is bound, the start
 * position is subtracted so the inherited arch path ends there: offset (300, 100) from a start of
 * (100, 50) becomes a displacement of (200, 50).
 */
package com.cyritro.pot.smart.game.findpearl;

public class RelativeSineTween extends SineTween {
	
	protected RelativeSineTween(float duration, Vector2 offset, float amplitude, int cycles, Callback callback) {
		super(duration, offset, amplitude, cycles, callback);
	}

	public static RelativeSineTween create(float duration, Vector2 offset,
			float amplitude, int cycles) {
		return create(duration, offset, amplitude, cycles, null);
	}
	
	public static RelativeSineTween create(float duration, Vector2 offset,
			float amplitude, int cycles, Callback callback) {
		return new RelativeSineTween(duration, offset, amplitude, cycles, callback);
	}
	
	@Override
	public void setTarget(Actor target) {
		super.setTarget(target);
		this.offset.x -= this.startPosition.x;
		this.offset.y -= this.startPosition.y;		
	}
}
