/*
 * Holds the keys, codes and crypto that both sides of the app-to-app exchange share.
 * AppToAppRequest.setReqParam builds a request by putting the fields into a JSON object and
 * sealing it with seal. AppToAppResponse.setDecResParam unseals a reply text through open, and
 * getResParam reads the results back. Both directions report failure as ERROR_DEFAULT rather than
 * throwing, so callers check the returned text.
 */
package kr.or.ixrirel.bankey.messenger;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Names, codes and message formats of the app-to-app exchange with the bank's integrated app. A
 * request's parameters and a reply's results travel as one text: Base64 of a 16-byte IV and the
 * AES-CBC (PKCS#5) cipher text of a JSON object, keyed by the 16-byte key the two apps share for
 * the session.
 */
public final class AppToAppDefine {
    /**
     * Result codes returned in place of a sealed text; they are four digits, while a sealed text
     * is Base64 of at least 32 bytes, that is at least 44 characters.
     */
    public static final String ERROR_OK = "0000";
    public static final String ERROR_DEFAULT = "9999";

    /** bundle key of the text a reply carries (a result code, or the encrypted results) */
    public static final String RESULT = "result";

    public static final String ERRCD = "ERRCD";
    public static final String SIGNEDDOC = "SIGNEDDOC";
    public static final String RANDOMNUM = "RANDOMNUM";
    public static final String TRTYPE = "TRTYPE";
    public static final String BANKCD = "BANKCD";
    public static final String SESSIONKEY = "SESSIONKEY";
    public static final String COMMAND = "COMMAND";
    public static final String USERID = "USERID";
    public static final String SSNUMBER = "SSNUMBER";
    public static final String PHONENO = "PHONENO";
    public static final String ACCTERMSYN = "ACCTERMSYN";
    public static final String AUTHYN = "AUTHYN";
    public static final String SORIGINDOC = "SORIGINDOC";
    public static final String SIGNTYCD = "SIGNTYCD";
    public static final String BANKNM = "BANKNM";
    public static final String SIGNABLEAUTHTY = "SIGNABLEAUTHTY";
    public static final String BIRTHDAY = "BIRTHDAY";

    /** message codes (Message.what) of the commands */
    public static final String COMMAND_TYPE_LOGIN = "1";
    public static final String COMMAND_TYPE_ISSUE = "2";
    public static final String COMMAND_TYPE_TRANSFER = "3";
    public static final String COMMAND_TYPE_CHECK_CERT = "98";

    private AppToAppDefine() {
    }

    public interface AppToAppCallback {
        void onComplete(String result);
    }

    /**
     * Encrypts a JSON object with the session key; null when it cannot.
     */
    static String seal(byte[] key, JSONObject json) {
        try {
            byte[] iv = new byte[16];
            // A fresh random IV on each call makes the same JSON seal to different texts; the IV
            // is sent in the clear as the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text: a 20-byte JSON pads to a 32-byte body,
            // giving 48 bytes and 64 Base64 characters.
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            // NO_WRAP keeps the text on one line, and open decodes with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The JSON object of a sealed text; null when it does not decrypt with the key.
     */
    static JSONObject open(byte[] key, String sealed) {
        try {
            byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key that is not a valid AES length, a text shorter than 16 bytes, wrong padding or
            // invalid JSON all throw and end in null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
            return new JSONObject(new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public static class AppToAppRequest {
        /**
         * The request parameters sealed with the key, or ERROR_DEFAULT when they cannot be.
         */
        public String setReqParam(byte[] key, String sessionKey, String command, String bankCd, String userId,
                                  String ssNumber, String phoneNo, String accTermsYn, String authYn, String sOriginDoc,
                                  String signTyCd, String bankNm, String signAbleAuthTy, String birthDay) {
            try {
                JSONObject json = new JSONObject()
                        .put(SESSIONKEY, sessionKey).put(COMMAND, command).put(BANKCD, bankCd)
                        .put(USERID, userId).put(SSNUMBER, ssNumber).put(PHONENO, phoneNo)
                        .put(ACCTERMSYN, accTermsYn).put(AUTHYN, authYn).put(SORIGINDOC, sOriginDoc)
                        .put(SIGNTYCD, signTyCd).put(BANKNM, bankNm).put(SIGNABLEAUTHTY, signAbleAuthTy)
                        .put(BIRTHDAY, birthDay);
                // A null key is turned away before seal, since SecretKeySpec would throw on it;
                // either way the caller sees ERROR_DEFAULT.
                String sealed = key == null ? null : seal(key, json);
                return sealed == null ? ERROR_DEFAULT : sealed;
            } catch (Exception e) {
                return ERROR_DEFAULT;
            }
        }
    }

    public static class AppToAppResponse {
        /**
         * Results accumulate across calls: opening a second reply adds its fields and overwrites
         * any of the same name, and a failed open leaves earlier results in place.
         */
        private final Map<String, String> resParams = new HashMap<String, String>();

        /**
         * Opens the reply with the key: ERROR_OK, or ERROR_DEFAULT when it does not decrypt.
         */
        public String setDecResParam(byte[] key, String encResParam) {
            JSONObject json = key == null || encResParam == null ? null : open(key, encResParam);
            if (json == null) {
                return ERROR_DEFAULT;
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // optString turns values that are not strings, such as numbers, into their text,
                // so every result is stored as a String.
                resParams.put(name, json.optString(name));
            }
            return ERROR_OK;
        }

        /**
         * A result of the reply ("" when it has none).
         */
        public String getResParam(String name) {
            String value = resParams.get(name);
            // An absent name gives an empty string, so a missing field cannot be told from one
            // sent empty.
            return value == null ? "" : value;
        }
    }
}
