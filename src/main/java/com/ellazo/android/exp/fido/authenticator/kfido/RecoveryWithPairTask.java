/*
 * Background thread that passes both strings to the two-string doRecovery overload along with
 * cmp.userInfo, 2 and cmp.rseedData, then signals the Handler. Results flow through
 * cmp.lastMessage: any exception's toString is stored there, and a successful run writes nothing.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class RecoveryWithPairTask extends Thread {
	private Auth_CMP cmp = null;
	private Handler handler = null;
	private String  firstArg = null;
	private String  secondArg = null;

	public RecoveryWithPairTask(Auth_CMP cmp, Handler handler, String firstArg, String secondArg) {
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
				cmp.bioInfoUtil.doRecovery(cmp.userInfo, 2, cmp.rseedData, firstArg, secondArg);
			} catch (CMPException e) {
				// Returning right after signalling keeps each run to exactly one message, since
				// the send after the try would otherwise also fire.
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
