/*
 * Walks a certificate array pairwise, requiring each entry to be self-issued (issuer DN equal to
 * subject DN), still valid and verifiable with the next certificate's public key. It stops with
 * true once that next certificate is self-issued.
 */
package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;

public class CertChainValidator {
	
	/**
	 * An empty array skips the loop and yields true; an element that is not an NPKICertificate
	 * makes the cast throw ClassCastException.
	 */
	protected boolean validator(SGCertificate[] certPath) throws CertValidatorException {
		boolean result = true;
		
		NPKICertificate entry =  null;
		NPKICertificate target = null;
		
		for(int i=0; i < certPath.length; i++){			
			// The extra i++ makes i point at the target; the i-- at the end cancels it, so the
			// next pass starts at this pass's target.
			entry =  (NPKICertificate) certPath[i++];
			
			//자체서명 인증서인지 체크
			if(!entry.getIssuerDN().equals(entry.getSubjectDN())) {
				result = false;
				break;
			}
			
			if(i == certPath.length ) {
				result = false;
				break;
			} else target = (NPKICertificate) certPath[i];			
			
			//부모 카의 유효기간 체크
			if(!entry.checkValidity()) {				
				throw new CertValidatorException("Error_0152", "Certificate is expired. DN=" + entry.getSubjectDN());
			}

			//서명 검증
			try{
				result = entry.verify(target.getPublicKey());
				if(!result) throw new SGCertificateException("ReDownload");
			}catch(SGCertificateException e) { 
				throw new CertValidatorException("Error_0153", e); 
			} 
			
			//자체 서명 인증서 체크
			if(target.getSubjectDN().equals(target.getIssuerDN())) {
				result = true;
				break;
			}else if(i == certPath.length) {
				throw new CertValidatorException("Error_0154", "No RootCA Certificate exist in the Cetificate Chain."); 
			}
			
			i--;	
		}
		return result;
	}
}
