/*
 * Base for jobs that compute, possibly on a background thread, and report back through a Handler
 * bound to the main looper.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs doWork, on a thread of its own when asked; the messages that work posts to handler
 * come back on the main thread to doHandleMsg, followed by updateGUI.
 */
public abstract class WorkerBase {
	protected Context context;
	protected Handler handler;

	public WorkerBase(Context context) {
		this.context = context;
		// Bound to the main looper whatever thread builds the worker; work that posts no message
		// never gets updateGUI, and three messages give three calls.
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				doHandleMsg(message);
				updateGUI();
			}
		};
	}

	/**
	 * With false, doWork runs on the caller's thread; with true, every call starts a new thread,
	 * so two calls run concurrently.
	 */
	public void StartWork(boolean inBackground) {
		if (!inBackground) {
			doWork();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		}).start();
	}

	public abstract void doHandleMsg(Message message);

	public abstract void doWork();

	public abstract void updateGUI();
}
