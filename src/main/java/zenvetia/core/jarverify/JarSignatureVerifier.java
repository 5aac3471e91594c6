/*
 * Checks the signatures of the jar that holds a given class and prints the verdict to the console.
 * verifyJar finds the jar through the class's resource URL and stores it in jarFile. It reads
 * every entry and collects the base name of each .SF file directly under META-INF. Each base name
 * goes to verifySignature, which parses the matching .RSA PKCS#7 block and checks each signer with
 * the ZenveTia provider, so verifySignature relies on verifyJar having set jarFile first.
 */
package zenvetia.core.jarverify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.SignedData;
import zenvetia.core.crypto.pkcs7.SignerInfo;
import zenvetia.core.javax.crypto.Signature;
import zenvetia.core.provider.ZenveTia;

/**
 * Class 파일이 저장된 .jar 파일에 대한 전자서명을 검증한다.
 */
public final class JarSignatureVerifier {

  /**
   * Set by verifyJar and read by verifySignature, so it holds the jar of the most recent verifyJar
   * call.
   */
  private JarFile jarFile = null;

  static {
    // The provider must be registered before verifySignature asks for a Signature by its provider
    // name.
    ZenveTia.addProvider();
    new Attributes.Name("SHA-256-Digest-Manifest");
    new Attributes.Name("SHA-256-Digest");
  }

  private boolean verifySignature(String dotRSA) throws IOException, Asn1Exception2 {
    boolean result = false;
    JarEntry signatureEntry = jarFile.getJarEntry("META-INF/" + dotRSA + ".RSA");

    if (signatureEntry == null) {
      throw new SecurityException();
    }

    byte[] encoded = readAll(jarFile.getInputStream(signatureEntry));

    ContentInfo ci = null;
    try {
      ci = new ContentInfo(encoded);
    } catch (Exception e) {
      return false;
    }

    // Signer infos are paired with certificates by iteration order, so the first signer is checked
    // with the first certificate. If there are fewer certificates, next() throws, and the catch
    // returns false.
    SignedData signedData = new SignedData(ci.getContent().encode());

    Set certificates = signedData.getCertificates();

    Iterator j = signedData.getSignerInfos().iterator();
    Iterator i = certificates.iterator();
    while (j.hasNext()) {
      SignerInfo si = (SignerInfo)j.next();

      try {
        X509Certificate cert = (X509Certificate)i.next();
        Signature s = Signature.getInstance("SHA2withRSASSAv2_1-PSS", ZenveTia.getProviderName());
        s.initVerify(cert.getPublicKey());
        s.update(si.getToBeSigned());

        if (s.verify(si.getSignature())) {
          result = true;
        } else {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }

    // This is true only when there was at least one signer and every signer verified. No signers
    // gives false.
    return result;
  }

  /**
   * Copies the stream in 10240-byte chunks until read returns -1. An empty stream yields an empty
   * array, and the stream is left open.
   */
  private static byte[] readAll(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream(10240);
    byte[] buffer = new byte[10240];
    int i;

    while ((i = input.read(buffer)) != -1) {
      output.write(buffer, 0, i);
    }

    return output.toByteArray();
  }

  /**
   * 파라미터로 지정된 Class가 저장되어 있는 Jar 파일의 전자서명을 검증한다.
   * 검증결과는 콘솔로 출력한다.
   *
   * @param obj .jar 파일에 저장되어 있는 Class object
   * @exception Exception Class 파일을 찾을 수 없거나 jar 파일을 읽을 수 없는 경우
   */
  public final void verifyJar(Class obj) throws Exception {
    String s = obj.getName();
    String className = s.replace('.', '/').trim();
    // The leading slash makes getResource resolve the path from the classpath root rather than the
    // class's package.
    String classNamePath = "/" + className + ".class";

    URL classNameUrl = obj.getResource(classNamePath);

    if (classNameUrl == null) {
      throw new Exception(classNamePath + " not found");
    }

    // The cast throws ClassCastException when the class was not loaded from a jar, for example
    // from a directory.
    JarURLConnection juc =  (JarURLConnection)classNameUrl.openConnection();
    jarFile = juc.getJarFile();

    String filename = "";
    String zippath = "";
    List signedFileNameList = new ArrayList();

    for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
      JarEntry entry = (JarEntry)entries.nextElement();
      zippath = entry.getName();
      // The bytes are discarded. Reading each entry to its end lets JarFile check the entry
      // against its signed digests.
      readAll(jarFile.getInputStream(entry));

      if ((zippath.startsWith("META-INF/")) && (zippath.endsWith(".SF"))) {
        StringTokenizer st = new StringTokenizer(zippath, "/");
        String[] token = new String[st.countTokens()];

        // 마지막 토큰(파일 이름)이 token[0]에 남는다
        while (st.hasMoreElements()) {
          filename = (String)st.nextElement();
          token[0] = filename;
        }

        // Only names with exactly two tokens, that is, files directly inside META-INF, are kept.
        // For example, "META-INF/CERT.SF" keeps "CERT.SF", and removing the 3-character ".SF"
        // leaves "CERT".
        if (token.length == 2) {
          filename = token[0];

          if (filename != null) {
            s = filename.substring(0, filename.length() - 3);
            signedFileNameList.add(s);
          }
        }
      }
    }

    int expectedResult = signedFileNameList.size();
    int actualResult = 0;
    Iterator i = signedFileNameList.iterator();

    while (i.hasNext()) {
      s = (String)i.next();

      if (verifySignature(s)) {
        actualResult++;
      } else {
        System.out.println("jar is unsigned.");
        break;
      }
    }

    // With no .SF files, the expected count is 0 and the jar is reported unsigned. Verification
    // also stops at the first signer name that fails.
    if ((actualResult != 0) && (actualResult == expectedResult)) {
      System.out.println("jar verified.");
    } else {
      System.out.println("jar is unsigned.");
    }
  }
}
