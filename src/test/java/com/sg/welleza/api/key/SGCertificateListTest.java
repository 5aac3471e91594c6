/*
 * Builds a temporary folder tree holding one certificate with its key and one certificate without
 * a key, then checks which entries SGCertificateList.load reports. Only certificates that sit
 * beside their key are listed. setAllowOid is called before load to filter by policy OID, and a
 * list with no filter reports every certificate that has its key. Each listed entry gives its
 * policy OID and its folder path.
 */
package com.sg.welleza.api.key;

import static org.junit.Assert.assertEquals;

import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.asn1.x509.SimpleCertificate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Listing the NPKI certificates kept in a folder tree. */
public class SGCertificateListTest {

    /**
     * Missing parent folders are created first, so one call can write a file nested several levels
     * below the temporary root.
     */
    private static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    @Test
    public void listsCertificatesWithTheirKeyByPolicy() throws Exception {
        File root = Files.createTempDirectory("NPKI").toFile();
        File user = new File(root, "yessign/USER/cn=hong");
        // the standard NPKI names: both matched without case
        write(new File(user, "signCert.der"), TestPki.userCertificate());
        write(new File(user, "signPri.key"), TestPki.userKey());
        // a certificate without its key is not listed
        write(new File(root, "yessign/USER/cn=nokey/signcert.der"), TestPki.userCertificate());

        SGCertificateList list = new SGCertificateList();
        list.setAllowOid(TestPki.POLICY);
        list.load(root.getPath());
        assertEquals(1, list.getCertSetList().size());
        SGCertificateList.CertSet set = list.getSearchCert(0);
        assertEquals(TestPki.POLICY, set.getPolicyOid());
        // The reported folder path ends with the platform separator, so the expected value adds
        // File.separator to the folder.
        assertEquals(user.getPath() + File.separator, set.getCertPath());

        SGCertificateList other = new SGCertificateList();
        // A policy OID that the certificate does not carry must leave the list empty, even though
        // the key is present.
        other.setAllowOid("1.2.410.200004.5.2.1.1");
        other.load(root.getPath());
        assertEquals(0, other.getCertSetList().size());

        // no OID or pattern set: every certificate with its key is listed
        SGCertificateList all = new SGCertificateList();
        all.load(root.getPath());
        assertEquals(1, all.getCertSetList().size());

        // The policy is read straight from the certificate file, which shows the filter above
        // matched the certificate's first policy identifier.
        SimpleCertificate sc = new SimpleCertificate(new File(user, "signCert.der").getPath());
        assertEquals(TestPki.POLICY, sc.getPolicyIdentifiers()[0]);
    }
}
