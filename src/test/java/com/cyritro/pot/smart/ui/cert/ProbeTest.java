package com.cyritro.pot.smart.ui.cert;

import android.content.Context;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.TestPki;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String data = c.getApplicationInfo().dataDir;
        System.out.println("PROBE dataDir=" + data + " sd=" + android.os.Environment.getExternalStorageDirectory());
        new File(data, "yessign").mkdirs();
        new File(data + "yessign", "USER").mkdirs();
        TestPki.write(new File(data + "yessignUSER"), TestPki.userCert("Mover", 100));
        Vector v = KSCertificateLoader.getUserCertificateListWithGpki(c);
        for (Object o : v) System.out.println("PROBE cert " + ((KSCertificate) o).getSubjectDn() + " at " + ((KSCertificate) o).getCertPath());
    }
}
