/*
 * Builds a DER-encoded CMS SignedData wrapped in a ContentInfo from content streamed in pieces.
 * The mode set by init decides two things. It picks whether the bytes feed one shared digester or
 * one SGSigner per registered signer. It also picks whether the raw content is kept for embedding.
 * The call order is: init, then addSignerCertificate, then update or doFinal, and finally
 * getEncoded or getEncodedString. In signing modes, init must come before addSignerCertificate,
 * because signers are only created when the mode is already 2 or 3.
 */
package com.sg.welleza.api.cms;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.DataGenerator;
import com.sg.welleza.api.pkcs7.P7Utillities;
import com.sg.welleza.api.pkcs7.SignedDataCommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class CMSSignedDataGenerator extends SignedDataCommon implements DataGenerator {

	// 0: digest, content embedded; 1: digest, content detached;
	// 2: signer, content embedded; 3: signer, content detached
	private int               type;
	/**
	 * Filled only in modes 0 and 2 and emitted as the embedded data octet string.
	 */
	private ByteArrayOutputStream contents;
	/**
	 * Holds SGCertificateSet entries whose index i matches index i in signers when signers are
	 * created.
	 */
	private List              signerCerts = new ArrayList();
	private String            digestAlgorithm;
	private SGMessageDigest        digester = null;
	/**
	 * Stays null until a signer is added while the mode is 2 or 3.
	 */
	private List              signers = null;
	
	/**
	 * Default constructor. Digest algorithm is set as SHA1.
	 */
	public CMSSignedDataGenerator() {
		this("SHA1");
	}
	
	/**
	 * Constructor
	 */
	public CMSSignedDataGenerator(String digestAlgorithm) {
		// No digester exists yet; init must run before update in the digest modes.
		type        = 0;
		contents    = new ByteArrayOutputStream();
		this.digestAlgorithm = digestAlgorithm;
	}
	
	/**
	 * Add a signer certificate. 
	 */
	public void addSignerCertificate(SGCertificate cert, SGPrivateKey key) throws SGCryptoException {
		if (cert == null || key == null) throw new SGCryptoException("Certificate is NULL");
		
		SGCertificateSet certSet = new SGCertificateSet();
		certSet.setSignCertificate(cert);
		certSet.setSignPrivateKey(key);
		addSignerCertificate(certSet);
	}
	
	/**
	 * Add a signer CertificateSet.
	 */
	public void addSignerCertificate(SGCertificateSet certSet) throws SGCryptoException {
		signerCerts.add(certSet);
		
		if (type == 2 || type == 3) {
			if (signers == null) signers = new ArrayList();
			
			// The algorithm name is composed from both parts, so "SHA1" with an RSA key gives
			// "SHA1withRSA".
			SGSigner signer = new SGSigner(digestAlgorithm+"with"+certSet.getSignCertificate().getKeyAlgorithm());
			signer.init(certSet.getSignPrivateKey(), certSet.getSignCertificate());
			signers.add(signer);
		}
	}

	public void addSignerCertificate(PublicKey pubkey, SGPrivateKey key) throws SGCryptoException {
		if (pubkey == null || key == null) throw new SGCryptoException("Certificate is NULL");

		// Wraps the public key's encoding as a "RAW" certificate, which getEncoded later leaves
		// out of the certificates set.
		SGCertificateFactory cf = SGCertificateFactory.getInstance("RAW");
		SGCertificate cert = cf.generateCertificate(pubkey.getEncoded());
		addSignerCertificate(cert, key);
	}

	@Override
	public byte[] doFinal() {
		// Produces no output; all structure is built in getEncoded.
		return new byte[0];
	}

	@Override
	public byte[] doFinal(byte[] buffer) throws SGPkcs7Exception {
		// Only processes the final chunk; nothing is finished here.
		return update(buffer);
	}
	
	@Override
	public byte[] doFinal(byte[] buffer, int off, int len) throws SGPkcs7Exception {
		return update(buffer, off, len);
	}

	@Override
	public byte[] getEncoded() throws SGPkcs7Exception {
		// Null in the signing modes, since init creates no digester there.
		byte[] digest = (this.digester == null) ? null : digester.digest();
		byte[] c = contents.toByteArray();
		try {
			//Create SignedData
			ASN1EncodableVector signerInfo   = new ASN1EncodableVector();
			ASN1EncodableVector certificates = new ASN1EncodableVector();
			for (int i=0; i<signerCerts.size(); i++) {
				SGCertificateSet certSet = (SGCertificateSet)signerCerts.get(i);
				// RAW certificates carry no real certificate encoding, so they still get a signer
				// info but no certificate entry.
				if (!certSet.getSignCertificate().getType().equalsIgnoreCase("RAW"))
					certificates.add(ASN1Object.fromByteArray(certSet.getSignCertificate().getEncoded()));

				try {
					// Relies on signers being in the same order as signerCerts, so the i-th
					// signature belongs to the i-th certificate set.
					byte[] signature = (type == 2 || type == 3) ? ((SGSigner)signers.get(i)).sign() : null;
					signerInfo.add(getSignerInfo(null, 
							                     certSet.getSignCertificate(), 
							                     certSet.getSignPrivateKey(), 
							                     digestAlgorithm, 
							                     digest, 
							                     signature));
				} catch (SGCryptoException ex) {
					throw new SGPkcs7Exception(ex);
				} catch (SGException ex) {
					throw new SGPkcs7Exception(ex);
				}
			}

			//Add Digest Algorithm
			DERSet digestAlgorithms;
			// Advertises a single digest algorithm with NULL parameters, with its OID looked up by
			// name.
			digestAlgorithms = new DERSet(new AlgorithmIdentifier(new DERObjectIdentifier(OID.getAlgOid(digestAlgorithm)), new DERNull()));

			//Add ContentInfo
			ContentInfo contentData = null;
			if ( type == 0 || type == 2 ) {
				contentData = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(c));
			} else {
				// Detached modes keep the data content type but carry no content bytes.
				contentData = new ContentInfo(CMSObjectIdentifiers.data, null);
			}

			SignedData sigData = new SignedData(digestAlgorithms, contentData, new DERSet(certificates), null, new DERSet(signerInfo));
			// The outer ContentInfo is tagged signedData and DER encoded as a whole.
			return new ContentInfo(CMSObjectIdentifiers.signedData, sigData).getDEREncoded();
		} catch (IOException ex) {
			throw new SGPkcs7Exception(ex.getMessage());
		}
	}

	public String getEncodedString() throws SGPkcs7Exception {
		return P7Utillities.toPEM(getEncoded());
	}
	
	/**
	 * Initializes with type 0 (digest, content embedded).
	 */
	public void init() throws SGPkcs7Exception {
		init(0);
	}
	
	public void init(int type) throws SGPkcs7Exception {
		this.type = type;
		// Each init in a digest mode replaces the digester, which discards any earlier hashing.
		if ( type == 0 || type == 1 ) {
			try {
				digester = new SGMessageDigest(digestAlgorithm);
			} catch (SGCryptoException ex) {
				throw new SGPkcs7Exception("sg.pkcs7.sysmetricKeyEncryptionFail", ex);
			}
		}
	}

	public void reset() {
		// Clears only the mode and buffered content; digester, signers and signerCerts are kept.
		this.type = 0;
		contents.reset();
	}

	@Override
	public byte[] update(byte[] buffer) throws SGPkcs7Exception {
		return update(buffer, 0, buffer.length);
	}

	@Override
	public byte[] update(byte[] buffer, int off, int len) throws SGPkcs7Exception {
		// Buffers the content only in the embedding modes.
		if ( type == 0 || type == 2 )
			contents.write(buffer, off, len);
		
		if ( type == 2 || type == 3 ) {
			try {
				for (int i=0; i<signers.size(); i++) {
					((SGSigner)signers.get(i)).update(buffer, off, len);
				}
			} catch (SGCryptoException ex) {
				throw new SGPkcs7Exception(ex);
			}
		} else {
			// Modes 0 and 1, and any other value, hash a copy of just the given slice.
			byte[] data = copyBytes(buffer, off, len);
			digester.update(data);
		}
		
		// Echoes the processed slice back to the caller; for example, off=2 and len=3 returns
		// those 3 bytes.
		byte[] b = new byte[len];
		System.arraycopy(buffer, off, b, 0, len);
		return b;
	}
}
