/*
 * Carries out show and hide requests for ProgressManager on the handler's thread, changing the
 * manager's dialog and state fields together. A show opens a dialog only from the hidden state, so
 * repeated shows create one dialog; a hide is ignored when no dialog is open, and any exception is
 * swallowed.
 */
package com.ellazo.android.exp.fido.client;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler
{
	private ProgressManager owner = null;
	
	ProgressHandler(ProgressManager owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void dispatchMessage(Message msg) 
	{	
		try {
			switch (msg.what)
			{
				case ProgressManager.MSG_HIDE:
					if(owner.dialog != null)
					{
						owner.state = ProgressManager.STATE_HIDE;
						owner.dialog.dismiss();
						owner.dialog = null;
					}
					break;
					
				case ProgressManager.MSG_SHOW:
					if(owner.state == ProgressManager.STATE_HIDE)
					{
						owner.state = ProgressManager.STATE_SHOW;
						owner.dialog = ProgressDialog.show(owner.context, "", "잠시만 기다려 주세요.");
					}
					break;
			}
		}catch(Exception e){}
	}
}
