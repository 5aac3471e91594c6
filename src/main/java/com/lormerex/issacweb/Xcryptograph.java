/*
 * Wraps the IssacWebAPI symmetric, RSA and hybrid encryption calls in Java methods that check
 * their inputs, catch any exception and turn failure into a sentinel value. The sentinels differ
 * by method: most return null, generateRSAKeyPair returns -1, and hybridDecryptEx returns an empty
 * string on bad input. Byte arrays are passed to the API together with their explicit lengths.
 * decryptMsg_Charset builds on decryptMsg and adds text decoding. The class holds no key or cipher
 * state, so calls need no particular order; the only field is the log tag.
 */
package com.lormerex.issacweb;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * IssacWeb Systask(SEED, ARIA ...) control class
 */
public class Xcryptograph {
    /**
     * The algorithm and mode groups overlap in value (ARIA and ECB are both 1), so a bare number
     * does not say which group it came from.
     */
    public final static int SEED    = 0x0;
    public final static int ARIA    = 0x1;
    public final static int AES     = 0x2;

    public final static int ECB     = 0x1;
    public final static int CBC     = 0x2;
    public final static int CFB     = 0x3;
    public final static int CFB_BYTE    = 0x4;
    public final static int OFB     = 0x5;
    public final static int OFB_BYTE    = 0x6;
    public final static int CTS     = 0x7;
    public final static int CFB1    = 0x8;
    public final static int CTR     = 0x9;
    public final static int MCFB    = 0xA;
    /**
     * Only encryptMsg and encryptMsgEx log under this tag; the other methods log under literal
     * method-name tags.
     */
    private String TAG = "IWAndroid";

    /**
     * RSA Encryption
     * @param msg message
     * @param publickey RSA publickey
     * @return RSA Encrypted message
     */
    public String RSA_Encrypt(byte[] msg, String publickey, int type)
    {
        byte[] enMsg = null;
        // Only negative type values are rejected, so type 0 is accepted and passed through.
        if(msg == null || publickey == null || type < 0) {
            return null;
        }
        try {
            // If the API returns a null array, reading enMsg.length throws a NullPointerException,
            // and the catch below turns that into a null result.
            enMsg = IssacWebAPI.issacweb_RSA_Encrypt(msg, publickey, type);
            // The native result is returned Base64 encoded. Null is returned on failure.
            return IssacWebAPI.Base64Encode(enMsg, enMsg.length);
        } catch(Exception ex) {
            return null;
        }
    }

    public String RSA_Encrypt_native(byte[] msg, String publickey)
    {
        byte[] enMsg = null;
        if(msg == null || publickey == null) {
            return null;
        }
        try {
            // Unlike RSA_Encrypt, the caller gives no type: it is fixed at 2, and the key string
            // is first converted by change_issacweb_publickey.
            enMsg = IssacWebAPI.issacweb_RSA_Encrypt(msg, IssacWebAPI.change_issacweb_publickey(publickey), 2);
            return IssacWebAPI.Base64Encode(enMsg, enMsg.length);
        } catch(Exception ex) {
            return null;
        }
    }
    
    /**
     * Message Decryption
     * @param secmsg Encrypted message
     * @param sessionkey Session key
     * @return Message
     */
    public byte[] decryptMsg(byte[] secmsg, byte[] sessionkey, int type)
    {
        byte[] plainmsg = null;
        if(secmsg == null || sessionkey == null || type < 0) {
            Log.e("decryptMsg", "input parameter is null!!");
            return null;
        }
        try {
            // Both lengths come from the arrays themselves, so the whole of secmsg and sessionkey
            // is always used.
            plainmsg = IssacWebAPI.Decrypt(secmsg, secmsg.length, sessionkey, sessionkey.length, type);
        }catch(Exception ex) {
            Log.e("decryptMsg", String.valueOf(ex.getMessage()));
            // On failure null is returned.
            return null;
        }
        return plainmsg;
    }

