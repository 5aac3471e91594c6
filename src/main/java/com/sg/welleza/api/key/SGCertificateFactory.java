package com.sg.welleza.api.key;

import com.ellazo.km.KMCertificateFactory;
import com.ellazo.security.certpath.CertPathCollector;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.CertificateFactoryFacade;
import com.sg.welleza.api.key.impl.NPKICertificateFactory;
import com.sg.welleza.api.key.impl.RAWCertificateFactory;
import com.sg.welleza.api.util.ClassUtil;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * SGCertificate를 생성하는 CertificateFactory<br>
 * SGCertificate를 생성하기 위해서 생성시에 인증서의 DER이 필요함<br>
 * getInstance 를 호출할 때 어떤 타잎의 SGCertificate를 생성할 것인지 명시해야 함<br>
 *<pre>
 * File file = new File("cert.der");
 * InputStream in = new FileInputStream(file);
 * SGCertificateFactory factory = SGCertificateFactory.getInstance("NPKI");
 * SGCertificate cert = factory.generateCertificate(in);
 *</pre>
 *
 */
public class SGCertificateFactory implements SupportKeyIdentification
{
    private final String type;

    private final CertificateFactorySPI spi;


    /**
     * The default factory has type "NONE" and delegates to CertificateFactoryFacade.
     */
    private SGCertificateFactory() {
        type = "NONE";
        spi = new CertificateFactoryFacade();
    }

    /**
     * The type is trimmed and upper-cased, so " npki " selects NPKI. EPKI shares the NPKI
     * implementation. GPKI is loaded by class name at runtime. Any other value throws
     * IllegalArgumentException. A null type throws NullPointerException at trim().
     */
    private SGCertificateFactory(String type) {
        this.type = type.trim().toUpperCase();

        // 인증기관에 따라서
        spi = (this.type.equals("NPKI") ? (CertificateFactorySPI) new NPKICertificateFactory() :
            (this.type.equals("EPKI") ? (CertificateFactorySPI) new NPKICertificateFactory() :
                (this.type.equals("RAW") ? (CertificateFactorySPI) new RAWCertificateFactory() :
                    (this.type.equals("GPKI") ? (CertificateFactorySPI) ClassUtil
                        .getInstance("com.sg.welleza.api.key.impl.GPKICertificateFactory") : null))));

        if (spi == null)
            throw new IllegalArgumentException(type + " CertificateFactory not available");
    }

    /**
     * 기본 SGCertificateFactory 객체를 생성한다.
     * 
     * @return SGCertificateFactory 객체 
     */
    public static SGCertificateFactory getInstance() {
        return new SGCertificateFactory();
    }

    /**
     * 인증기관을 직접 지정해서 만드는 경우 이 메소드를 사용한다.
     * 
     * @param type 지정하고자 하는 인증 기관종류
     * @return SGCertificateFactory 객체
     * @throws IllegalArgumentException type 이 틀릴 경우 에러가 발생함.
     */
    public static SGCertificateFactory getInstance(String type) {
        return new SGCertificateFactory(type);
    }

    /**
     * KeyMaker로 부터 index 번호로 선택한 인증서 정보를 가져올 수 있는 메소드.<br>
     * 
     * @param index KeyMaker에서 선택된 인증서 인덱스
     * @return 해당 선택된 인증서 정보 리턴
     */
    public final SGCertificate generateCertificate(int index){
        return KMCertificateFactory.getInstance().getCertificate(index);
    }

