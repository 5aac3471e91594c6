/*
 * Front end for creating signatures: init picks a SignerSPI implementation from the private key's
 * type string and creates it with this signer's algorithm. After that, update feeds data and sign
 * returns the signature, each by delegation to that SPI. Every operation other than init first
 * checks that an SPI exists and throws IllegalStateException otherwise, so init must come first.
 * The static sign helper runs the whole init, update, sign, reset sequence on a fresh instance.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import com.sg.welleza.api.crypto.impl.JCEWrapperSigner;
import com.sg.welleza.api.crypto.impl.KMSignerWrapper;
import com.sg.welleza.api.crypto.impl.NPKISigner;
import com.sg.welleza.api.crypto.impl.RAWSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.util.ClassUtil;

import java.security.PrivateKey;

import zenvetia.core.javax.crypto.Signature;

public class SGSigner {
	private static Logger log = LoggerFactory.getInstance().getLogger(SGSigner.class);
	
	protected Signature sign = null;
	/**
	 * Kept only when the no-arg constructor finds no CryptoConfig instance; the configured name or
	 * the String constructor's argument replaces it otherwise.
	 */
	protected String algorithm = "SHA1withRSA";
	protected SGPrivateKey privateKey = null;
	/**
	 * Created anew by each init call and bound to the algorithm value at that moment, so later
	 * changes to algorithm don't reach it.
	 */
	private SignerSPI spi = null;
	
	public SGSigner() {
		if(CryptoConfig.getInstance() != null) {
			algorithm = CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName();
		}
	}

	public SGSigner(String algorithm) {
		this.algorithm = algorithm;
	}
	
	private void checkState() {
		if ( spi == null) {
			throw new IllegalStateException("not initialized!!");
		}
	}
	
	/**
	 * Matches the type with exact, case-sensitive equals: NPKI and EPKI share NPKISigner, and RAW,
	 * KM and JCE use directly linked classes. The remaining types are created by class name
	 * through ClassUtil, with the algorithm as the argument. If the type is unknown or the lookup
	 * yields null, the check below throws IllegalStateException naming the type.
	 */
	private void initSpi(SGPrivateKey pair) {
		String clsName;
		
		if ( pair.getKeyType().equals("NPKI") ) {
			spi = new NPKISigner(algorithm);
		} else if ( pair.getKeyType().equals("EPKI") ) {
			spi = new NPKISigner(algorithm);
		} else if ( pair.getKeyType().equals("HSM")) {
			clsName = "com.sg.welleza.api.crypto.impl.HSMSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		} else if ( pair.getKeyType().equals("GPKI") ) {
			clsName = "com.sg.welleza.api.crypto.impl.GPKISigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		} else if ( pair.getKeyType().equals("BIO") ) {
			clsName = "com.sg.welleza.api.crypto.impl.BIOSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		} else if ( pair.getKeyType().equals("RAW") ) {
			spi = new RAWSigner(algorithm);
		} else if ( pair.getKeyType().equals("TZ") ) {
			clsName = "com.sg.welleza.api.crypto.impl.TZSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		} else if ( pair.getKeyType().equals("NFC") ) {
			clsName = "com.sg.welleza.api.crypto.impl.NFCSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		}else if(pair.getKeyType().equals("SS_TEE")) {
			clsName = "com.samsung.android.authfw.pass.Operation.Cmp.Kica.TeeSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		}else if(pair.getKeyType().equals("LUNA_HSM")) {
			clsName = "com.ellazo.security.hsm.HSMSigner";
			spi = (SignerSPI)ClassUtil.getInstance(clsName, algorithm);
		} else if(pair.getKeyType().equals("KM")) {
			spi = new KMSignerWrapper(algorithm);
		} else if (pair.getKeyType().equals("JCE") ) {
			spi = new JCEWrapperSigner(algorithm);
		} else {
			spi = null;
		}
		
		if ( spi == null) {
			throw new IllegalStateException("not supported key type:" + pair.getKeyType());
		}
	}
	
	/**
	 * Uses the no-arg constructor, so the algorithm comes from CryptoConfig when present. A key
	 * whose SPI rejects the one-argument engineInit, as GPKISigner does, fails here.
	 */
	public static byte[] sign(SGPrivateKey key, byte[] in) throws SGCryptoException {
		SGSigner sc = new SGSigner();
		sc.init(key);
		sc.update(in);
		byte[] out = sc.sign();
		sc.reset();
		return out;
	}


	public void doFinal() {
		checkState();
		spi.engineDoFinal();
	}

	public void init(SGPrivateKey key) throws SGCryptoException {
		initSpi(key);
		spi.engineInit(key);
	}	
	
	public void init(SGPrivateKey key, SGCertificate cert) throws SGCryptoException {
		initSpi(key);
		spi.engineInit(key, cert);
	}

	/**
	 * Ignores the key's kind: a JCA PrivateKey always goes to NPKISigner.
	 */
	public void init(PrivateKey key) throws SGCryptoException {
		spi = new NPKISigner(algorithm);
		spi.engineInit(key);		
	}

	public void reset() {
		privateKey = null;
		checkState();
		spi.engineReset();
	}


	public byte[] sign() throws SGCryptoException {
		checkState();
		return spi.engineSign();
	}

	public byte[] sign(byte[] input) throws SGCryptoException {
		return sign(input, 0, input.length);
	}

	public byte[] sign(byte[] input, int offset, int len)
			throws SGCryptoException {
		update(input, offset, len);
		return sign();
	}
	
	public void update(byte[] buf) throws SGCryptoException {
		checkState();
		spi.engineUpdate(buf);
	}
	
	public void update(byte[] buf, int offset, int len) throws SGCryptoException {
		checkState();
		spi.engineUpdate(buf, offset, len);
	}

}
