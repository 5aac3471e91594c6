/*
 * Holds byte arrays returned by IssacWebAPI for an RSA key pair and, separately, for a DSA pair,
 * and routes each operation to the matching IssacWebAPI call. The create methods fill these
 * fields, and genAsymmetricKey passes the fields as they stand, so the matching create methods are
 * called before it. The readable getters turn a stored array into a String, and the delete methods
 * hand the RSA arrays back to IssacWebAPI and clear them. Exceptions from IssacWebAPI are caught
 * and logged: int results become -1, the String getters return null, and a failed create leaves
 * its field unchanged.
 */
package com.lormerex.issacweb.key;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

public class AsymmetricKey {
	 /**
	  * Instance constants, so a caller needs an AsymmetricKey object to name the algorithm values
	  * passed to genAsymmetricKey.
	  */
	 public final int ALG_GENKEY_RSA = 0;
	 public final int ALG_GENKEY_DSA = 1;
	  
	private final int IW_SUCCESS = 0;
	private final int IW_ERR_UNKOWN = -1;
	public final int IW_ERR_INVALID_INPUT = 3002;
	private final int IW_ERR_INVALID_ALG = 3101;

	private String privatekey_DSA;
	private String publickey_DSA;
	private byte[] privatekey;
	private byte[] publickey;	
	private byte[] prv_addr_DSA;
	private byte[] pub_addr_DSA;
    /**
     * Shared by both delete methods; each sets it before use, so it reflects only the most recent
     * delete.
     */
    int result = IW_SUCCESS;
    
    private String TAG = "IWAndroid";
    
	
	public int genAsymmetricKey( int nALG ,String passwd)
	{
		// Any value other than 0 or 1, e.g. 2, returns 3101 before IssacWebAPI is called.
		if( nALG != ALG_GENKEY_RSA && nALG != ALG_GENKEY_DSA )
		{
			return IW_ERR_INVALID_ALG;
		}
		
		int nRet = 0;
		try 
		{
			if (nALG == ALG_GENKEY_RSA )
			{
				nRet=IssacWebAPI.GenerateKeyPairWithRSA(getPrvKey(), getPubKey());
			}
			else if (nALG == ALG_GENKEY_DSA)
			{
				// passwd is used only on the DSA path; the RSA call does not take it.
				nRet=IssacWebAPI.GenerateKeyPairWithDSA(getPrvKeyDSA(), getPubKeyDSA(), passwd);
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
			nRet = IW_ERR_UNKOWN;
		}
		return nRet;
	}
	
	public String getDSAPrvKeyMember(){ 
		
		return privatekey_DSA;
	}

	public String getDSAPubKeyMember(){
		return publickey_DSA;
	}

	public byte[] getPrvKey()
	{
		return privatekey;
	}
	
	public byte[] getPrvKeyDSA()
	{
		return this.prv_addr_DSA;
	}
	
	public byte[] getPubKey()
	{
		return publickey;
	}
	
	public byte[] getPubKeyDSA()
	{
		return this.pub_addr_DSA;
	}
	
	public String getReadablePrvKey() 
	{
		String readabledprvkey = null;
		try 
		{
			readabledprvkey = IssacWebAPI.GetReadablePrvKey(getPrvKey());
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
		}
		return readabledprvkey;
	}
	
	public String getReadablePrvKeyDSA() 
	{
		String readabledprvkeyDASA = null;
		try 
		{
			readabledprvkeyDASA = IssacWebAPI.GetReadablePrvKeyDSA(getPrvKeyDSA());
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
		}
		return readabledprvkeyDASA;
	}
	
	public String getReadablePubKey() 
	{
		String readablepubkey = null;
		try 
		{
			readablepubkey = IssacWebAPI.GetReadablePubKey(getPubKey());
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
		}
		return readablepubkey;
	}	
				
	public String getReadablePubKeyDSA() 
	{
		String readablepubkeyDSA = null;
		try 
		{
			readablepubkeyDSA = IssacWebAPI.GetReadablePubKeyDSA(getPubKeyDSA());
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
		}
		return readablepubkeyDSA;
	}
	
	public void prvKeyCreate()
	{
		try 
		{
			privatekey = IssacWebAPI.PrvkeyCreate();
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
		}
	}

	public void prvKeyCreateDSA()
	{
		try 
		{
			prv_addr_DSA = IssacWebAPI.PrvkeyStringCreate();
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
		}
	}

	public int prvKeyDelete()
	{
		result = IW_SUCCESS;
		
		// A second delete, or one before any create, returns 0 without calling IssacWebAPI.
		if( privatekey == null )
		{
			Log.e(TAG,"[prvKeyDelete] The privatekey to be deleted is null already.");
			return IW_SUCCESS;
		}
		try 
		{
			result = IssacWebAPI.PrvkeyDelete(privatekey);
			// Cleared whenever PrvkeyDelete returns, whatever code it gives; only an exception
			// keeps the array, so the delete can be tried again.
			privatekey = null;				
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			result = IW_ERR_UNKOWN;
			e.printStackTrace();
		}		
	
		return result;
	}

	public void pubKeyCreate()
	{
		try 
		{
			publickey = IssacWebAPI.PublickeyCreatefromNull();
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
		}
	}

	public void pubKeyCreateDSA()
	{
		try 
		{
			pub_addr_DSA = IssacWebAPI.PubkeyStringCreate();
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
		}
	}

	public int pubKeyDelete()
	{	
		result = IW_SUCCESS;
		// Same rules as prvKeyDelete, applied to the RSA public key array.
		if( publickey == null )
		{
			Log.e(TAG,"[pubKeyDelete] The publickey to be deleted is null already.");
			return IW_SUCCESS;
		}
		try 
		{
			result = IssacWebAPI.PubkeyDelete(publickey);
			publickey = null;
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage());
			result = IW_ERR_UNKOWN;
			e.printStackTrace();
		}		
	
		
		return result;
	}
}
