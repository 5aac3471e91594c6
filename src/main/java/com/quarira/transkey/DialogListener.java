/*
 * Callback that hands over the dialog and its root view right after they are created.
 */
package com.quarira.transkey;

import android.view.View;

/** Told when a {@link TransKeyDialog} has made its views. */
public interface DialogListener {
	public void onDialogCreated(TransKeyDialog dialog, View view);
}
