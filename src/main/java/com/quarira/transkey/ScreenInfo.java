/*
 * A snapshot of display metrics and configuration read from a context's resources. init must run
 * before compute, and load does both. The values stay as read until compute or measure runs again,
 * so after a rotation the fields are stale until the screen is measured again.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Screen metrics the keypads size themselves by. */
public class ScreenInfo {
	/** Width and height the keypad images are drawn for. */
	static final float BASE_WIDTH = 480.0f;

	private Context context;
	public int width;
	public int height;
	public int dpi;
	public float density;
	public int orientation;
	/** Screen size class: Configuration.SCREENLAYOUT_SIZE_* (1 small .. 4 xlarge). */
	public int sizeClass;
	/** Width of a special key in normal key widths. */
	public int widthFactor = 1;

	public void init(Context context) {
		this.context = context;
	}

	public void compute() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		dpi = metrics.densityDpi;
		density = metrics.density;
		orientation = config.orientation;
		sizeClass = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// widthFactor is 2 on large and xlarge screens, else 1.
		widthFactor = isLargeScreen() ? 2 : 1;
	}

	public void load(Context context) {
		init(context);
		compute();
	}

	public void measure() {
		compute();
	}

	public boolean isPortrait() {
		// Anything but landscape, including an undefined orientation, counts as portrait.
		return orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isLargeScreen() {
		return sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public int getScreenOrientation() {
		return orientation;
	}

	public int getScreenWidth() {
		return width;
	}

	public int getWidth() {
		return width;
	}

	public float getScreenDensity() {
		return density;
	}

	public float getDensity() {
		return density;
	}

	public int getDpi() {
		return dpi;
	}

	public float getScaleFactor() {
		return density;
	}

	/** How much wider the screen is than the keypad images are drawn for. */
	public float getScale() {
		// Uses the shorter side, so the scale does not change with rotation: a 1080x1920 screen
		// gives 1080/480 = 2.25 in both orientations.
		return Math.min(width, height) / BASE_WIDTH;
	}
}
