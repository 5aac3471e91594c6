/*
 * Holds a private key record that is either parsed from DER or built into DER. Decoding fills the
 * version, the algorithm identifier, the inner key bytes and a trailing 20-byte random value.
 * Encoding puts version 0, the RSA algorithm identifier, the key as an OCTET STRING and an
 * optional attribute into one SEQUENCE. The getters return only what decoding stored.
 */
package com.selvetra.ks;

/** 개인키의 구조를 설명한 클래스입니다.
 */
public final class KSPrivateKeyInfo
{
	private int version;
	/**
	 * privateKeyAlgorithmId keeps the whole algorithm SEQUENCE, including its tag and length
	 * bytes. random is 20 bytes after decoding and null before it.
	 */
	private byte[] privateKeyAlgorithmId, derPrivateKey, random;
	
	/**빈 개인키 정보 오브젝트를 생성합니다.
	 */
	public KSPrivateKeyInfo(){}

	/**DER 형식의 개인키 정보를 Decode 하는 오브젝트를 생성합니다.
	 * @param privateKeyInfo DER 형식의 Byte 스트림
	 * @throws KSException throw KSException if wrong input parameter values
	 */
	public KSPrivateKeyInfo(final byte[] privateKeyInfo) throws KSException
	{	
		DecodePrivateKeyInfo(privateKeyInfo);
	}

	/**개인키와 attribute로 DER 개인키 정보를 Encode 합니다.
	 * @param derPrivateKey 개인키
	 * @param attribute 랜덤키가 들어있는 attribute
	 */
	public KSPrivateKeyInfo(final byte[] derPrivateKey, final byte[] attribute)
	{
		EncodePrivateKeyInfo(derPrivateKey, attribute);
	}
	
	public void DecodePrivateKeyInfo(final byte[] DER) throws KSException
	{
		int ret = 0, len = 0;
        KSDerType derType;
        
        // Only the outer SEQUENCE header is skipped, so parsing continues inside it. ret+len is
        // always the current read position.
        derType = KSDer.dSEQUENCE(DER, ret);
    	len += derType.ret;
    	
    	derType = KSDer.dINTEGER(DER, ret + len);
    	this.version = derType.num;
    	len += derType.ret;
    	
    	derType = KSDer.dSEQUENCE(DER, ret+len);
    	
    	// Header size plus content length covers the whole nested SEQUENCE, so it is copied and
    	// then skipped as one unit.
    	this.privateKeyAlgorithmId = new byte[derType.ret+derType.len];
    	System.arraycopy(DER, ret + len, privateKeyAlgorithmId, 0, privateKeyAlgorithmId.length);
    	len += derType.ret+derType.len;
    	
    	ret = ret + len;
    	len = 0;
    	                          
        derType = KSDer.dOCTETSTRING(DER, ret);
        this.derPrivateKey = derType.dest;
        len += derType.ret; 
        
        
        // 랜덤값은 DER의 마지막 20 Byte
        this.random =  new byte[20];
        // The value is taken from the end of the input without parsing any attribute. For example,
        // a 300-byte DER yields bytes 280 to 299. An input shorter than 20 bytes makes the copy
        // throw IndexOutOfBoundsException.
        ret = DER.length-random.length;
        System.arraycopy(DER, ret, random, 0, random.length);
	}
	
	public byte[] EncodePrivateKeyInfo(final byte[] derPrivateKey, final byte[] attribute)
	{
		byte[] DER;
        
        byte[] version = null;
        byte[] privateKeyAlgorithmId = null;
        byte[] privateKey0 = null;

        byte[] attrib = null;
        int attrLen = 0; 
        
		// version:0
		version = KSDer.INTEGER(0);
        
        // privateKeyAlgorithmId
	    privateKeyAlgorithmId = KSOid.RSAEncryption;
        
	    // privateKey : derPrivateKey
	    privateKey0 = KSDer.OCTETSTRING(derPrivateKey);

	    // A null attribute leaves attrLen at 0, so neither the attribute identifier nor any data
	    // is written. An empty non-null array still writes the identifier.
	    if (attribute != null)
	    {
	    	attrib = KSOid.vidAttribute;
	        attrLen = attribute.length + attrib.length;
	    }
	    
	    byte[] privateKeyInfo = new byte[version.length+
	    		privateKeyAlgorithmId.length+
	    		privateKey0.length+
	    		attrLen];
	    
	    int idx = 0;
	    System.arraycopy(version, 0, privateKeyInfo, idx, version.length);
	    idx += version.length;
	    System.arraycopy(privateKeyAlgorithmId, 0, privateKeyInfo, idx, privateKeyAlgorithmId.length);
	    idx += privateKeyAlgorithmId.length;
	    System.arraycopy(privateKey0, 0, privateKeyInfo, idx, privateKey0.length);
	    idx += privateKey0.length;
	    
	    if(attrLen != 0)
	    {
	    	System.arraycopy(attrib, 0, privateKeyInfo, idx, attrib.length);
	        idx += attrib.length;
	        System.arraycopy(attribute, 0, privateKeyInfo, idx, attribute.length);
	        idx += attribute.length;
	   	}
	   
	    // The parts are joined in the order version, algorithm, key, attribute, then wrapped once
	    // in the outer SEQUENCE.
	    DER = KSDer.SEQUENCE(privateKeyInfo);
	    
	    return DER;
	}

	public byte[] getDerPrivateKey()
	{
		return derPrivateKey;
	}
	
	public byte[] getPrivateKeyAlgorithmId()
	{
		return privateKeyAlgorithmId;
	}
	
	public byte[] getRandom()
	{
		return random;
	}

	public int getVersion()
	{
		return version;
	}
	
}
