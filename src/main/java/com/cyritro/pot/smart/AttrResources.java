package com.cyritro.pot.smart;

/**
 * Styleable attribute sets of the custom views, taken from R.styleable.
 */
public final class AttrResources {

	private AttrResources() {
	}

	public static final class TopBarAttrs {
		/**
		 * Index 0: topBarTitle (string), index 1: topBarType (integer).
		 */
		public static final int[] TopBarType = R.styleable.TopNavigationBar;
	}
}
