/*
 * Implements the JCA CertificateFactorySpi for X.509. Each engine method first drains its stream
 * into a byte array with readAll and then parses it. Single certificates and CRLs are parsed
 * straight from DER. Collections must arrive as a PKCS#7 ContentInfo whose content is SignedData,
 * and the embedded certificates or CRLs are returned from it. Parser and I/O failures are rethrown
 * as the checked type the SPI method declares, carrying only the original exception's text.
 */
package zenvetia.core.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.SignedData;

/**
 * CertificateFactory的Crypt API SPI Provider实现
 * 
 */
public class X509CertificateFactory extends CertificateFactorySpi {

  /**
   * 创建X509CRL对象
   * 
   * @param inStream
   *          CRL输入流
   * @return X509CRL对象
   * @throws CRLException
   */
  @Override
  public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    try {
      // The whole remaining stream is consumed, so any bytes after the first CRL are also handed
      // to X509CRLImpl.
      byte[] crl = readAll(inStream);
      return new X509CRLImpl(crl);
    } catch (IOException e) {
      // Only toString() of the cause is kept; the stack trace and cause chain are not attached.
      throw new CRLException(e.toString());
    } catch (Asn1Exception2 e) {
      throw new CRLException(e.toString());
    }
  }

  /**
   * 创建X509CRL集合
   * 
   * @param inStream
   *          CRL集合的输入流
   * @return X509CRL对象集合
   * @throws CRLException
   */
  @Override
  public Collection engineGenerateCRLs(InputStream inStream) throws CRLException {
    try {
      byte[] crls = readAll(inStream);
      ContentInfo ci = new ContentInfo(crls);
      // This is the dotted OID of PKCS#7 signedData; any other content type is refused before
      // SignedData parsing starts.
      if (!ci.getContentType().equals("1.2.840.113549.1.7.2"))
        throw new CRLException("Not a PKCS#7 SignedData");
      // The content is re-encoded to DER so that SignedData can parse it from bytes.
      SignedData data = new SignedData(ci.getContent().encode());
      return data.getCRLs();
    } catch (IOException e) {
      throw new CRLException(e.toString());
    } catch (Asn1Exception2 e) {
      throw new CRLException(e.toString());
    }

  }

  /**
   * 从输入流中构造证书对象
   * 
   * @param inputstream
   *          证书输入流
   */
  @Override
  public Certificate engineGenerateCertificate(InputStream inputstream) throws CertificateException {
    try {
      byte derValue[] = readAll(inputstream);
      return new X509CertImpl(derValue);
    } catch (Exception e) {
      throw new CertificateException(e.toString());
    }
  }

  /**
   * 从DER编码数据构造证书对象
   * 
   * @param derValue
   *          证书的DER编码数据
   */
  public Certificate engineGenerateCertificate(byte derValue[]) throws CertificateException {
    // Wrapping the array lets this overload reuse the stream path and its error conversion.
    return engineGenerateCertificate(new ByteArrayInputStream(derValue));
  }

  /**
   * 构造证书集合
   * 
   * @param inputstream
   *          证书集合的输入流
   * @return 证书对象集合
   * @throws CertificateException
   */
  @Override
  public Collection engineGenerateCertificates(InputStream inputstream) throws CertificateException {
    try {
      byte[] certs = readAll(inputstream);
      ContentInfo ci = new ContentInfo(certs);
      if (!ci.getContentType().equals("1.2.840.113549.1.7.2"))
        throw new CertificateException("Not a PKCS#7 SignedData");
      SignedData data = new SignedData(ci.getContent().encode());
      return data.getCertificates();
    } catch (IOException e) {
      throw new CertificateException(e.toString());
    } catch (Asn1Exception2 e) {
      throw new CertificateException(e.toString());
    }
  }

  // Reads the stream to its end, as available() may count less than the whole input.
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // The loop runs until read returns -1 and copies only the n bytes actually read each time; the
    // stream is left open for the caller to close.
    for (int n; (n = in.read(buf)) != -1;)
      bout.write(buf, 0, n);
    return bout.toByteArray();
  }

}
