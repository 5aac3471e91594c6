/*
 * Raises the target's alpha with progress by truncating progress times 255, so progress 0.5 gives
 * 127, and sets exactly 255 once the tween has finished.
 */
package com.cyritro.pot.smart.game.findpearl;

public class FadeInTween extends ProgressTween {

	protected FadeInTween(float duration) {
		this(duration, null);
	}

	protected FadeInTween(float duration, Callback callback) {
		super(duration, callback);
	}
	
	public static FadeInTween createWithoutCallback(float duration) {
		return new FadeInTween(duration);
	}

	@Override
	public void onProgress(float progress) {
		if (isFinished()) {
			target.setAlpha(255);
		} else {
			target.setAlpha((int)(progress * 255));
		}
	}
}
