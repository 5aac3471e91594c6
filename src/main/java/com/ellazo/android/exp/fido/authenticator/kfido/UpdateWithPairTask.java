/*
 * Runs the two-string update on a background thread. geCmpSettingCerts is called with only
 * secondArg to refresh cmp.userInfo, then doUpdate receives the refreshed user info, 2,
 * cmp.rseedData and both strings. Afterwards the Handler is sent one empty message, and any
 * failure is recorded solely as the exception's toString in cmp.lastMessage.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class UpdateWithPairTask extends Thread {
    private Auth_CMP cmp = null;
    private Handler handler = null;
    private String firstArg = null;
    private String secondArg = null;

    UpdateWithPairTask(Auth_CMP cmp, Handler handler, String firstArg, String secondArg) {
        this.cmp = cmp;
        this.handler = handler;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        try {
            // An interruption skips both calls but still signals the handler.
            sleep(10L);
            try {
                // The reassignment must come first because doUpdate reads cmp.userInfo afterwards;
                // a failure here skips the update entirely.
                cmp.userInfo = cmp.bioInfoUtil.geCmpSettingCerts(cmp.userInfo, cmp.rseedData, secondArg);
                cmp.bioInfoUtil.doUpdate(cmp.userInfo, 2, cmp.rseedData, firstArg, secondArg);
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
