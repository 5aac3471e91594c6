package com.cyritro.smart.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public final class UIUtil {
	/**
	 * dips 사이즈를 pixel 사이즈로 변환.
	 * 
	 * @param context 콘텍스트
	 * @param dips dip 사이즈
	 * @return pixel 사이즈
	 */
	public static int dipToPixel(Context context, float dips) {
		int result;
		DisplayMetrics displayMetrics;

		displayMetrics = context.getResources().getDisplayMetrics();
		// The cast truncates toward zero. For example, 10.6 dp at density 2.0 becomes 21.2, which
		// truncates to 21 px.
		result = (int) (dips * displayMetrics.density);

		return result;
	}

	/**
	 * rootView 기준 view의 상단 위치를 반환. rootView가 null이면 view의 최상위 뷰를 기준으로 하며,
	 * 상위 뷰에서 rootView를 찾지 못하면 -1을 반환.
	 */
	public static int getViewTop(View rootView, View view) {
		int result;

		result = 0;

		if(rootView == null) {
			// With a null rootView, the walk stops at the top of the view tree.
			rootView = view.getRootView();
		}

		// Adds each ancestor's top offset relative to its parent. For example, view top 10 inside
		// a parent with top 20 directly under rootView gives 30. If rootView is never reached, the
		// result is -1.
		do {
			result += view.getTop();
			view = view.getParent() instanceof View ? (View)view.getParent() : null;

			if(view == rootView) {
				return result;
			}
		}
		while(view != null);

		return -1;
	}

	/**
	 * pixel 사이즈를 dips 사이즈로 변환.
	 * 
	 * @param context 콘텍스트
	 * @param pixels
	 *            pixel 사이즈
	 * @return dip 사이즈
	 */
	public static int pixelToDip(Context context, int pixels) {
		int result;
		DisplayMetrics displayMetrics;

		displayMetrics = context.getResources().getDisplayMetrics();
		// Truncates in the same way: 25 px at density 2.0 gives 12 dp.
		result = (int) (pixels / displayMetrics.density);

		return result;
	}
}
