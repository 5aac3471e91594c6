/*
 * Builds a PKCS#7 SignedData with the library's ASN.1 classes, then reads it back both with the
 * platform's CertificateFactory and with ContentInfo, SignedData and SignerInfo, so each field is
 * checked after a round trip. A self-signed certificate and its RSA key, made once per class,
 * identify the single signer. The signature is made over the encoded signed attributes and
 * verified over SignerInfo.getToBeSigned, so the two encodings must agree byte for byte.
 */
package zenvetia.core.crypto.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.x509.X509V3CertificateGenerator;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.Attribute;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.Signature;
import zenvetia.core.provider.ZenveTia;

public class SignedDataTest {

  private static final byte[] MESSAGE = "signed content".getBytes();
  /**
   * Signer key pair from the provider; the certificate below carries its public key.
   */
  private static KeyPair signer;
  private static X509Certificate cert;

  @BeforeClass
  public static void setUp() throws Exception {
    ZenveTia.addProvider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "ZenveTia_advance");
    kpg.initialize(1024);
    signer = kpg.generateKeyPair();
    X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
    cg.setSerialNumber(BigInteger.valueOf(77));
    cg.setIssuerDN(new X500Principal("CN=signer,O=zd,C=KR"));
    cg.setSubjectDN(new X500Principal("CN=signer,O=zd,C=KR"));
    // Validity runs from one minute ago to one day (86400000 ms) ahead, so the certificate is
    // current while the tests run.
    cg.setNotBefore(new java.util.Date(System.currentTimeMillis() - 60000L));
    cg.setNotAfter(new java.util.Date(System.currentTimeMillis() + 86400000L));
    // The provider's keys are turned into platform key objects through their standard encodings
    // before the certificate generator gets them.
    cg.setPublicKey(java.security.KeyFactory.getInstance("RSA").generatePublic(
        new java.security.spec.X509EncodedKeySpec(signer.getPublic().getEncoded())));
    cg.setSignatureAlgorithm("SHA256withRSA");
    cert = cg.generate(java.security.KeyFactory.getInstance("RSA").generatePrivate(
        new java.security.spec.PKCS8EncodedKeySpec(signer.getPrivate().getEncoded())));
  }

  private static byte[] buildSignedData(Set certs) throws Exception {
    // The three signed attributes: content type, signing time and the SHA-256 digest of MESSAGE.
    Set attrs = new HashSet();
    attrs.add(new ContentType("1.2.840.113549.1.7.1"));
    attrs.add(new Attribute("1.2.840.113549.1.9.5", new UtcTime("250101000000Z")));
    attrs.add(new Attribute("1.2.840.113549.1.9.4",
        new Asn1OctetString(MessageDigest.getInstance("SHA-256", "ZenveTia_advance").digest(MESSAGE))));
    Signature s = Signature.getInstance("SHA256withRSA", "ZenveTia_advance");
    s.initSign(signer.getPrivate());
    // The signature covers the encoded attribute set, not MESSAGE; MESSAGE is bound only through
    // the digest attribute.
    s.update(new SignedAttributes(attrs).encode());
    // The signer is named by cert's issuer and serial 77; "2.16.840.1.101.3.4.2.1" is SHA-256,
    // read back later as "SHA256".
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(cert), new AlgorithmId("2.16.840.1.101.3.4.2.1"), attrs,
        "RSA", s.sign());
    // certs may be null, giving a SignedData without a certificate set, as
    // signedDataWithoutCertificatesKeepsItsSigner needs.
    SignedData sd = new SignedData(Collections.singleton(new AlgorithmId("2.16.840.1.101.3.4.2.1")),
        new ContentInfo("1.2.840.113549.1.7.1", new Asn1OctetString(MESSAGE)), certs, null,
        Collections.singleton(si));
    // The outer ContentInfo wraps the SignedData under the signed-data content type that
    // buildsAndParsesSignedData checks.
    return new ContentInfo("1.2.840.113549.1.7.2", sd).encode();
  }

  @Test
  public void buildsAndParsesSignedData() throws Exception {
    byte[] der = buildSignedData(Collections.singleton(cert));
    // The platform factory reads the certificate straight out of the PKCS#7 bytes, so the encoding
    // is readable outside this library.
    Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der));
    assertEquals(Collections.singleton(cert), new HashSet(certs));

    ContentInfo ci = new ContentInfo(der);
    assertEquals("1.2.840.113549.1.7.2", ci.getContentType());
    // The content is re-encoded so that SignedData parses it from bytes.
    SignedData sd = new SignedData(ci.getContent().encode());
    assertEquals(1, sd.getVersion());
    assertArrayEquals(MESSAGE, sd.getSignedMessage());
    assertEquals(Collections.singleton(cert), sd.getCertificates());
    SignerInfo si = (SignerInfo) sd.getSignerInfos().iterator().next();
    assertEquals("SHA256", si.getDigestAlgorithm());
    assertEquals("RSA", si.getSignatureAlgorithm());
    assertEquals(BigInteger.valueOf(77), si.getIssuerAndSerialNumber().getSerialNumber());
    assertEquals(new IssuerAndSerialNumber(cert), si.getIssuerAndSerialNumber());
    // All three attributes from buildSignedData survive parsing.
    assertEquals(3, si.getSignedAttributes().size());

    Signature v = Signature.getInstance("SHA256withRSA", "ZenveTia_advance");
    v.initVerify(cert.getPublicKey());
    // Verification passes only if getToBeSigned gives the exact bytes that SignedAttributes.encode
    // gave when signing.
    v.update(si.getToBeSigned());
    assertTrue(v.verify(si.getSignature()));
  }

  @Test
  public void signedDataWithoutCertificatesKeepsItsSigner() throws Exception {
    SignedData sd = new SignedData(new ContentInfo(buildSignedData(null)).getContent().encode());
    // No certificate set was written, so getCertificates is null rather than empty.
    assertEquals(null, sd.getCertificates());
    assertEquals(1, sd.getSignerInfos().size());
    assertEquals(new IssuerAndSerialNumber(cert),
        ((SignerInfo) sd.getSignerInfos().iterator().next()).getIssuerAndSerialNumber());
  }

  @Test
  public void signerInfoOfOtherShapeRefused() {
    // Two integers are too few fields for a SignerInfo, so decoding must fail with the fixed
    // message.
    Sequence bad = new Sequence();
    bad.addComponent(new Asn1Integer(1));
    bad.addComponent(new Asn1Integer(2));
    try {
      new SignerInfo(bad.encode());
      fail("two-element SignerInfo accepted");
    } catch (Asn1Exception2 expected) {
      assertEquals("SignerInfo decode fail...", expected.getMessage());
    }
  }
}
