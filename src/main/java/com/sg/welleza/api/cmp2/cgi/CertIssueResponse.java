/*
 * Splits an issuance reply string into seven fields, held as plain strings and returned through
 * getters.
 */
package com.sg.welleza.api.cmp2.cgi;

import java.util.StringTokenizer;

/**
 * CA서버에 인증서 발급 요청 후 응답받은 인증서 발급 정보
 */
public class CertIssueResponse
{

	private String userDN; //DN
	private String serialNumber; //일련번호
	private String altName; //alternative name
	private String valFrom; //유효기간 
	private String valTo;

	private String cert; //인증서

	private String authCode; //인증코드

	/**
	 * After the first three characters are dropped, the rest is read as seven '$'-separated tokens
	 * in a fixed order: DN, serial number, alternative name, validity start, validity end,
	 * certificate, authentication code. StringTokenizer skips empty tokens, so an empty field
	 * shifts every later field forward by one. Fewer than seven tokens throws
	 * NoSuchElementException, and a reply shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public CertIssueResponse(String response)
	{
		// 응답의 앞 3글자는 건너뛴다
		String data = response.substring(3);

		StringTokenizer token = new StringTokenizer(data, "$"); //( response문자열을 '$'문자로 구분하여 처리하기위함)
		for(int i = 1; i <= 7; i++)
		{
			if(i == 1)
			{
				// userDN
				this.userDN = token.nextToken();
			} else if(i == 2)
			{
				//serialNumber
				this.serialNumber = token.nextToken();
			} else if(i == 3)
			{
				//altName
				this.altName = token.nextToken();
			} else if(i == 4)
			{
				//valFrom
				this.valFrom = token.nextToken();
			} else if(i == 5)
			{
				//valTo
				this.valTo = token.nextToken();
			} else if(i == 6)
			{
				//cert
				this.cert = token.nextToken();
			} else if(i == 7)
			{
				//authCode
				this.authCode = token.nextToken();
			}
		}

	}

	/**
	 * 인증서 발급 요청자의 대체 이름
	 */
	public String getAltName()
	{
		return altName;
	}

	/**
	 * 인증서에 대한 인증코드
	 */
	public String getAuthCode()
	{
		return authCode;
	}

	/**
	 * 인증서
	 */
	public String getCert()
	{
		return cert;
	}

	/**
	 * 인증서 일련번호
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getUserDN()
	{
		return userDN;
	}

	/**
	 * 인증서 유효기간 (시작)
	 */
	public String getValFrom()
	{
		return valFrom;
	}

	/**
	 * 인증서 유효기간 (만료)
	 */
	public String getValTo()
	{
		return valTo;
	}

}
