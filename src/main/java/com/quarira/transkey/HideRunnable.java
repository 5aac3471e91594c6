/*
 * Serves either a pop-over or a dialog: the constructor used sets one owner field, and run calls
 * the pop-over when it is set, else the dialog.
 */
package com.quarira.transkey;

/** Runs when the last typed character has been shown long enough: masks it. */
class HideRunnable implements Runnable {
	private TransKeyPopOver popOver;
	private TransKeyDialog dialog;

	HideRunnable(TransKeyPopOver owner) {
		this.popOver = owner;
	}

	HideRunnable(TransKeyDialog owner) {
		this.dialog = owner;
	}

	@Override
	public void run() {
		if (popOver != null) {
			popOver.updateIndicator();
		} else {
			dialog.addDotView();
		}
	}
}
