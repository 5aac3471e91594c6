package com.bradevan.mobile.android.util;

/**
 * Calls a public method without arguments by name (for APIs missing on older platforms).
 */
public final class ReflectionUtil {
	private ReflectionUtil() {
	}

	public static Object invoke(Object target, String methodName) throws Exception {
		return target.getClass().getMethod(methodName).invoke(target);
	}

	public static Object invokeMethod(Object target, String methodName) throws Exception {
		return invoke(target, methodName);
	}
}
