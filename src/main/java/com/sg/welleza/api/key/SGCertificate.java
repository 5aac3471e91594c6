package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.security.cert.X509Certificate;

/**
 * X.509 인증서 인터페이스<br>
 * 인증서에 실린 공개키에 대한 확장된 정보를 가지고 있습니다.<br>
 *
 * <pre>
 * getSubjectDN();                          // 인증서 소유자 DN 값 리턴
 * getIssuerDN();                           // 인증서 발급자 DN 값 리턴
 * getStartDate();                          // 인증서 유효기간 시작일 리턴
 * getEndDate();                            // 인증서 유효기간 만료일 리턴
 * getSerialNumber();                       // 인증서 시리얼번호 리턴
 * getVersion();                            // 인증서 버전 리턴
 * getKeyAlgorithm(), getSigAlgName();      // 인증서 암호 알고리즘  리턴
 * checkValidity();                         // 유효기간 확인
 * getKeyUsage();                           // 인증서 키 용도
 * </pre>
 *
 */
public interface SGCertificate extends SupportKeyIdentification {
    /**
     * PEM 형식에서 인증서 헤더
     */
    public final static String PEM_HEADER = "-----BEGIN CERTIFICATE-----";
    /**
     * PEM 형식에서 인증서 footer
     */
    public final static String PEM_FOOTER = "-----END CERTIFICATE-----";

    /**
     * 인증서의 시작일을 리턴한다.
     * @return 인증서 시작 날짜 스트링
     *
     */
    public String getStartDate();

    /**
     * 인증서의 종료일을 리턴한다.
     * @return 인증서 종료 날짜 스트링
     *
     */
    public String getEndDate();

    /**
     * 인증서의 소유자 DN 값을 리턴한다.
     * @return 인증서 소유자 DN
     *
     */
    public String getSubjectDN();

    /**
     * 인증서의 발급자 DN 값을 리턴한다.
     *
     * @return 인증서 발급자 DN
     *
     */
    public String getIssuerDN();

    /**
     * 인증서 SerialNumber를 리턴한다.
     * @return 인증서 serial number
     *
     */
    public String getSerialNumber();

    /**
     * 인증서의 버전을 리턴한다.
     * @return 인증서 버전(1,3)
     *
     */
    public int getVersion();

    /**
     * 사용하는 암호알고리즘 종류(naming)를 리턴한다.
     * @return 공개키 암호 알고리즘
     *
     */
    public String getKeyAlgorithm();

    /**
     * 사용하는 암호알고리즘 종류(oid)를 리턴한다.
     * @return 서명 알고리즘
     *
     */
    public String getSigAlgName();

    /**
     * 인증서의 유효기간 체크.
     * @return 유효 기간 내일때 true, 벗어나면 false
     *
     */
    public boolean checkValidity();

    /**
     * 인증서의 DER 인코딩 값을 리턴한다.
     * @return DER 인코딩된 인증서
     */
    public byte[] getEncoded();

    /**
     * 인증서 정보를 문자열로 리턴한다.
     * @return 인증서 정보 문자열
     */
    public String toString();

    /**
     * 확장키 사용 정보
     * <pre>
     * boolean[] keyUsage = certificate.getKeyUsage();
     * for (int i = 0; i < keyUsage.length; i++) {
     *     Log.print("keyUsage[" + i + "]= " + keyUsage[i]);
     * }
     * keyUsage[0]= true   - Digital Signature
     * keyUsage[1]= false  - Non Repudiation
     * keyUsage[2]= false  - Key Encryption
     * keyUsage[3]= false  - Data Encryption
     * keyUsage[4]= false  - Key Agreement
     * keyUsage[5]= false  - Key Certificate Sign
     * keyUsage[6]= false  - CRL Sign
     * keyUsage[7]= false  - Encipher Only
     * keyUsage[8]= false  - Decipher Only
     * </pre>
     *
     */
    public boolean[] getKeyUsage();

    /**
     * X.509 v3 extension을 가져올 수 있는 객체를 리턴한다.
     * @return X.509 v3 extension 인터페이스
     */
    public SGCertificateExtension getExtension();

    /**
     *
     * <pre>
     * policy 리스트를 String[]형태로 주면, 주어진 리스트 중에 하나만 있으면 true 리턴
     * null 은 모든 policy를 허용한다.
     * example)
     * validatePolicy(new String[] {"1.2.3.4.5", null, "1.2.3.4.6"});
     * </pre>
     * @param param 정책리스트 ["1.2.3.4.5", "1.2.3.4.6"]
     * @return param string[] 중에 하나라도 있으면 true를 return한다.
     */
    public boolean validatePolicy(String[] param);

    /**
     * String 형태로 입력되었을 때를 가정하여, 이를 String[]로 변환하여 처리한다.
     * @param param String[] 형태로 처리하는 policy 값.
     * @return param string[] 중에 하나라도 있으면 true를 return한다.
     */
    public boolean validatePolicy(String param);

    /**
     * 주어진 username, password 값으로 인증 절차를 수행한다.<br/>
     * @param username 사용자Dn(String)
     * @param password 인증을 위한 패스워드(String)
     * @throws SGCertificateException 사용자 인증 실패, 암호 실패, 작업 실패, 권한이 없는 경우 발생
     */
    public void validateUser(String username, String password) throws SGCertificateException;

    /**
     * validateUser(String, String) 의 SignedData 버전.
     * @param username 사용자Dn(String)
     * @param cms 사용자Dn가 string byte 형태로 sign된 값.
     * @param text 사용자Dn
     * @throws SGCertificateException 사용자 인증 실패, 암호 실패, 작업 실패, 권한이 없는 경우 발생
     */
    public void validateUser(String username, byte[] cms, String text) throws SGCertificateException;

    /**
     * java.security.cert.X509Certificate 인터페이스 리턴
     *
     */
    public X509Certificate getX509Certificate();

    /**
     * 인증서에 대한 식별자를 byte[] 형태로 생성합니다.
     *
     * @return 인증서에 대한 식별자
     * @throws SGCertificateException 인증서 생성시 에러
     */
    public byte[] getCertVirtualID() throws SGCertificateException;

    /**
     * 인증서에 대한 일회용 식별자를 byte[] 형태로 생성합니다.
     *
     * @return 인증서에 대한 일회용 식별자
     * @throws SGCertificateException 인증서 생성시 에러
     */
    public byte[] getCertVID() throws SGCertificateException;

    /**
     * 현재 Certificate의 타입을 리턴한다
     * @return 인증서 인증기관의 이름
     *
     */
    public String getType();
}
