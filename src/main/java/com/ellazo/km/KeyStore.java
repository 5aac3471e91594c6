/*
 * Loads signing and key-management certificate and private-key pairs named in a CryptoConfig into
 * a process-wide singleton, and uses them to protect data with a per-process symmetric key. The
 * constructor runs init, which fills ordering and certMap and keys the HMAC, and then initCipher,
 * which derives a random ARIA key and IV, builds the two ciphers and, when at least one id was
 * loaded, wraps that key with a certificate of the first id. encrypt pairs the ciphertext with the
 * wrapped key in an EncryptedKey DER sequence. decrypt reverses this, unwrapping a foreign wrapped
 * key with the first id's KM private key. The transform methods move secret and private keys to
 * and from their KM handle forms.
 */
package com.ellazo.km;

import com.ellazo.crypto.config.CertificateInfo;
import com.ellazo.crypto.config.ConfigException;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.km.kd.KDParamsGeneratorFactory;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import com.ellazo.logging.Logger;
import com.ellazo.logging.LoggerFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGHMac;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGEnvCipher;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * 설정파일에 지정된 인증서와 개인키를 읽어 보관하는 singleton 키 저장소.
 */
final class KeyStore extends CipherFunctions
{
    /**
     * Selects the signing member of an SGCertificateSet; KM_CERT or any other value selects the KM
     * member. The same number is the suffix of an Alias string.
     */
    public static final int SIGN_CERT = 0;
    public static final int KM_CERT = 1;
       
