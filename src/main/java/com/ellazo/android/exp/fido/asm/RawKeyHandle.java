/*
 * Holds the secrets of one key handle and converts them to and from an encrypted byte form.
 * encrypt joins the fields behind one-byte or two-byte length prefixes and encrypts the result
 * under a wrap key. decryptAndParse decrypts with that wrap key and reads the fields back in the
 * same order. The layout is version, access token, private key, a secondary key read only when the
 * version byte is 2, user name and key id, with encryption itself done by CryptoHelper.
 */
package com.ellazo.android.exp.fido.asm;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;
import com.ellazo.android.exp.fido.uaf.util.TLVHelper;

import java.util.Arrays;

public class RawKeyHandle {
  
  private final static String TAG = RawKeyHandle.class.getSimpleName();
  private byte[] kHAccessToken;
  private byte[] uPrivKey;
  /**
   * Filled by decryptAndParse only for version-2 handles and null otherwise.
   */
  private byte[] secondaryKey; //optional
  private byte[] userName;
  private byte[] keyId;
  
  public RawKeyHandle(){
	  
  }
  
  //wrapKey로 복호화한 RawKeyHandle을 해석한다
  public static RawKeyHandle decryptAndParse(byte[] wrappedKeyHandle, byte[] wrapKey) throws AuthException{
	  byte[] rawKeyHandle = null;
	  try{
		  // Decryption failures are logged and rethrown unchanged to the caller.
		  rawKeyHandle = CryptoHelper.decryptwithWrapKey(wrappedKeyHandle, wrapKey);
	  }catch(AuthException e){
		  e.printStackTrace();
		  Logger2.d("KICA_AUTH", "RawKeyHandle을 복원하는데 실패함");
		  throw e;
	  }
	  
	  // Byte 0 is the version; only the value 2 changes the layout, by adding the secondary key
	  // section.
	  int version = rawKeyHandle[0];
	  int accessTokenLength = rawKeyHandle[1];
	  int start;
	  // Byte 1 gives the access token length; start then tracks the offset of the next field
	  // through the rest of the buffer.
	  byte[] kHAccessToken = ByteHelper.copyByteArray(rawKeyHandle, 2, accessTokenLength);
	  start = 2 + accessTokenLength;
	  byte[] secondaryKey = null;
	  short uPrivKeyLength;
	try {
		// The private key length is a 2-byte value, unlike the single-byte lengths of the token,
		// user name and key id.
		uPrivKeyLength = TLVHelper.getShortValue(rawKeyHandle, start);
	} catch (AuthException e) {
		e.printStackTrace();
        Logger2.d("KICA_AUTH", "개인키 크기를 조회하는데 실패함");
        throw e;
    }
	  
	  start += 2; 
	  byte[] uPrivKey = ByteHelper.copyByteArray(rawKeyHandle, start, uPrivKeyLength);
	  start += uPrivKeyLength;
	  short secondaryKeyLegth;
	  if (version == 2) {
	    try {
	    	secondaryKeyLegth = TLVHelper.getShortValue(rawKeyHandle, start);
		} catch (AuthException e) {
            e.printStackTrace();
            Logger2.d("KICA_AUTH", "개인키 크기를 조회하는데 실패함");
            throw e;
	    }
	    start += 2;
	    secondaryKey = ByteHelper.copyByteArray(rawKeyHandle, start, secondaryKeyLegth);
	    start += secondaryKeyLegth;
	  }
	  
	  // User name and key id each have a one-byte length prefix; the key id is the last field, and
	  // nothing after it is read.
	  int userNameLength = rawKeyHandle[start];
	  start += 1; //길이만큼을 ++
	  
	  byte[] userName = ByteHelper.copyByteArray(rawKeyHandle, start, userNameLength);
	  start += userNameLength;//실제 userName값만큼++
	  
	  int keyIDLentgh = rawKeyHandle[start];
	  start += 1;
	  
	  byte[] keyID = ByteHelper.copyByteArray(rawKeyHandle, start, keyIDLentgh);
	  // The version number is not stored; the object keeps it only as whether secondaryKey is set.
	  RawKeyHandle result = new RawKeyHandle();
	  result.setKHAccessToken(kHAccessToken);
	  result.setUPrivKey(uPrivKey);
	  if(secondaryKey != null) result.setSecondaryKey(secondaryKey);
	  result.setUserName(userName);
	  result.setKeyId(keyID);
	  return result;
  }
  
