/*
 * Wraps the popup from PopupWindows around a vertical LinearLayout set as its content. Items
 * appear in the order they are added. show sizes the popup to the given width, then places it at
 * the bottom centre of the anchor's window, raised by yOffset.
 */
package com.quarira.transkey;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** The pop-over window of {@link TransKeyPopOver}: a column of views (the keypad) shown at the bottom of the anchor's window. */
public class QuickAction extends PopupWindows {
	private final LinearLayout rootView;

	public QuickAction(Context context) {
		super(context);
		rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootView);
	}

	public void addActionItem(View item) {
		rootView.addView(item);
	}

	public void removeAllActionItem() {
		rootView.removeAllViews();
	}

	/** Styles 1 to 5 pick a window animation; others keep the default one. */
	public void setAnimStyle(int animStyle) {
		// Any style outside 1 to 5 passes -1 to setAnimationStyle.
		popup.setAnimationStyle(animStyle >= 1 && animStyle <= 5 ? android.R.style.Animation_InputMethod : -1);
	}

	public void show(View anchor, int yOffset, int width) {
		showPopup(width);
		popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	public View getRootView() {
		return rootView;
	}
}
