package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.util.Hashtable;

/**
 * X.509 v3 extension에 대한 인터페이스.<br>
 *
 */
public interface SGCertificateExtension {
    /**
     * 발급자 인증서를 리턴한다.<br>
     * @return 발급자 인증서
     * @throws SGCertificateException 인증서 생성시 에러
     */
    public SGCertificate getIssuerCert() throws SGCertificateException;
    
    /**
     * 인증서 정책 OID 값을 리턴한다.<br>
     * @return 정책 OID 값(String)
     */
    public String getPolicyOid();

    /**
     * Certificate Policy 안에 들어있는 CPS 값을 String[]로 리턴한다.<br>
     * @return CPS Array
     */
    public String[] getCPS();

    /**
     * Certificate Policy 안에 들어있는 notice 값을 리턴한다.<br>
     * @return notice (CPS 내부)
     */
    public String[] getNotice();

    /**
     * 대체이름 확장에 대한 값을 Hashtable 단위로 리턴한다.<br>
     * Hashtable 의 구조를 따른다(key, value)<br>
     * 예를 들면, DNS  => naver.com<br>
     * @return 대체이름 확장(hashtable)
     */
    public Hashtable getSubjectAltName();

    /**
     * Authority Key Identifier 값을 리턴한다.<br>
     * @return Authority key identifier
     */
    public byte[] getAuthorityKeyIdentifier();

    /**
     * Subject Key Identifier 값을 리턴한다.<br>
     * @return Subject key identifier
     */
    public byte[] getSubjectKeyIdentifier();

    /**
     * Authority Information Access 값을 String 형태로 리턴한다.<br>
     * @return Authority Information Access
     */
    public String getAuthorityInfoAccess();

    /**
     * CRL Distribution Point 를 String 형태로 리턴한다.<br>
     * @return CRLDP
     */
    public String getCrlDP();

    /**
     * 확장키 사용에 대한 추가정보
     * Extended Key Usage<br/>
     * OPTIONAL
     * 
     * @return 추가정보(String)
     */
    public String getExtKeyUsage();


    /**
     * 주어진 OID 에 해당하는 확장 값을 리턴한다.<br>
     * @param extensionOID OID식별자
     * @return 추가 데이터
     */
    public byte[] getExtensionValue(String extensionOID);
}
