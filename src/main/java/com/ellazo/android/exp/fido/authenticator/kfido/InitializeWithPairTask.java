/*
 * Worker thread that calls the two-string doInitialize overload with cmp.userInfo, the fixed 2 and
 * cmp.rseedData, then signals the Handler with an empty message. Failures are reported only by
 * setting cmp.lastMessage to the exception's toString; a success writes nothing there.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class InitializeWithPairTask extends Thread {
	private Auth_CMP cmp = null;
	private Handler handler = null;
	private String  firstArg = null;
	private String  secondArg = null;

	public InitializeWithPairTask(Auth_CMP cmp, Handler handler, String firstArg, String secondArg) {
		this.cmp = cmp;
		this.handler = handler;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	@Override
	public final void run() {
		try {
			sleep(10L);
			try {
				cmp.bioInfoUtil.doInitialize(cmp.userInfo, 2, cmp.rseedData, firstArg, secondArg);
			} catch (CMPException e) {
				// Each catch returns after signalling, so the send at the end never posts a second
				// message.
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
