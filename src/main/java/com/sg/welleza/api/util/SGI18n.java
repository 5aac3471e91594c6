/*
 * Resolves message ids to text from a resource bundle that is loaded lazily and only once, falling
 * back to the id itself when no text is found. The two-argument form appends the original
 * exception's toString in parentheses.
 */
package com.sg.welleza.api.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks exception messages up by message id in the resource bundle
 * "org/apache/xml/security/resource/welleza". Where the bundle or the id is missing, the id
 * itself is the message.
 */
public class SGI18n {
	public static final String BUNDLE_BASE = "org/apache/xml/security/resource/welleza";

	private static ResourceBundle bundle;
	private static boolean loaded = false;

	private static synchronized ResourceBundle getBundle() {
		if (!loaded) {
			// loaded is set before the lookup, so a missing bundle is searched for only once and
			// the null result is kept.
			loaded = true;
			try {
				bundle = ResourceBundle.getBundle(BUNDLE_BASE);
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}

	public static String getExceptionMessage(String messageId) {
		ResourceBundle rb = getBundle();
		if (rb != null && messageId != null) {
			try {
				return rb.getString(messageId);
			} catch (MissingResourceException e) {
			}
		}
		// An id that is null or has no entry is returned unchanged, so a null id gives null.
		return messageId;
	}

	/**
	 * The message of the id, followed by the original exception.
	 */
	public static String getExceptionMessage(String messageId, Exception originalException) {
		String msg = getExceptionMessage(messageId);
		if (originalException == null)
			return msg;
		// For example, id x with no entry and an IOException gives "x (java.io.IOException: ...)".
		return msg + " (" + originalException + ")";
	}
}
