/*
 * Sends a pkiconf built by the cmp2 RequestBuilder over a cmp2 connection. The caller sets the
 * connection and both nonces, plus a session key or private key as needed, then calls execute.
 * Each setter stores its value as given. The CA's reply is read but not used.
 */
package com.sg.welleza.api.cmp2.cmd;

import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Confirms issued certificates to the CA (pkiconf), MAC-protected with the session key when
 * there is one, else signed with the private key when one is set, else with the user's MAC.
 */
public class Confirm extends Command implements CMPCommand {
    private final UserInfo userInfo;
    private CMPConnection conn;
    private byte[] senderNonce;
    private byte[] recipNonce;
    private byte[] sessionKey;
    private SGPrivateKey privateKey;

    public Confirm(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void execute() throws CMPException {
        // Checked before any parameter is built; a missing connection gives an
        // IllegalStateException, not a CMPException.
        if (conn == null)
            throw new IllegalStateException("Connection is not set");
        Map params = new HashMap();
        params.put("SenderNonce", senderNonce);
        params.put("RecipNonce", recipNonce);
        // Both keys are passed when both are set, and which one protects the message is left to
        // the builder; null nonces go into the map as null.
        if (sessionKey != null)
            params.put("SessionKey", sessionKey);
        if (privateKey != null)
            params.put("PrivateKey", privateKey);
        try {
            conn.sendAndReceive(RequestBuilder.getInstance(19, userInfo).getRequest(params).getDEREncoded());
        } catch (IOException e) {
            throw new CMPException(e);
        }
    }

    public void setConnection(CMPConnection conn) {
        this.conn = conn;
    }

    public void setSenderNonce(byte[] senderNonce) {
        this.senderNonce = senderNonce;
    }

    public void setRecipNonce(byte[] recipNonce) {
        this.recipNonce = recipNonce;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setPrivateKey(SGPrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
