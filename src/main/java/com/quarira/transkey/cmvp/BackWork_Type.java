/*
 * Two-step job contract: the work itself, then showing its result.
 */
package com.quarira.transkey.cmvp;

/** A piece of work run by {@link CMVPWork}: doWork off the main thread, then updateGUI on it. */
public interface BackWork_Type {
	public void doWork();

	public void updateGUI();
}
