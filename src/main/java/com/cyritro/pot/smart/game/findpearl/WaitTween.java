/*
 * Does nothing while running and exists for its finish: the callback fires once the duration has
 * elapsed, which makes it a delay.
 */
package com.cyritro.pot.smart.game.findpearl;

public class WaitTween extends ProgressTween {

	protected WaitTween(float duration) {
		super(duration);
	}

	protected WaitTween(float duration, Callback callback) {
		super(duration, callback);
	}

	public static WaitTween create(float duration, Callback callback) {
		return new WaitTween(duration, callback);
	}

	public static WaitTween createWithoutCallback(float duration) {
		return new WaitTween(duration, null);
	}

	@Override
	public void onProgress(float progress) {

	}
}
