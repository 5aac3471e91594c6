/*
 * Collects the algorithm, curve, certificate and signature names given as strings to the Java
 * security API lookups, such as MessageDigest.getInstance with ALG_SHA_256 in CryptoHelper.
 */
package com.ellazo.android.exp.fido.uaf.auth.crypto;

public class CryptoConst {
	/**
	 * 알고리즘 명칭 저장을 위한 상수
	 */
	public static final String ALG_RSA = "RSA",
							   ALG_ECDSA = "ECDSA",
							   ALG_SHA_1 = "SHA-1",
							   ALG_AES = "AES",
							   ALG_HmacSHA256 = "HmacSHA256",
							   ALG_SHA_256 = "SHA-256",
							   ALG_SHA1PRNG = "SHA1PRNG";
	
	public static final String CERT_X509 = "X.509";
	
	public static final String NAMED_CURVES_ECDSA_SECP256K1 = "secp256k1", NAMED_CURVES_ECDSA_SECP256R1 = "secp256r1";
														
	public static final String SIG_ALG_SHA256withECDSA = "SHA256withECDSA",
							   SIG_ALG_RSASSA_PSS = "SHA256withRSA/PSS";
	
}
