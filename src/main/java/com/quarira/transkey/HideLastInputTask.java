/*
 * Running it hands straight to the owner's ReplaceLastCharToAsterisk, so all the masking logic
 * lives in TransKeyView.
 */
package com.quarira.transkey;

/** Runs when the last typed character of a {@link TransKeyView} has been shown long enough: masks it. */
class HideLastInputTask implements Runnable {
	final TransKeyView owner;

	HideLastInputTask(TransKeyView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.ReplaceLastCharToAsterisk();
	}
}
