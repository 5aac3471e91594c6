/*
 * Stand-in for the bank's integrated app and its messenger service (another app, not in this
 * tree). It answers the bind check (what 0) with ERROR_OK, the certificate check (98) with ERRCD
 * 0000, and a login, issue or transfer by signing the origin document with a key pair of its own
 * and sealing ERRCD, SIGNEDDOC and RANDOMNUM with the session's key. The bank's server, which would
 * hand it that key for the session key, is replaced by openSession.
 */
package kr.or.ixrirel.bankey.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

public class IntegratedAppService extends Service {
    private static final Map<String, byte[]> SESSIONS = new HashMap<String, byte[]>();

    private KeyPair keyPair;

    /** What the bank's server knows: the symmetric key the app registered for a session key. */
    public static synchronized void openSession(String sessionKey, byte[] key) {
        SESSIONS.put(sessionKey, key);
    }

    private static synchronized byte[] sessionKey(String sessionKey) {
        return SESSIONS.get(sessionKey);
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.replyTo == null) {
                return;
            }
            Bundle reply = new Bundle();
            reply.putString(AppToAppDefine.RESULT, answer(msg.what, msg.getData()));
            try {
                Message answer = Message.obtain(null, msg.what);
                answer.setData(reply);
                msg.replyTo.send(answer);
            } catch (RemoteException ignored) {
            }
        }
    });

    private String answer(int what, Bundle data) {
        if (what == 0) {
            return AppToAppDefine.ERROR_OK;
        }
        try {
            if (what == 98) {
                byte[] key = sessionKey(data.getString(AppToAppDefine.SESSIONKEY));
                return key == null ? AppToAppDefine.ERROR_DEFAULT
                        : AppToAppDefine.seal(key, new JSONObject().put(AppToAppDefine.ERRCD, "0000"));
            }
            String reqParam = data.getString("reqParam");
            for (byte[] key : SESSIONS.values()) {
                JSONObject request = reqParam == null ? null : AppToAppDefine.open(key, reqParam);
                if (request == null || sessionKey(request.optString(AppToAppDefine.SESSIONKEY)) != key) {
                    continue;
                }
                if (keyPair == null) {
                    keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                }
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(keyPair.getPrivate());
                signer.update(request.optString(AppToAppDefine.SORIGINDOC).getBytes(StandardCharsets.UTF_8));
                byte[] random = new byte[20];
                new SecureRandom().nextBytes(random);
                return AppToAppDefine.seal(key, new JSONObject()
                        .put(AppToAppDefine.ERRCD, "0000")
                        .put(AppToAppDefine.SIGNEDDOC, Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
                        .put(AppToAppDefine.RANDOMNUM, Base64.encodeToString(random, Base64.NO_WRAP)));
            }
        } catch (Exception ignored) {
        }
        return AppToAppDefine.ERROR_DEFAULT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