    //placeholder 값
    static final byte[] salt = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};    
    private static Logger log = LoggerFactory.getInstance().getLogger(KeyStore.class);
    
    /**
     * Set once by initStore under the class lock; getInstance throws until then.
     */
    static KeyStore instance = null;

    SGBlockCipher encrypter = null;
    SGBlockCipher decrypter = null;

    /**
     * The session key's encoding wrapped with a certificate public key by initCipher. It stays
     * null when no certificate was loaded, which makes encrypt throw and sends every decrypt to
     * the unwrapping path.
     */
    byte[] encryptedKmKeyInfo;
    
    /**
     * Keyed in init from a digest of the first id's signing key, so MAC values repeat across
     * restarts that load the same first signing key.
     */
    SGHMac kmMac = null;

    /**
     * Certificate ids in the order they were loaded; element 0 is the default id used by the
     * single-argument getters. Ids whose keystore type init skips never appear here.
     */
    ArrayList ordering = new ArrayList();
    
    /**
     * Maps each loaded id to its SGCertificateSet; every id in ordering has an entry, so lookups
     * through ordering.get(0) find a set.
     */
    HashMap certMap = new HashMap();
    
    /**
     * init must run first, because initCipher reads ordering and certMap to choose the wrapping
     * certificate.
     */
    private KeyStore(CryptoConfig config) throws ConfigException, SGCryptoException, IOException
    {
    	init(config);
    
    	initCipher();
    }
    
    public static KeyStore getInstance()
    {
        if(instance == null)
            throw new IllegalStateException("Key manager is not initialized!");
        
        return instance;
    }
    
    /**
     * The key and IV come from 32 fresh random salt bytes and 1024 iterations, so each instance
     * gets a different session key. Data written by another instance is readable only through the
     * wrapped key it carries.
     */
    private void initCipher() throws SGCryptoException
    {
        SGSecretKey secretKey;
        ParametersWithIV params;
        
        try
        {
            params = (ParametersWithIV)KDParamsGeneratorFactory.getInstance().getParameterGenerator(
                            0,
                            "SHA1",
                            new KDParamsGeneratorFactory.DerivationParameters(
                                    null,
                                    SGRandom.generateRandom(32),    //salt
                                    1024                            //iteration count
                                    ))
                    .generateDerivedParameters(16, 16);
        }
        catch(NoSuchAlgorithmException e)
        {
            // Both lookup failures are rethrown as SGCryptoException, so callers handle a single
            // crypto exception type.
            throw new SGCryptoException(e);
        }
        catch(NoSuchProviderException e)
        {
            throw new SGCryptoException(e);
        }

        secretKey = new SGSecretKey(
        		((KeyParameter)params.getParameters()).getKey(), 
        		params.getIV());
        
        //KM에서 사용할 Cipher는 ARIA/CBC/PKCS5로 고정되어 있다.
        encrypter = new SGBlockCipher("ARIA/CBC/PKCS5");
		// Encryption and decryption use separate cipher instances built from the same secret key,
		// so neither one's mode has to be switched.
		encrypter.init(SGBlockCipher.ENCRYPT_MODE, secretKey);    //암호화 모드
		
        decrypter = new SGBlockCipher("ARIA/CBC/PKCS5");
		decrypter.init(SGBlockCipher.DECRYPT_MODE, secretKey);    //복호화 모드
        
        // The guard keeps getCertificate(int) from calling ordering.get(0) on an empty list. The
        // KM certificate of the first id is preferred, with its signing certificate as the
        // fallback.
        if(this.ordering.size() > 0)
        {
            //TODO 키관리자가 항상 서명용 인증서를 가지고 있다는 보장은 없다. 
            this.encryptedKmKeyInfo = encryptRSA((this.getCertificate(KM_CERT) != null ? this.getCertificate(KM_CERT) : this.getCertificate(SIGN_CERT)),
                    secretKey.getEncoded());
        }

        //리소스 정리를 위해
        System.gc();
    }
    
	/**
	 * Keys the shared HMAC that digest uses; init calls this as its last step.
	 */
	private void initMac(SGSecretKey secretKey) throws SGCryptoException
	{
		kmMac = new SGHMac("HMACwithSHA1");
		kmMac.init(secretKey);
	}
    
    /**
     * Synchronized so concurrent first calls build one instance; later calls with another config
     * change nothing.
     */
    protected static synchronized void initStore(CryptoConfig config) throws ConfigException, SGCryptoException, IOException
    {
        if(instance == null)
            instance = new KeyStore(config);
    }
    
    /* EncryptedKey DER
     * 
     * SEQUENCE ::= 
     *  {
     *      secretKey   OCTET STRING,
     *      systemKey   OCTET STRING
     *  }
     * 
     */
    public class EncryptedKey extends ASN1Encodable
    {
        /**
         * In encrypt, secretKey holds the symmetric ciphertext of the data and systemKey holds the
         * wrapped session key.
         */
        private ASN1OctetString secretKey;
        private ASN1OctetString systemKey;
        
        public EncryptedKey(ASN1OctetString secretKey, ASN1OctetString systemKey)
        {
            this.secretKey = secretKey;
            this.systemKey = systemKey;
        }
        
        public EncryptedKey(ASN1Sequence seq)
        {
            // Anything but exactly two elements is rejected before the elements are read; a
            // three-element sequence, for example, throws here.
            if(seq.size() != 2)
                throw new IllegalArgumentException("Illegal EncryptedKey data!");
            
            secretKey = DEROctetString.getInstance(seq.getObjectAt(0));
            systemKey = DEROctetString.getInstance(seq.getObjectAt(1));
        }
        
        public EncryptedKey(byte[] encodedData) throws IOException
        {
            // Malformed bytes raise IOException from fromByteArray; a top-level value that is not
            // a sequence is rejected by getInstance.
            this(DERSequence.getInstance(ASN1Object.fromByteArray(encodedData)));
        }
        
        public EncryptedKey(byte[] secretKey, byte[] systemKey)
        {
            this(new DEROctetString(secretKey), new DEROctetString(systemKey));
        }
        
        public byte[] getSecretKey()
        {
            return this.secretKey.getOctets();
        }
        
        public byte[] getSystemKey()
        {
            return this.systemKey.getOctets();
        }

        /**
         * Encodes the two octet strings in field order, the same order the sequence constructor
         * reads them.
         */
        public DERObject toASN1Object()
        {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(this.secretKey);
            v.add(this.systemKey);
            
            return new DERSequence(v);
        }
    }
    
    /*
     * 암호화 방법은
     * 1. 초기화 시 만든 대칭키로 입력 데이터를 암호화한다.
     * 2. 인증서의 PublicKey로 암호화해 둔 대칭키와 합쳐(ASN.1) 반환한다.
     */
    byte[] encrypt(byte[] src)
    {
        try
        {
            // Without a wrapped key the output would carry no way to recover the session key, so
            // encryption is refused.
            if(this.encryptedKmKeyInfo == null)
                throw new IllegalStateException("the certificate was not registed !");
            
        	// The CipherFunctions overload encrypts with the shared encrypter, and the ciphertext
        	// and the wrapped key become the two octet strings of the DER result.
        	return new EncryptedKey(encrypt(encrypter, src), this.encryptedKmKeyInfo).getDEREncoded();
        }
        catch(SGCryptoException e)
        {
        	// Crypto failures become unchecked, so callers see IllegalStateException rather than
        	// SGCryptoException.
        	throw new IllegalStateException("SystemKey Encryption Failure: " + e.getMessage());
        }
    }

    /*
     * 복호화 방법은
     * 1. 입력에서 각각의 데이터를 분리한다.
     * 2. 현재 대칭키로 데이터 복호화를 시도한다.
     * 3. 실패하면 KM용 PrivateKey로 함께 들어있는 대칭키를 복호화하고, 그 대칭키로 데이터를 복호화하여 반환한다.
     */
    byte[] decrypt(byte[] src)
    {
        EncryptedKey encKey;
        
        try
        {
            encKey = new EncryptedKey(src);
        }
        catch(IOException e)
        {
            // Parse failures surface as IllegalArgumentException carrying the parser's message.
            throw new IllegalArgumentException("Illegal EncryptedKey data: " + e.getMessage());
        }
        
        //처음에 가정한 대칭키로 복호화를 시도하고
        try
        {
            // This is used only for data whose wrapped key matches this process's wrapped key. Any
            // other wrapped key, or a padding or decrypt failure, means the data came from another
            // key, so the key carried in the input is recovered instead.
            if(!Arrays.equals(encKey.getSystemKey(), this.encryptedKmKeyInfo))
                throw new SGCryptoException(new IllegalArgumentException("Wrapped key differs from the current key"));
            // Fast path, taken only when the wrapped key matches, using the decrypter built in
            // initCipher.
            return decrypt(decrypter, encKey.getSecretKey());
        }
        catch(SGCryptoException e)
        {
            // Fallback: the KM private key of the first loaded id unwraps the carried key. If no
            // id was loaded, ordering.get(0) throws IndexOutOfBoundsException here.
            SGSecretKey newSecretKey = SGSecretKeyFactory.getInstance().generate(
                decryptRSA(getDefaultPrivateKey(KM_CERT),    //비대칭키로 복호화한 대칭키로 복호화하고 
                encKey.getSystemKey())); 
            
            try
            {
                // The key-based overload is used because the shared decrypter holds only this
                // process's session key.
                return decrypt(newSecretKey, encKey.getSecretKey());
            }
            catch(SGCryptoException ex)
            {
                throw new IllegalArgumentException("SecretKey Decryption Failure: " + ex.getMessage());
            }
        }
    }
    
    /*
     * HMACwithSHA1로 입력 데이터의 MAC을 계산하여 반환한다.
     */
    public synchronized byte[] digest(byte[] source)
    {
        // update and digest share one SGHMac instance, so calls are serialized to keep inputs apart.
        kmMac.update(source);
        return kmMac.digest();
    }
    
    public SGCertificate getCertificate(int type)
    {
        // Uses the first loaded id; with no ids loaded, ordering.get(0) throws
        // IndexOutOfBoundsException.
        return this.getCertificate((String)this.ordering.get(0), type);
    }
    
    public SGCertificate getCertificate(String id, int type)
    {
        SGCertificateSet certSet = (SGCertificateSet)this.certMap.get(id);
        
        if(certSet == null)
            return null;
        
        // Only SIGN_CERT picks the signing certificate; KM_CERT or any other value returns the KM
        // certificate. An unknown id gives null instead.
        return (type == SIGN_CERT ? certSet.getSignCertificate() : certSet.getKmCertificate() );
    }
    
    SGPrivateKey getDefaultPrivateKey(int type)
    {
        // No null check is needed here because init puts every id it adds to ordering into certMap
        // as well.
        SGCertificateSet certSet = (SGCertificateSet)this.certMap.get(this.ordering.get(0));
        
        return (type == SIGN_CERT ? certSet.getSignPrivateKey() : certSet.getKmPrivateKey() );
    }
    
    public String getPassword(CertificateInfo.Certificate cert) throws ConfigException, IOException
    {
        String password = null;
        
        // A password file takes precedence over inline text. File bytes are decoded with the
        // platform default charset and not trimmed, so a trailing newline becomes part of the
        // password.
        if((password = cert.getPassword().getFileName()) != null)
            password = new String(SGFile.readBytes(password));
        else if((password = cert.getPassword().getTextData()) == null)
            throw new ConfigException("cannot find password in '" + cert.getId() + "' certficate") ;
        
        // encpasswd values are decrypted with SGEnvCipher, plain values are used as read, and any
        // other type is a configuration error. Both type names are matched ignoring case.
        String type = cert.getPassword().getEncodeType();
        
        if(type.equalsIgnoreCase("encpasswd"))
        {
        	try{
        		password = SGEnvCipher.decrypt(password);
        	}catch(Exception e)
        	{
        		// Any failure from SGEnvCipher is wrapped, so callers see only ConfigException for
        		// password problems.
        		throw new ConfigException("password decrypt failure:",e);
        	}
        }
        else if(!type.equalsIgnoreCase("plain"))
            throw new ConfigException("Unknown password type in '" + cert.getId() + "' certficate !");
        
        return password;
    }
    
    /**
     * Returns a handle that names the key by alias rather than holding it; transform(KMPrivateKey)
     * resolves the handle back.
     */
    public KMPrivateKey getPrivateKey(int type)
    {
        return getPrivateKey((String)this.ordering.get(0), type);
    }
    
    public KMPrivateKey getPrivateKey(String id, int type)
    {
        // For example, id web with KM_CERT gives the alias web_1.
        return new KMPrivateKey((new Alias(id, type)).toString());
    }
    
    SGPrivateKey getPrivateKey(String alias)
    {

		// An alias whose id was never loaded yields null rather than an exception.
		Alias a = new Alias(alias);
		SGCertificateSet certSet = (SGCertificateSet)this.certMap.get(a.getId());
        
        if(certSet == null)
            return null;
        
        return (a.getType() == SIGN_CERT ? certSet.getSignPrivateKey() : certSet.getKmPrivateKey());
    }
    
    /**
     * Reversible id and type pair written as the id, an underscore and the type number.
     */
    static class Alias
    {
        static final String alias_separator = "_";
        
        String id;
        int type;
        
        public Alias(String alias)
        {
            // lastIndexOf lets ids contain underscores: my_srv_0 splits into id my_srv and type 0.
            // A non-numeric suffix makes parseInt throw NumberFormatException.
            int pos = alias.lastIndexOf(alias_separator);
            
            if(pos < 0)
                throw new IllegalArgumentException("Illegal Alias String, value=" + alias);
            
            this.id = alias.substring(0, pos);
            this.type = Integer.parseInt(alias.substring(pos + 1));
        }
        
        public Alias(String id, int type)
        {
            this.id = id;
            this.type = type;
        }
        
        public String getId()
        {
            return this.id;
        }
        
        public int getType()
        {
            return this.type;
        }
        
        public String toString()
        {
            return this.id + alias_separator + type;
        }
    }
    
    /**
     * Builds one certificate set per configured id, records the loaded ids, and then derives the
     * MAC key from the first signing key or from salt.
     */
    void init(CryptoConfig config) throws ConfigException, SGCryptoException, IOException
    {
        byte[] seed = null;
        
        if(config.getCertificateInfo() != null)
        {
            CertificateInfo certInfo = config.getCertificateInfo();
            List idList = certInfo.getCertificateIds();
            
            for(int i = 0; i < idList.size(); i++)
            {
                String id = (String)idList.get(i);
                
                log.info("Loading Certificate: id=" + id);
                
                CertificateInfo.Certificate cert = certInfo.getCertificate(id);
                
                SGCertificate signCert, kmCert;
                SGPrivateKey signKey, kmKey;
                
                SGCertificateSet certSet = new SGCertificateSet();
                
                // A missing, empty or pkcs8 type reads four separate files under cert.getDir(),
                // and the same password decrypts both private keys.
                if(cert.getKeyStoreType() == null || cert.getKeyStoreType().length() == 0 || cert.getKeyStoreType().equalsIgnoreCase("pkcs8"))
                {		
                    signCert = SGCertificateFactory.getInstance().generateCertificate(
                        SGFile.readBytes(cert.getDir() + SGFile.separator + cert.getSignCertFileName()));
                 
                    signKey = SGKeyFactory.getInstance().generatePrivate(
                        0,
                        SGFile.readBytes(cert.getDir() + SGFile.separator + cert.getSignKeyFileName()),
                        getPassword(cert));

                    log.info("Loading Certificate: Sign Certificate loaded!");
                    
                    kmCert = SGCertificateFactory.getInstance().generateCertificate(
                    		SGFile.readBytes(cert.getDir() + SGFile.separator + cert.getKmCertFileName()));
                    
                    kmKey = SGKeyFactory.getInstance().generatePrivate(
                    		0,
                    		SGFile.readBytes(cert.getDir() + SGFile.separator + cert.getKmKeyFileName()),
                    		getPassword(cert));

                    log.info("Loading Certificate: Km Certificate loaded!");

	            	certSet.setSignCertificate(signCert);
                    certSet.setSignPrivateKey(signKey);
                    certSet.setKmCertificate(kmCert);
                    certSet.setKmPrivateKey(kmKey);
                }
                else if(cert.getKeyStoreType().equalsIgnoreCase("pkcs12"))
                {
                    // For pkcs12, entry 0 is taken as the signing pair and entry 1 as the KM pair,
                    // all opened with one password.
                    SGPKCS12 pkcs12 = new SGPKCS12();
                    String password = getPassword(cert);
                    pkcs12.load(cert.getDir() + SGFile.separator + cert.getKeyStoreName(), password);
                    
	            	try
				{

                    certSet.setSignCertificate(pkcs12.getCertificate(0));
                    certSet.setSignPrivateKey(pkcs12.getPrivateKey(0, password));
                    certSet.setKmCertificate(pkcs12.getCertificate(1));
                    certSet.setKmPrivateKey(pkcs12.getPrivateKey(1, password));
				} catch (SGCertificateException e) {
					// Certificate and PKCS12 errors are converted so that init declares only
					// SGCryptoException.
					throw new SGCryptoException(e);
				} catch (SGPKCS12Exception e) {
					throw new SGCryptoException(e);
				}

                }
                else
                {
                    //그외의 인증서는 KM에서 사용하지 않는다.
                    continue;
                }
                                
                // Only loaded ids reach this point. A repeated id adds a second ordering entry and
                // replaces the earlier set in certMap.
                this.ordering.add(cert.getId());
                this.certMap.put(cert.getId(), certSet);
            }
            
            if(this.ordering.size() > 0)
            {
                //첫번째 id의 서명용 개인키 해시를 MAC 키의 seed로 사용한다.
                SGPrivateKey signKey = getDefaultPrivateKey(SIGN_CERT);
                
                // For an NPKIPrivateKey the inner key's encoding is hashed instead of the
                // wrapper's.
                seed = getSHA1Digest(signKey instanceof NPKIPrivateKey ? ((NPKIPrivateKey)signKey).getPrivateKey().getEncoded() : signKey.getEncoded());
            }
        }
        
        // With no loaded id the MAC key comes from a digest of the static salt, so it is the same
        // in every such process.
        if(seed == null)
            seed = getSHA1Digest(this.salt);
        
        byte[] key = new byte[32];
        // The digest fills the start of a 32-byte key buffer; any bytes past its length keep
        // Java's default zero.
        System.arraycopy(seed, 0, key, 0, seed.length);
        
        initMac(SGSecretKeyFactory.getInstance().generate(key));
    }
    
    public KMSecretKey transform(SGSecretKey secretKey)
    {
        // Only the raw key bytes are encrypted. The IV travels in the clear, and the original key
        // length is stored so the reverse transform can cut the decrypted bytes back to size.
        return new KMSecretKey(encrypt(secretKey.getKey()), secretKey.getIv(), secretKey.getKey().length);
    }
    
    public SGSecretKey transform(KMSecretKey secretKey)
    {
        // The stored key length selects how many bytes of the decrypted data form the key; the IV
        // is the one kept in the clear.
        SGSecretKey key = SGSecretKeyFactory.getInstance().generate(decrypt(secretKey.getEncoded()), 0, secretKey.getKeyLength());
        // Attaches the IV kept in the KMSecretKey to the recovered key bytes.
        return SGSecretKeyFactory.getInstance().generate(key.getKey(), secretKey.getIv());
    }
    
    public SGPrivateKey transform(KMPrivateKey key)
    {
        // Resolves the handle's alias against certMap; the result is null when its id is not
        // loaded.
        return getPrivateKey(key.getAlias());
    }  
}
