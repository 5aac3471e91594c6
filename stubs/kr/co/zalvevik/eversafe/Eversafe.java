/*
 * Stand-in for the Eversafe protection engine (a native library in the original product): it does
 * not scan the device nor talk to the Eversafe server. Once registered it reports a session of its
 * own (random id, token and crypto context) to the handler, and a threat for the two checks it can
 * make here (ADB enabled, debugger attached) when the app's options switch them on. encrypt/decrypt
 * use AES with a key made from the crypto context.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Eversafe {
    public int connectTimeout;
    public int readTimeout;
    public int isLaunchMode;
    public int isLocalMode;
    public String baseUrl;

    private final Map<String, String> sharedData = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private volatile Context context;
    private volatile Handler handler;

    public boolean freeze(Context context) {
        this.context = context;
        return context != null;
    }

    public void register(Handler handler) {
        this.handler = handler;
        handler.obtainMessage(14, "stand-in").sendToTarget();
        String threats = localThreats();
        if (threats != null) {
            handler.obtainMessage(84, threats).sendToTarget();
            return;
        }
        newSession(handler);
        handler.obtainMessage(1).sendToTarget();
    }

    public void unregister(int maintenanceSec) {
        handler = null;
    }

    public void launch() {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(4).sendToTarget();
            h.obtainMessage(5).sendToTarget();
        }
    }

    public void relaunch() {
        Handler h = handler;
        if (h != null) {
            newSession(h);
        }
    }

    /** A Handler receives the anti-virus entities (none here); null removes it. */
    public void option(Object option) {
    }

    public void setWakeupTryCount(int count) {
    }

    public String getSharedData(String key) {
        return sharedData.get(key);
    }

    public void setSharedData(String key, String value) {
        if (value == null) {
            sharedData.remove(key);
        } else {
            sharedData.put(key, value);
        }
    }

    public byte[] encrypt(String cryptoContext, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, cryptoContext, iv).doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    public byte[] decrypt(String cryptoContext, byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, cryptoContext, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    }

    private static Cipher cipher(int mode, String cryptoContext, byte[] iv) throws Exception {
        byte[] key = Base64.decode(new JSONObject(cryptoContext).getString("cryptoContext"), Base64.NO_WRAP);
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private void newSession(Handler h) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        h.obtainMessage(80, UUID.randomUUID().toString()).sendToTarget();
        h.obtainMessage(81, UUID.randomUUID() + ";ttl=60;lv=2").sendToTarget();
        h.obtainMessage(85, "{\"cryptoContext\":\"" + Base64.encodeToString(key, Base64.NO_WRAP) + "\"}").sendToTarget();
    }

    private String localThreats() {
        JSONArray threats = new JSONArray();
        try {
            if ("true".equals(sharedData.get("adb"))
                    && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                threats.put(new JSONObject().put("code", "ADB").put("localized_description", "ADB is enabled."));
            }
            if ("true".equals(sharedData.get("debug")) && Debug.isDebuggerConnected()) {
                threats.put(new JSONObject().put("code", "DEBUGGER").put("localized_description", "A debugger is attached."));
            }
        } catch (Exception ignored) {
        }
        return threats.length() == 0 ? null : threats.toString();
    }
}
