/*
 * Checks JarSignatureVerifier.verifyJar on jars built in a temporary folder, judging only the line
 * it prints. setUp creates one RSA key pair and a self-signed certificate for it. unsignedJar
 * copies one compiled class from the test classpath and adds a text entry, and signedJar signs
 * that jar with the JDK's JarSigner. The tamper test rewrites the signed jar with one entry
 * changed. verify loads the class from a jar through its own class loader and captures System.out
 * while verifyJar runs.
 */
package zenvetia.core.jarverify;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import jdk.security.jarsigner.JarSigner;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class JarSignatureVerifierTest {

  /**
   * Its class file must be readable as a resource on the test classpath, because unsignedJar
   * copies those bytes into the jar.
   */
  private static final String CLASS = "zenvetia.core.crypto.util.ErrorCase";
  private static KeyPair key;
  private static X509Certificate cert;

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    key = kpg.generateKeyPair();
    X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
    cg.setSerialNumber(BigInteger.ONE);
    cg.setIssuerDN(new X500Principal("CN=jar signer,C=KR"));
    cg.setSubjectDN(new X500Principal("CN=jar signer,C=KR"));
    // Validity starts a minute before now, so the certificate is already valid when the jar is
    // signed.
    cg.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
    cg.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    cg.setPublicKey(key.getPublic());
    cg.setSignatureAlgorithm("SHA256withRSA");
    cert = cg.generate(key.getPrivate());
  }

  /** A jar holding one class of this build and a text entry. */
  private File unsignedJar() throws Exception {
    // TemporaryFolder.newFile throws if the name already exists, so a test can build each of
    // plain.jar, signed.jar and tampered.jar at most once.
    File jar = dir.newFile("plain.jar");
    String entry = CLASS.replace('.', '/') + ".class";
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
        InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new ZipEntry(entry));
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      out.closeEntry();
      out.putNextEntry(new ZipEntry("data.txt"));
      out.write("data".getBytes());
    }
    return jar;
  }

  /** The jar signed with RSASSA-PSS (SHA-256), as jarsigner does it. */
  private File signedJar() throws Exception {
    // The path holds only the self-signed certificate, with no chain above it.
    CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert));
    JarSigner signer = new JarSigner.Builder(key.getPrivate(), path).signatureAlgorithm("RSASSA-PSS")
        .digestAlgorithm("SHA-256").build();
    File signed = dir.newFile("signed.jar");
    try (ZipFile in = new ZipFile(unsignedJar()); FileOutputStream out = new FileOutputStream(signed)) {
      signer.sign(in, out);
    }
    return signed;
  }

  /** What verifyJar prints for the class loaded from the jar. */
  private static String verify(File jar) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // A null parent means the class is defined from the jar alone, not delegated to the test
    // classpath's copy, and initialize false keeps its static initializer from running.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
      // The finally block restores System.out even when verifyJar throws, which the tamper test
      // relies on.
      System.setOut(new PrintStream(printed, true));
      new JarSignatureVerifier().verifyJar(Class.forName(CLASS, false, loader));
    } finally {
      System.setOut(stdout);
    }
    // trim drops the line end that the print adds, so only the message text is compared.
    return printed.toString().trim();
  }

  @Test
  public void signedJarVerified() throws Exception {
    assertEquals("jar verified.", verify(signedJar()));
  }

  @Test
  public void unsignedJarReported() throws Exception {
    assertEquals("jar is unsigned.", verify(unsignedJar()));
  }

  @Test(expected = SecurityException.class)
  public void tamperedEntryRejected() throws Exception {
    File tampered = dir.newFile("tampered.jar");
    try (ZipFile in = new ZipFile(signedJar());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
      // Every entry is copied, signature files included, so the jar still counts as signed, but
      // the new data.txt content no longer matches its recorded digest.
      for (ZipEntry e : Collections.list(in.entries())) {
        out.putNextEntry(new ZipEntry(e.getName()));
        out.write(e.getName().equals("data.txt") ? "DATA".getBytes() : in.getInputStream(e).readAllBytes());
      }
    }
    // The test passes only if this call throws SecurityException.
    verify(tampered);
  }
}
