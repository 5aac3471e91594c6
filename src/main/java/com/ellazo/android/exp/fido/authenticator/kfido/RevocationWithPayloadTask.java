/*
 * Background revocation that refreshes cmp.userInfo through the three-argument geCmpSettingCerts,
 * which receives the payload, and then revokes with the refreshed user info; the payload does not
 * reach doRevocation. Whether it succeeds or fails, it posts one empty message to the Handler and
 * leaves the outcome in cmp.lastMessage, which is set only on failure.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.os.Handler;
import android.os.Message;

import com.sg.welleza.api.cmp.CMPException;

import java.io.IOException;

final class RevocationWithPayloadTask extends Thread {
    private Auth_CMP cmp = null;
    private Handler handler = null;
    private String payload = null;

    RevocationWithPayloadTask(Auth_CMP cmp, Handler handler, String payload) {
        this.cmp = cmp;
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            // An interruption here skips both calls, yet the handler still receives its message.
            sleep(10L);
            try {
                cmp.userInfo = cmp.bioInfoUtil.geCmpSettingCerts(cmp.userInfo, cmp.rseedData, payload);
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
