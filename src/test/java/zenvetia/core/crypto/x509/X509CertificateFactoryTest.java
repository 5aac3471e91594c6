/*
 * Checks the ZenveTia_advance X.509 CertificateFactory against the JDK's own factory reading the
 * same DER. setUp registers the provider, makes a CA key pair, and signs one user certificate with
 * a wide set of extensions and one CRL that revokes that certificate's serial number. It keeps
 * their encodings in static fields that every test shares. Most tests parse those bytes through
 * the provider and compare fields with the JDK's results or with the values that went in. Others
 * feed hand-built DER straight to Extensions, AttributeTypeAndValue, UtcTime and SignerInfo. parse
 * looks the provider up by name, so setUp has to have registered it first.
 */
package zenvetia.core.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBMPString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.x509.X509V2CRLGenerator;
import org.spongycastle.x509.X509V3CertificateGenerator;

import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.crypto.pkcs7.SignerInfo;
import zenvetia.core.crypto.x509.ext.AuthorityKeyIdentifier;
import zenvetia.core.crypto.x509.ext.CRLDistributionPoint;
import zenvetia.core.crypto.x509.ext.CRLNumber;
import zenvetia.core.crypto.x509.ext.CertificatePolicy;
import zenvetia.core.crypto.x509.ext.InhibitAnyPolicy;
import zenvetia.core.crypto.x509.ext.IssuerAltName;
import zenvetia.core.crypto.x509.ext.IssuingDistributionPoint;
import zenvetia.core.crypto.x509.ext.NetscapeCertType;
import zenvetia.core.crypto.x509.ext.PolicyConstraints;
import zenvetia.core.crypto.x509.ext.SubjectAltName;
import zenvetia.core.crypto.x509.ext.SubjectKeyIdentifier;
import zenvetia.core.provider.ZenveTia;

public class X509CertificateFactoryTest {

  /**
   * Issuer of the user certificate and of the CRL, and both issuer and subject of the certificate
   * that selfSigned builds.
   */
  private static final X500Principal CA = new X500Principal("CN=Test CA,O=zd,C=KR");
  /**
   * Signs everything in setUp and selfSigned; its public key is what each verify call checks
   * against.
   */
  private static KeyPair ca;
  private static byte[] certDer;
  private static byte[] crlDer;

