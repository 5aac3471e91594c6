package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.impl.GPKISignVerifier;
import com.sg.welleza.api.crypto.impl.JCEWrapperSignVerifier;
import com.sg.welleza.api.crypto.impl.NPKISignVerifier;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.util.ClassUtil;

import java.security.PublicKey;

/**
 * <p>SGSignVerifier</p>
 * <p>전자서명 검증</p>
 * 
 */
public class SGSignVerifier {
	private static Logger log = LoggerFactory.getInstance().getLogger(SGSignVerifier.class);
	
	/**
	 * Default used only when CryptoConfig.getInstance() returns null.
	 */
	protected String algorithm = "SHA1withRSA";
	private SignVerifierSPI spi = null;

	public SGSignVerifier() {
		if(CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
		}
	}
	
	public SGSignVerifier(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Guards every call after init; an uninitialised verifier gives IllegalStateException rather
	 * than NullPointerException.
	 */
	private void checkState() {
		if( spi == null ) throw new IllegalStateException("not initialized!!");
	}

	/**
	 * EPKI, HSM and NPKI share NPKISignVerifier. GPKI is used only if its class is found at
	 * runtime; otherwise it is unsupported.
	 */
	private void initSpi(SGCertificate cert) {
		if( cert.getType( ).equals( "NPKI" ) ) {
			spi = new NPKISignVerifier(algorithm);
		} else if (cert.getType( ).equals( "EPKI" ) ) {
			spi = new NPKISignVerifier(algorithm);
		} else if ( cert.getType( ).equals( "HSM" ) ) {
			spi = new NPKISignVerifier(algorithm);
		} else if (cert.getType( ).equals( "RAW" ) ) {
			spi = new JCEWrapperSignVerifier(algorithm);
		} else if (cert.getType( ).equals( "GPKI" ) ){
		    if (ClassUtil.find("com.sg.welleza.api.crypto.impl.GPKISignVerifier")) {
		        spi = new GPKISignVerifier(algorithm);				
		    } else {
		        spi = null;
		    }
		} else {
			spi = null;
		}
		if( spi == null ) {
			throw new IllegalStateException("not supported key type: "+ cert.getType());
		}

	}

	/**
	 * 전자서명 검증
	 * @param cert 서명자 인증서
	 * @param data 원문
	 * @param signature 전자서명 값
	 * @return 전자서명 검증 성공 여부
	 * @throws SGException cannot verify
	 */
	public static boolean verify(SGCertificate cert, byte[] data, byte[] signature) throws SGException {
		SGSignVerifier verifier = new SGSignVerifier( );
		verifier.init( cert );
		verifier.update( data );
		boolean ret = verifier.verify( signature );
		verifier.reset( );
		return ret;
	}

	/**
	 * 초기화
	 * @param cert 서명자 인증서
	 * @throws SGException cannot initialize
	 */
	public void init(SGCertificate cert) throws SGException {
		initSpi(cert);
		spi.engineInit(cert);
	}

	/**
	 * 초기화
	 * @param publicKey 서명자 공개키
	 * @throws SGException cannot initialize
	 */
	public void init(PublicKey publicKey) throws SGException {
		// A raw PublicKey always uses NPKISignVerifier, regardless of the certificate type rules.
		spi = new NPKISignVerifier(algorithm);
		spi.engineInit(publicKey);
	}

	/**
	 * 전자서명 검증을 위한 인스턴스 초기화
	 */
	public void reset(){
		checkState();
		spi.engineReset(); 
	}

	/**
     * 전자서명 검증을 위한 데이터 업데이트
     * @param data 원문
     * @throws SGException cannot update
	 */
	public void update(byte[] data) throws SGException{
		checkState();
		// The null check only keeps logging from failing; null data is still passed on to the
		// implementation.
		if(log.isDebugEnabled() && data != null) {
			log.debug("Data Length : " + data.length);
		}
		
		spi.engineUpdate(data);
	}

	/**
     * 전자서명 검증을 위한 데이터 업데이트
     * @param data 원문
     * @param offset offset
     * @param length length
     * @throws SGException cannot update
     */
    public void update(byte[] data, int offset, int length) throws SGException {
    	checkState();
    	
    	if(log.isDebugEnabled()) {
    		log.debug("Data Length : " + length);
    	}
    	
    	spi.engineUpdate(data, offset, length); 
    }

    /**
     * 전자서명 검증
     * @param signature 전자서명 값
     * @return 검증에 성공하면 true, 실패하면 false
     * @throws SGException cannot verify
     */
	public boolean verify(byte[] signature) throws SGException {
		checkState();
		return spi.engineVerify(signature);
	}
}