	public final byte[] getKeyId() {
		return keyId;
    } 
	
    /**
     * Example without a secondary key: a 4-byte token, 32-byte private key, 5-byte user name and
     * 16-byte key id give 1+1+4+2+32+1+5+1+16 = 63 bytes before encryption.
     */
    public final byte[] encrypt(byte[] wrapKey) throws AuthException {
      short secondaryKeyLegth = 0;
      // With a non-empty secondaryKey the version byte becomes 2, and its 2-byte length and bytes
      // go between the private key and the user name, as the version-2 branch of decryptAndParse
      // expects.
      byte[] version = new byte[]{1};
      byte accessTokenLength = (byte) kHAccessToken.length;
      short uPrivKeyLength = (short) uPrivKey.length;
      byte[] secondaryKeyLength = null;
      if (secondaryKey != null) {
          version[0] = 2;
          secondaryKeyLegth = (short) secondaryKey.length;
        }
        
        byte userNameLength = (byte) userName.length;
        byte keyIDLentgh = (byte) keyId.length;
        
        byte[] accessTokenLen = new byte[]{accessTokenLength};
        byte[] uPrivKeyLen = TLVHelper.convertBytes(uPrivKeyLength);
        if (secondaryKeyLegth != 0) secondaryKeyLength = TLVHelper.convertBytes(secondaryKeyLegth);
        byte[] userNameLen = new byte[]{userNameLength};
        byte[] keyIDLen = new byte[]{keyIDLentgh};
        byte[] finalChallengeParametersFields = null;
        // The field order must match decryptAndParse exactly, because the reader has no tags and
        // relies on offsets alone.
        if (secondaryKeyLength == null) {
          finalChallengeParametersFields = ByteHelper.mergeMultipleByteArray(
          version, accessTokenLen, 
          kHAccessToken, 
          uPrivKeyLen, 
          uPrivKey, 
          userNameLen, 
          userName, 
          keyIDLen, 
          keyId);
        } else {
          finalChallengeParametersFields = ByteHelper.mergeMultipleByteArray(
          version, 
          accessTokenLen, 
          kHAccessToken, 
          uPrivKeyLen, 
          uPrivKey, 
          secondaryKeyLength, 
          secondaryKey, 
          userNameLen, 
          userName, 
          keyIDLen, 
          keyId);
        }
        try {
      	    // The joined bytes are encrypted under wrapKey, and failures are logged and rethrown
      	    // as in decryptAndParse.
      	    return CryptoHelper.encryptwithWrapKey(wrapKey, finalChallengeParametersFields);
    	  }catch (AuthException e) {
    		e.printStackTrace();
    		Logger2.d("KICA_AUTH", "RawKeyhandle을 암호화하는데 실패함");
    		throw e;
    	  }
    }
    public final void setKeyId(byte[] keyId) {
      this.keyId = keyId;
    }
    public final byte[] getKHAccessToken() {
      return kHAccessToken;
    }
    public final void setKHAccessToken(byte[] kHAccessToken) {
      this.kHAccessToken = kHAccessToken;
    }
    public final byte[] getUserName() {
      return userName;
    }
    public final void setUserName(byte[] userName) {
    	this.userName = userName;
    }
    public final byte[] getUPrivKey() {
      return uPrivKey;
    }
    public final void setUPrivKey(byte[] uPrivKey) {
      this.uPrivKey = uPrivKey;
    }
    public final byte[] getSecondaryKey() {
      return secondaryKey;
    }
    public final void setSecondaryKey(byte[] secondaryKey) {
      this.secondaryKey = secondaryKey;
    }
    @Override
    public String toString() {
    	return "RawKeyHandle [kHAccessToken=" + Arrays.toString(kHAccessToken) + ", uPrivKey=" + Arrays.toString(uPrivKey) + ", userName=" + Arrays.toString(userName) + ", keyId=" + Arrays.toString(keyId) + "]";
    }
}
