package com.cyritro.pot.smart.ui.cert;

import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.selvetra.ks.TestPki;

import org.robolectric.RuntimeEnvironment;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.File;

/** The app's certificate store (Xecure layout) and the keypad's answers, as the screens read them. */
final class CertStore {
    private CertStore() {
    }

    /** Puts a user certificate of cn (valid for days) with its key under password into the store; returns its DN. */
    static String put(String cn, int days, String password) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI/yessign/USER/" + cn);
        TestPki.write(new File(dir, "SignCert.der"), TestPki.userCert(cn, days));
        TestPki.write(new File(dir, "SignPri.key"), TestPki.userKeyFile(password));
        return "cn=" + cn + ",ou=personal,o=yessign,c=KR";
    }

    /** Trusts the test CA, as the engine's CA storage does for the real ones. */
    static void trustCa() throws Exception {
        TestPki.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/certstorage/TestCA.der"), TestPki.caCert());
    }

    /**
     * A password as the keypad returns it for the secure key (hex) the screen gave it: hex of
     * SEED-CBC under that key, zero IV, zero-padded.
     */
    static TransKeyResult typed(String secureKey, int seq, String password) throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(secureKey.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] plain = new byte[(password.length() / 16 + 1) * 16];
        System.arraycopy(password.getBytes(), 0, plain, 0, password.length());
        BufferedBlockCipher c = new BufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        c.init(true, new ParametersWithIV(new KeyParameter(key), new byte[16]));
        byte[] enc = new byte[plain.length];
        c.doFinal(enc, c.processBytes(plain, 0, plain.length, enc, 0));
        StringBuilder hex = new StringBuilder();
        for (byte b : enc) {
            hex.append(String.format("%02x", b));
        }
        TransKeyResult result = new TransKeyResult();
        result.mSeqNo = seq;
        result.mCipherData = hex.toString();
        result.mInputLength = password.length();
        return result;
    }
}
