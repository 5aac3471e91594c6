/*
 * Produces the signature proof of possession used in CRMF certificate requests.
 * generateProofOfPossession builds a POPOSigningKeyInput from a single-space rfc822 sender name
 * and the public key. It signs that input's DER encoding through doSign and wraps the input,
 * algorithm identifier and signature into the signature choice of ProofOfPossession. Both methods
 * pick the hash by RSA modulus size with the same threshold, so the declared algorithm matches the
 * actual signature.
 */
package com.sg.welleza.api.crmf.impl;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGKeyPair;

import zenvetia.core.provider.rsa.RSAPublicKey;

public class RequestFactoryUtils {
	public static byte[] doSign(SGKeyPair keyPair, byte[] tbs) throws SGCryptoException {
		
		String algorithm = "SHA1withRSA";
		boolean isTooLarge = false;
		// Two RSA key classes are handled; a public key that is neither the provider's
		// RSAPublicKey nor a java.security RSA key throws ClassCastException in the else branch.
		if(keyPair.getPublic() instanceof RSAPublicKey){
			isTooLarge = ((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024;
			
		}else{
			isTooLarge= ((java.security.interfaces.RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024;
		}
		// The threshold is strictly above 1024 bits: a 1024-bit modulus signs with SHA1withRSA,
		// and a 2048-bit one with SHA256withRSA.
		if (isTooLarge) {
		    algorithm = "SHA256withRSA";
		}
		SGSigner signer = new SGSigner(algorithm);
		signer.init(keyPair.getPrivate());
		signer.update(tbs);
		return signer.sign();
	}
	//POPO-SigningKey 생성
	public static ProofOfPossession generateProofOfPossession(SGKeyPair keyPair) throws SGCryptoException {
		//POPOSigningKeyInput 생성
		ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERTaggedObject(false, 0, new GeneralName(GeneralName.rfc822Name, " ")));
        try {
        	// The encoded public key is parsed back into an ASN.1 object so it is embedded as
        	// structure; bytes that cannot be parsed surface as SGCryptoException.
        	v.add(ASN1Object.fromByteArray(keyPair.getPublic().getEncoded()));
        } catch (IOException e) {
        	throw new SGCryptoException(e);
        }
		POPOSigningKeyInput input = POPOSigningKeyInput.getInstance(new DERSequence(v));
		
		//POPOSigningKey 생성
		v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(false, 0, input));
		AlgorithmIdentifier algId;
		// This identifier follows the same 1024-bit rule as doSign; otherwise the algorithm named
		// here would not match the one used to sign.
		if(keyPair.getPublic() instanceof RSAPublicKey){
			algId =  ((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024 
					?new AlgorithmIdentifier("1.2.840.113549.1.1.11") 
					: new AlgorithmIdentifier("1.2.840.113549.1.1.5") ;			
		}else{
			algId = ((java.security.interfaces.RSAPublicKey)keyPair.getPublic()).getModulus().bitLength() > 1024 
					?new AlgorithmIdentifier("1.2.840.113549.1.1.11") 
					: new AlgorithmIdentifier("1.2.840.113549.1.1.5") ;
		}
		v.add(algId);
		// The signature covers the DER encoding of the input built above, which is also carried
		// inside the POPOSigningKey as the implicitly tagged [0] field.
		v.add(new DERBitString(RequestFactoryUtils.doSign(keyPair, input.getDEREncoded())));
		POPOSigningKey key = POPOSigningKey.getInstance(new DERSequence(v));
		
		//ProofOfPossession 생성
		return ProofOfPossession.getInstance(new DERTaggedObject(false, 1, key));
	}
}
