/*
 * Holds one signed authenticator assertion as a base64url string, together with its scheme and
 * extensions, and exposes fields of the decoded assertion. fromJSON or the setters fill the string
 * form. parseTLV decodes that string into an AuthAssertion. Only after that do getAAID, getKeyID,
 * getSignCounter and the other assertion readers work, because they read that decoded object.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.auth.assertion.AuthAssertion;
import com.ellazo.android.exp.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

public class AuthenticatorSignAssertion implements UAFObject{
	
	private AuthAssertion authAssertion;
	
	
	private String assertionScheme;
	private final String assertionSchemeName="UAFV1TLV";
	
	private String assertion;
	private final int assertionMaxSize=4096;
	
	private Extension[] exts;
	
	/**
	 * These verification inputs are set through setters and are transient, so they stay out of the
	 * serialized form.
	 */
	private transient byte[][] cachedTRHashList;
	
	private transient byte[] fchHash;
	
	private transient short signAlgorithm;
	
	private transient byte[] publicKey;
	
	private transient short publicKeyFormat;
	
	private transient int currentSignCounter;
	
	/**
	 * Compares byte by byte: arrays of different length fail at once, and otherwise the first
	 * differing byte returns false.
	 */
	private boolean checkHash(byte[] value,byte[] cv)
	{
		if(value.length!=cv.length) return false;
		
		for(int i=0;i<value.length;i++)
		{
			if(value[i]!=cv[i]) return false;
		}
		return true;
	}
	
	/**
	 * Returns true when value equals any entry of expected, so an empty list gives false.
	 */
	private boolean checkTRHash(byte[][] expected,byte[] value)
	{
		for(int i=0;i<expected.length;i++)
		{
			if(checkHash(expected[i],value)) return true;
		}
		return false;
	}
	
	@Override
	public void fromJSON(String json){
		AuthenticatorSignAssertion obj = GJson.gson.fromJson(json, getClass());
		this.assertionScheme = obj.getAssertionScheme();
		this.assertion = obj.getAssertion();
		this.exts= obj.getExtensions();
	}
	
	/**
	 * Reads the decoded assertion, so parseTLV must have succeeded first; the AAID bytes become a
	 * string in the platform default charset.
	 */
	public String getAAID()
	{
		return new String(authAssertion.getAAID());
	}
	
	public String getAssertion(){
		return assertion;
	}
	public String getAssertionScheme(){
		return assertionScheme;
	}
	public String getAuthenticatorVersion()
	{
		return String.valueOf( this.authAssertion.getAuthenticatorVersion() );
	}
	
	public Extension[] getExtensions(){
		return this.exts;
	}
	
	public String getKeyID()
	{
		return Base64URLHelper.encodeToString( this.authAssertion.getKeyId() );
	}
	
	public int getSignCounter()
	{
		return this.authAssertion.getSignCounter();
	}
	
	public short getSignatureAlgAndEncoding()
	{
		return this.authAssertion.getSignatureAlgAndEncoding();
	}
	
	/**
	 * Base64url-decodes the assertion string, then decodes those TLV bytes into authAssertion. Any
	 * exception turns into false, and authAssertion then keeps its previous value.
	 */
	public boolean parseTLV()
	{
		boolean flag=true;
		
		try{
			byte[] assertion = Base64URLHelper.decode(this.assertion);	
			this.authAssertion = new AuthAssertionDecoder().decode(assertion);
		}catch(Exception e)
		{
			flag=false;
		}

		return flag;
	}
	
	public void setAssertion(String assertion){
		this.assertion = assertion;
	}
	
	public void setAssertionScheme(String assertionScheme){
		this.assertionScheme = assertionScheme;
	}
	
	public void setCurrentSignCounter(int currentSignCounter){
		this.currentSignCounter = currentSignCounter;
	}
	
	public void setExtensions(Extension[] exts)
	{
		this.exts = exts;		
	}
	
	public void setFCHHash(byte[] fchHash){
		this.fchHash = fchHash;
	}
	
	public void setPublicKey(String b64Key){
		this.publicKey = Base64URLHelper.decode(b64Key);
	}
	
	public void setPublicKeyFormat(short publicKeyFormat){
		this.publicKeyFormat = publicKeyFormat;
	}
	
	public void setSignAlgorithm(short signAlgorithm){
		this.signAlgorithm = signAlgorithm;
	}
	
	public void setTRHash(byte[][] cachedTRHashList){
		this.cachedTRHashList = cachedTRHashList;
	}
	
	@Override
	public String toJSON(){
		return GJson.gson.toJson(this);
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(this.assertionScheme);
		oc.nullCheck();
		oc.emptyCheck();
		oc.strMatchCheck(assertionSchemeName);
		oc.setObject(this.assertion);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(assertionMaxSize);
	}
}
