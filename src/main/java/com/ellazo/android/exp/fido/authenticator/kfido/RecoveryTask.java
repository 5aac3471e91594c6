/*
 * Runs doRecovery on its own thread with cmp.userInfo, the fixed 2, cmp.rseedData and the payload,
 * then posts an empty message to the Handler. The message carries no data; the handler must read
 * cmp.lastMessage, which gets the exception text only when recovery throws.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class RecoveryTask extends Thread {
	private Auth_CMP cmp = null;
	private Handler handler = null;
	private String payload = null;

	public RecoveryTask(Auth_CMP cmp, Handler handler, String payload) {
		this.cmp = cmp;
		this.handler = handler;
		this.payload = payload;
	}

	@Override
	public final void run() {
		try {
			// If the thread is interrupted here, recovery is skipped but the handler is still
			// signalled.
			sleep(10L);
			try {
				cmp.bioInfoUtil.doRecovery(cmp.userInfo, 2, cmp.rseedData, payload);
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
