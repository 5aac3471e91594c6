/*
 * Parses a '$'-separated reply into a random byte array and a certificate string.
 */
package com.sg.welleza.api.cmp2.cgi;

import org.bouncycastle.util.encoders.Hex;

import java.util.StringTokenizer;

/**	
*CA서버에 서비스요청 후 응답받은 서비스응답 정보  
*<pre>
* RandomAndCertResponse 객체에 저장된 정보
* Random값, 인증서
*</pre>
*/
public class RandomAndCertResponse
{
	private String certString = "";
	private byte[] random;

	public RandomAndCertResponse(String response)
	{
		StringTokenizer st = new StringTokenizer(response, "$");
		// At least two tokens are required. The first is hex text that str2bin decodes two
		// characters per byte, the second is kept as the certificate text, and any further tokens
		// are ignored.
		if(st.countTokens() < 2)
			throw new RuntimeException("IllegalResponse: " + response);

		this.random = SGCgiConnection.str2bin(st.nextToken());
		this.certString = st.nextToken();
	}

	/**
	 * 인증서
	 */
	public String getCertString()
	{
		return certString;
	}

	/**
	 * Random값
	 */
	public byte[] getRandom()
	{
		return random;
	}
	
	@Override
	public String toString(){
		return "RANDOM: "+(this.random == null ? "" : new String(Hex.encode(random)))+"\n"+
		" CERT: "+(this.certString == null ? "" : this.certString);
	}

}