    public String decryptMsg_Charset(byte[] secmsg, byte[] sessionkey, int type, String charset)
    {
        String plainmsg = null;
        byte[] dataForDec = null;
        // The input checks and error logging are those of decryptMsg, so a null secmsg or a
        // negative type ends here as null.
        dataForDec = decryptMsg(secmsg, sessionkey, type);
        // decryptMsg returns null when its input check fails or decryption throws.
        if (dataForDec == null) {
            return null;
        }

        try {
            // An unknown charset name throws UnsupportedEncodingException, which is caught here;
            // plainmsg stays null, so the caller gets null, just as with a decryption failure.
            plainmsg = new String(dataForDec, charset);
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return plainmsg;
    }

    public byte[] decryptMsgEx(byte[] secmsg, byte[] sessionkey, int type, int mode, byte[] padd, int paddlen)
    {
        byte[] plainmsg = null;
        if(secmsg == null || sessionkey == null || type < 0) {
            // Unlike the other checks, invalid input is logged here at info level.
            Log.i("decryptMsg", "input parameter is null!!");
            return null;
        }
        try {
            // A null padd is sent with length 0, while paddlen is passed on separately and is not
            // checked against padd's real size.
            plainmsg = IssacWebAPI.DecryptEx(secmsg, secmsg.length, sessionkey, sessionkey.length, type, mode,  padd,  (padd != null) ? padd.length : 0, paddlen);
        }catch(Exception ex) {
            Log.e("decryptMsg", String.valueOf(ex.getMessage()));
            return null;
        }
        return plainmsg;
    }

    public byte[] decryptMsgExBin(byte[] secmsg, byte[] sessionkey, int type, int mode, byte[] padd, int paddlen)
    {
        byte[] plainmsg = null;
        if(secmsg == null || sessionkey == null || type < 0) {
            Log.e("decryptMsg", "input parameter is null!!");
            return null;
        }
        try {
            // An empty padd is treated the same as null. Like decryptMsgEx, this path returns
            // null on exception.
            if(padd == null || padd.length == 0) {
                plainmsg = IssacWebAPI.DecryptExBin(secmsg, secmsg.length, sessionkey, sessionkey.length, type, mode, null, 0, paddlen);
            } else {
                plainmsg = IssacWebAPI.DecryptExBin(secmsg, secmsg.length, sessionkey, sessionkey.length, type, mode, padd, padd.length, paddlen);
            }
        }catch(Exception ex) {
            Log.e("decryptMsg", String.valueOf(ex.getMessage()));
            return null;
        }
        return plainmsg;
    }

    public byte[] encryptMsg(byte[] plainmsg, byte[] sessionkey, int type)
    {
        byte[] secmsg = null;
        if(plainmsg == null || sessionkey == null || type < 0) {
        	Log.e(TAG, "[encryptMsg] input parameter is null!!");
            return null;
        }
        try {
        	// Any exception, including one from the API itself, is logged and turned into null, so
        	// null is the only failure signal the caller sees.
        	secmsg = IssacWebAPI.Encrypt(plainmsg, plainmsg.length, sessionkey, sessionkey.length, type);
        }catch(Exception ex) {
        	Log.e(TAG, "[encryptMsg] "+ ex.getMessage());
            return null;
        }
        return secmsg;
    }
    
    public byte[] encryptMsgEx(byte[] plainmsg, byte[] sessionkey, int type, int mode, byte[] padd, int paddlen)
    {
        byte[] secmsg = null;
        if(plainmsg == null || sessionkey == null || type < 0) {
        	Log.e(TAG, "[encryptMsgEx] input parameter is null!!");
            return null;
        }
        try {
        	// This has the same padd handling as decryptMsgEx. Null comes back on exception.
        	secmsg = IssacWebAPI.EncryptEx(plainmsg, plainmsg.length, sessionkey, sessionkey.length, type, mode,  padd, (padd != null) ? padd.length : 0, paddlen);
        }catch(Exception ex) {
        	Log.e(TAG, "[encryptMsgEx] "+ ex.getMessage());
            return null;
        }
        return secmsg;
    }

    public byte[] encryptMsgExBin(byte[] plainmsg, byte[] sessionkey, int type, int mode, byte[] padd, int paddlen)
    {
        byte[] secmsg = null;
        if(plainmsg == null || sessionkey == null || type < 0) {
            Log.e("encryptMsg", "input parameter is null!!");
            return null;
        }
        try {
            if(padd == null || padd.length == 0) {
            	secmsg = IssacWebAPI.EncryptExBin(plainmsg, plainmsg.length, sessionkey, sessionkey.length, type, mode, null, 0, paddlen);
            } else {
            	secmsg = IssacWebAPI.EncryptExBin(plainmsg, plainmsg.length, sessionkey, sessionkey.length, type, mode, padd, padd.length, paddlen);
            }
        }catch(Exception ex) {
            // This catch has no return statement, but the assignment never completed, so secmsg is
            // still null and the method still returns null on exception.
            Log.e("encryptMsg", ex.getMessage());
        }
        return secmsg;
    }
    
    public int generateRSAKeyPair(byte[] publickey, byte[] privatekey, int keySize)
    {
        // The result is -1 when either array is null, when keySize is negative, or when the call
        // throws. keySize 0 is not rejected. Otherwise the API's status is returned unchanged.
        int retVal = -1;
        if(publickey == null || privatekey == null || keySize < 0) {
            return retVal;
        }
        try {
        	retVal = IssacWebAPI.GenerateRSAKeyPair(publickey, privatekey, keySize);
        }catch(Exception ex) {
            return retVal;
        }
        return retVal;
    }
    
    public String getPlainMsgEscape(String plainMsg)
    {
        // Only the seven characters below are percent-encoded; everything else is copied as is.
        // For example, "50% a&b" becomes "50%25%20a%26b".
        String escapedmsg = "";
        for (int i = 0; i < plainMsg.length(); i++)
        {
            char keyVal = plainMsg.charAt(i);
            switch (keyVal)
            {
                case ' ':
                    escapedmsg += "%20";
                    break;
                // '%' must be escaped too, or an escaped sequence such as "%20" could not be told
                // apart from literal text.
                case '%':
                    escapedmsg += "%25";
                    break;
                case '&':
                    escapedmsg += "%26";
                    break;
                case '+':
                    escapedmsg += "%2B";
                    break;
                case '=':
                    escapedmsg += "%3D";
                    break;
                case '?':
                    escapedmsg += "%3F";
                    break;
                case '|':
                    escapedmsg += "%7C";
                    break;
                default:
                    escapedmsg += keyVal;
                    break;
            }
        }
        return escapedmsg;
    }
    
    /* hybrid crypt API*/
	public byte[] hybridEnc(String msg, byte[] publicKey, int option, String charset)
	{
		byte[] retVal = null;
		if(msg == null || publicKey == null || option < 0) {
			return retVal;
		}
		
		try {
			byte[] msgBytes = null;
			
			// With no charset given, the text is encoded as UTF-8.
			if(charset == null) {
				msgBytes = msg.getBytes("utf-8");
			} else {
				msgBytes = msg.getBytes(charset);
			}
			
			retVal = IssacWebAPI.HybridEncrypt(msgBytes, msgBytes.length, publicKey, publicKey.length, option);
			
			// The encoded plaintext is overwritten with zeros once the API call has returned,
			// before the result is handed back.
			for(int i=0; i<msgBytes.length; i++) {
				msgBytes[i] = 0;
			}
			
			return retVal;
		} catch(Exception ex) {
			// Null is returned on failure.
			return null;
		}
	}
	
	public String hybridEncEx(String msg, byte[] publicKey, byte[] extKey, int cipherType, String charset)
	{
		String retVal = null;
		if(msg == null || publicKey == null || extKey == null || cipherType < 0) {
			return retVal;
		}
		
		try {
			byte[] msgBytes = null;
			
			if(charset == null) {
				msgBytes = msg.getBytes("utf-8");
			} else {
				msgBytes = msg.getBytes(charset);
			}
			
			retVal = IssacWebAPI.HybridEncryptEx(msgBytes, msgBytes.length, publicKey, publicKey.length, extKey, extKey.length, cipherType);
			
			for(int i=0; i<msgBytes.length; i++) {
				msgBytes[i] = 0;
			}
			
			return retVal;
		} catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * This overload takes bytes that are already encoded, so no charset applies; the caller's
	 * array is passed directly and is not cleared afterwards.
	 */
	public String hybridEncEx(byte[] msg, byte[] publicKey, byte[] extKey, int cipherType)
	{
		String retVal = null;
		if(msg == null || publicKey == null || extKey == null || cipherType < 0) {
			return retVal;
		}
		
		try {
			retVal = IssacWebAPI.HybridEncryptEx(msg, msg.length, publicKey, publicKey.length, extKey, extKey.length, cipherType);

			return retVal;
		} catch(Exception ex) {
			return null;
		}
	}
	
	public String hybridStdEnc(String msg, byte[] publicKey, byte[] extKey, int cipherType, String charset)
	{
		String retVal = null;
		if(msg == null || publicKey == null || extKey == null || cipherType < 0) {
			return retVal;
		}
		
		try {
			byte[] msgBytes = null;
			
			if(charset == null) {
				msgBytes = msg.getBytes("utf-8");
			} else {
				msgBytes = msg.getBytes(charset);
			}
			
			retVal = IssacWebAPI.HybridStdEncrypt(msgBytes, msgBytes.length, publicKey, publicKey.length, extKey, extKey.length, cipherType);
			
			for(int i=0; i<msgBytes.length; i++) {
				msgBytes[i] = 0;
			}
			
			return retVal;
		} catch(Exception ex) {
			return null;
		}
	}
	
	public String hybridDecryptEx(byte[] cipherMsg, byte[] privateKey, int cipherType)
	{
		// Invalid input gives an empty string, but an exception gives null, so callers must check
		// for both.
		String retVal = "";
		if(cipherMsg == null || privateKey == null || cipherType < 0) {
			return retVal;
		}
		
		try {		
			// The decrypted bytes are turned into text with the platform default charset, not a
			// charset the caller chooses.
			retVal = new String(IssacWebAPI.HybridDecryptEx(cipherMsg, privateKey, cipherType));
		} catch(Exception ex) {
			return null;
		}
		return retVal;
	}
}
