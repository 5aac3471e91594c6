/*
 * Receives the outcomes of install, patch-check and start requests as separate callbacks;
 * PatchManager delivers OnPatchState on the main thread.
 */
package com.telsarix.v3mobileplus.interfaces;

/**
 * Results of V3MobilePlusCtl: V3 installed, its patch check, the scanner started.
 */
public interface V3MobilePlusResultListener {
	void OnInstallCompleted();

	/** true when the installed V3 is up to date */
	void OnPatchState(boolean patchState);

	void OnV3MobilePlusStarted();
}
