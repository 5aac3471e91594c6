/*
 * Picks a block cipher implementation from a transformation string such as AES/CBC/NoPadding and
 * forwards key, IV, encrypt and decrypt calls to it. The constructor chooses AESCipher or
 * ARIACipher once, and every public method then delegates to that single instance. main runs
 * encrypt-then-decrypt round trips for each mode shown.
 */
package kr.co.solledor.sasapi.crypt.customcipher;

import java.security.InvalidAlgorithmParameterException;

import kr.co.solledor.sasapi.util.Convertor;

public class CustomCipher {

    /**
     * Set only by the constructor. It stays null when the algorithm name is not recognised, so
     * every later delegating call then throws NullPointerException.
     */
    private AbstractCustomCipher cipherImpl;

    public CustomCipher(String algparam) {

        try {

        	//AES/CBC/NoPadding
        	String[] definition = algparam.split("/");
        	// Input with fewer than three slash-separated parts makes these index reads throw
        	// ArrayIndexOutOfBoundsException, which the catch below does not handle.
        	String algorithm  = definition[0];
        	String mode        = definition[1];
        	String pad        = definition[2];


        	// The algorithm name is matched case-insensitively, so aria/CBC/NoPadding selects
        	// ARIACipher. Mode and padding are rejoined unchanged, e.g. CBC/NoPadding.
        	if(algorithm.toUpperCase().equals("AES")) {
            	this.cipherImpl = new AESCipher(mode + "/" + pad);
            } else if(algorithm.toUpperCase().equals("ARIA")) {
            	cipherImpl = new ARIACipher(mode + "/" + pad);
            } else {

            	//algorithm error
            	throw new InvalidAlgorithmParameterException("invalid algorithm parameter : " + algparam );
            }


        } catch (InvalidAlgorithmParameterException e) {

        	 // The exception is only printed, so construction still returns normally with no
        	 // implementation chosen.
        	 e.printStackTrace();
        }

    }

    /**
     * Each round trip sets key and IV on a new instance before encrypting, then decrypts the
     * result with that same instance.
     */
    public static void main(String[] args) {

    	byte[] keyBytes = "aaaaaaaaaaaaaaaa".getBytes();
    	byte[] ivBytes = "bbbbbbbbbbbbbbbb".getBytes();

    	byte[] data    = "1234567890abcdef".getBytes();


    	CustomCipher aesCipher  = new CustomCipher( "AES/CBC/NoPadding" );
    	aesCipher.setKey( keyBytes );
    	aesCipher.setIV( ivBytes );

    	byte[] aesEncryptedData = aesCipher.encrypt( data );
    	System.out.println( "aes cbc enc :" + Convertor.byteArrayToHex( aesEncryptedData ) );

    	byte[] aesDecryptedData = aesCipher.decrypt( aesEncryptedData );
    	System.out.println( "aes cbc dec :" +  new String( aesDecryptedData ) );


    	aesCipher  = new CustomCipher( "AES/ECB/NoPadding" );
    	aesCipher.setKey( keyBytes );
    	aesCipher.setIV( ivBytes );

    	aesEncryptedData = aesCipher.encrypt( data );
    	System.out.println( "aes ecb enc :" + Convertor.byteArrayToHex( aesEncryptedData ) );

    	aesDecryptedData = aesCipher.decrypt( aesEncryptedData );
    	System.out.println( "aes ecb dec :" +  new String( aesDecryptedData ) );



    	CustomCipher ariaCipher = new CustomCipher( "ARIA/CBC/NoPadding" );

    	data =  Convertor.hexToByteArray("");

    	byte[] encKey = new byte[]{};
    	byte[] encIV  = new byte[]{};

    	ariaCipher.setKey( encKey );
    	ariaCipher.setIV( encIV );

    	byte[] ariaEncryptedData = ariaCipher.encrypt( data );
    	System.out.println( "aria cbc enc :" + Convertor.byteArrayToHex( ariaEncryptedData ) );

    	byte[] ariaDecryptedData = ariaCipher.decrypt( ariaEncryptedData );
    	System.out.println( "aria cbc dec :" +  Convertor.byteArrayToHex( ariaDecryptedData ) );
    }

    /**
     * The output depends wholly on the selected implementation's mode and padding.
     */
    public byte[] decrypt(byte[] data) {

        return cipherImpl.decrypt(data);
    }

    public byte[] encrypt(byte[] data) {

        return cipherImpl.encrypt(data);
    }

    public void setIV(byte[] iv) {

        cipherImpl.setIV(iv);
    }

    public void setKey(byte[] key) {

        cipherImpl.setKey(key);
    }
}
