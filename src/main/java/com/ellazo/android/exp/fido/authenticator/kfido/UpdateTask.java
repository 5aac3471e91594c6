/*
 * Updates on a background thread in two ordered steps. First, geCmpSettingCerts's result for the
 * current user info and seed data replaces cmp.userInfo; then doUpdate runs with that refreshed
 * value, the fixed 2, the seed data and the payload. The Handler then gets one empty message, and
 * cmp.lastMessage holds the exception text only if a step threw.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class UpdateTask extends Thread {
    private Auth_CMP cmp = null;
    private Handler handler = null;
    private String payload = null;

    UpdateTask(Auth_CMP cmp, Handler handler, String payload) {
        this.cmp = cmp;
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            sleep(10L);
            try {
                // This must run before doUpdate, which reads the reassigned cmp.userInfo; a throw
                // here skips the update.
                cmp.userInfo = cmp.bioInfoUtil.geCmpSettingCerts(cmp.userInfo, cmp.rseedData);
                cmp.bioInfoUtil.doUpdate(cmp.userInfo, 2, cmp.rseedData, payload);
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
