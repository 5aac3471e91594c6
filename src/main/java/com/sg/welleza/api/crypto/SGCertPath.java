/*
 * Fetches issuer certificates and certificate chains for an end certificate through a
 * CertPathCollector, and converts the results to NPKICertificate objects. Collector settings come
 * from getDefaultParameter, which copies the LDAP address and port from CryptoConfig, plus the
 * cache path when caching is enabled. The host and port constructor overrides the LDAP endpoint.
 * Collector and encoding failures surface as CertPathBuilderException, except in the no-argument
 * constructor, which turns setup failures into IllegalStateException.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import org.bouncycastle.x509.NoSuchStoreException;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public class SGCertPath {

	private CertPathCollector collector = null;
	
	public SGCertPath(){
		try {
			collector = new CertPathCollector(getDefaultParameter());
		} catch (NoSuchProviderException e) {		
			// The default constructor declares no checked exceptions, so provider and store errors
			// are rethrown unchecked.
			throw new IllegalStateException(e.getMessage());
		} catch (NoSuchStoreException e) {
			throw new IllegalStateException(e.getMessage());
		}		
	}
	
	public SGCertPath(String host, int port) throws CertPathBuilderException{
		CollectorParameter param = getDefaultParameter();
		
		// Overrides the configured LDAP endpoint after the defaults have been loaded.
		param.setLdapAddress(host);
		param.setLdapPort(port);
			
		try {
			collector = new CertPathCollector(param);
		} catch (NoSuchProviderException e) {
			throw new CertPathBuilderException(e);
		} catch (NoSuchStoreException e) {
			throw new CertPathBuilderException(e);
		}				
	}	
	
	public static List getLdapAttribute(String host, int port, String dn, String[] attrs){
		String ldapUrl = "ldap://"+host+":"+port;
		return null;
	}

	
	public List getCertficateChain(SGCertificate endCert) throws CertPathBuilderException{
		try{
			// Each downloaded X509Certificate is re-encoded and parsed into an NPKICertificate,
			// keeping the order of the downloaded list.
			List certPath = collector.downloadCertPath(1, endCert.getX509Certificate());
		
			List spiList = new ArrayList();
			
			for(Iterator it = certPath.iterator() ; it.hasNext() ; ){
				X509Certificate x509 = (X509Certificate)it.next() ;
				
				SGCertificate sgCert = new NPKICertificate(x509.getEncoded());
				
				spiList.add(sgCert);
			}
			
			return spiList;
			
		}catch(CertificateEncodingException e){
			throw new CertPathBuilderException(e);
		}catch(SGCertificateException e){
			throw new CertPathBuilderException(e);
		}
	}
	

    CollectorParameter getDefaultParameter(){
    	
    	CollectorParameter param = new CollectorParameter();
    	
    	// Without config, this returns a fresh parameter holding the collector's own defaults.
    	if(CryptoConfig.getInstance() != null && CryptoConfig.getInstance().getCertValidation() != null){
    		CertValidation cv = CryptoConfig.getInstance().getCertValidation();
    		
    		param.setLdapAddress(cv.getLdapAddress());
    		param.setLdapPort(cv.getLdapPort());
    		
    		// The cache path is passed on only when config enables caching.
    		if(cv.isCacheEnabled()){
    			param.setCachePath(cv.getCachePath());
    		}
    	}
    	
    	return param;
    	
    }

    
	
	public SGCertificate getIssuerCert(SGCertificate endCert) throws CertPathBuilderException{	
		try {
			// Re-encodes the downloaded issuer certificate and wraps it as an NPKICertificate.
			return new NPKICertificate(collector.downloadIssuerCert(endCert.getX509Certificate()).getEncoded());
		} catch (CertificateEncodingException e) {
			throw new CertPathBuilderException(e);			
		} catch (SGCertificateException e) {
			throw new CertPathBuilderException(e);
		}
	}
	
	X509Certificate getKICACertificate(SGCertificate endCert) throws CertPathBuilderException{
		CertificateFactory cf;
		try {
			// Re-parses the encoded end certificate through the KICA provider's X.509 factory, so
			// the result is that provider's certificate class.
			cf = CertificateFactory.getInstance("X.509",KICAProvider.PROVIDER_NAME);
			
			X509Certificate x509 = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(endCert.getX509Certificate().getEncoded()));
			
			return x509;
			
		} catch (CertificateException e) {
			throw new CertPathBuilderException(e);
		} catch (NoSuchProviderException e) {
			throw new CertPathBuilderException(e);
		}		
	}
}
