/*
 * Stand-in for SASManager, the SAS script engine (its script language is not in this source tree):
 * it answers every run with the engine-failure result (ErrorCode 8000F104) to the caller and to the
 * completed listeners; the status listeners, objects, context and debug mode it is given go unused.
 * The trusted CAs are the platform's (null key store).
 */
package kr.co.solledor.sasapi;

import android.content.Context;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import kr.co.solledor.sasapi.common.SASException;

public class SASManager {
	public static final String ERROR_CODE = "8000F104";

	private static SASManager instance;

	private final List<SASRunCompletedListener> completedListeners = new ArrayList<SASRunCompletedListener>();

	public static synchronized void initInstance() throws SASException {
		if (instance == null) {
			instance = new SASManager();
		}
	}

	public static synchronized SASManager getInstance() throws SASException {
		if (instance == null) {
			throw new SASException("", "SASManager is not initialized.");
		}
		return instance;
	}

	/** shared false: an engine of the caller's own, to release after use. */
	public static SASManager getInstance(boolean shared) throws SASException {
		return shared ? getInstance() : new SASManager();
	}

	public static void setContext(Context ctx) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static KeyStore getTrustedCertificateAuthority() {
		return null;
	}

	public synchronized void addSASRunCompletedListener(SASRunCompletedListener listener) {
		completedListeners.add(listener);
	}

	public void addSASRunStatusChangedListener(SASRunStatusChangedListener listener) {
	}

	public void setObject(Object object, String name) {
	}

	public String run(int id, String jsonRequest) throws SASException {
		String result = "{\"Output\":{\"ErrorCode\":\"" + ERROR_CODE
				+ "\",\"ErrorMessage\":\"The SAS script engine is not available in this build.\"}}";
		List<SASRunCompletedListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<SASRunCompletedListener>(completedListeners);
		}
		for (SASRunCompletedListener listener : listeners) {
			listener.onSASRunCompleted(id, result);
		}
		return result;
	}

	public synchronized void release() {
		completedListeners.clear();
	}
}
