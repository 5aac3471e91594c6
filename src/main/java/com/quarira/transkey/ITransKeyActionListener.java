/*
 * TransKeyActivity implements this to turn done and cancel into activity results.
 */
package com.quarira.transkey;

import android.content.Intent;

/** Receives the result of a keypad: its data come in the Intent's mTK_* extras. */
public interface ITransKeyActionListener {
	public void cancel(Intent data);

	public void done(Intent data);
}
