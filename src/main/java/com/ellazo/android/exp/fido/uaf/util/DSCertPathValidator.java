/*
 * Decides whether a certificate chain leads to one of a set of trusted roots, using the JDK PKIX
 * path builder. validate turns the Base64 root strings into trust anchors, treats the first chain
 * entry as the target and offers every entry through a Collection CertStore. A builder failure
 * means no path and returns false, while setup errors become AuthException. isSelfSigned
 * separately tests a certificate against its own public key.
 */
package com.ellazo.android.exp.fido.uaf.util;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class DSCertPathValidator
{
	/**
	 * Every root and chain entry is parsed through CryptoHelper.getX509Certificate, so parse
	 * errors surface from there; the order of certs after the first does not matter because the
	 * builder searches the store.
	 */
	public boolean validate(String[] strRootCerts, byte[][] certs) throws AuthException
	{
		if(strRootCerts == null)
			throw new AuthException("strRootCerts is null");

		if(certs == null)
			throw new AuthException("certs is null");



		// An empty root array leaves this set empty, which makes the PKIXBuilderParameters
		// constructor throw InvalidAlgorithmParameterException; that is reported as AuthException.
		Set<TrustAnchor>  trustanchors  = new HashSet<TrustAnchor>();

		for(int i=0; i < strRootCerts.length;++i)
		{
			// Roots arrive as standard Base64 text, unlike chain entries, which are passed in as
			// raw bytes.
			X509Certificate oCertificate = CryptoHelper.getX509Certificate(Base64Helper.decode(strRootCerts[i]));		

			TrustAnchor trustanchor = new TrustAnchor(oCertificate, null);
			trustanchors.add(trustanchor);
		}


		// certs[0] is the end certificate the path must start from; an empty certs array fails
		// here.
		X509Certificate oCertificate = CryptoHelper.getX509Certificate(certs[0]);


		// The set includes the target itself, because the builder finds the certificate matching
		// the selector through the cert stores.
		Set certificates = new HashSet();

		for(int i = 0; i < certs.length;++i)
		{
			X509Certificate ocert = CryptoHelper.getX509Certificate(certs[i]);
			certificates.add(ocert);

		}

		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(oCertificate);

		PKIXBuilderParameters parameters = null;
		try {
			parameters = new PKIXBuilderParameters(trustanchors, selector);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}



		CollectionCertStoreParameters colParameters = new CollectionCertStoreParameters(certificates); 

		// With revocation checking off, revoked certificates still validate and no CRL or OCSP
		// lookup happens.
		parameters.setRevocationEnabled(false); 

		CertStore certstore = null;
		try {
			certstore = CertStore.getInstance("Collection", colParameters);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}




		parameters.addCertStore(certstore);



		CertPathBuilder certPathbuilder = null;
		PKIXCertPathBuilderResult oCertPathResult = null;
		try {
			certPathbuilder = CertPathBuilder.getInstance("PKIX");
			oCertPathResult = (PKIXCertPathBuilderResult)certPathbuilder.build(parameters);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (CertPathBuilderException e) {
			// No path to a trusted root, or a path that fails PKIX checks such as validity dates,
			// is reported as false rather than as an error.
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}



		if(oCertPathResult != null && oCertPathResult.getTrustAnchor () != null)
			return true;

		return false;
	}

	private static X509CRL downloadCRL( String crlURL ) throws AuthException
	{

		if( crlURL.startsWith( "http://" ) || crlURL.startsWith( "https://" ) || crlURL.startsWith( "ftp://" ) )
		{
			try 
			{
				X509CRL crl = null;
				URL url = new URL(crlURL);

				InputStream crlStream = url.openStream();
				try
				{
					CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
					crl = (X509CRL)cf.generateCRL( crlStream );
				}
				finally
				{
					crlStream.close();
				}
				return crl;
			}
			catch(Exception ex)
			{
				throw new AuthException(ex.getMessage());
			}

		}

		return null;
	}


	/**
	 * Check if self-signed certificate
	 *
	 * @param certificate	certificate
	 * @return  true, if self-signed. false, if not.
	 */
	public static boolean isSelfSigned(X509Certificate certificate) throws AuthException
	{
		try
		{
			// verify throws SignatureException when the signature does not match the certificate's
			// own key, and InvalidKeyException when that key is unsuitable; both mean not
			// self-signed, while encoding or provider problems become AuthException.
			certificate.verify(certificate.getPublicKey());

			return true;
		}
		catch(SignatureException | InvalidKeyException ex)
		{
			return false;
		}
		catch(CertificateException ex)
		{
			throw new AuthException(ex.getMessage());
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new AuthException(ex.getMessage());
		}
		catch(NoSuchProviderException  ex)
		{
			throw new AuthException(ex.getMessage());
		}
	}
	
}
