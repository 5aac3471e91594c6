/*
 * Creates SGSecretKey objects from random bytes, JCA keys or raw arrays, and converts them to and
 * from a DER SEQUENCE holding the key under context tag [0] and the IV under tag [1]. Every
 * generate overload ends in generate(byte[], byte[]), which passes the arrays to the key without
 * copying them. wrap first encodes a key with translate, then RSA-encrypts that encoding with an
 * SGRsaCipher initialised from the certificate.
 */
package com.sg.welleza.api.crypto;

import lombok.SneakyThrows;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.security.Key;

/**
 * <p>대칭키 생성 및 인코딩</p>
 * 
 */
public class SGSecretKeyFactory {
	private static SGSecretKeyFactory instance = null;
	private SGRandom random = new SGRandom();
	
	private SGSecretKeyFactory() {
		
	}
	
	/**
	 * Lazily creates the single instance; synchronized so two concurrent first calls cannot each
	 * build one.
	 */
	public synchronized static SGSecretKeyFactory getInstance() {
		if(instance==null) {
			instance  = new SGSecretKeyFactory();
		}
		return instance;
	}
	
	public SGSecretKey generate(int keyLen) {
		byte[] key = random.generate(keyLen);
		return generate(key, null);
	}

	public SGSecretKey generate(int keyLen, int ivLen) {
		return generate(random.generate(keyLen), random.generate(ivLen));
	}
	
	public SGSecretKey generate( Key key ) {
		return generate( key.getEncoded( ), null );
	}

	public SGSecretKey generate( Key key, byte[] iv ) {
		return generate( key.getEncoded( ), iv );
	}

	public SGSecretKey generate( byte[] data ) {
		return generate( data, null );
	}

	/**
	 * Copies length bytes starting at offset into a fresh array, so later changes to data do not
	 * reach the key; no IV is set.
	 */
	public SGSecretKey generate( byte[] data, int offset, int length ) {
		final byte[] key = new byte[length];
		System.arraycopy(data, offset, key, 0, length);
		return generate( key );
	}

	public SGSecretKey generate( byte[] key, byte[] iv ) {
		
		return new SGSecretKey( key, iv );
	}
	
	public SGSecretKey translate(byte[] data ) {
		byte[] key = null;
		byte[] iv = null;
        int i;
        try {
        	ASN1Sequence seq = ASN1Sequence.getInstance( ASN1Object.fromByteArray( data ) );
        	// Elements with other tag numbers are skipped, a missing tag leaves key or iv null,
        	// and a repeated tag keeps its last value.
        	for( i = 0; i < seq.size( ); i++ ) {
        		ASN1TaggedObject obj = ASN1TaggedObject.getInstance( seq.getObjectAt( i ) );
        		if( obj.getTagNo( ) == 0 ) {
        			key = (ASN1OctetString.getInstance( obj.getObject( ) )).getOctets(); 
        		}else if( obj.getTagNo( ) == 1 ) {
        			iv = (ASN1OctetString.getInstance( obj.getObject( ) )).getOctets( ); 
        		}
        	}
        }catch( IOException e ) {
        	throw new IllegalArgumentException("Illegal encoded key data: "+ e.getMessage( ));
        }
        return new SGSecretKey(key, iv);
	}
	
	public byte[] translate(SGSecretKey key) {
		ASN1EncodableVector vec = new ASN1EncodableVector( );
		// Null parts are left out, so a key without an IV encodes as a one-element sequence.
		if(key.getKey( ) !=null) vec.add(new DERTaggedObject(0, new DEROctetString( key.getKey( ) ) ));
		if(key.getIv( ) !=null) vec.add(new DERTaggedObject(1, new DEROctetString(key.getIv( ) )));
		return (new DERSequence( vec )).getDEREncoded( );
	}
	
	@SneakyThrows
	public byte[] wrap(SGCertificate kek, SGSecretKey key) {
    	SGRsaCipher cipher = new SGRsaCipher("RSA");
    	cipher.init(kek);
    	return cipher.doFinal(translate(key));
    }
}
