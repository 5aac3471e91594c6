/*
 * Lets the caller show its own message when input is too short or too long.
 */
package com.quarira.transkey;

/** Called instead of the built-in alerts when mTK_use_custom_min_alert / mTK_use_custom_max_alert are set. */
public interface ITransKeyCallbackListener {
	public void minTextSizeCallback();

	public void maxTextSizeCallback();
}
