/*
 * Revokes on a background thread. It first replaces cmp.userInfo with what geCmpSettingCerts
 * returns for the current user info and seed data, then passes that refreshed value to
 * doRevocation, and finally signals the Handler with an empty message. Only a failure writes
 * cmp.lastMessage, with the exception's toString.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class RevocationTask extends Thread {
    private Auth_CMP cmp = null;
    private Handler handler = null;

    RevocationTask(Auth_CMP cmp, Handler handler) {
        this.cmp = cmp;
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            // An interrupted sleep skips both calls but still signals the handler.
            sleep(10L);
            try {
                // If this lookup throws, doRevocation never runs and cmp.userInfo keeps its
                // previous value.
                cmp.userInfo = cmp.bioInfoUtil.geCmpSettingCerts(cmp.userInfo, cmp.rseedData);
                cmp.bioInfoUtil.doRevocation(cmp.userInfo);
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
