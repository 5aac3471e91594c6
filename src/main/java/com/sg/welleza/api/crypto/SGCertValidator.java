/*
 * Validates a single certificate or a chain by choosing a CertValidatorSPI and passing it the
 * parameter stored by init. getSPI uses OCSP for TYPE_OCSP; for TYPE_CRL it uses the certificate's
 * type string to pick the NPKI validator or to load the GPKI validator by reflection. init should
 * run before validate, because each validate call hands the stored parameter, or null if init was
 * never called, to a new SPI.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.NPKICertValidator;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

public class SGCertValidator {

    public static final short TYPE_CRL      = 0;
    public static final short TYPE_OCSP     = 1;    
    public static final short TYPE_IVS     = 2;
    
    private ValidateParameter param = null;
    
    /**
     * Defaults to CRL; TYPE_IVS has no branch in getSPI and ends in an IllegalStateException.
     */
    private short validationType = TYPE_CRL;
    
    public SGCertValidator(){
    }
    
    public SGCertValidator(short validationType){
    	this.validationType = validationType;    	
    }
    
	/**
	 * Calls the constructor that takes an SGCertificate by reflection; any failure returns null.
	 */
	static CertValidatorSPI getInstance(Class clazz, SGCertificate endCert){
		CertValidatorSPI spi = null;

		try {
			Constructor con = clazz.getConstructor(new Class[] {SGCertificate.class});
			spi = (CertValidatorSPI)con.newInstance(new Object[]{endCert});
			
		}catch(Exception e){
		}
		
		return spi;
	}
	
	static CertValidatorSPI getInstance(String clazz, SGCertificate endCert){
		CertValidatorSPI spi = null;

		try{
			spi = getInstance(Class.forName(clazz), endCert);
		}catch(Exception e){
		}
		
		return spi;
	}	
    
    
    private CertValidatorSPI getSPI(SGCertificate endCert){
    	if(validationType == TYPE_OCSP){
    		return new OCSPCertValidator();    		
    	}else if(validationType == TYPE_CRL){
    		
	    	if(endCert.getType().equals("NPKI")){
	    		NPKICertificate npkiCert = (NPKICertificate) endCert;
	    		return new NPKICertValidator();
	    	}else if(endCert.getType().equals("GPKI")){
	    		// The validator class is loaded by name, so this returns null when that class or
	    		// its constructor can't be loaded or instantiated.
	    		return getInstance("com.sg.welleza.api.crypto.impl.GPKICertValidator", endCert);
	    	}else{
	    		throw new IllegalStateException("not supported key type: "+endCert.getType());
	    	}    
    	}else{
    		throw new IllegalStateException("Illegal validation type. [code: "+ validationType+"]");
    	}
	}
    
    
	public void init(ValidateParameter param){
		this.param = param;
	}

	public void validate(SGCertificate cert) throws CertValidatorException{
		CertValidatorSPI spi = getSPI(cert);
		
		spi.init(param);
		spi.validate(cert);
	}	
	
	public void validate(List certs) throws CertValidatorException{
		
		if(certs.size() < 1){
			throw new CertValidatorException("there is no certificate!");
		}
		
		// The SPI is chosen from the first certificate only, and every certificate in the list
		// goes to that same validator.
		CertValidatorSPI spi = getSPI((SGCertificate)certs.get(0));
		
		spi.init(param);
		spi.validate(certs);
	}
	
	public void validate(byte[] encodedCert) throws CertValidatorException{
		try {
			// Parses the bytes with the default factory type before validating.
			validate(SGCertificateFactory.getInstance().generateCertificate(encodedCert));
		} catch (SGException e) {
			throw new CertValidatorException(e);
		}
	}	
	
	public void validate(byte[] encodedCert, String type) throws CertValidatorException{
		
		try {
			// The factory is selected by the given type string.
			validate(SGCertificateFactory.getInstance(type).generateCertificate(encodedCert));
		} catch (SGException e) {
			throw new CertValidatorException(e);
		}
	}	
	public void validate(SGCertificate[] certs) throws CertValidatorException{

		// Both a null array and an empty array are rejected.
		if(certs == null || certs.length < 1){
			throw new CertValidatorException("there is no certificate!");
		}
		
		CertValidatorSPI spi = getSPI(certs[0]);
		
		spi.init(param);
		spi.validate(Arrays.asList(certs));
	}	
}
