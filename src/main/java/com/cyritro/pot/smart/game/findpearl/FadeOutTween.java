/*
 * Lowers the target's alpha as 255 times the remaining fraction, truncated, so progress 0.25 gives
 * 191. Once finished it sets alpha to exactly 0, leaving the actor transparent but still visible.
 */
package com.cyritro.pot.smart.game.findpearl;

public class FadeOutTween extends ProgressTween {

	protected FadeOutTween(float duration, Callback callback) {
		super(duration, callback);
	}
	
	public static FadeOutTween create(float duration, Callback callback) {
		return new FadeOutTween(duration, callback);
	}
	
	public static FadeOutTween createWithoutCallback(float duration) {
		return create(duration, null);
	}

	@Override
	public void onProgress(float progress) {
		if (isFinished()) {
			target.setAlpha(0);
		} else {
			target.setAlpha((int)(255 * (1.0f - progress)));
		}
	}
}
