/*
 * Runs the initialize call for an Auth_CMP instance on its own thread, then wakes the Handler with
 * an empty message. The outcome travels through the shared instance rather than the message: a
 * failure writes the exception text to cmp.lastMessage, and a success leaves it as it was.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class InitializeTask extends Thread {
	private Auth_CMP cmp = null;
	private Handler handler = null;
	private String payload = null;

	public InitializeTask(Auth_CMP cmp, Handler handler, String payload) {
		this.cmp = cmp;
		this.handler = handler;
		this.payload = payload;
	}

	@Override
	public final void run() {
		try {
			// An interrupted pause skips the initialize call but still signals the handler below.
			sleep(10L);
			try {
				cmp.bioInfoUtil.doInitialize(cmp.userInfo, 2, cmp.rseedData, payload);
			} catch (CMPException e) {
				cmp.lastMessage = e.toString();
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
				return;
			} catch (IOException e) {
				cmp.lastMessage = e.toString();
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				cmp.lastMessage = e.toString();
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
				return;
			}
		} catch (InterruptedException e) {
		}
		Message msg = handler.obtainMessage();
		handler.sendMessage(msg);
	}
}