    /**
     * 파일로 부터 SGCertificate를 생성
     *
     * @param file der 파일
     * @return der 파일 대응되는 SGCertificate
     * @throws SGCryptoException 각종 예외 발생시
     */
    public SGCertificate generateCertificate(File file) throws SGCryptoException {
        // The stream is always closed here. A failure while closing is ignored so it cannot hide
        // the result or the original error.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return generateCertificate(fis);
        } catch (IOException e) {
            throw new SGCryptoException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 인증서를 InputStream에서 생성
     *
     * @param in InputStream
     * @return SGCertificate
     * @throws SGCryptoException 각종 예외 발생시
     */
    public SGCertificate generateCertificate(InputStream in) throws SGCryptoException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            // Reads the whole stream into memory and stops when read returns 0 or -1. The caller's
            // stream is not closed.
            while ((len = in.read(buf)) > 0) {
                bout.write(buf, 0, len);
            }
            return generateCertificate(bout.toByteArray());
        } catch (IOException e) {
            throw new SGCryptoException(e);
        }
    }

    /**
     * PEM형식의 인증서로 부터 SGCertificate를 생성
     *
     * @param pem PEM_HEADER(-- begin --) 와 PEM_FOOTER(-- end --) 사이에 BASE64 encoded 된  DER sequence
     * @return PEM에 대응되는 SGCertificate
     * @throws SGCryptoException 각종 예외 발생시
     */
    public SGCertificate generateCertificate(String pem) throws SGCryptoException {
        // Line breaks are removed first, so a Base64 body split over several lines decodes as one
        // string. Only the text between PEM_HEADER and PEM_FOOTER is decoded.
        pem = StringUtils.delCRLF(pem);
        String data = StringUtils.substring(pem, SGCertificate.PEM_HEADER,
            SGCertificate.PEM_FOOTER);
        
        return spi.engineGenerateCertificate(Base64.decode(data));
    }

    /**
     * KMCertificateFactory 를 통해 인증서를 가져온다.
     * 
     * @param ldapURL 인증서 위치
     * @param policyIndex 인증서 인덱스
     * @return 인증서 정보 wrapping
     */
    public final SGCertificate generateCertificate(String ldapURL, int policyIndex){
        return KMCertificateFactory.getInstance().getCertificate(ldapURL, policyIndex);
    }
    /**
     * LDAP Server로부터 Certificate를 받아온 뒤 DER형식의 인증서로부터 SGCertificate를 생성
     * 
     * @param ldapURL ldap 서버의 URL
     * @param dn 인증서를 얻고자 하는 주체의 DN
     * @param policyIndex 인증서 용도(서명용:0, 암호화용:1)
     * @return 주체의 DN으로 받아온 인증서 정보 wrapping
     * @throws SGCryptoException
     */
    public final SGCertificate generateCertificate(String ldapURL, String dn, int policyIndex) throws SGCryptoException{
        byte[] certx509 = null;
        CertPathCollector collector = new CertPathCollector();
        try {
            X509Certificate x509cert = null;
            // Takes the first downloaded certificate whose keyUsage bit matches. Bit 0 is digital
            // signature, used for policyIndex 0. Bit 2 is key encryption, used for policyIndex 1.
            // Any other policyIndex never matches and ends in the not-found exception.
            Collection certs = collector.downloadCert(ldapURL, dn);
            Iterator iter = certs.iterator();
            while (iter.hasNext()) {
                x509cert = (X509Certificate) iter.next();
                boolean[] keyUsage = x509cert.getKeyUsage();
                // keyUsage 헤드비트에 의해서 서명용 or 암호화용 인증서를 선별해서 꺼낸다.
                if (keyUsage != null && ((policyIndex == 0 && keyUsage[0])
                    || (policyIndex == 1 && keyUsage[2]))) {
                    certx509 = x509cert.getEncoded();
                    break;
                }
            }
            if (certx509 == null) {
             
                throw new SGCryptoException(
                        "Cannot find certificate[dn: " + dn + "] from ldapServer[url: " + ldapURL + "].");
            }
            // The chosen certificate is re-parsed through this factory's own spi, so the result
            // has this factory's type.
            return generateCertificate(new ByteArrayInputStream(certx509));
        } catch (CertPathBuilderException e) {
            throw new SGCryptoException(e);
        } catch (CertificateEncodingException e) {
            throw new SGCryptoException(e);
        }
    }
    
    /**
     * DER형식의 인증서로 부터 SGCertificate를 생성
     *
     * @param encoded DER sequence
     * @return DER형식의 인증서로 부터 생성한 SGCertificate
     * @throws SGCryptoException 각종 예외 발생시
     */
    public SGCertificate generateCertificate(byte[] encoded) throws SGCryptoException {
        return spi.engineGenerateCertificate(encoded);
    }

    /**
     * 생성된 SGCertificateFactory의 타입을 리턴
     * 
     * @return NPKI, EPKI, RAW, GPKI, NONE
     */
    public final String getType() {
        return type;
    }
  
}
