/*
 * Writes certificates into the folder layout the app's certificate screens read, and builds keypad
 * answers as the keypad screen would return them. Each certificate gets its own folder under
 * NPKI/yessign/USER, named by its cn, so a cn used twice overwrites the earlier files.
 */
package com.cyritro.pot.smart.ui.cert;

import com.cyritro.pot.smart.common.data.TransKeyResult;
import com.nortevia.xecure.XecureTestSupport;
import com.selvetra.ks.TestPki;

import org.robolectric.RuntimeEnvironment;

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
        // The DN is built from the cn rather than read back from the certificate; tests compare it
        // with what the screens pass on.
        return "cn=" + cn + ",ou=personal,o=yessign,c=KR";
    }

    /** Trusts the test CA, as the engine's CA storage does for the real ones. */
    static void trustCa() throws Exception {
        TestPki.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/certstorage/TestCA.der"), TestPki.caCert());
    }

    /** A password as the keypad screen returns it for the secure key (hex) the screen gave it, through TransKeyCipher. */
    static TransKeyResult typed(String secureKey, int seq, String password) {
        TransKeyResult result = new TransKeyResult();
        result.mSeqNo = seq;
        result.mCipherData = XecureTestSupport.keypadText(secureKey, password);
        // The length is that of the plain password, not of the cipher text.
        result.mInputLength = password.length();
        return result;
    }
}
