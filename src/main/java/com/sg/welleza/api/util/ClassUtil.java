/*
 * Loads classes by name through reflection, so optional implementations can be checked for and
 * built at run time. find only probes for a class. getInstance builds an object with the
 * no-argument constructor or with a one-String constructor, and notAvailable turns every failure
 * into an IllegalStateException.
 */
package com.sg.welleza.api.util;

/**
 * Loads the implementations that are chosen by class name (plug-ins that may be absent).
 */
public class ClassUtil {

	/** true when the named class can be loaded. */
	public static boolean find(String className) {
		try {
			// Class.forName also runs the class's static initializer. Catching Throwable makes
			// linkage errors and failing initializers count as not found.
			Class.forName(className);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * A new instance made with the no-argument constructor; IllegalStateException when the class
	 * is absent or cannot be made.
	 */
	public static Object getInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (Throwable t) {
			throw notAvailable(className, t);
		}
	}

	/**
	 * A new instance made with the constructor that takes the algorithm name.
	 */
	public static Object getInstance(String className, String algorithm) {
		try {
			return Class.forName(className).getConstructor(new Class[] { String.class })
					.newInstance(new Object[] { algorithm });
		} catch (Throwable t) {
			throw notAvailable(className, t);
		}
	}

	private static IllegalStateException notAvailable(String className, Throwable t) {
		// Reflective constructor calls wrap the constructor's own exception in
		// InvocationTargetException; unwrapping it puts the real failure into the message and the
		// cause.
		if (t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null)
			t = t.getCause();
		IllegalStateException ie = new IllegalStateException("not available: " + className + " (" + t + ")");
		ie.initCause(t);
		return ie;
	}
}