  @BeforeClass
  public static void setUp() throws Exception {
    ZenveTia.addProvider();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    ca = kpg.generateKeyPair();
    KeyPair user = kpg.generateKeyPair();
    // One timestamp shared by the certificate window and the CRL dates; 86400000 ms is 24 hours,
    // so the certificate is valid from a day before now to a day after.
    long now = System.currentTimeMillis();

    X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
    // The same serial is revoked in the CRL below, which lets parsesCrl and
    // readsInputThatArrivesInParts check isRevoked against this certificate.
    cg.setSerialNumber(BigInteger.valueOf(1234));
    cg.setIssuerDN(CA);
    cg.setSubjectDN(new X500Principal("CN=user,OU=dev,O=zd,C=KR"));
    cg.setNotBefore(new Date(now - 86400000L));
    cg.setNotAfter(new Date(now + 86400000L));
    cg.setPublicKey(user.getPublic());
    cg.setSignatureAlgorithm("SHA256withRSA");
    // Only this extension and the key usage below are marked critical, so getCriticalExtensionOIDs
    // must hold exactly these two OIDs to match the JDK.
    cg.addExtension("2.5.29.19", true, new org.spongycastle.asn1.x509.BasicConstraints(0));
    // These key usage bits are compared with the JDK's decoded boolean array, not against fixed
    // positions.
    cg.addExtension("2.5.29.15", true, new org.spongycastle.asn1.x509.KeyUsage(0x80 | 0x40));
    // The key identifiers are arbitrary bytes, read back unchanged through getKeyID.
    cg.addExtension("2.5.29.14", false, new DEROctetString(new byte[] {1, 2, 3, 4}));
    cg.addExtension("2.5.29.35", false, new org.spongycastle.asn1.x509.AuthorityKeyIdentifier(new byte[] {5, 6, 7, 8}));
    cg.addExtension("2.5.29.31", false, new org.spongycastle.asn1.x509.CRLDistPoint(new DistributionPoint[] {
        new DistributionPoint(new DistributionPointName(new GeneralNames(
            new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca.crl"))), null, null)}));
    cg.addExtension("2.5.29.32", false, new DERSequence(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.5"))));
    cg.addExtension("2.5.29.17", false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "user@example.com")));
    cg.addExtension("2.5.29.18", false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ca@example.com")));
    cg.addExtension("2.5.29.54", false, new ASN1Integer(3));
    // Implicit tags [0] and [1] carry 2 and 5, which the test reads back as requireExplicitPolicy
    // and inhibitPolicyMapping.
    cg.addExtension("2.5.29.36", false, new DERSequence(new ASN1Encodable[] {
        new DERTaggedObject(false, 0, new ASN1Integer(2)), new DERTaggedObject(false, 1, new ASN1Integer(5))}));
    // Expected to print "SSL CLIENT" and then "SMIME" as tab-indented lines in toString.
    cg.addExtension("2.16.840.1.113730.1.1", false, new org.spongycastle.asn1.misc.NetscapeCertType(0x80 | 0x20));
    certDer = cg.generate(ca.getPrivate()).getEncoded();

    X509V2CRLGenerator crlg = new X509V2CRLGenerator();
    crlg.setIssuerDN(CA);
    crlg.setThisUpdate(new Date(now));
    crlg.setNextUpdate(new Date(now + 86400000L));
    crlg.setSignatureAlgorithm("SHA256withRSA");
    // The revocation reason becomes an extension of this entry, compared byte for byte with the
    // JDK's in crlEntryKeepsItsReason.
    crlg.addCRLEntry(BigInteger.valueOf(1234), new Date(now), CRLReason.keyCompromise);
    crlg.addExtension("2.5.29.20", false, new org.spongycastle.asn1.x509.CRLNumber(BigInteger.valueOf(7)));
    // Marked critical and holding one URI, which getIssuingDistributionPoint returns as a string.
    crlg.addExtension("2.5.29.28", true, new org.spongycastle.asn1.x509.IssuingDistributionPoint(new DistributionPointName(
        new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/part1.crl"))),
        false, false, null, false, false));
    crlDer = crlg.generate(ca.getPrivate()).getEncoded();
  }

  /**
   * Routes DER through the provider named ZenveTia_advance; getInstance throws
   * NoSuchProviderException if setUp has not registered it.
   */
  private static X509Certificate parse(byte[] der) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509", "ZenveTia_advance")
        .generateCertificate(new ByteArrayInputStream(der));
  }

  @Test
  public void parsesCertificateWithItsExtensions() throws Exception {
    // The cast to X509CertImpl reaches getExtension, which returns typed extension objects that
    // the later casts rely on.
    X509CertImpl cert = (X509CertImpl) parse(certDer);
    X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(certDer));
    assertEquals(3, cert.getVersion());
    assertEquals(BigInteger.valueOf(1234), cert.getSerialNumber());
    // Attribute keys come back in lower case while the values keep their case.
    assertEquals("cn=Test CA,o=zd,c=KR", cert.getIssuerDN().getName());
    assertEquals("cn=user,ou=dev,o=zd,c=KR", cert.getSubjectDN().getName());
    // Compared in whole seconds, because now carries milliseconds and the encoded validity time
    // does not.
    assertEquals(jdk.getNotAfter().getTime() / 1000, cert.getNotAfter().getTime() / 1000);
    assertArrayEquals(jdk.getTBSCertificate(), cert.getTBSCertificate());
    assertEquals("SHA256withRSA", cert.getSigAlgName());
    // The provider's key is rebuilt by the JDK's RSA KeyFactory from its encoding, so equals
    // compares two JDK key objects.
    assertEquals(jdk.getPublicKey(), java.security.KeyFactory.getInstance("RSA").generatePublic(
        new java.security.spec.X509EncodedKeySpec(cert.getPublicKey().getEncoded())));
    // Passes because the window runs from a day before now to a day after.
    cert.checkValidity();

    assertEquals(0, cert.getBasicConstraints());
    assertArrayEquals(jdk.getKeyUsage(), cert.getKeyUsage());
    assertEquals(jdk.getCriticalExtensionOIDs(), cert.getCriticalExtensionOIDs());
    assertArrayEquals(jdk.getExtensionValue("2.5.29.17"), cert.getExtensionValue("2.5.29.17"));
    assertArrayEquals(new byte[] {1, 2, 3, 4}, ((SubjectKeyIdentifier) cert.getExtension("2.5.29.14")).getKeyID());
    assertArrayEquals(new byte[] {5, 6, 7, 8}, ((AuthorityKeyIdentifier) cert.getExtension("2.5.29.35")).getKeyID());
    assertEquals("http://127.0.0.1/ca.crl", ((CRLDistributionPoint) cert.getExtension("2.5.29.31")).getCRLDistributionPoint());
    assertEquals("1.2.410.200004.5.1.1.5", ((CertificatePolicy) cert.getExtension("2.5.29.32")).getCertificatePolicyOid());
    assertEquals("user@example.com", ((SubjectAltName) cert.getExtension("2.5.29.17")).getEmail());
    assertEquals("ca@example.com", ((IssuerAltName) cert.getExtension("2.5.29.18")).getName());
    assertEquals(3, ((InhibitAnyPolicy) cert.getExtension("2.5.29.54")).getInhibitAnyPolicy());
    PolicyConstraints pc = (PolicyConstraints) cert.getExtension("2.5.29.36");
    assertEquals(2, pc.getRequireExplicitPolicy());
    assertEquals(5, pc.getInhibitPolicyMapping());
    assertTrue(((NetscapeCertType) cert.getExtension("2.16.840.1.113730.1.1")).toString().contains("SSL CLIENT\n\tSMIME\n"));
    // Both critical extensions are recognised, so no unsupported one is reported.
    assertFalse(cert.hasUnsupportedCriticalExtension());
  }

  /** Policy constraints of requireExplicitPolicy 0 alone: SEQUENCE { [0] 0 }. */
  @Test
  public void absentPolicyConstraintReadsAsMinusOne() throws Exception {
    // No [1] element is present, so the missing inhibitPolicyMapping reads as -1, which is
    // distinct from a present 0.
    PolicyConstraints pc = (PolicyConstraints) Extensions.parse(new byte[] {0x30, 0x0c, 0x06, 0x03, 0x55, 0x1d, 0x24,
        0x04, 0x05, 0x30, 0x03, (byte) 0x80, 0x01, 0x00});
    assertEquals(0, pc.getRequireExplicitPolicy());
    assertEquals(-1, pc.getInhibitPolicyMapping());
  }

  @Test
  public void bmpStringNameReadsAsUtf16() throws Exception {
    // The value is a BMPString, so it must be read as two-byte big-endian code units rather than
    // as single bytes.
    byte[] der = new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("2.5.4.3"), new DERBMPString("홍길동")}).getEncoded();
    assertEquals("홍길동", new AttributeTypeAndValue(der).getValue());
  }

  @Test
  public void certificateSignatureChecked() throws Exception {
    parse(certDer).verify(ca.getPublic());
    byte[] tampered = (byte[]) certDer.clone();
    // A certificate's DER ends with the signature BIT STRING, so flipping the last bit leaves the
    // bytes parseable while the signature no longer matches, and verify must throw
    // SignatureException.
    tampered[tampered.length - 1] ^= 1;
    try {
      parse(tampered).verify(ca.getPublic());
      fail("tampered certificate verified");
    } catch (SignatureException expected) {
    }
    try {
      // A short DER value that is not a certificate must fail as CertificateException rather than
      // as an unchecked exception.
      parse(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
      fail("garbage parsed");
    } catch (CertificateException expected) {
    }
  }

  /** A generator of the CA's own certificate, valid for a day from notBefore. */
  private static X509V3CertificateGenerator selfSigned(Date notBefore) {
    // Serial one, with issuer and subject both CA, and the CA's own public key; the caller signs
    // it with ca's private key.
    X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
    cg.setSerialNumber(BigInteger.ONE);
    cg.setIssuerDN(CA);
    cg.setSubjectDN(CA);
    cg.setNotBefore(notBefore);
    cg.setNotAfter(new Date(notBefore.getTime() + 86400000L));
    cg.setPublicKey(ca.getPublic());
    cg.setSignatureAlgorithm("SHA256withRSA");
    return cg;
  }

  /**
   * A CA:TRUE certificate with no pathLenConstraint and its times read as the JDK reads them; a signer's
   * messageDigest is found where DER's sorted SET puts it, after signingTime (as openssl writes it).
   */
  @Test
  public void parsingRulesMatchTheJdk() throws Exception {
    // spongycastle's DERUTCTime supplies the reference instant, so both parsers and UtcTime are
    // measured against one decoding of one string.
    Date notBefore = new DERUTCTime("260101120030Z").getDate();
    X509V3CertificateGenerator cg = selfSigned(notBefore);
    // With no pathLenConstraint, the JDK reports Integer.MAX_VALUE for a CA, and the provider must
    // return the same value.
    cg.addExtension("2.5.29.19", true, new org.spongycastle.asn1.x509.BasicConstraints(true));
    byte[] der = cg.generate(ca.getPrivate()).getEncoded();
    X509Certificate cert = parse(der);
    X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(der));
    assertEquals(jdk.getBasicConstraints(), cert.getBasicConstraints());
    assertEquals(jdk.getNotBefore(), cert.getNotBefore());
    assertEquals(jdk.getNotAfter(), cert.getNotAfter());
    assertEquals(notBefore, new UtcTime("260101120030Z").getDate());

    // The digest only has to round-trip through SignerInfo; hashing der simply gives 32 real
    // bytes.
    byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(der);
    // DERSet sorts its elements by their encodings, so the order of these add calls does not fix
    // where messageDigest lands in the SET.
    ASN1EncodableVector attrs = new ASN1EncodableVector();
    attrs.add(new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"),
        new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"))));
    attrs.add(new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"), new DERSet(new DERUTCTime(notBefore))));
    attrs.add(new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"), new DERSet(new DEROctetString(digest))));
    // A SignerInfo holds version 3, issuerAndSerialNumber taken from the certificate, a digest
    // algorithm, signed attributes under implicit [0], a signature algorithm and an eight
    // zero-byte signature; only the messageDigest lookup is asserted.
    SignerInfo si = new SignerInfo(new DERSequence(new ASN1Encodable[] {new ASN1Integer(3),
        new IssuerAndSerialNumber(Certificate.getInstance(der)),
        new DERSequence(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), new DERTaggedObject(false, 0, new DERSet(attrs)),
        new DERSequence(new ASN1ObjectIdentifier("1.2.840.113549.1.1.1")), new DEROctetString(new byte[8])}).getEncoded());
    assertArrayEquals(digest, si.getSignedAttrsMessageDigestValue());
  }

  @Test
  public void parsesCrl() throws Exception {
    X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "ZenveTia_advance")
        .generateCRL(new ByteArrayInputStream(crlDer));
    // The CRL carries extensions, so it is version 2.
    assertEquals(2, crl.getVersion());
    assertEquals("cn=Test CA,o=zd,c=KR", crl.getIssuerDN().getName());
    // Matches because the CRL revokes serial 1234, the certificate's own serial.
    assertTrue(crl.isRevoked(parse(certDer)));
    assertEquals(1, crl.getRevokedCertificates().size());
    // An unlisted serial gives null rather than an exception.
    assertEquals(null, crl.getRevokedCertificate(BigInteger.TEN));
    // The cast to X509CRLImpl reaches the typed CRL extensions.
    assertEquals(7, ((CRLNumber) ((X509CRLImpl) crl).getExtension("2.5.29.20")).getCRLNumber());
    assertEquals("http://127.0.0.1/part1.crl",
        ((IssuingDistributionPoint) ((X509CRLImpl) crl).getExtension("2.5.29.28")).getIssuingDistributionPoint());
    crl.verify(ca.getPublic());
  }

  /** UTCTime's two-digit years from 50 on are 19xx (RFC 5280 4.1.2.5.1). */
  @Test
  public void utcYearsFromFiftyAreNineteenHundreds() throws Exception {
    // Fifty is the lowest two-digit year read as 19xx, so the certificate must round-trip this
    // instant through the provider unchanged.
    Date notBefore = new DERUTCTime("500601000000Z").getDate();
    assertEquals(notBefore, parse(selfSigned(notBefore).generate(ca.getPrivate()).getEncoded()).getNotBefore());
    // Ninety-nine, the top of that range, is checked directly against UtcTime.
    assertEquals(new DERUTCTime("991231235959Z").getDate(), new UtcTime("991231235959Z").getDate());
  }

  @Test
  public void crlEntryKeepsItsReason() throws Exception {
    X509CRLEntry entry = ((X509CRL) CertificateFactory.getInstance("X.509", "ZenveTia_advance")
        .generateCRL(new ByteArrayInputStream(crlDer))).getRevokedCertificate(BigInteger.valueOf(1234));
    X509CRLEntry jdk = ((X509CRL) CertificateFactory.getInstance("X.509")
        .generateCRL(new ByteArrayInputStream(crlDer))).getRevokedCertificate(BigInteger.valueOf(1234));
    // The generator attached the reason code to the entry, so the entry must report that it has
    // extensions.
    assertTrue(entry.hasExtensions());
    assertArrayEquals(jdk.getExtensionValue("2.5.29.21"), entry.getExtensionValue("2.5.29.21"));
  }

  /** A network stream gives the input in parts, and available() counts only the first. */
  @Test
  public void readsInputThatArrivesInParts() throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "ZenveTia_advance");
    // The encoding after parsing must equal the input exactly, so the parser has to go on reading
    // after the first part rather than stop where available() ends.
    assertArrayEquals(certDer, cf.generateCertificate(inParts(certDer)).getEncoded());
    assertTrue(((X509CRL) cf.generateCRL(inParts(crlDer))).isRevoked(parse(certDer)));
  }

  /**
   * Splits at der.length / 2, so a 900-byte input gives parts of 450 and 450 bytes, and a 901-byte
   * one gives 450 and then 451.
   */
  private static InputStream inParts(byte[] der) {
    int half = der.length / 2;
    return new SequenceInputStream(new ByteArrayInputStream(der, 0, half),
        new ByteArrayInputStream(der, half, der.length - half));
  }
}
