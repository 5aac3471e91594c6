/*
 * Holds state shared by the CMP builder and parser and computes protection over the DER encoding
 * of SEQUENCE { header, body }. generateMac derives a DES key from a fixed salt plus the auth code
 * and computes a DES CBC MAC, while generateSign signs the same bytes with a private key, so a
 * parser can check a message by recomputing the same value.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.cmp.mac.CBCBlockCipherMac;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.InvalidKeyException;

public class PKIMessageCommon {
	protected int								type = 0;
	protected String 							referenceNumber;
	protected byte[]							authCode;
	protected AlgorithmIdentifier				protectionAlg;
	
	
	protected PKIMessageCommon(String referenceNumber, byte[] authCode) {
		this.referenceNumber = referenceNumber;
		this.authCode		 = authCode;
	}
	
	protected byte[] generateMac(ASN1Encodable header, ASN1Encodable body) throws SGCryptoException {
		// salt and auth code
		byte[] 			salt = "aaaaabbbbb".getBytes();
		byte[]			authCode = this.authCode;
		
		if (this.authCode == null) {
			authCode = new byte[0];
		}
		
		PBMParameter 	params = new PBMParameter(salt, 2);
		
		// Salt followed by auth code, e.g. 10 + 6 = 16 bytes for a 6-byte code; a null auth code
		// leaves just the salt.
		final byte[]	macdata = new byte[salt.length + authCode.length];
		// salt + auth code
		byte[] sb = macdata;

		System.arraycopy(salt, 0, sb, 0, salt.length);
		System.arraycopy(authCode, 0, sb, salt.length, authCode.length);
		
		
		int nIterationCount = 2;
		byte[] K = sb;
		
		// Two SHA-1 passes: the first hashes salt plus auth code, the second hashes that 20-byte
		// digest; the loop count, not params, fixes the number of passes.
		for (int i = 0; i < nIterationCount; i++)
		{
			SGMessageDigest sha = new SGMessageDigest("SHA-1");
			sha.update(K);
			K = sha.digest();
		}
		
		byte[] macData = K;
		// Only the first 8 of the 20 digest bytes are used, as the DES key.
		byte[] macBuffer = new byte[8];
		
		System.arraycopy(macData, 0, macBuffer, 0, macBuffer.length);
		
		CBCBlockCipherMac.DES_MAC dataMac = new CBCBlockCipherMac.DES_MAC();
		// Key errors are rethrown as SGCryptoException so callers deal with one exception type.
		try {
			dataMac.init(new KeyParameter(macBuffer));
		} catch (InvalidKeyException e) {
			throw new SGCryptoException(e);
		} catch (IllegalArgumentException e) {
			throw new SGCryptoException(e);
		}
		dataMac.update(getProtectedPart(header, body));
		byte[] mac = new byte[dataMac.getMacSize()];
		dataMac.doFinal(mac, 0);

		return mac;
	}
	
	/**
	 * Defaults to SHA-256 with RSA when no algorithm was set and stores that default in
	 * protectionAlg, so later calls on this object reuse it; the OID is mapped to an algorithm
	 * name through OID.getAlgName.
	 */
	protected byte[] generateSign(ASN1Encodable header, ASN1Encodable body, SGPrivateKey privateKey) throws SGCryptoException {
		if (protectionAlg == null) {
			protectionAlg = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sha256WithRSAEncryption);
		}
		SGSigner signer = new SGSigner(
				OID.getAlgName(protectionAlg.getObjectId().getId()));
		signer.init(privateKey);
		signer.update(getProtectedPart(header, body));
		return signer.sign();
	}
	
	/**
	 * Signing and MAC both use exactly these bytes, header first and then body, so any change in
	 * field content or order changes every protection value.
	 */
	protected byte[] getProtectedPart(ASN1Encodable header, ASN1Encodable body) {
		 ASN1EncodableVector v = new ASN1EncodableVector();

         v.add(header);
         v.add(body);
	
         return new DERSequence(v).getDEREncoded();
    }
}
