/*
 * The self-signed RSA certificate that a server stand-in makes for its own key at start.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.x509.X509V3CertificateGenerator;

public class SelfSigned {
    public final KeyPair key;
    public final X509Certificate certificate;

    @SuppressWarnings("deprecation")
    public SelfSigned(String commonName) throws Exception {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        generator.setIssuerDN(new X500Principal("CN=" + commonName));
        generator.setSubjectDN(new X500Principal("CN=" + commonName));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
        generator.setPublicKey(key.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        certificate = generator.generate(key.getPrivate());
    }
}
