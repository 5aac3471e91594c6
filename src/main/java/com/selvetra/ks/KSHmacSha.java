package com.selvetra.ks;

/**
 * HMACSHA 알고리즘 클래스. 메시지의 무결성을 확인하기 위해 사용하는 인증 코드를 계산한다.
 */
public final class KSHmacSha {

			
	private byte[] key = new byte[KSHmacSha.HMACSHA_MAXCBLOCK];
	
	/**
	 * HMACSHA 계산 메시지의 최대 블록 크기.
	 */
	public static final int HMACSHA_MAXCBLOCK = 64;
	
    private KSSha1 innerDigest;
    private int keyLength;

    /**
     * 생성자
     * @param secretKey 계산의 기본이 될 키
     */
    public KSHmacSha(byte[] secretKey) {
		this.keyLength = (secretKey.length > HMACSHA_MAXCBLOCK ? HMACSHA_MAXCBLOCK : secretKey.length);
		System.arraycopy(secretKey, 0, this.key, 0, this.keyLength);		
		byte[] innerPad = new byte[KSHmacSha.HMACSHA_MAXCBLOCK]; 		
		for (int i = 0; i < KSHmacSha.HMACSHA_MAXCBLOCK; i++)
			innerPad[i] = (byte)(this.key[i] ^ 0x36);
	   
		this.innerDigest = new KSSha1();	    
		this.innerDigest.update(innerPad, 0, innerPad.length);
    }
    
    /**
     * 계산을 완료한다. 완료 후 생성된 MAC을 반환한다.
     * @return		계산된 MAC
     */
    public byte[] doFinal() {
    	byte[] innerDigestValue = new byte[20];    	
		this.innerDigest.doFinal(innerDigestValue, 0);
		
		byte[] outerPad = new byte[HMACSHA_MAXCBLOCK]; 		
		for (int i = 0; i < HMACSHA_MAXCBLOCK; i++)
			outerPad[i] = (byte)(this.key[i] ^ 0x5C); 
		
		KSSha1 outerDigest = new KSSha1();   	    	
		outerDigest.update(outerPad, 0, outerPad.length);
	    outerDigest.update(innerDigestValue, 0, innerDigestValue.length);
	    	    
	    byte[] result = new byte[20];
	    outerDigest.doFinal(result, 0);
	    
	    for (int i = 0; i < this.key.length; i++)
	    	this.key[i] = 0x00;
	    
	    return result;
    }

    /**
     * 계산할 메시지 입력
     * @param input	메시지
     */
    public void update(byte[] input) {
    	this.innerDigest.update(input, 0, input.length);		
    }
}
