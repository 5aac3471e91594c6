package com.selvetra.ks;

/** Pkcs7 형식의 데이터를 만들기 위한 클래스입니다. KSPkcs7를 상속하며, EnvelopedData 구조에 해당하는 Byte 스트림을 생성하기 위해 별도의 
 * 추가 함수 encodeEncryptedContent, encodeHashContent, envlopeIdAndRandom가 정의되어 있습니다. 
 */
public final class KSPkcs7Util extends KSPkcs7
{
	/**평문에 패딩을 붙이고 SEED CBC로 암호화합니다.
	 * @param plain 암호화 하기 위한 평문입니다.
	 * @param IV    암호화 하기 위한 16 Byte Initial Vector입니다. 
	 * @param aesKey 대칭키
	 * @return 암호화된 Byte 스트림
	 * @throws KSException throw KSException if wrong input parameter values
	 */
	public byte[] encodeEncryptedContent(final byte[] plain, final byte[] IV, final byte[] aesKey) throws KSException {
        int npad = 16-plain.length%16;
        byte[] padded = new byte[plain.length+npad];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        for(int i=plain.length; i<padded.length; i++) 
            padded[i] = (byte)npad;
        
        KSSeed seed = new KSSeed();
        byte[] encryptedPlain = seed.CBCEncrypt(padded, IV, aesKey); 
        
        return encryptedPlain;
    }
	
	/**인증기 타입과 해시값에 대한 Byte 스트림을 생성합니다.
	 * @param AAID  AAID
	 * @param hashedData  전달받은 해시값
	 * @return Byte 스트림
	 */
    public byte[] encodeHashContent(final byte[] AAID, final byte[] hashedData) {
        int ssLen = AAID.length + hashedData.length + 5;
        byte[] hash = new byte[ssLen+2];
        int i = 0;
        hash[i++] = (byte) 0x30;        
        hash[i++] = (byte) ssLen;
        hash[i++] = (byte) 0x13;        
        hash[i++] = (byte) AAID.length;
        System.arraycopy(AAID, 0, hash, i, AAID.length);
        i += AAID.length;
        hash[i++] = (byte) 0x03;
        hash[i++] = (byte) (hashedData.length+1);
        hash[i++] = (byte) 0x00;
        System.arraycopy(hashedData, 0, hash, i, hashedData.length);
        i += hashedData.length;
        return hash;
    }

    /**PKCS#7 EnvelopedData 구조를 생성합니다.
     * @param AAID AAID
     * @param random 암호화 할 랜덤값
     * @param certData DER형식의 register(CA)의 인증서 Byte 스트림
     * @return PKCS#7 EnvelopedData 구조 Byte 스트림
     * @throws KSException  PKCS#7 EnvelopedData 구조를 생성할 수 없을 경우에 KSException이 발생합니다.
     */
    public byte[] envlopeIdAndRandom(final String AAID, final byte[] random, final byte[] certData)
	    throws KSException
    {
        if (AAID == null)
            throw new KSException(KSAddress.anyValidIdentifierName(""));
        if (random == null)
            throw new KSException(KSX501Name.anyValidIdentifierName(""));
        if (certData == null)
            throw new KSException(KSAddress.anyValidIdentifierName(""));
        
    	byte[] envlop = encodeHashContent(AAID.getBytes(), random);
    	
        byte[] IV = new byte[16];
        byte[] aesKey = new KSRand().getRandByte(16);

        // 마스킹 key를 인증서 공개키로 암호화
        byte[] encryptedContent = encodeEncryptedContent(envlop, IV, aesKey);
        KSPkcs1PublicKey pkcs1PublicKey = new KSX509Util(certData).getPkcs1PublicKey();
        byte[] encryptedAesKey = new KSPkcs1().RsaesPkcs1V15Encrypt(pkcs1PublicKey, aesKey);
        byte[] encryptedKey = new byte[encryptedAesKey.length+encryptedContent.length];
        System.arraycopy(encryptedAesKey, 0, encryptedKey, 0, encryptedAesKey.length);
        System.arraycopy(encryptedContent, 0, encryptedKey, 0+encryptedAesKey.length, encryptedContent.length);

        return encryptedKey;
    }

    /**개인키에서 랜덤값을 읽어 PKCS#7 EnvelopedData 구조를 생성합니다.
     * @param AAID AAID
     * @param certData register(CA)의 인증서 Byte 스트림
     * @param privateKeyData 랜덤키가 들어있는 개인키
     * @param pwd 패스워드
     * @return PKCS#7 형식의 Byte스트림  
     * @throws KSException  PKCS#7 EnvelopedData 구조를 생성할 수 없을 경우에 KSException이 발생합니다.
     */
	public byte[] envlopeIdAndRandom(final String AAID, final byte[] certData, final byte[] privateKeyData, final String pwd)
			throws KSException
	{
		byte[] random = new KSPkcs8Util().getRandom(privateKeyData, pwd);
		
		return envlopeIdAndRandom(AAID, random, certData);
	}
}
