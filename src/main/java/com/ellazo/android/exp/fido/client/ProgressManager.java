/*
 * Process-wide loading indicator: show creates the single instance on first use and posts a show
 * message, and hide posts a hide message only if show has run before. The handler is built along
 * with the instance, so it binds to the Looper of the thread that first calls show.
 */
package com.ellazo.android.exp.fido.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public final class ProgressManager
{
	static final int MSG_SHOW = 0;
	static final int MSG_HIDE = 1;
	static final int STATE_SHOW = 0;
	static final int STATE_HIDE = 1;

	private static ProgressManager instance = null;
	
	private Handler handler = new ProgressHandler(this);
	
	ProgressDialog dialog = null;
	Context context = null;
	/**
	 * Starts as STATE_HIDE (1), so the first show message opens a dialog.
	 */
	int state = 1;

	public static void show(Context context, boolean useloading)
	{	
		try {
			
			if(useloading)
			{
				if(instance == null)
					instance = new ProgressManager();
				instance.context = context;
				instance.handler.sendEmptyMessage(instance.MSG_SHOW);
			}
		}catch(Exception e){}
	}
	
	public static void hide()
	{	
		try {
			if(instance != null)
				instance.handler.sendEmptyMessage(instance.MSG_HIDE);
		}catch(Exception e){}
	}
}
